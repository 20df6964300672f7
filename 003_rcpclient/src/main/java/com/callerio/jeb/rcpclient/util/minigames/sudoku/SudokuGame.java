/*
 * Tracks one sudoku game as a read-only starting grid plus an editable copy, and converts between
 * the digits the player sees and the copy's internal cell values. Cells given in the starting grid
 * are fixed. Every other cell holds either one value or a set of candidate values packed into an
 * int. Each load and each real change re-verifies the copy and passes the status to every
 * listener. save and restore pack the version and both grids into one string so a game can be
 * resumed.
 */
package com.callerio.jeb.rcpclient.util.minigames.sudoku;

import com.callerio.jeb.util.format.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SudokuGame {
    /**
     * load sets g to a clone of g0, so player edits land only on g.
     */
    private SudokuGrid g0, g; // original grid used for the game; current game situation

    private List<IGameListener> listeners = new ArrayList<>();

    public interface IGameListener {
        void changed(int status);
    }

    public SudokuGame() {

    }

    public SudokuGame(SudokuGrid grid) {
        load(grid);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((g == null) ? 0 : g.hashCode());
        result = prime * result + ((g0 == null) ? 0 : g0.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj == null) {
            return false;
        }
        if(getClass() != obj.getClass()) {
            return false;
        }
        SudokuGame other = (SudokuGame)obj;
        if(g == null) {
            if(other.g != null) {
                return false;
            }
        }
        else if(!g.equals(other.g)) {
            return false;
        }
        if(g0 == null) {
            if(other.g0 != null) {
                return false;
            }
        }
        else if(!g0.equals(other.g0)) {
            return false;
        }
        return true;
    }

    public SudokuGrid getStartingGrid() {
        return g0;
    }

    public void reset() {
        load(g0);
    }

    public void load(SudokuGrid startingGrid) {
        if(startingGrid == null) {
            g0 = g = null;
        }
        else {
            g0 = startingGrid;
            g = startingGrid.clone();
        }
        notifyListeners();
    }

    public void addListener(IGameListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IGameListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        // With no listeners the grid is not verified at all.
        if(listeners.isEmpty()) {
            return;
        }

        int status = verify();
        for(IGameListener listener : listeners) {
            listener.changed(status);
        }
    }

    public int getCellCount() {
        return g.getCellCount();
    }

    public int getGridLength() {
        return g.getGridLength();
    }

    public int getBoxLength() {
        return g.getBoxLength();
    }

    public boolean isCompleted() {
        return g.verify() == 1;
    }

    public int verify() {
        return g.verify();
    }

    /**
     * Cell encoding: the low byte holds the value index, with 255 meaning no value; such a cell
     * may carry candidate flags in bits 8 and up, and -1 is an empty cell with no flags, since its
     * low byte is also 255. Either kind of undetermined cell gives -1 here.
     */
    private int getRawValue(int row, int col) {
        int val = g.getInternalValue(row, col);
        val = val & 0xFF; // strips candidate information
        if(val == 255) {
            return -1;
        }
        return val & 0xFF;
    }

    public boolean isFixedValue(int row, int col) {
        // Reads the starting grid, so a cell counts as fixed when the puzzle gave it a value,
        // whatever the player has done since.
        int val = g0.getInternalValue(row, col);
        return (val & 0xFF) != 255;
    }

    public String getUserValue(int row, int col) {
        int val = getRawValue(row, col);
        if(val == -1) {
            return null;
        }
        return g.internalToVisual(val);
    }

    public boolean setUserValue(int row, int col, String visual) {
        try {
            // Example on a 9x9 grid: "9" parses to 9 minus the offset 1, internal 8, and is
            // accepted; "0" gives -1 and is rejected; "x" throws NumberFormatException, which is
            // caught below and yields false. A null value clears the cell.
            int len = g.getGridLength();
            if(row < 0 || row >= len || col < 0 || col >= len) {
                return false;
            }
            if(isFixedValue(row, col)) {
                return false;
            }
            if(visual == null) {
                setInternalValue(row, col, -1);
                return true;
            }
            int val = g.visualToInternal(visual);
            if(val < 0 || val >= len) {
                return false;
            }

            // A set value replaces the whole cell and drops any candidate flags.
            setInternalValue(row, col, val);
            return true;
        }
        catch(NumberFormatException e) {
        }
        return false;
    }

    public boolean clearUserValue(int row, int col) {
        return setUserValue(row, col, null);
    }

    private void setInternalValue(int row, int col, int val) {
        // Writing the value a cell already holds fires no notification.
        if(val == g.getInternalValue(row, col)) {
            return;
        }
        g.setInternalValue(row, col, val);
        notifyListeners();
    }

    public List<String> getCandidateUserValues(int row, int col) {
        List<Integer> list = getCandidateInternalValues(row, col);
        if(list.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        list.forEach(val -> result.add(g.internalToVisual(val)));
        return result;
    }

    private List<Integer> getCandidateInternalValues(int row, int col) {
        int val = g.getInternalValue(row, col);
        if((val & 0xFF) != 255) {
            return Collections.emptyList();
        }
        if(val == -1) {
            return Collections.emptyList();
        }
        List<Integer> list = new ArrayList<>();
        // Drops the low byte, then bit i of what remains marks candidate i. Example: 0x5FF shifts
        // to 0x5 (binary 101), giving candidates [0, 2]; the unsigned shift ends the loop for any
        // bit pattern.
        val >>>= 8;
        int i = 0;
        while(val != 0) {
            if((val & 1) == 1) {
                list.add(i);
            }
            val >>>= 1;
            ++i;
        }
        return list;
    }

    public boolean addCandidateUserValue(int row, int col, String visual) {
        try {
            int len = g.getGridLength();
            if(row < 0 || row >= len || col < 0 || col >= len) {
                return false;
            }
            if(isFixedValue(row, col)) {
                return false;
            }
            if(visual == null) {
                setInternalValue(row, col, -1);
                return true;
            }
            int val = g.visualToInternal(visual);
            if(val < 0 || val >= len) {
                return false;
            }

            addCandidateInternalValue(row, col, val);
            return true;
        }
        catch(NumberFormatException e) {
        }
        return false;
    }

    private void addCandidateInternalValue(int row, int col, int val) {
        int x = g.getInternalValue(row, col);
        // A cell that was empty or held a value restarts as 255 with no flags, so adding a
        // candidate discards a set value. Example: candidate 3 on an empty cell gives 255 | 1 <<
        // 11 = 0x8FF; adding 3 again leaves it unchanged but still notifies.
        if(x == -1 || (x & 0xFF) != 255) {
            x = 255;
        }

        x |= 1 << val << 8;

        g.setInternalValue(row, col, x);
        notifyListeners();
    }

    public String save() {
        // Three fields: the grid format version, then the starting grid and the current grid, each
        // in SudokuGrid.save form.
        Object[] parts = new Object[]{
                Integer.toString(SudokuGrid.VERSION),
                g0.save(),
                g.save()
        };
        return Strings.encodeArray(parts);
    }

    public static SudokuGame restore(String data) {
        String[] parts = Strings.decodeArray(data);
        if(parts.length != 3) {
            // invalid
            throw new RuntimeException();
        }
        // A non-numeric version throws NumberFormatException from parseInt.
        int version = Integer.parseInt(parts[0]);
        if(version != SudokuGrid.VERSION) {
            // invalid
            throw new RuntimeException();
        }
        // The restored game has no listeners, and g0 keeps the lock flag it was saved with, which
        // SudokuGrid.equals compares.
        SudokuGame restored = new SudokuGame();
        restored.g0 = SudokuGrid.restore(parts[1]);
        restored.g = SudokuGrid.restore(parts[2]);
        return restored;
    }

    @Override
    public String toString() {
        return g.toString();
    }
}
