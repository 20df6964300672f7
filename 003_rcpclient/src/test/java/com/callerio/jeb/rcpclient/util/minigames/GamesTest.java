/*
 * Plays the Sokoban and Sudoku dialogs from the Help menu, checking the level shown in each title.
 * Each game is queued with later before select opens its dialog, and is closed from inside that
 * block. Afterwards settingsAfterRestart reads back the settings the dialog left: the highest
 * level reached and, for Sudoku, the saved grid. Sokoban is also expected to leave a telemetry
 * record.
 */
package com.callerio.jeb.rcpclient.util.minigames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.core.properties.impl.FilePropertyManager;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.util.minigames.sokoban.SokoCanvas;
import com.callerio.jeb.rcpclient.util.minigames.sokoban.SokoDialog;
import com.callerio.jeb.rcpclient.util.minigames.sudoku.SudokuCanvas;
import com.callerio.jeb.rcpclient.util.minigames.sudoku.SudokuDialog;
import com.callerio.jeb.rcpclient.util.minigames.sudoku.SudokuGame;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

class GamesTest extends ClientTestBase {
    /** The moves (Up, Down, Left, Right) that solve each shipped level. */
    private static final String[] SOKOBAN_SOLUTIONS = {"RURRLLLURDDDRR", "RURRDLLULULURLDDDRDRULUR",
            "RRURRDLRUULULDLLLULDDRDDLDRRR"};

    @Test
    void sokobanLevelsSolvedOneAfterTheOther() {
        later(() -> {
            SokoDialog dlg = JebDialog.getInstance(SokoDialog.class);
            SokoCanvas canvas = find(dlg.getShell(), SokoCanvas.class);
            // the walls are seen, in the brick tile's colour
            waitFor(() -> !canvas.getClientArea().isEmpty()
                    && countPixels(canvas, canvas.getClientArea(), new RGB(0x9A, 0x4A, 0x2E)) > 0);
            for(int level = 1; level <= 3; level++) {
                // Level 1 is open when the dialog starts, so Space is pressed only to move on from
                // a solved level.
                if(level > 1) {
                    key(canvas, ' ');
                }
                assertEquals("Sokoban - Level " + level + "/3", dlg.getShell().getText());
                for(char move : SOKOBAN_SOLUTIONS[level - 1].toCharArray()) {
                    // Any letter other than U, D or L is sent as the right arrow, so the solution
                    // strings may use only these four letters.
                    key(canvas, move == 'U' ? SWT.ARROW_UP : move == 'D' ? SWT.ARROW_DOWN
                            : move == 'L' ? SWT.ARROW_LEFT : SWT.ARROW_RIGHT);
                }
            }
            dlg.getShell().close();
        });
        select("Help", "Sokoban");
        // the last level was solved too
        assertEquals(3, settingsAfterRestart().getInteger(SokoDialog.pnameMaxLevel));
        assertTrue(RcpClientContext.getInstance().getTelemetry().getRecords().stream()
                .anyMatch(r -> r.event.equals("minigame.sokoban")));
    }

    @Test
    void sudokuSolvedThenNextGridOnSpaceAndSavedOnClose() {
        later(() -> {
            SudokuDialog dlg = JebDialog.getInstance(SudokuDialog.class);
            SudokuCanvas canvas = find(dlg.getShell(), SudokuCanvas.class);
            SudokuGame first = canvas.getInput();
            assertTrue(solve(first));
            key(canvas, SWT.SPACE);
            // Space after a completed grid loads a new grid and moves the title to the next level.
            assertEquals("Sudoku - Level 2/3", dlg.getShell().getText());
            SudokuGame second = canvas.getInput();
            assertNotSame(first, second);
            assertFalse(second.isCompleted());
            // the next grid's completion is seen too
            assertTrue(solve(second));
            key(canvas, SWT.SPACE);
            assertEquals("Sudoku - Level 3/3", dlg.getShell().getText());
            dlg.getShell().close();
        });
        select("Help", "Sudoku");
        FilePropertyManager pm = settingsAfterRestart();
        // The value is 2 because grids 1 and 2 were solved and grid 3 was closed unsolved.
        assertEquals(2, pm.getInteger(SudokuDialog.pnameMaxLevel));
        // The saved state is the open third grid, which is not completed.
        assertFalse(SudokuGame.restore(pm.getString(SudokuDialog.pnameSavedState)).isCompleted());
    }

    /**
     * Backtracking in place: it takes the first empty cell in row order (for a grid length of 9, i
     * = 10 is row 1, column 1) and tries digits 1 to len. A digit is kept only when verify() does
     * not return -1 and the rest of the grid then solves. If no digit works, the cell is cleared
     * and false tells the caller to try its next digit. On true the grid stays filled, which the
     * test needs before it presses Space.
     */
    private static boolean solve(SudokuGame g) {
        int len = g.getGridLength();
        for(int i = 0; i < len * len; i++) {
            if(g.getUserValue(i / len, i % len) == null) {
                for(int d = 1; d <= len; d++) {
                    g.setUserValue(i / len, i % len, "" + d);
                    if(g.verify() != -1 && solve(g)) {
                        return true;
                    }
                }
                g.clearUserValue(i / len, i % len);
                return false;
            }
        }
        // No empty cell is left, so the grid's own completion check decides the result.
        return g.isCompleted();
    }
}
