/*
 * Swing-free SWT canvas that draws the SudokuGame given to setInput and lets the user edit it with
 * keyboard and mouse. On each paint, the paint listener derives the cell size from the client
 * area. It then draws grid lines with thicker box borders, the entered values, small candidate
 * values, the selection frame and an optional completion overlay. Key and mouse handlers move the
 * selected cell and pass edits to the game. The canvas registers itself as the game's listener, so
 * changed() updates the status and triggers a repaint. The paint and mouse handlers share the cell
 * size, so clicks map to cells only after a paint has set it.
 */
package com.callerio.jeb.rcpclient.util.minigames.sudoku;

import com.callerio.jeb.rcpclient.UIAssetManager;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Control to display a Sudoku game.
 */
public class SudokuCanvas extends Canvas implements SudokuGame.IGameListener {
    private static final ILogger logger = GlobalLog.getLogger(SudokuCanvas.class);

    /**
     * Cached by the constructor and refreshed by the resize listener; paint reads it instead of
     * querying each time.
     */
    private Rectangle clientArea;
    /**
     * Side of one cell in pixels, recomputed on each paint; it stays 0 until a paint gets past the
     * size checks, and mouseDown relies on it.
     */
    private int sp;
    private SudokuGame game;
    /**
     * x holds the column and y the row; null means no cell is selected.
     */
    private Point selectedCell;
    /**
     * Set from game.verify() or changed(): -1 draws values and the selection red, and 1 shows the
     * completion overlay.
     */
    private int status;
    private String msgGameCompleted;

    public SudokuCanvas(Composite parent, int flags) {
        // SWT.DOUBLE_BUFFERED is added to whatever style flags the caller passes.
        super(parent, flags | SWT.DOUBLE_BUFFERED);
        setLayout(null);
        this.clientArea = getClientArea();

        UI.initialize();

        addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                clientArea = getClientArea();
            }
        });
        addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                // Nothing is drawn without a game or when either side of the area is under 64
                // pixels.
                if(game == null || clientArea.width < 64 || clientArea.height < 64) {
                    return;
                }

                final int gridlen = game.getGridLength();
                final int boxlen = game.getBoxLength();

                // The 3 pixels subtracted leave room for the thick closing border. For example, a
                // 9-cell grid in a 456x400 area gives spy = 397 / 9 = 44 and spx = 453 / 9 = 50,
                // so sp = 44.
                int spy = (clientArea.height - 3) / gridlen;
                int spx = (clientArea.width - 3) / gridlen;
                sp = Math.min(spy, spx);
                // sp has already been stored, so mouse clicks still map to cells even when the
                // grid is too small to draw.
                if(sp < 10) {
                    return;
                }

                GC gc = e.gc;
                try {
                    gc.setAntialias(SWT.ON);
                }
                catch(SWTException ignored) {
                    // unsupported on some systems
                }

                // draw the grid
                Color bgcol = gc.getBackground();
                gc.setBackground(e.display.getSystemColor(SWT.COLOR_BLACK));
                for(int i = 0; i <= gridlen; i++) {
                    gc.fillRectangle(0, i * sp, gridlen * sp, 1);
                }
                for(int i = 0; i <= gridlen; i += boxlen) {
                    gc.fillRectangle(0, i * sp, gridlen * sp, 3);
                }
                for(int i = 0; i <= gridlen; i++) {
                    gc.fillRectangle(i * sp, 0, 1, gridlen * sp);
                }
                for(int i = 0; i <= gridlen; i += boxlen) {
                    gc.fillRectangle(i * sp, 0, 3, gridlen * sp);
                }
                // Both thick closing lines stop at gridlen * sp, so this square fills the
                // bottom-right corner where they meet.
                gc.fillRectangle(gridlen * sp, gridlen * sp, 3, 3);
                gc.setBackground(bgcol);

                UIAssetManager aman = UIAssetManager.getInstance();

                // draw the number values
                Font font = aman.getFont(gc.getFont(), 16, SWT.BOLD);
                gc.setFont(font);
                for(int row = 0; row < gridlen; row++) {
                    int y = row * sp;
                    for(int col = 0; col < gridlen; col++) {
                        int x = col * sp;
                        // A null value marks an empty cell, which is skipped.
                        String str = game.getUserValue(row, col);
                        if(str == null) {
                            continue;
                        }
                        // Fixed values are dark gray. User values are red while status is -1 and
                        // black otherwise.
                        Color fontcol = game.isFixedValue(row, col) ? e.display.getSystemColor(SWT.COLOR_DARK_GRAY)
                                : e.display.getSystemColor(status == -1 ? SWT.COLOR_RED
                                        : SWT.COLOR_BLACK);
                        gc.setForeground(fontcol);
                        Point pt = gc.stringExtent(str);
                        // Centers the text in the cell using its measured extent.
                        int xdelta = (sp - pt.x) / 2;
                        int ydelta = (sp - pt.y) / 2;
                        gc.drawString(str, x + xdelta, y + ydelta, true);
                    }
                }

                // draw the candidate values
                font = aman.getFont(gc.getFont(), 10, SWT.BOLD);
                gc.setFont(font);
                Color fontcol = e.display.getSystemColor(status == -1 ? SWT.COLOR_RED
                        : SWT.COLOR_BLACK);
                gc.setForeground(fontcol);
                for(int row = 0; row < gridlen; row++) {
                    // The 2-pixel inset keeps candidates clear of the grid lines.
                    int y = row * sp + 2;
                    for(int col = 0; col < gridlen; col++) {
                        int x = col * sp + 2;
                        List<String> strlist = game.getCandidateUserValues(row, col);
                        if(strlist == null) {
                            continue;
                        }
                        int xdelta = 0;
                        int ydelta = 0;
                        // Candidates run left to right and wrap once xdelta reaches sp - 2. With
                        // sp = 44 and 8-pixel glyphs, xdelta reaches 48 after the sixth candidate,
                        // so six fit on each row.
                        for(String str: strlist) {
                            Point pt = gc.stringExtent(str);
                            gc.drawString(str, x + xdelta, y + ydelta, true);
                            xdelta += pt.x;
                            if(xdelta >= sp - 2) {
                                xdelta = 0;
                                ydelta += pt.y;
                            }
                        }
                    }
                }

                if(selectedCell != null) {
                    gc.setForeground(
                            e.display.getSystemColor(status == -1 ? SWT.COLOR_RED : SWT.COLOR_BLUE));
                    // The 1-pixel offset and 3-pixel line width center the frame on the cell's
                    // borders.
                    int x = selectedCell.x * sp + 1;
                    int y = selectedCell.y * sp + 1;
                    int w = sp;
                    int h = sp;
                    gc.setLineWidth(3);
                    gc.drawRectangle(x, y, w, h);
                }

                // game completed overlay
                if(status == 1) {
                    gc.setFont(aman.getFont(gc.getFont(), 20, SWT.BOLD));
                    gc.setForeground(e.display.getSystemColor(SWT.COLOR_RED));
                    gc.setBackground(e.display.getSystemColor(SWT.COLOR_BLACK));
                    String str = Strings.safe(msgGameCompleted, "COMPLETED!");
                    String[] lines = Strings.splitLines(str);
                    int totalHeight = 0;
                    for(String line: lines) {
                        Point pt = gc.textExtent(line);
                        totalHeight += pt.y;
                    }
                    int y = (e.height - totalHeight) / 2;
                    for(String line: lines) {
                        Point pt = gc.textExtent(line);
                        int x = (e.width - pt.x) / 2;
                        // Passing false for transparency makes drawText fill behind the text with
                        // the black background set above.
                        gc.drawText(line, x, y, false);
                        y += pt.y;
                    }
                }
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Once the game is completed, every key is ignored, including reset.
                if(game == null || game.isCompleted()) {
                    return;
                }

                int len = game.getGridLength();

                // Space resets the game and recomputes the status, since the colors depend on it.
                if(e.keyCode == ' ') {
                    game.reset();
                    status = game.verify();
                    redraw();
                }
                else if(e.keyCode == SWT.ARROW_UP) {
                    if(selectedCell == null) {
                        selectedCell = new Point(0, 0);
                    }
                    else {
                        // Adding len before the modulo keeps the result non-negative: with len 9,
                        // moving up from row 0 gives (0 - 1 + 9) % 9 = 8. The first arrow press
                        // only selects cell (0, 0).
                        selectedCell.y = (selectedCell.y - 1 + len) % len;
                    }
                    redraw();
                }
                else if(e.keyCode == SWT.ARROW_DOWN) {
                    if(selectedCell == null) {
                        selectedCell = new Point(0, 0);
                    }
                    else {
                        selectedCell.y = (selectedCell.y + 1) % len;
                    }
                    redraw();
                }
                else if(e.keyCode == SWT.ARROW_LEFT) {
                    if(selectedCell == null) {
                        selectedCell = new Point(0, 0);
                    }
                    else {
                        selectedCell.x = (selectedCell.x - 1 + len) % len;
                    }
                    redraw();
                }
                else if(e.keyCode == SWT.ARROW_RIGHT) {
                    if(selectedCell == null) {
                        selectedCell = new Point(0, 0);
                    }
                    else {
                        selectedCell.x = (selectedCell.x + 1) % len;
                    }
                    redraw();
                }
                else if(selectedCell != null) {
                    // Backspace clears the cell. Digits and lowercase a–f set its value, or, with
                    // MOD2 (Shift) held, add a candidate. Unlike the arrow keys, this branch does
                    // not call redraw itself.
                    char ch = (char)e.keyCode;
                    if(ch == '\b') {
                        game.clearUserValue(selectedCell.y, selectedCell.x);
                    }
                    else if(ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'f') {
                        if((e.stateMask & SWT.MOD2) != 0) {
                            game.addCandidateUserValue(selectedCell.y, selectedCell.x, "" + ch);
                        }
                        else {
                            game.setUserValue(selectedCell.y, selectedCell.x, "" + ch);
                        }
                    }
                }
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                if(sp > 0 && game != null) {
                    // Pixels become cell indices by integer division by sp. A click outside the
                    // grid, or any click before sp is set, clears the selection.
                    int x = e.x / sp;
                    int y = e.y / sp;
                    if(x >= 0 && x < game.getGridLength() && y >= 0 && y < game.getGridLength()) {
                        selectedCell = new Point(x, y);
                        redraw();
                        return;
                    }
                }
                selectedCell = null;
                redraw();
            }
        });
    }

    /**
     * Uses 50 pixels per cell when neither hint is given. When only one hint is given, the other
     * side is rounded down to a whole multiple of the grid length: wHint 460 with 9 cells gives u
     * = 51 and a height of 459. Without a game, the default is 450x450; every other case goes to
     * the superclass.
     */
    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        if(game != null) {
            final int unit = 50;
            if(wHint == SWT.DEFAULT && hHint == SWT.DEFAULT) {
                return new Point(unit * game.getGridLength(), unit * game.getGridLength());
            }
            if(wHint != SWT.DEFAULT && hHint == SWT.DEFAULT) {
                int u = wHint / game.getGridLength();
                return new Point(wHint, u * game.getGridLength());
            }
            if(wHint == SWT.DEFAULT && hHint != SWT.DEFAULT) {
                int u = hHint / game.getGridLength();
                return new Point(u * game.getGridLength(), hHint);
            }
        }
        else {
            int unit = 50;
            if(wHint == SWT.DEFAULT && hHint == SWT.DEFAULT) {
                return new Point(unit * 9, unit * 9);
            }
        }
        return super.computeSize(wHint, hHint, changed);
    }

    public SudokuGame getInput() {
        return game;
    }

    /**
     * Detaches from the previous game before attaching, so the canvas never listens to two games
     * at once. The new game's status is verified right away; a null input leaves the canvas blank.
     */
    public void setInput(SudokuGame input) {
        if(this.game != null) {
            this.game.removeListener(this);
            this.game = null;
            this.status = 0;
            this.selectedCell = null;
        }
        if(input != null) {
            this.game = input;
            this.status = game.verify();
            this.selectedCell = null;
            this.game.addListener(this);
        }
        this.redraw();
    }

    /**
     * Listener callback: stores the status reported by the game and repaints.
     */
    @Override
    public void changed(int status) {
        this.status = status;
        this.redraw();
    }

    /**
     * The text may span several lines, and each one is centered separately in the overlay.
     */
    public void setMessageOnGameCompleted(String text) {
        this.msgGameCompleted = text;
    }
}
