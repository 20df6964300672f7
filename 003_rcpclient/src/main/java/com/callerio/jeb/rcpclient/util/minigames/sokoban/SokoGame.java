/*
 * Holds the state of one Sokoban level: a working grid of packed tiles, the worker position, the
 * dimensions and a move count, all reset from a SokoGrid by load. Moves go through move, which
 * checks the target tile and, for a crate, the tile beyond it. It then rewrites occupation bits
 * and notifies every listener with the current completion state. Listeners are also notified on
 * each load or reset, while blocked moves notify no one.
 */
package com.callerio.jeb.rcpclient.util.minigames.sokoban;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple class representing the logic of a game of Sokoban, independent of the viewer
 * widget.
 * <p>
 * Tile encoding: the low 2 bits hold the tile type (1: wall, 2: drop point), bits 2-3 hold
 * the occupation (0: none, 4: box, 8: worker).
 * 
 */
public final class SokoGame {
	public enum Direction {
		UP,
		DOWN,
		LEFT,
		RIGHT
	}

	public interface IGameListener {
		void changed(boolean completed);
	}

	private SokoGrid startingGrid;
	private List<IGameListener> listeners = new ArrayList<>();

	// state variables
	private int[][] grid;
	/**
	 * Worker position, kept in step with the PERSON occupation bits in grid.
	 */
	private SokoGrid.Pos pp;
	private int rowcount;
	private int colcount;
	private int movecount;

	public SokoGame() {
	}

	public SokoGame(SokoGrid grid) {
		load(grid);
	}

	public SokoGrid getStartingGrid() {
		return startingGrid;
	}

	public void reset() {
		load(startingGrid);
	}

	public void load(SokoGrid startingGrid) {
		// Kept so reset can reload it; the working state comes from cloneGrid and from the grid's
		// own start position.
		this.startingGrid = startingGrid;
		if(startingGrid == null) {
			// A null grid clears all state, and isCompleted then reports false.
			this.grid = null;
			this.pp = null;
			this.rowcount = 0;
			this.colcount = 0;
			this.movecount = 0;
		}
		else {
			this.grid = startingGrid.cloneGrid();
			this.pp = startingGrid.getCurrentPosition();
			this.rowcount = startingGrid.getCountOfRows();
			this.colcount = startingGrid.getCountOfColumns();
			this.movecount = 0;
		}
		notifyListeners();
	}

	public int getCountOfRows() {
		return rowcount;
	}

	public int getCountOfColumns() {
		return colcount;
	}

	public void addListener(IGameListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IGameListener listener) {
		listeners.remove(listener);
	}

	private void notifyListeners() {
		for(IGameListener listener : listeners) {
			listener.changed(isCompleted());
		}
	}

	public boolean isCompleted() {
		if(grid == null) {
			return false;
		}
		// A grid without crates counts as completed, since only a crate off a drop point returns
		// false.
		for(int[] elts : grid) {
			for(int elt : elts) {
				// a box not on a drop point
				if(getTileOccupation(elt) == SokoGrid.CRATE) {
					if(getTileType(elt) != SokoGrid.DROP_POINT) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public boolean moveUp() {
		return move(Direction.UP);
	}

	public boolean moveDown() {
		return move(Direction.DOWN);
	}

	public boolean moveLeft() {
		return move(Direction.LEFT);
	}

	public boolean moveRight() {
		return move(Direction.RIGHT);
	}

	public boolean move(Direction dir) {
		SokoGrid.Pos pos1 = calcNextPos(dir, pp);
		int ttype = getTileType(pos1);
		if(ttype == SokoGrid.WALL) {
			return false;
		}

		int toccu = getTileOccupation(pos1);
		// A plain step: the worker takes the empty tile, and its old tile keeps only its type
		// bits.
		if(toccu == SokoGrid.EMPTY) {
			occupyTile(pos1, SokoGrid.PERSON);
			clearTile(pp);
			pp = pos1;
			++movecount;
			notifyListeners();
			return true;
		}

		if(toccu == SokoGrid.CRATE) {
			// A crate is pushed only when the tile beyond it is neither a wall nor occupied, so
			// two crates in a row block the move.
			SokoGrid.Pos pos2 = calcNextPos(dir, pos1);
			if(!isFreeTile(pos2)) {
				return false;
			}

			// The crate is placed first, then the worker overwrites the crate's old tile, and then
			// the previous worker tile is cleared.
			occupyTile(pos2, SokoGrid.CRATE);
			occupyTile(pos1, SokoGrid.PERSON);
			clearTile(pp);
			pp = pos1;
			++movecount;
			notifyListeners();
			return true;
		}

		// Reached for any occupation that is neither empty nor a crate.
		return false;
	}

	public boolean isFreeTile(SokoGrid.Pos pos) {
		int ttype = getTileType(pos);
		if(ttype == SokoGrid.WALL) {
			return false;
		}
		return getTileOccupation(pos) == SokoGrid.EMPTY;
	}

	private void clearTile(SokoGrid.Pos pos) {
		occupyTile(pos, SokoGrid.EMPTY);
	}

	private void occupyTile(SokoGrid.Pos pos, int occupation) {
		int tile = grid[pos.row][pos.col];
		// Keeps the type bits and replaces the occupation, so a drop point stays a drop point
		// whatever stands on it.
		grid[pos.row][pos.col] = (tile & SokoGrid.FLAG_TYPE) | occupation;
	}

	private SokoGrid.Pos calcNextPos(Direction dir, SokoGrid.Pos pos) {
		return calcNextPos(dir, pos.row, pos.col);
	}

	/**
	 * Positions wrap at the edges: moving up from row 0 lands on the last row, and moving right
	 * from the last column lands on column 0.
	 */
	private SokoGrid.Pos calcNextPos(Direction dir, int row, int col) {
		switch(dir) {
		case UP:
			--row;
			if(row == -1) {
				row = rowcount - 1;
			}
			break;
		case DOWN:
			++row;
			if(row == rowcount) {
				row = 0;
			}
			break;
		case LEFT:
			--col;
			if(col == -1) {
				col = colcount - 1;
			}
			break;
		case RIGHT:
			++col;
			if(col == colcount) {
				col = 0;
			}
			break;
		default:
			throw new RuntimeException();
		}
		return new SokoGrid.Pos(row, col);
	}

	public SokoGrid.Pos getCurrentPosition() {
		return pp;
	}

	public int getMoveCount() {
		return movecount;
	}

	public int getTileType(SokoGrid.Pos pos) {
		return grid[pos.row][pos.col] & SokoGrid.FLAG_TYPE;
	}

	public int getTileOccupation(SokoGrid.Pos pos) {
		return grid[pos.row][pos.col] & SokoGrid.FLAG_OCCU;
	}

	public int getTileType(int elt) {
		return elt & SokoGrid.FLAG_TYPE;
	}

	public int getTileOccupation(int elt) {
		return elt & SokoGrid.FLAG_OCCU;
	}
}
