/*
 * Holds one validated Sokoban level as a 2D int array. Each cell packs a tile type in bits 0–1 and
 * an occupant in bits 2–3. A level comes either from an int grid passed to the constructor or from
 * text through parse, which maps each character to a packed value and then hands the array to the
 * constructor. The constructor copies every row, records the single person's position, and rejects
 * ragged grids, unknown codes, walls with occupants, missing crates and more crates than
 * drop-points. toString maps packed cells back to the characters parse accepts.
 */
package com.callerio.jeb.rcpclient.util.minigames.sokoban;

import com.callerio.jeb.util.format.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents a Sokoban grid (a.k.a. level).
 * <p>
 * Each element of the grid combines a tile type (low bits) and an occupation (high bits).
 * 
 * Default elements:
 * <ul>
 * <li>Empty (0)</li>
 * <li>Wall (1)</li>
 * <li>Drop-point (2)</li>
 * <li>Crate (4)</li>
 * <li>Person (8)</li>
 * </ul>
 */
public final class SokoGrid {
    /**
     * Masks bits 0 and 1, which hold EMPTY, WALL or DROP_POINT; the fourth value, 3, is rejected
     * by the constructor.
     */
    protected static final int FLAG_TYPE = 3;
    /**
     * Masks bits 2 and 3, which hold CRATE (4) or PERSON (8); 12, both at once, is rejected by the
     * constructor.
     */
    protected static final int FLAG_OCCU = 12;

    public static final int EMPTY = 0;
    public static final int WALL = 1;
    public static final int DROP_POINT = 2;
    public static final int CRATE = 4;
    public static final int PERSON = 8;

    /**
     * Short aliases that parse combines with bitwise OR, e.g. D | C = 6 for a crate standing on a
     * drop-point.
     */
    public static final int E = 0;
    public static final int W = 1;
    public static final int D = 2;
    public static final int P = 8;
    public static final int C = 4;

    /**
     * Indexed grid[row][col]; every row is a private copy made by the constructor.
     */
    private int[][] grid;
    /**
     * Position of the single person, found during construction; never null once the constructor
     * returns.
     */
    private Pos pp;
    private int rowcount;
    private int colcount;

    /**
     * Row/column pair; equals and hashCode use both coordinates, e.g. (2, 3) hashes to 31 * (31 +
     * 3) + 2 = 1056.
     */
    public static class Pos {
        int row, col;

        public Pos(int row, int col) {
            this.row = row;
            this.col = col;
        }

        public int getRow() {
            return row;
        }

        public int getCol() {
            return col;
        }

        @Override
        public int hashCode() {
            int result = 1;
            result = 31 * result + col;
            result = 31 * result + row;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj)
                return true;
            if(obj == null)
                return false;
            if(getClass() != obj.getClass())
                return false;
            Pos other = (Pos)obj;
            if(col != other.col)
                return false;
            if(row != other.row)
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "(" + row + ", " + col + ")";
        }
    }

    public SokoGrid(int[][] startingGame) {
        if(startingGame == null || startingGame.length == 0) {
            throw new IllegalArgumentException("Null or empty grid!");
        }

        this.grid = new int[startingGame.length][];
        this.pp = null;
        this.rowcount = startingGame.length;
        // Taken from row 0 only; the loop below makes every other row match this length or throws.
        this.colcount = startingGame[0].length;

        int len = -1;
        int crateCount = 0;
        int dropCount = 0;

        int row = 0;
        for(int[] elts: startingGame) {
            // The first row fixes the expected width and may not be empty; a later empty row fails
            // the width-mismatch check instead.
            if(len == -1) {
                if(elts.length == 0) {
                    throw new IllegalArgumentException("The grid has a 0-element row!");
                }
                len = elts.length;
            }
            else if(elts.length != len) {
                throw new IllegalArgumentException("Not a grid!");
            }
            int[] rowcopy = new int[elts.length];
            int col = 0;
            for(int elt: elts) {  // strict element copy, so that each element can be manipulated individually
                // The type and occupation are read separately, e.g. cell 10 = 2 | 8 gives type
                // DROP_POINT and occupation PERSON, a person on a drop-point.
                int type = SokoGrid.getTileType(startingGame, row, col);
                switch(type) {
                case EMPTY:
                case WALL:
                    break;
                case DROP_POINT:
                    dropCount++;
                    break;
                default:
                    // Only type 3, both low bits set, reaches this branch.
                    throw new IllegalArgumentException("Illegal tile type!");
                }
                int occu = SokoGrid.getTileOccupation(startingGame, row, col);
                switch(occu) {
                case EMPTY:
                    break;
                case PERSON:
                    // A person or crate may stand only on empty floor or a drop-point, never
                    // inside a wall.
                    if(type != EMPTY && type != DROP_POINT) {
                        throw new IllegalArgumentException("Illegal tile!");
                    }
                    if(pp != null) {
                        throw new IllegalArgumentException("Multiple persons found!");
                    }
                    pp = new Pos(row, col);
                    break;
                case CRATE:
                    if(type != EMPTY && type != DROP_POINT) {
                        throw new IllegalArgumentException("Illegal tile!");
                    }
                    crateCount++;
                    break;
                // Occupation 12 would put a crate and a person on the same cell.
                default:
                    throw new IllegalArgumentException("Illegal tile occupation!");
                }
                rowcopy[col] = elt;
                col++;
            }
            this.grid[row] = rowcopy;
            row++;
        }

        // These level-wide checks run only after every cell has been scanned.
        if(pp == null) {
            throw new IllegalArgumentException("Missing the person!");
        }
        if(crateCount == 0) {
            throw new IllegalArgumentException("No crate found!");
        }
        // Spare drop-points are allowed: 2 crates with 3 drop-points passes, while 3 crates with 2
        // drop-points throws.
        if(crateCount > dropCount) {
            throw new IllegalArgumentException("More crates than drop-points!");
        }
    }

    public int getCountOfRows() {
        return rowcount;
    }

    public int getCountOfColumns() {
        return colcount;
    }

    /**
     * Get the position of the person.
     * 
     * @return a Pos instance
     */
    public Pos getCurrentPosition() {
        return pp;
    }

    /**
     * Fetch the tile type at a given slot
     * 
     * @param pos
     * @return tile type, or 0 (empty)
     */
    public int getTileType(Pos pos) {
        // No bounds check is made; a position outside the grid raises
        // ArrayIndexOutOfBoundsException.
        return grid[pos.row][pos.col] & FLAG_TYPE;
    }

    /**
     * Fetch the tile occupation at a given slot
     * 
     * @param pos
     * @return occupant type, or 0 (empty)
     */
    public int getTileOccupation(Pos pos) {
        return grid[pos.row][pos.col] & FLAG_OCCU;
    }

    private static int getTileType(int[][] grid, int row, int col) {
        return grid[row][col] & FLAG_TYPE;
    }

    private static int getTileOccupation(int[][] grid, int row, int col) {
        return grid[row][col] & FLAG_OCCU;
    }

    /**
     * Only masks the given packed value; the grid itself is not read.
     */
    public int getTileType(int elt) {
        return elt & FLAG_TYPE;
    }

    public int getTileOccupation(int elt) {
        return elt & FLAG_OCCU;
    }

    /**
     * Copies each row separately, so changes to the returned array do not reach this grid.
     */
    public int[][] cloneGrid() {
        int[][] copy = new int[grid.length][];
        int i = 0;
        for(int[] elts: grid) {
            copy[i++] = Arrays.copyOf(elts, elts.length);
        }
        return copy;
    }

    /**
     * Parse a grid written in the common Sokoban text format.
     * 
     * @param data a text block
     * @return a grid
     */
    public static SokoGrid parse(String data) {
        // Each line is right-trimmed and must begin with '#' after any leading spaces. A blank
        // line therefore fails, so the input must hold one level and nothing else. The width is
        // the longest trimmed line.
        int colcount = 0;

        List<String> lines = new ArrayList<>();
        for(String line: Strings.splitLines(data)) {
            line = Strings.rtrim(line);
            if(!line.trim().startsWith("#")) {
                throw new RuntimeException("Illegal grid data: row does not start with # or space");
            }
            lines.add(line);

            int len = line.length();
            if(len > colcount) {
                colcount = len;
            }
        }

        int rowcount = lines.size();
        if(colcount == 0 || rowcount == 0) {
            throw new RuntimeException("Empty grid");
        }

        // New int arrays are zero-filled, so cells past the end of a shorter line stay EMPTY.
        int[][] eltGrid = new int[rowcount][colcount];

        int row = 0;
        for(String line: lines) {
            for(int col = 0; col < line.length(); col++) {
                // ch is an int, so the error message shows the character's numeric code, not the
                // character itself.
                int ch = line.charAt(col);
                int elt;
                switch(ch) {
                case ' ':
                    elt = E;
                    break;
                case '#':
                    elt = W;
                    break;
                case '.':
                    elt = D;
                    break;
                case '@':
                    // '@' packs to 0 | 8 = 8, '+' to 2 | 8 = 10, '$' to 0 | 4 = 4 and '*' to 2 | 4
                    // = 6.
                    elt = E | P;
                    break;
                case '+':
                    elt = D | P;
                    break;
                case '$':
                    elt = E | C;
                    break;
                case '*':
                    elt = D | C;
                    break;
                default:
                    throw new RuntimeException("Illegal grid character: " + ch);
                }
                eltGrid[row][col] = elt;
            }
            row++;
        }
        // The constructor validates the level and copies eltGrid again.
        return new SokoGrid(eltGrid);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(int[] row: grid) {
            for(int elt: row) {
                int type = getTileType(elt);
                int occu = getTileOccupation(elt);
                if(occu == EMPTY) {
                    switch(type) {
                    case EMPTY:
                        sb.append(' ');
                        break;
                    case WALL:
                        sb.append("#");
                        break;
                    case DROP_POINT:
                        sb.append(".");
                        break;
                    default:
                        // Type 3 cannot get past constructor validation.
                        throw new RuntimeException();
                    }
                }
                else if(occu == PERSON) {
                    switch(type) {
                    case EMPTY:
                        sb.append("@");
                        break;
                    case DROP_POINT:
                        sb.append("+");
                        break;
                    default:
                        throw new RuntimeException();
                    }
                }
                else if(occu == CRATE) {
                    switch(type) {
                    case EMPTY:
                        sb.append("$");
                        break;
                    case DROP_POINT:
                        sb.append("*");
                        break;
                    default:
                        throw new RuntimeException();
                    }
                }
                else {
                    // Only occupation 12 reaches this branch, and the constructor rejects it.
                    sb.append("?");
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
