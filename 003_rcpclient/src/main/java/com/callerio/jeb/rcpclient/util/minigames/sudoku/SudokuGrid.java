/*
 * Stores a square sudoku grid as ints, together with the mapping between internal value indexes
 * and the digits shown to the player. parse builds a locked grid from puzzle text, clone gives an
 * editable copy, and setInternalValue refuses writes once a grid is locked. verify checks every
 * row, column and box for duplicates and gaps. save and restore turn the full state, including the
 * lock flag, into an underscore-separated line of numbers and back.
 */
package com.callerio.jeb.rcpclient.util.minigames.sudoku;

import com.callerio.jeb.util.base.Assert;
import com.callerio.jeb.util.format.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SudokuGrid {
    /**
     * Indexed [row][col]: -1 marks an empty cell and 0 to gridlen-1 a value; SudokuGame may also
     * store candidate flags above a low byte of 255.
     */
    private int[][] grid;
    private boolean locked;
    private int boxlen;
    private int gridlen;
    /**
     * numbase is the radix of shown digits and numstart the offset added to an internal index when
     * showing it, so parsed 9x9 grids show 1 to 9 and 16x16 grids show 0 to F.
     */
    private int numbase;
    private int numstart;

    private SudokuGrid() {
    }

    public SudokuGrid(int boxlen, int numbase, int numstart) {
        Assert.a(boxlen == 3 || boxlen == 4);
        this.boxlen = boxlen;

        Assert.a(numbase == 10 || numbase == 16);
        this.numbase = numbase;

        Assert.a(numstart >= 0);
        this.numstart = numstart;

        // For example, boxlen 3 gives a 9x9 grid, with every cell starting empty at -1.
        this.gridlen = boxlen * boxlen;
        grid = new int[gridlen][gridlen];
        for(int[] elts : grid) {
            for(int col = 0; col < gridlen; ++col) {
                elts[col] = -1;
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + boxlen;
        result = prime * result + Arrays.deepHashCode(grid);
        result = prime * result + gridlen;
        result = prime * result + (locked ? 1231 : 1237);
        result = prime * result + numbase;
        result = prime * result + numstart;
        return result;
    }

    /**
     * The lock flag takes part in equality, so a clone of a locked grid never equals it, while a
     * restored grid keeps its saved flag and can match the grid it was saved from.
     */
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
        SudokuGrid other = (SudokuGrid)obj;
        if(boxlen != other.boxlen) {
            return false;
        }
        if(!Arrays.deepEquals(grid, other.grid)) {
            return false;
        }
        if(gridlen != other.gridlen) {
            return false;
        }
        if(locked != other.locked) {
            return false;
        }
        if(numbase != other.numbase) {
            return false;
        }
        if(numstart != other.numstart) {
            return false;
        }
        return true;
    }

    @Override
    public SudokuGrid clone() {
        // Built through the public constructor, so the copy starts unlocked and can be edited even
        // when this grid is locked; the rows are copied, so edits never reach this grid's arrays.
        SudokuGrid g = new SudokuGrid(boxlen, numbase, numstart);
        g.grid = cloneGrid();
        return g;
    }

    private int[][] cloneGrid() {
        int[][] copy = new int[grid.length][];
        int i = 0;
        for(int[] elts : grid) {
            copy[i++] = Arrays.copyOf(elts, elts.length);
        }
        return copy;
    }

    public void lock() {
        this.locked = true;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getCellCount() {
        return gridlen * gridlen;
    }

    public int getGridLength() {
        return gridlen;
    }

    public int getBoxLength() {
        return boxlen;
    }

    int getInternalValue(int row, int col) {
        return grid[row][col];
    }

    void setInternalValue(int row, int col, int val) {
        // Locked grids, such as those from parse, reject every write made through this method.
        if(locked) {
            throw new IllegalStateException("This grid is read-only");
        }
        grid[row][col] = val;
    }

    public String getValue(int row, int col) {
        return internalToVisual(getInternalValue(row, col));
    }

    public void setValue(int row, int col, String visual) {
        setInternalValue(row, col, visualToInternal(visual));
    }

    /**
     * @return -1 if invalid, 0 if incomplete, 1 if solved
     */
    public int verify() {
        // Checks row, column and box idx together for each idx. The first duplicate returns -1
        // even if other cells are still empty; only when nothing is duplicated does a gap anywhere
        // give 0.
        boolean incomplete = false;
        for(int idx = 0; idx < gridlen; ++idx) {
            int code = checkRow(idx);
            if(code == -1) {
                return -1;
            }
            if(code == 0) {
                incomplete = true;
            }

            code = checkColumn(idx);
            if(code == -1) {
                return -1;
            }
            if(code == 0) {
                incomplete = true;
            }

            code = checkBox(idx);
            if(code == -1) {
                return -1;
            }
            if(code == 0) {
                incomplete = true;
            }
        }

        return incomplete ? 0 : 1;
    }

    // NB: a row/col/box must contain at least one of each possible digit to be complete

    private int checkRow(int row) {
        boolean incomplete = false;
        boolean[] seen = new boolean[gridlen];
        for(int elt : grid[row]) {
            // Only values from 0 to gridlen-1 count; -1 and candidate cells fall outside that
            // range and mark the row incomplete.
            if(elt >= 0 && elt < gridlen) {
                if(seen[elt]) {
                    return -1;
                }
                seen[elt] = true;
            }
            else {
                incomplete = true;
            }
        }
        return incomplete ? 0 : 1;
    }

    private int checkColumn(int col) {
        boolean incomplete = false;
        boolean[] seen = new boolean[gridlen];
        for(int[] elts : grid) {
            int elt = elts[col];
            if(elt >= 0 && elt < gridlen) {
                if(seen[elt]) {
                    return -1;
                }
                seen[elt] = true;
            }
            else {
                incomplete = true;
            }
        }
        return incomplete ? 0 : 1;
    }

    private int checkBox(int idx) {
        boolean incomplete = false;
        boolean[] seen = new boolean[gridlen];
        // Boxes are numbered left to right, then top to bottom. Example with boxlen 3: idx 5 gives
        // x 1 and y 2, so rows 3-5 and columns 6-8.
        int x = idx / boxlen;
        int y = idx % boxlen;
        for(int row = x * boxlen; row < (x + 1) * boxlen; ++row) {
            int[] elts = grid[row];
            for(int col = y * boxlen; col < (y + 1) * boxlen; ++col) {
                int elt = elts[col];
                if(elt >= 0 && elt < gridlen) {
                    if(seen[elt]) {
                        return -1;
                    }
                    seen[elt] = true;
                }
                else {
                    incomplete = true;
                }
            }
        }
        return incomplete ? 0 : 1;
    }

    boolean isDetermined(int val) {
        return (val & 0xFF) != 255;
    }

    String internalToVisual(int val) {
        // Example: internal 8 with offset 1 in base 10 shows as "9"; internal 10 in base 16 shows
        // as "A".
        return Integer.toString(val + numstart, numbase).toUpperCase();
    }

    int visualToInternal(String visual) {
        // Throws NumberFormatException on text that is not a number in numbase; the result is not
        // range-checked here.
        return Integer.parseInt(visual, numbase) - numstart;
    }

    public static SudokuGrid parse(String text) {
        int gridlen = 0;
        boolean shiftm1 = false;
        List<String> lines = new ArrayList<>();
        // Blank lines and lines starting with # are skipped, except that a line of exactly #m1
        // turns on the digit shift; spaces and tabs inside data lines are removed before the
        // length check.
        for(String line : Strings.splitLines(text)) {
            line = Strings.trim(line);
            if(line.isEmpty()) {
                continue;
            }

            if(line.startsWith("#")) {
                String comment = line.substring(1);
                if(comment.equals("m1")) {
                    shiftm1 = true;
                }
            }
            else {
                line = line.replace(" ", "");
                line = line.replace("\t", "");

                lines.add(line);
                int len = line.length();
                // The first data line fixes the side length at 9 or 16, and every later line must
                // match it.
                if(gridlen == 0) {
                    if(len != 9 && len != 16) {
                        throw new RuntimeException();
                    }
                    gridlen = len;
                }
                else if(len != gridlen) {
                    throw new RuntimeException();
                }
            }
        }

        // Text with no data lines passes this check, since both counts are 0, and is rejected by
        // the final else below.
        if(lines.size() != gridlen) {
            throw new RuntimeException();
        }

        int boxlen;
        int numbase;
        int numstart;
        if(gridlen == 9) {
            boxlen = 3;
            numbase = 10;
            numstart = 1;
        }
        else if(gridlen == 16) {
            boxlen = 4;
            numbase = 16;
            numstart = 0;
        }
        else {
            throw new RuntimeException();
        }

        SudokuGrid g = new SudokuGrid(boxlen, numbase, numstart);

        for(int row = 0; row < gridlen; ++row) {
            String line = lines.get(row);
            for(int col = 0; col < gridlen; ++col) {
                char ch = line.charAt(col);
                ch = Character.toUpperCase(ch);
                // Shifts a one-based alphabet down by one: 1-9 become 0-8, A becomes 9 and B-G
                // become A-F, so for example G reads as F, value 15 in a 16x16 grid.
                if(shiftm1) {
                    if(ch >= '1' && ch <= '9' || ch >= 'B' && ch <= 'G') {
                        ch--;
                    }
                    else if(ch == 'A') {
                        ch = '9';
                    }
                }
                // A dash means empty; any other character not valid in numbase throws
                // NumberFormatException. Example: 5 in a 9x9 grid stores 5 - 1 = 4.
                int elt = ch == '-' ? -1 : Integer.parseInt("" + ch, numbase) - numstart;
                g.grid[row][col] = elt;
            }
        }

        // The grid is locked only after its cells are written straight into the array, because
        // setInternalValue would refuse them afterwards.
        g.lock();
        return g;
    }

    private String genDivider() {
        // Example with boxlen 3: each box segment is seven dashes and a plus sign, the same width
        // as the "| " plus three "d " cells of a row, giving +-------+-------+-------+.
        String div = "-" + Strings.generate("--", boxlen) + "+";
        div = Strings.generate(div, boxlen);
        return "+" + div + "\n";
    }

    @Override
    public String toString() {
        String div = genDivider();
        StringBuilder sb = new StringBuilder();
        sb.append(div);

        int row = 0;
        for(int[] elts : grid) {
            sb.append("| ");

            int col = 0;
            for(int elt : elts) {
                // Empty and candidate cells both print as a dash.
                if(isDetermined(elt)) {
                    sb.append(internalToVisual(elt));
                }
                else {
                    sb.append('-');
                }

                sb.append(' ');

                col++;
                if(col % boxlen == 0) {
                    sb.append("| ");
                }
            }
            sb.append('\n');

            row++;
            if(row % boxlen == 0) {
                sb.append(div);
            }
        }

        return sb.toString();
    }

    /**
     * Written first by save here and again by SudokuGame.save, and checked by both restore
     * methods.
     */
    static final int VERSION = 1;
    private static final String sep = "_";

    public String save() {
        StringBuilder sb = new StringBuilder();
        // Field order: version, lock flag as 0 or 1, boxlen, gridlen, numbase, numstart, then
        // every cell row by row. A 9x9 grid gives 6 + 81 = 87 fields, each followed by _,
        // including the last.
        sb.append(VERSION).append(sep);
        sb.append(locked ? 1 : 0).append(sep);
        sb.append(boxlen).append(sep);
        sb.append(gridlen).append(sep);
        sb.append(numbase).append(sep);
        sb.append(numstart).append(sep);
        for(int[] elts : grid) {
            for(int elt : elts) {
                sb.append(elt).append(sep);
            }
        }
        return sb.toString();
    }

    public static SudokuGrid restore(String text) {
        text = text.replace("\n", "").replace("\r", "");
        // String.split drops the trailing empty field left by the final separator, and the
        // separator never clashes with the minus sign of -1 cells.
        String[] bits = text.split(sep);
        if(bits.length < 6) {
            // invalid
            throw new RuntimeException();
        }
        int[] values = new int[bits.length];
        int i = 0;
        for(String bit : bits) {
            // Any non-numeric field throws NumberFormatException.
            values[i++] = Integer.parseInt(bit.trim());
        }

        i = 0; // note: version is repeated in sudokugame.save()
        int version = values[i++];
        if(version != VERSION) {
            // invalid
            throw new RuntimeException();
        }

        boolean locked = values[i++] != 0;
        int boxlen = values[i++];
        int gridlen = values[i++];
        int numbase = values[i++];
        int numstart = values[i++];

        // The private constructor skips the public constructor's body, so the saved header values
        // are taken exactly as stored.
        SudokuGrid result = new SudokuGrid();
        result.locked = locked;
        result.boxlen = boxlen;
        result.gridlen = gridlen;
        result.numbase = numbase;
        result.numstart = numstart;
        result.grid = new int[gridlen][gridlen];
        // Reads gridlen squared cells after the six header fields. A shorter list throws
        // ArrayIndexOutOfBoundsException, and extra fields are ignored.
        for(int[] elts : result.grid) {
            for(int col = 0; col < gridlen; ++col) {
                elts[col] = values[i++];
            }
        }
        return result;
    }
}
