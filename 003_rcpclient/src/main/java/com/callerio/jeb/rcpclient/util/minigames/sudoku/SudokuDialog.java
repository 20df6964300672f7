/*
 * Shows a sudoku game in a dialog and steps the player through the grids parsed from the games.txt
 * resource, one level at a time. createContents parses the grids and picks the starting level from
 * the persisted maximum. It then builds the first game through load and attaches a listener that
 * moves the level index on whenever a grid is solved. The space key swaps in the next level's
 * game, and closing the shell writes the current game to the property manager so load can resume
 * it. The level index, the best level reached and the current game are shared by these handlers,
 * and every property access is skipped when the context is null.
 */
package com.callerio.jeb.rcpclient.util.minigames.sudoku;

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
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

public class SudokuDialog extends JebDialog {
    /**
     * Property names for the toolbar-removal choice, the highest level reached and the serialized
     * current game; only one saved game is kept, so each save replaces the last.
     */
    public static final String pnameDisabled = ".ui.minigames.sudoku.Disabled";
    public static final String pnameMaxLevel = ".ui.minigames.sudoku.MaxLevel";
    public static final String pnameSavedState = ".ui.minigames.sudoku.SavedState";

    private static final String gameName = "Sudoku";

    private RcpClientContext context;

    // game data

    private List<SudokuGrid> grids;
    private SudokuCanvas canvas;
    private SudokuGame game;
    /**
     * Index into grids of the level being played; it reaches grids.size() after the last grid is
     * solved, and the key handler treats that as the end of the game.
     */
    private int igrid;
    private int igridMax;

    /**
     * Read in createContents, so setDoNotShowRemoveButton must be called before the dialog opens
     * to hide the checkbox.
     */
    private boolean doNotShowRemoveButton;
    private boolean removeButton;

    /**
     * Stays zero until the last grid is solved; the space handler shows the congratulation message
     * only when it is nonzero.
     */
    private int code;

    public SudokuDialog(Shell parent, RcpClientContext context) {
        super(parent, gameName, true, false);
        this.boundsRestorationType = ShellWrapper.BoundsRestorationType.SIZE_AND_POSITION;
        this.context = context;
    }

    @Override
    public Integer open() {
        // The base dialog's result is dropped, so callers always get 0 and read the checkbox
        // choice through isRemoveButton.
        super.open();
        return 0;
    }

    @Override
    protected void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent, 1);

        // Game
        canvas = new SudokuCanvas(parent, SWT.BORDER);
        canvas.setLayoutData(UIUtil.createGridDataFill(true, true));

        // Load games from our asset file
        try(InputStream in = getClass().getResourceAsStream("games.txt")) {
            String buffer = Strings.decodeUTF8(IO.readInputStream(in));
            grids = SudokuUtils.parseData(buffer);
            // With no grids, the method returns before any game, listener, checkbox or button is
            // created, leaving only the empty canvas.
            if(grids.isEmpty()) {
                return;
            }
        }
        catch(IOException e) {
            // A read failure is rethrown unchecked, with no message or cause.
            throw new RuntimeException();
        }

        // Restore persisted game state, if any
        if(context != null) {
            igridMax = context.getPropertyManager().getInteger(pnameMaxLevel);
            igrid = igridMax;
            // A stored maximum outside the list falls back to the last grid; for example, 3 with
            // three grids after all were solved gives index 2. Without a context the index keeps
            // its default of 0.
            if(igrid < 0 || igrid >= grids.size()) {
                igrid = grids.size() - 1;
            }
        }
        // The game is built before the listener is attached, so the notification fired while
        // loading the grid reaches no one and cannot advance the level.
        game = load();

        // Add a game listener to detect when game has been completed
        SudokuGame.IGameListener listener = new SudokuGame.IGameListener() {
            @Override
            public void changed(int status) {
                // Status 1 is the solved result of SudokuGrid.verify. Example with three grids:
                // solving index 2 moves igrid to 3, which equals the size, so code is set and the
                // next space press takes the end-of-game branch.
                if(status == 1) {
                    if(igrid < grids.size()) {
                        igrid++;
                        if(igrid > igridMax) {
                            igridMax = igrid;
                        }
                        if(igrid == grids.size()) {
                            code = "sudoku".hashCode() & 0xffff;
                        }
                    }
                    if(context != null) {
                        context.getPropertyManager().setInteger(pnameMaxLevel, igridMax);
                    }
                }
            }
        };
        game.addListener(listener);

        // Init the canvas
        canvas.setInput(game);
        canvas.setMessageOnGameCompleted("COMPLETED!\nPress Space for next.");
        canvas.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if(e.keyCode == SWT.SPACE && game.isCompleted()) {
                    if(igrid < grids.size()) {
                        // Each new game needs the listener added again, because load returns a
                        // fresh SudokuGame with no listeners.
                        game = load();
                        game.addListener(listener);
                        canvas.setInput(game);
                    }
                    else {
                        if(code != 0) {
                            String msg = "You've completed all levels!\n";
                            UI.info(getShell(), "Congratulations!", msg);
                        }
                        // Past the last level the same grid is reset instead of advancing, so
                        // igrid stays at grids.size().
                        game.reset();
                    }
                }
            }
        });

        if(!doNotShowRemoveButton) {
            UIUtil.createCheckbox(parent, "Remove this button from my toolbar please!", new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    removeButton = ((Button)e.widget).getSelection();
                    if(context != null) {
                        context.getPropertyManager().setBoolean(pnameDisabled, removeButton);
                    }
                }
            });
        }

        shell.addShellListener(new ShellAdapter() {
            @Override
            public void shellClosed(ShellEvent e) {
                // Saving on close lets load resume this exact game later, provided its starting
                // grid still matches.
                optSaveState();
            }
        });

        // close and help buttons
        createButtons(parent, new int[]{SWT.OK, 268435456}, SWT.OK);
    }

    @Override
    protected boolean allowKeyboardEnterExecution(Event e) {
        return false;
    }

    private SudokuGame load() {
        SudokuGame game = new SudokuGame();
        // An out-of-range index, as after every level is solved, returns a game with no grid
        // loaded and leaves the shell title unchanged.
        if(igrid >= 0 && igrid < grids.size()) {
            game.load(grids.get(igrid));
            if(context != null) {
                String saved = context.getPropertyManager().getString(pnameSavedState);
                try {
                    // The saved game is adopted only when its starting grid equals this level's,
                    // so progress saved on another level is ignored; any exception from restore,
                    // such as a malformed or wrong-version string, leaves the fresh game in place.
                    SudokuGame restoredGame = SudokuGame.restore(saved);
                    if(restoredGame.getStartingGrid().equals(game.getStartingGrid())) {
                        game = restoredGame;
                    }
                }
                catch(Exception e) {
                }
            }
            // The title shows a 1-based level; for example, index 0 of 40 grids gives Level 1/40.
            shell.setText(Strings.ff("Sudoku - Level %d/%d", igrid + 1, grids.size()));
            return game;
        }
        return game;
    }

    private void optSaveState() {
        if(context != null) {
            context.getPropertyManager().setString(pnameSavedState, game.save());
        }
    }

    @Override
    protected void onButtonClick(int buttonId) {
        // SWT.OK and 268435456 are the ids passed to createButtons for the close and help buttons.
        if(buttonId == SWT.OK) {
            shell.close();
        }
        else if(buttonId == 268435456) {
            String msg = "Game of Sudoku (and its programmer friendly variant, Hexaku!).\n\n" +
                    "Use the mouse or arrow keys to select a cell.\n" +
                    "Use the 0-9,A-F keys to set a cell value.\n" +
                    "Use Shift+<value> to add a candidate value in a cell.\n" +
                    "Use the backspace key to clear a cell value or its candidates.\n" +
                    "Use the space bar to reset the current grid.\n\n" +
                    "Your progress is auto-saved when you close the game. Have fun!\n";
            UI.info(shell, "Help", msg);
        }
    }

    public void setDoNotShowRemoveButton(boolean doNotShow) {
        this.doNotShowRemoveButton = doNotShow;
    }

    /**
     * Reflects the checkbox's last state, and stays false if the checkbox was never shown or never
     * toggled.
     */
    public boolean isRemoveButton() {
        return removeButton;
    }
}
