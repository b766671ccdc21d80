package com.fenvidex.crossword.grid;

/** Maintains the draw cursor, current acrossMode, etc. for a grid. */
public class CrosswordCursor {

	/** The current grid we are tracking the cursor of. */
	private CrosswordGrid grid;

	/** The current x,y coordinates. */
	private int x = 0;
	private int y = 0;

	public boolean acrossMode = true;

	String clue;
	public String hint;

	int skipX = 0, skipY = 0;
	int boundsX = 0, boundsY = 0;

	public CrosswordCursor(CrosswordGrid crosswordGrid) {
		this.grid = crosswordGrid;
		x = crosswordGrid.firstX;
		y = crosswordGrid.firstY;
		// Across overrides down, so a cell that starts both opens in across mode.
		if (hasDown()) {
			acrossMode = false;
		}
		if (hasAcross()) {
			acrossMode = true;
		}
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public boolean hasAcross() {
		// The last index of cellClueIndex is 0 for across and 1 for down; -1 means the cell has no
		// clue that way.
		return grid.cellClueIndex[x][y][0] != -1;
	}

	public boolean hasDown() {
		return grid.cellClueIndex[x][y][1] != -1;
	}

	public boolean isCellMarked() {
		return grid.hasLetter(x, y);
	}

	public boolean isAtWordEnd() {
		return isNextCellBlocked();
	}

	private boolean isNextCellBlocked() {
		if (acrossMode) {
			// nextOpenX returns its own start when that cell is open, so any other answer means
			// the next cell is a block or off the grid.
			if (nextOpenX(x + 1, y) != x + 1) {
				return true;
			}
		} else {
			if (nextOpenY(x, y + 1) != y + 1) {
				return true;
			}
		}
		return false;
	}

	public void moveBackward() {
		if (acrossMode) {
			moveLeft();
		} else {
			moveUp();
		}
	}

	/**
	 * Nudges the cursor on in the current direction unless the next cell is blocked, and returns
	 * whether the cursor then stands at the end of its word.
	 */
	public boolean advance(boolean reachedBounds, boolean stopMovingIfSameDir) {
		boolean atWordEnd = true;
		if (!isNextCellBlocked()) {
			// nudge the cursor
			if (acrossMode) {
				moveRight(reachedBounds, stopMovingIfSameDir);
			} else {
				moveDown(reachedBounds, stopMovingIfSameDir);
			}
			atWordEnd = isNextCellBlocked();
		}
		return atWordEnd;
	}

	public void moveDown(boolean reachedBounds, boolean stopMovingIfSameDir) {
        int yPos = nextOpenY(x, y + 1);
        if(yPos != -1) {
            y = yPos;
            // jump to the next unfilled cell, if set
            if(!stopMovingIfSameDir && !reachedBounds && BaseCrosswordActivity.jumpFilledCells && grid.hasLetter(x, yPos)) {
                int pos = grid.findNextEmptyCell();
                // and not if we've filled the grid...
                if(pos != -1) {
                    y = pos;
                }
            }

        }
	}

	public void moveLeft() {
		// Basically trim all the way back to the previously open x/y.
		int i = prevOpenX(x - 1, y);
		if (i != -1) {
			x = i;
		}

	}

	public void moveRight(boolean reachedBounds, boolean stopMovingIfSameDir) {
		int xPos = nextOpenX(x + 1, y);
		if(xPos != -1) {
            x = xPos;
            // jump to the next unfilled cell, if set
            if(!stopMovingIfSameDir && !reachedBounds && BaseCrosswordActivity.jumpFilledCells && grid.hasLetter(xPos, y)) {
                int pos = grid.findNextEmptyCell();
                // and not if we've filled the grid...
                if(pos != -1) {
                    x = pos;
                }
            }
        }
	}

	public void moveUp() {
		// Basically trim all the way back to the previously open x/y.
		int yPos = prevOpenY(x, y - 1);
		if(yPos != -1) {
            y = yPos;
        }
	}

	/**
	 * Skips '.' cells; returns the first open y, or -1 once past the bottom edge.
	 */
	public int nextOpenY(int x1, int y1) {
        if(grid.solutionAt(x1, y1) != '.') {
            return y1;
        }
        // The cell is read before this bound check, so solutionAt must accept y1 == height.
        if (y1 >= grid.height) {
            return -1;
        } else {
            return nextOpenY(x1, y1 + 1);
		}
	}

    /**
     * Stops at -1 after reading solutionAt(-1, y1), so that call must cope with an index one past
     * the left edge.
     */
    public int prevOpenX(int x1, int y1) {
        if(grid.solutionAt(x1, y1) != '.') {
            return x1;
        }
        if(x1 < 0) {
            return -1;
        } else {
            return prevOpenX(x1 - 1, y1);
        }
    }

	public boolean hasBlankLeft() {
		if ((x-1 < 0)) {
			return false;
		} else {
			return grid.solutionAt(x-1,y) == '.';
		}
	}

	public int nextOpenX(int x1, int y1) {
        if(grid.solutionAt(x1, y1) != '.') {
            return x1;
        }
        if(x1 >= grid.width) {
            return -1;
        } else {
            return nextOpenX(x1 + 1, y1);
        }
	}


	public int prevOpenY(int x1, int y1) {
		if(grid.solutionAt(x1, y1) != '.') {
			return y1;
		}
		if (y1 < 0) {
			return -1;
		} else {
			return prevOpenY(x1, y1 - 1);
		}
	}

	public boolean hasBlankAbove() {
        if ((y-1 < 0)) {
			return false;
		} else {
			return grid.solutionAt(x,y-1) == '.';
		}
	}

	public void setPosition(int x1, int y1) {
		x = x1;
		y = y1;
	}

	public void selectClue(boolean across, int i) {
		acrossMode = across;
		if (across) {
			x = grid.acrossStartXOf(i);
			y = grid.acrossStartYOf(i);
		} else {
			x = grid.downStartXOf(i);
			y = grid.downStartYOf(i);
		}
	}

	public void typeLetter(char c) {
		// setCell takes row then column, so y comes before x.
		this.grid.setCell(c, y, x);
	}

}
