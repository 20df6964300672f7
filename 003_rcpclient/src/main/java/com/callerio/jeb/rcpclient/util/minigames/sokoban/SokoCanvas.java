/*
 * Draws a Sokoban game as a grid of square cells and forwards arrow and space keys to it. The
 * canvas registers itself as a listener of the game passed to setInput. Each change callback
 * stores the completion flag and triggers a redraw, and the paint listener reads walls, drop
 * points, crates and the worker straight from the game. Cell size is the client area divided by
 * rows and by columns, taking the smaller result, and computeSize proposes 64 pixels per cell.
 */
package com.callerio.jeb.rcpclient.util.minigames.sokoban;

import com.callerio.jeb.rcpclient.UIAssetManager;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.util.format.Strings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class SokoCanvas extends Canvas implements SokoGame.IGameListener {
	Rectangle clientArea;
	SokoGame game;
	/**
	 * Mirrors the game's completion state; when true, the paint pass overlays the completion
	 * message.
	 */
	boolean completed;
	String msgGameCompleted;

	public SokoCanvas(Composite parent, int style) {
		// Double buffering keeps the repaint after every move from flickering.
		super(parent, style | SWT.DOUBLE_BUFFERED);

		this.setLayout(null);

		// Cached here and refreshed on each resize, so painting does not query it again.
		this.clientArea = getClientArea();

		UI.initialize();

		addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				clientArea = getClientArea();
			}
		});
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				// Nothing is drawn when there is no game, or when either side of the client area
				// is under 64 pixels.
				if(game == null || clientArea.width < 64 || clientArea.height < 64) {
					return;
				}

				GC gc = e.gc;
				try {
					gc.setAntialias(SWT.ON);
				}
				catch(SWTException ee) {
					// antialiasing not available
				}

				int rowcount = game.getCountOfRows();
				int colcount = game.getCountOfColumns();
				int spy = clientArea.height / rowcount;
				int spx = clientArea.width / colcount;
				// For example, a 640 by 480 area with 10 rows and 20 columns gives spy 48 and spx
				// 32, so cells are 32 pixels square.
				int sp = Math.min(spy, spx);

				UIAssetManager aman = UIAssetManager.getInstance();
				Image img = aman.getImage("other/brickwall_64.png");
				ImageData imgdata = img.getImageData();
				int imgH = imgdata.height;
				int imgW = imgdata.width;

				int x;
				int y = 0;
				for(int row = 0; row < rowcount; ++row) {
					x = 0;
					for(int col = 0; col < colcount; ++col) {
						SokoGrid.Pos pos = new SokoGrid.Pos(row, col);
						int tt = game.getTileType(pos);
						int to = game.getTileOccupation(pos);

						// wall
						if(tt == SokoGrid.WALL) {
							// The whole brick image is scaled into the sp by sp cell.
							gc.drawImage(img, 0, 0, imgW, imgH, x, y, sp, sp);
						}
						// drop point
						if(tt == SokoGrid.DROP_POINT) {
							gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
							if(to == SokoGrid.CRATE) {
								gc.setBackground(e.display.getSystemColor(SWT.COLOR_DARK_GREEN));
							}
							else {
								gc.setBackground(e.display.getSystemColor(SWT.COLOR_DARK_RED));
							}
							// The marker diameter is capped at 20 pixels and shrinks in smaller
							// cells; it turns green when a crate rests on it.
							int os = Math.min(20, sp);
							gc.fillOval(x + sp / 2 - os / 2, y + sp / 2 - os / 2, os, os);
						}
						// worker
						if(to == SokoGrid.PERSON) {
							int os = Math.min(30, sp);
							// The outline is thick only when the cell is at least 30 pixels.
							gc.setLineWidth(os < 30 ? 1 : 6);
							gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLUE));
							gc.setBackground(e.display.getSystemColor(SWT.COLOR_BLACK));
							gc.drawOval(x + sp / 2 - os / 2, y + sp / 2 - os / 2, os, os);
						}
						// box
						if(to == SokoGrid.CRATE) {
							gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
							gc.setBackground(e.display.getSystemColor(SWT.COLOR_BLACK));
							int m = 10;
							// With a 40 pixel cell, the crate is a 20 pixel square inset by 10.
							// Cells of 10 pixels or less get a thin outline of the full cell.
							if(sp > m) {
								gc.setLineWidth(4);
								gc.drawRectangle(x + m, y + m, sp - 2 * m, sp - 2 * m);
							}
							else {
								gc.setLineWidth(1);
								gc.drawRectangle(x, y, sp, sp);
							}
						}

						x += sp;
					}
					y += sp;
				}

				if(completed) {
					gc.setFont(aman.getFont(gc.getFont(), 20, SWT.BOLD));
					gc.setForeground(e.display.getSystemColor(SWT.COLOR_RED));
					gc.setBackground(e.display.getSystemColor(SWT.COLOR_BLACK));

					String str = Strings.safe(msgGameCompleted, "COMPLETED!"); //$NON-NLS-1$
					String[] lines = Strings.splitLines(str);
					int totalHeight = 0;
					for(String line : lines) {
						Point pt = gc.textExtent(line);
						totalHeight += pt.y;
					}

					// Centers the block of lines vertically using the paint event's height, and
					// each line horizontally using the event's width.
					y = (e.height - totalHeight) / 2;
					for(String line : lines) {
						Point pt = gc.textExtent(line);
						x = (e.width - pt.x) / 2;
						gc.drawText(line, x, y, false);
						y += pt.y;
					}
				}
			}
		});

		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(game == null) {
					return;
				}
				// Keys are ignored once the level is complete, so the space bar then reaches only
				// other key listeners instead of resetting the level.
				if(game.isCompleted()) {
					return;
				}
				if(e.keyCode == ' ') {
					game.reset();
				}
				else if(e.keyCode == SWT.ARROW_UP) {
					game.moveUp();
				}
				else if(e.keyCode == SWT.ARROW_DOWN) {
					game.moveDown();
				}
				else if(e.keyCode == SWT.ARROW_LEFT) {
					game.moveLeft();
				}
				else if(e.keyCode == SWT.ARROW_RIGHT) {
					game.moveRight();
				}
			}
		});
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Proposes 64 pixels per cell. With only a width hint, the cell is wHint / columns, so 500
		// over 8 columns gives 62 and a height of 62 times the rows. When both hints are set, or
		// when there is no game and a hint is set, the superclass decides.
		int u = 64;
		if(game != null) {
			if(wHint == SWT.DEFAULT && hHint == SWT.DEFAULT) {
				return new Point(u * game.getCountOfColumns(), u * game.getCountOfRows());
			}
			if(wHint != SWT.DEFAULT && hHint == SWT.DEFAULT) {
				u = wHint / game.getCountOfColumns();
				return new Point(wHint, u * game.getCountOfRows());
			}
			if(wHint == SWT.DEFAULT && hHint != SWT.DEFAULT) {
				u = hHint / game.getCountOfRows();
				return new Point(u * game.getCountOfColumns(), hHint);
			}
		}
		else {
			if(wHint == SWT.DEFAULT && hHint == SWT.DEFAULT) {
				// Without a game, the proposed size is a 640 pixel square.
				return new Point(u * 10, u * 10);
			}
		}
		return super.computeSize(wHint, hHint, changed);
	}

	public SokoGame getInput() {
		return game;
	}

	public void setInput(SokoGame g) {
		// Detaches from the previous game first, so its changes no longer repaint this canvas.
		if(this.game != null) {
			game.removeListener(this);
			this.game = null;
			this.completed = false;
		}
		if(g != null) {
			this.game = g;
			// The flag is seeded from the game because the listener only learns of later changes.
			this.completed = game.isCompleted();
			game.addListener(this);
		}
		redraw();
	}

	@Override
	public void changed(boolean completed) {
		this.completed = completed;
		redraw();
	}

	public void setMessageOnGameCompleted(String text) {
		this.msgGameCompleted = text;
	}
}
