/*
 * Runs Sokoban levels in a dialog. Levels are parsed from the games.txt resource next to this
 * class, played through a SokoGame shown on a SokoCanvas, and advanced with the keyboard. A
 * listener on the game moves igrid past each completed level and records the best level reached in
 * igridMax, which is stored in the context's properties when a context is given. The dialog's key
 * listener loads the next level on space, and P and N step back and forth up to that best level.
 * An optional checkbox records a request to remove the toolbar button.
 */
package com.callerio.jeb.rcpclient.util.minigames.sokoban;

import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.extensions.ShellWrapper;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.io.IO;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Sokoban dialog.
 * <p>
 * A client should pass an RcpClientContext instance in the c-tor, otherwise the progress
 * and settings are not saved.
 *
 */
public class SokoDialog extends JebDialog {
	public static final String pnameMaxLevel = ".ui.minigames.sokoban.MaxLevel";
	public static final String pnameDisabled = ".ui.minigames.sokoban.Disabled";

	private RcpClientContext context;
	private List<SokoGrid> grids;
	private SokoCanvas canvas;
	private SokoGame game;
	/**
	 * Index of the current level; it equals grids.size() once the last level is completed.
	 */
	private int igrid;
	/**
	 * Highest level index reached; a value of grids.size() means all levels were finished.
	 */
	private int igridMax;
	private boolean doNotShowRemoveButton;
	private boolean removeButton;
	private int code;

	public SokoDialog(Shell parent, RcpClientContext context) {
		super(parent, "Sokoban", true, false);
		this.boundsRestorationType = ShellWrapper.BoundsRestorationType.SIZE_AND_POSITION;
		this.context = context;
	}

	@Override
	public Integer open() {
		super.open();
		// The base result is ignored and 0 is always returned.
		return 0;
	}

	@Override
	protected void createContents(Composite parent) {
		UIUtil.setStandardLayout(parent, 1);

		canvas = new SokoCanvas(parent, SWT.BORDER);
		canvas.setLayoutData(UIUtil.createGridDataFill(true, true));

		try(InputStream in = this.getClass().getResourceAsStream("games.txt")) {
			String buffer = Strings.decodeUTF8(IO.readInputStream(in));
			grids = SokoUtils.parseData(buffer);
			// With no levels, the dialog keeps only the empty canvas: no game, key handler,
			// checkbox or buttons are created.
			if(grids.isEmpty()) {
				return;
			}
		}
		catch(IOException e) {
			throw new RuntimeException();
		}

		if(context != null) {
			igridMax = context.getPropertyManager().getInteger(pnameMaxLevel);
			igrid = igridMax;
			// A stored value out of range, such as 5 when there are 5 levels after all were
			// finished, restarts at the last level, index 4.
			if(igrid < 0 || igrid >= grids.size()) {
				igrid = grids.size() - 1;
			}
		}

		game = new SokoGame();
		game.addListener(new SokoGame.IGameListener() {
			@Override
			public void changed(boolean completed) {
				if(completed) {
					// Runs on each notification that reports completion, right after the finishing
					// move, so igrid already points to the next level when the space handler loads
					// it.
					if(igrid < grids.size()) {
						++igrid;
						if(igrid > igridMax) {
							igridMax = igrid;
						}
						if(igrid == grids.size()) {
							// Reached only once igrid passes the last level; the space handler
							// checks this code before showing the congratulations.
							code = "sokoban".hashCode() & 0xFFFF; //$NON-NLS-1$
						}
					}

					if(context != null) {
						context.getPropertyManager().setInteger(pnameMaxLevel, igridMax);
					}
				}
			}
		});

		load();
		canvas.setInput(game);
		canvas.setMessageOnGameCompleted("COMPLETED!\nPress Space for next.");
		canvas.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The level shown is one below igrid once it is completed, and after the last one.
				int shown = game.isCompleted() || igrid == grids.size() ? igrid - 1 : igrid;
				if(e.keyCode == 'p') {
					if(shown > 0) {
						igrid = shown - 1;
						load();
					}
				}
				else if(e.keyCode == 'n') {
					// N never goes past the best level reached or the last level. With igridMax 3,
					// shown level 2 loads level 3, while shown level 3 does nothing.
					if(shown < igridMax && shown < grids.size() - 1) {
						igrid = shown + 1;
						load();
					}
				}
				// The canvas ignores keys on a completed level, so space is handled only here at
				// that point.
				if(e.keyCode == ' ' && game.isCompleted()) {
					if(igrid < grids.size()) { // there are more to load
						load();
					}
					else {
						if(code != 0) { // all levels completed
							String msg = "You've completed all levels!\n";
							UI.info(getShell(), "Congratulations!", msg);
						}
						// After the last level, igrid stays at grids.size(), so reset replays the
						// final level.
						game.reset();
					}
				}
			}
		});

		if(!doNotShowRemoveButton) {
			UIUtil.createCheckbox(parent, "Remove this button from my toolbar please!", new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The choice is kept for isRemoveButton and, when a context is given, saved
					// right away.
					removeButton = ((Button)e.widget).getSelection();
					if(context != null) {
						context.getPropertyManager().setBoolean(pnameDisabled, removeButton);
					}
				}
			});
		}

		// OK and Help buttons
		createButtons(parent, new int[] { SWT.OK, 268435456 }, SWT.OK);
	}

	@Override
	protected boolean allowKeyboardEnterExecution(Event e) {
		return false;
	}

	private void load() {
		// Guards the index, which equals grids.size() after the last level is completed.
		if(igrid < 0 || igrid >= grids.size()) {
			return;
		}

		game.load(grids.get(igrid));
		// The title shows the level 1-based, so index 0 of 30 levels appears as Level 1/30.
		shell.setText(Strings.ff("Sokoban - Level %d/%d", igrid + 1, grids.size())); //$NON-NLS-1$
	}

	@Override
	protected void onButtonClick(int buttonId) {
		if(buttonId == SWT.OK) {
			shell.close();
		}
		else if(buttonId == 268435456) {
			String msg = "Game of Sokoban.\n" + //$NON-NLS-1$
					"\n" + //$NON-NLS-1$
					"The goal of the game is to push crates (black boxes) on the drop points (red circles).\n" + //$NON-NLS-1$
					"\n" + //$NON-NLS-1$
					"Use the arrow keys to navigate.\n" + //$NON-NLS-1$
					"Use the space bar to reset the current level if blocked.\n" + //$NON-NLS-1$
					"Use P to load the previous level and N to load the next level, up to your current best.\n" + //$NON-NLS-1$
					"\n" + //$NON-NLS-1$
					"Have fun!\n"; //$NON-NLS-1$
			UI.info(shell, "Help", msg);
		}
	}

	public void setDoNotShowRemoveButton(boolean doNotShow) {
		doNotShowRemoveButton = doNotShow;
	}

	public boolean isRemoveButton() {
		return removeButton;
	}
}
