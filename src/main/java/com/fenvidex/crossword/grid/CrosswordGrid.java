/*
 * Holds one crossword puzzle and the player's progress on it. readPuzzle loads the grid size, the
 * rot13-encoded row-major solution and the clue records from a binary stream. ensureInitialized
 * then numbers the cells from the solution, fills cellClueIndex with each cell's across and down
 * clue index, and builds clueEntries: an Across header, the across clues, a Down header, then the
 * down clues. Grid arrays are indexed [column][row], while solution and progress strings are
 * row-major. The cursor methods read selection.acrossMode, so ensureSelection must run before any
 * of them.
 */
package com.fenvidex.crossword.grid;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class CrosswordGrid extends BasePuzzle {
	
	/**
	 * Cursor object whose acrossMode picks the direction for every navigation method; it stays
	 * null until ensureSelection runs.
	 */
	CrosswordCursor selection;
	
	//list of (label, clue, answer)
	public String acrossClues[][];
	/**
	 * Same layout as acrossClues; the label is the clue number that readPuzzle read as an int and
	 * turned into a decimal string.
	 */
	public String downClues[][];
	/**
	 * These arrays run parallel to acrossClues and downClues and are filled by registerClueStart;
	 * an entry stays 0 if no numbered cell ever matched its label.
	 */
	private int[] acrossStartX;
	private int[] acrossStartY;
	private int[] downStartX;
	private int[] downStartY;
	
	/**
	 * Clue number text for cells that start a word, null for every other cell; built by
	 * numberCells.
	 */
	public String[][] cellLabels;
	
	/**
	 * The player's letters, indexed [column][row]. readPuzzle and clearGrid fill it with '.', and
	 * every check treats both '.' and ' ' as empty.
	 */
	public char[][] cells;
	/**
	 * Makes ensureInitialized number the cells and build the entries only once.
	 */
	boolean initialized=false;
	public int width;
	public int height;
	/**
	 * Decoded solution of width*height characters in row-major order, with '.' marking block
	 * cells.
	 */
	public String solution;
	/**
	 * Number of clue records in the stream, across and down together.
	 */
	int clueCount;
	int revision;
	/** The puzzle's index in its pack. */
	public int puzzleIndex;
	/** The index of the pack this puzzle belongs to. */
	public int packIndex;
	/** The cursor cell, -1 until a cell is chosen, and the anchor cell the cursor is drawn at. */
	public int curX = -1, curY = -1;
	public int anchorX, anchorY;
	/**
	 * Text dump built by readPuzzle: the width, the solution, then number, clue and answer lines,
	 * with a blank line before the first down clue.
	 */
	public String stateText;
	ClueListAdapter acrossClueView;
	ClueListAdapter downClueView;
	public int displayMode;
	/**
	 * Header pseudo-entries give the clue list its section titles; nextEntry and previousEntry
	 * step over them by position.
	 */
	private Clue acrossHeader;
	private Clue downHeader;
	/**
	 * Positions of the headers in clueEntries, set by buildClueEntries: the across header is at 0
	 * and the down header at acrossClues.length + 1.
	 */
	private int acrossHeaderIndex;
	private int downHeaderIndex;
	/**
	 * First numbered cell in a row-major scan, with its direction; currentEntry falls back to it
	 * when the cursor is on a block or unset.
	 */
	public int firstX;
	public int firstY;
	public boolean firstAcross;
	/**
	 * Key is the clue index followed by the entry's direction. Across clue i maps to i, and down
	 * clue i maps to acrossClues.length + i + 1; with 10 across clues, down clue 0 maps to 11.
	 */
	public HashMap<String,Integer> clueIndexMap;
	/**
	 * Both ClueListAdapters wrap this same list, so buildClueEntries clears and refills it in
	 * place rather than replacing it.
	 */
	public ArrayList<Clue> clueEntries;
	public String allAnswers;
	
	/**
	 * [col][row][0] is the across clue index and [col][row][1] the down clue index, -1 where the
	 * cell has no word in that direction; a cell with both at -1 is a block.
	 */
	public int[][][] cellClueIndex;
	/**
	 * Static, so it counts across all instances each getStatusMessage call that finds every clue
	 * solved.
	 */
	public static int solvedCount;
	
	/**
	 * Both adapters share clueEntries, and only the down adapter shows answers. firstY stays -1
	 * until numberCells finds a numbered cell.
	 */
	public CrosswordGrid(Context context) {
		packIndex = 0;
		acrossClueView = null;
		downClueView = null;
		puzzleIndex = 0;
		initialized = false;
		displayMode = 0;
		acrossHeader = new Clue("ACROSS","","Across","");
		downHeader = new Clue("Down","","Down","");
		firstY = -1;
		clueIndexMap = new HashMap<String,Integer>();
		clueEntries = new ArrayList<Clue>();
		allAnswers = "";
		acrossClueView = new ClueListAdapter(context,LayoutIds.clueRow,clueEntries);
		downClueView = new ClueListAdapter(context,LayoutIds.clueRow,clueEntries);
		downClueView.showAnswers = true;
	}
	
	/**
	 * Called by numberCells for each numbered cell. The across and down tests run independently,
	 * so one cell can start both words. Each test looks for the clue whose label is labelN,
	 * records its start, and stamps the clue index on as many cells as the answer has letters. For
	 * example, label 5 at (3,2) with a 4-letter across answer stamps cells x 3..6 on row 2.
	 */
	private void registerClueStart(int ax, int ay, int labelN) {
		if (solutionAt(ax-1,ay)=='.' && solutionAt(ax+1,ay)!='.') {
			//ACROSS
			int a_clueIndex = 0;
			for (int a_i=0;a_i<acrossClues.length;a_i++) {
				// Labels are decimal strings, so labelN+"" for 5 is "5" and matches exactly.
				if (acrossClues[a_i][0].equals(labelN+"")) {
					acrossStartX[a_i]=ax;
					acrossStartY[a_i]=ay;
					a_clueIndex = a_i;
				}
			}
			// The stamp length comes from the answer text, not from scanning the solution, so the
			// answer length must equal the run of open cells.
			for (int a_i=0;a_i<acrossClues[a_clueIndex][2].length();a_i++) {
				cellClueIndex[ax+a_i][ay][0] = a_clueIndex;
			}
		}
		if (solutionAt(ax,ay-1)=='.' && solutionAt(ax,ay+1)!='.') {
			//DOWN
			int d_clueIndex = 0;
			for (int i=0;i<downClues.length;i++) {
				if (downClues[i][0].equals(labelN+"")) {
					downStartX[i]=ax;
					downStartY[i]=ay;
					d_clueIndex = i;
				}
			}
			for (int d_i=0;d_i<downClues[d_clueIndex][2].length();d_i++) {
				cellClueIndex[ax][ay+d_i][1] = d_clueIndex;
			}
		}
	}

	/**
	 * buildClueEntries copies each entry's start cell from the StartX/StartY arrays.
	 */
	private void moveToEntry(Clue entry) {
		// Moves the cursor and anchor to the word start but, unlike focusEntry, does not tell
		// selection about the new position.
		this.curX = this.anchorX = entry.startX;
		this.curY = this.anchorY = entry.startY;
		// Direction code 0 means across, and any other code means down.
		selection.acrossMode = (entry.getDirectionCode() == 0);
	}

	//builds master list of all clues
	private void buildClueEntries() {
		// Clearing first keeps repeated calls from adding the entries twice.
		clueEntries.clear();
		clueEntries.add(acrossHeader);
		acrossHeaderIndex = clueEntries.indexOf(acrossHeader);
		for (int i=0;i<acrossClues.length;i++) {
			Clue entry = new Clue("ACROSS", acrossClues[i][0], acrossClues[i][1], acrossClues[i][2]);
			entry.clueIndex = i;
			clueIndexMap.put(""+entry.clueIndex+entry.direction,i);
			// Start cells come from the arrays that numberCells fills, which is why
			// ensureInitialized numbers the cells first.
			int x = acrossStartXOf(i);
			int y = acrossStartYOf(i);
			entry.startX = x;
			entry.startY = y;
			entry.clueIndex= i;
			clueEntries.add(entry);
		}
		clueEntries.add(downHeader);
		downHeaderIndex = clueEntries.indexOf(downHeader);
		for (int i=0;i<downClues.length;i++) {
			Clue entry = new Clue("DOWN", downClues[i][0], downClues[i][1], downClues[i][2]);
			entry.clueIndex = i;
			clueIndexMap.put(""+entry.clueIndex+entry.direction,acrossClues.length + i+1);
			int x = downStartXOf(i);
			int y = downStartYOf(i);
			entry.startX = x;
			entry.startY = y;
			entry.clueIndex=i;
			clueEntries.add(entry);
		}
	}

	/**
	 * Gives -1 when the cell has no word in the requested direction.
	 */
	public int clueIndexAt(boolean acrossMode, int curX, int curY) {
		if (acrossMode) {
			return cellClueIndex[curX][curY][0];
		} else {
			return cellClueIndex[curX][curY][1];
		}
	}

	/**
	 * Changes the mode only when the anchor cell lies in exactly one direction. At an intersection
	 * the current mode is kept: an anchor only in a down word gives false, while one in both words
	 * keeps whatever was set.
	 */
	public boolean resolveDirection() {
		if (cellClueIndex[anchorX][anchorY][0]==-1) {
			if (cellClueIndex[anchorX][anchorY][1]!=-1) {
				selection.acrossMode=false;
	 		}
		}
		if (cellClueIndex[anchorX][anchorY][0]!=-1) {
			if (cellClueIndex[anchorX][anchorY][1]==-1) {
				selection.acrossMode=true;
	 		}
		}
		return selection.acrossMode;
	}

	/**
	 * The outer loop runs over rows, so each character lands at row*width + col, the same layout
	 * as the solution string; empty cells come out as '.'.
	 */
	public String getGridText() {
		StringBuffer retval = new StringBuffer();
		for (int i=0;i<height;i++) {
			for (int j=0;j<width;j++) {
				retval.append(cells[j][i]);
			}
		}
		return retval.toString();
	}

	/**
	 * Reads the cursor cell, so curX and curY must be on the grid.
	 */
	public boolean isAtIntersection() {
		boolean hasAcross = cellClueIndex[curX][curY][0]!=-1;
		boolean hasDown = cellClueIndex[curX][curY][1]!=-1;
		boolean retval = hasAcross && hasDown;
		return retval;
	}

	/**
	 * Finds the word through the cursor cell and checks each of its cells for '.' or ' '. It
	 * returns false when the cursor has no word in the given direction. Example: an across word at
	 * x 2..5 with ' ' at x 4 gives false.
	 */
	public boolean isWordFull(boolean acrossMode) {
		boolean retval = false;
		if (acrossMode) {
			int currentClueIndex = cellClueIndex[curX][curY][0];
			if (currentClueIndex!=-1) {
				int startX = acrossStartXOf(currentClueIndex);
				String clue = acrossClues[currentClueIndex][2];
				retval = true;
				for (int i=0;i<clue.length();i++) {
					char testChar = cells[startX+i][curY];
					if (testChar == ' ' || testChar == '.') {
						retval = false;
						break;
					}
				}
			}
		} else {
			int currentClueIndex = cellClueIndex[curX][curY][1];
			if (currentClueIndex!=-1) {
				int startY = downStartYOf(currentClueIndex);
				String clue = downClues[currentClueIndex][2];
				retval = true;
				for (int i=0;i<clue.length();i++) {
					char testChar = cells[curX][startY+i];
					if (testChar == ' ' || testChar == '.') {
						retval = false;
						break;
					}
				}
			}
		}
		return retval;
	}

	/**
	 * move to next field in current clue/direction, stopping at the end
	 * of the word/clue; unless noJump is set, filled cells
	 * are skipped when jumpFilledCells is on
	 */
	public void moveNext(boolean noJump) {
		// Nothing moves while the cursor is unset.
		if ( (curX != -1) && (curY != -1)) {
			if (selection.acrossMode) {
				int currentClueIndex = cellClueIndex[curX][curY][0];
				// Offset from the word start plus one, compared with the length, is true unless
				// the cursor is on the last letter. With start 3 and length 5, curX 6 gives 4 < 5
				// and moves to 7; at 7, 5 < 5 fails and the cursor stays.
				if (((curX - findAcrossStart(curX,curY,currentClueIndex)) + 1) < acrossClues[currentClueIndex][2].length()) {
					++curX;
					// The jump only happens after a step lands on a filled cell; findNextEmptyCell
					// searches on from that new cell.
					if (!noJump && BaseCrosswordActivity.jumpFilledCells && hasLetter(curX,curY)) {
						int newPos = findNextEmptyCell();
						// When no cell after the cursor is empty, findNextEmptyCell returns the
						// word's last cell, so the cursor lands there.
						if (newPos != -1) curX = newPos;
					}
				}
			} else {
				int currentClueIndex = cellClueIndex[curX][curY][1];
				if (((curY - findDownStart(curX,curY,currentClueIndex)) +1) < downClues[currentClueIndex][2].length()) {
					++curY;
						if (!noJump && BaseCrosswordActivity.jumpFilledCells && hasLetter(curX,curY)) {
							int newPos = findNextEmptyCell();
							if (newPos != -1) curY = newPos;
						}
				}
			}
		}
	}

	/**
	 * Steps one cell like moveNext, but stops right after the step when clueOnly is set or the
	 * word is full. It jumps to an empty cell only when the new cell already holds a letter.
	 */
	public void moveNextOrSkip(boolean noJump, boolean clueOnly) {
		if ( (curX != -1 ) && (curY != -1) ) {
		if (selection.acrossMode) {
			int currentClueIndex = cellClueIndex[curX][curY][0];
			if (((curX - findAcrossStart(curX,curY,currentClueIndex)) + 1) < acrossClues[currentClueIndex][2].length()) {
				++curX;
			} else {
				return;
			}
			if (clueOnly) return;
			// In a full word the cursor only steps one cell at a time, because there is no empty
			// cell to jump to.
			if (isWordFull(selection.acrossMode)) return;
			if (!noJump && BaseCrosswordActivity.jumpFilledCells) {
				if (hasLetter(curX,curY)) {
					int newPos = findNextEmptyCell();
					if (newPos != -1) curX = newPos;
				}
			}
		} else {
			int currentClueIndex = cellClueIndex[curX][curY][1];
			if (((curY - findDownStart(curX,curY,currentClueIndex)) + 1) < downClues[currentClueIndex][2].length()) {
				++curY;
			} else {
				return;
			}
			if (clueOnly) return;
			if (!clueOnly && isWordFull(selection.acrossMode)) return;
			if (!noJump && BaseCrosswordActivity.jumpFilledCells) {
				if (hasLetter(curX,curY)) {
					int newPos = findNextEmptyCell();
					if (newPos != -1) curY = newPos;
				}
			}
		}
		}
	}

	/**
	 * Scans the cells after the cursor in its current word and returns the moving coordinate of
	 * the first empty one. The pre-increment of steps means the cursor cell itself is never
	 * tested. With start 2, length 5 and cursor at 3, steps begins at 1, cells 4, 5 and 6 are
	 * tested, and if none is empty the result is 2 + 4 = 6.
	 */
	public int findNextEmptyCell() {
		int offset = 0;
		int steps = 0;
		int wordLen = 0;
		int ptr = 0;
		try {
			if (selection.acrossMode) {
					int currentClueIndex = cellClueIndex[curX][curY][0];
					ptr = curX;
					steps = ptr - findAcrossStart(ptr,curY,currentClueIndex);
					offset = findAcrossStart(curX,curY,currentClueIndex);
					wordLen = acrossClues[currentClueIndex][2].length();
					while ((++steps < wordLen)) {
						++ptr;
						char c = cells[ptr][curY];
						if (c == '.' || c == ' ') {
							return ptr;
						}
					}
			} else {
					ptr = curY;
					int currentClueIndex = cellClueIndex[curX][curY][1];
					steps =  ptr - findDownStart(curX,ptr,currentClueIndex); 
					offset = findDownStart(curX,curY,currentClueIndex);
					wordLen = downClues[currentClueIndex][2].length();
					while (++steps < wordLen) {
						++ptr;
						char c = cells[curX][ptr];
						if (c == '.' || c == ' ') {
							return ptr;
						}
					}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		 
		// When the cursor is off the grid the lookup throws before offset and wordLen are set, so
		// this gives 0 + (0 - 1) = -1, which the callers check for.
		ptr = offset+  (wordLen - 1);
		return ptr;
	}

	/**
	 * Progress uses the same index layout as the solution. '.' and ' ' both mean empty. playState
	 * becomes 2 for empty input, 3 once any letter is present, and 4 when every open cell holds
	 * its solution letter.
	 */
	public void loadProgress(String progressString){
		boolean nonEmpty = false;
		boolean solved = true;
		if (progressString.equals("")) {
			// no progress
			playState = 2;
			return;
		}
		for (int ip=0;ip<height;ip++) {
			for (int j=0;j<width;j++) {
				// Both strings are read row-major at ip*width + j, so the progress string must be
				// at least width*height long or charAt throws.
				char c = progressString.charAt((ip*width)+j);
				char c2 = solution.charAt((ip*width)+j);
				// Block positions in the solution are skipped whatever the progress string holds
				// there.
				if (c2 != '.') {
					if (c!='.') {
						if (c!=' ') {
							// Only letters are written, so empty positions in the progress string
							// leave the cell as it was. Example: solution "AB." with progress "A
							// ." fills A, finds ' ' unsolved, skips the block, and ends with
							// playState 3.
							cells[j][ip]=c;
							nonEmpty = true;
							if (c==c2) {
								continue;
							} 
						} else {
							solved = false;
							continue;
						}
					} else if (c==c2) {
						continue;
					}
					solved=false;
				}
			}
		}
		// The second test runs last, so a solved grid ends at 4 even though it also has letters.
		if (nonEmpty) playState = 3;
		if (solved) playState = 4;	
	}

	/**
	 * Needs readPuzzle to have run, since numbering reads solution and cellClueIndex.
	 */
	public void ensureInitialized() {
		if (!initialized) {
			numberCells();
			buildClueEntries();
			initialized = true;
		}
	}

	/**
	 * Steps back one cell unless the cursor is already at the word start; unlike moveNext it never
	 * skips filled cells.
	 */
	public void movePrevious() {
		if ( (curX == -1) || (curY== -1)) return;
		if (selection.acrossMode) {
			int currentClueIndex = cellClueIndex[curX][curY][0];
			if ((curX - findAcrossStart(curX,curY,currentClueIndex))>0) {
				--curX;
			}
		} else {
			int currentClueIndex = cellClueIndex[curX][curY][1];
			if ((curY - findDownStart(curX,curY,currentClueIndex))>0) {
				--curY;
			}
		}
	}
	
	/**
	 * Rotates each ASCII letter 13 places within its case and leaves other characters alone, so
	 * applying it twice gives back the input; "Abz" becomes "Nom". readPuzzle uses it to decode
	 * the solution, clues and answers.
	 */
	public String rot13(String instr) {
		StringBuilder retval = new StringBuilder();
		char c;
		for (int i=0;i<instr.length();i++) {
			c = instr.charAt(i);
			if (c>='a' && c<='m') {
				c+=13;
			} else if (c>='n' && c<='z') {
				c-=13;
			} else if (c>='A' && c<='M') {
				c+=13;
			} else if (c>='A' && c<='Z') {
				c-=13;
			}
			retval.append(c);
		}
		return retval.toString();
	}

	/**
	 * Without jumpFilledCells this goes to the start of the next word. With it, the loop walks
	 * forward past full words until it comes back to the current word, then puts the cursor on the
	 * first empty cell of the first word that is not full.
	 */
	public void jumpToNextWord() {
		Clue currEntry = currentEntry();
		Clue entry = nextEntry();
		if (!BaseCrosswordActivity.jumpFilledCells)  {
			moveToEntry(entry);
			focusEntry(entry);
		} else {
			//skip words that are already full
			while (entry!=currEntry) {
				// The cursor has to sit on the candidate word, because isWordFull and nextEntry
				// both read the cursor position.
				moveToEntry(entry);
				boolean full = isWordFull((entry.getDirectionCode() == 0));
				if (full) {
					entry = nextEntry();
				} else {
					moveToEntry(entry);
					// findFirstEmptyInWord scans from the cursor, which moveToEntry has just put
					// on the word start, so the whole word is searched.
					int emptyCell = findFirstEmptyInWord();
					if ((entry.getDirectionCode() == 0)) {
						this.curX = emptyCell;
						this.anchorX = emptyCell;
					} else {
						this.curY = emptyCell;
						this.anchorY = emptyCell;
					}
					this.selection.setPosition(this.curX,this.curY);	
					return;
				}
			}
			//nothing found;
			moveToEntry(entry);
			entry = nextEntry();
			moveToEntry(entry);
			focusEntry(entry);
		}
	}

	
	/**
	 * Mirror of jumpToNextWord, walking backwards through previousEntry.
	 */
	public void jumpToPreviousWord() {
		Clue currEntry = currentEntry();
		Clue entry = previousEntry();
		if (!BaseCrosswordActivity.jumpFilledCells) {
			moveToEntry(entry);
			focusEntry(entry);
		} else {
			while (entry!=currEntry) {
				moveToEntry(entry);
				boolean full = isWordFull((entry.getDirectionCode() == 0));
				if (full) {
					entry = previousEntry();
				} else {
					moveToEntry(entry);
					int emptyCell = findFirstEmptyInWord();
					if ((entry.getDirectionCode() == 0)) {
						this.curX = emptyCell;
						this.anchorX = emptyCell;
					} else {
						this.curY = emptyCell;
						this.anchorY = emptyCell;
					}
					this.selection.setPosition(this.curX,this.curY);	
					return;
				}
				
			}
			//nothing found;
			moveToEntry(entry);
			entry = previousEntry();
			moveToEntry(entry);
			focusEntry(entry);
		}
	}

	
	/**
	 * row and col are swapped relative to cells[col][row]. Entering a letter sets playState 3.
	 * Clearing a cell drops a solved grid (4) back to 3, and drops a grid in progress (3) to 2
	 * once no letters remain.
	 */
	public void setCell(char c, int row, int col) {
		// isBlockCell takes the column first, so the arguments are swapped back here.
		if (this.isBlockCell(col, row)) return;
		cells[col][row] = c;
		if (c!='.' && c!=' ') {
			playState = 3;
		} else if (c == ' ' || c =='.') {
			if (playState == 4) {
				playState = 3;
				return;
			}
			if (playState == 3) {
				// Here solved means that no open cell holds a letter; cells that are blocks in the
				// solution are ignored in the scan.
				boolean solved = true;
				for (int ip=0;ip<height;ip++) {
					for (int j=0;j<width;j++) {
						char celc = cells[j][ip];
						char csc = solution.charAt((ip*width)+j);
						if (celc != '.' && celc != ' ' && csc != '.') {
							solved=false;
							continue;
						}
					}
				}
				if (solved) {
					playState = 2;
				}
			}
		}
	}

	/**
	 * A clue counts as solved when the letters read along it equal its answer. errorCount counts
	 * clues with at least one wrong letter, stopping at the first one, and empty cells are never
	 * errors. Example: 20 clues with 12 matching and 3 holding a wrong letter pass 20, 12 and 3 to
	 * getStatusText. When all clues match, it sets playState 4, bumps solvedCount and returns the
	 * solvedMessage string.
	 */
	public String getStatusMessage(Context context,int solvedMessage) {
		int totalClues = acrossClues.length + downClues.length;
		int solvedClues=0;
		int errorCount = 0;
		for (int i=0;i<acrossClues.length;i++) {
			String clueAnswer = acrossClues[i][2];
			int startX = acrossStartXOf(i);
			int startY = acrossStartYOf(i);
			StringBuilder answerString = new StringBuilder();
			for (int i2=0;i2<clueAnswer.length();i2++) {
				answerString.append(cells[startX+i2][startY]);
				if (cells[startX+i2][startY] != '.' && cells[startX+i2][startY] != ' ') {
					if (cells[startX+i2][startY] != clueAnswer.charAt(i2)) {
						errorCount++;
						break;
					}
				}
			}
			if (answerString.toString().equals(clueAnswer)) solvedClues++;
		}
		for (int i=0;i<downClues.length;i++) {
			String clueAnswer = downClues[i][2];
			int startX = downStartXOf(i);
			int startY = downStartYOf(i);
			StringBuilder answerString = new StringBuilder();
			for (int i2=0;i2<clueAnswer.length();i2++) {
				answerString.append(cells[startX][startY+i2]);
				if (cells[startX][startY+i2] != '.' && cells[startX][startY+i2] != ' ') {
					if (cells[startX][startY+i2] != clueAnswer.charAt(i2)) {
						errorCount++;
						break;
					}
				}
			}
			if (answerString.toString().equals(clueAnswer)) solvedClues++;
		}
		if (solvedClues==totalClues) {
			playState = 4;
			CrosswordGrid.solvedCount++;
			return context.getString(solvedMessage);
		}
		return getStatusText(context, totalClues, solvedClues, errorCount);
	}

	/**
	 * Copies the selection's position into both the cursor and the anchor, so later navigation
	 * starts from where the selection was moved.
	 */
	public void restoreCursor() {
		this.anchorX = this.selection.getX();
		this.anchorY = this.selection.getY();
		this.curX=this.selection.getX();
		this.curY=this.selection.getY();
	}

	/**
	 * Unlike moveToEntry, this pushes the new position to selection but leaves the direction
	 * unchanged.
	 */
	public void focusEntry(Clue entry) {
		this.curX = entry.startX;
		this.curY = entry.startY;
		this.anchorX = entry.startX;
		this.anchorY = entry.startY;
		this.selection.setPosition(curX, curY);
	}

	/**
	 * Stream layout: int width, int height, UTF solution, int clueCount, int revision, then
	 * clueCount records of int number, UTF clue and UTF answer. A number of -2 is followed by the
	 * real number and switches that record and all later ones to down. A trailing boolean is read
	 * if present, and an IOException from that read is ignored.
	 */
	public void readPuzzle(DataInputStream dataInput, boolean validate) throws IOException {
		StringBuilder sb = new StringBuilder();
		this.width = dataInput.readInt();
		sb.append(this.width+"\n");
		this.height = dataInput.readInt();
		// Every cell starts as '.', so the grid begins empty.
		cells = new char[this.width][this.height];
		for (int i=0;i<height;i++) {
			for (int j=0;j<width;j++) {
				cells[j][i]='.';
			}
		}
		solution = rot13(dataInput.readUTF());
		sb.append(solution);
		sb.append("\n");
		clueCount = dataInput.readInt();
		revision = dataInput.readInt();
		Vector<String> acrossCluesV = new Vector<String>();
		Vector<String> downCluesV = new Vector<String>();
		boolean acrossFlag=true;
		for (int i=0;i<clueCount;i++) {
			String number = dataInput.readInt() + "";
			// The -2 marker is not a record of its own: the same pass reads the real number, so
			// clueCount counts only clues.
			if (number.equals("-2")) {
				number = dataInput.readInt() + "";
				acrossFlag=false;
				sb.append('\n');
			}
			String clue = rot13(dataInput.readUTF());
			String answer = rot13(dataInput.readUTF());
			sb.append(number+"\n");
			sb.append(clue+"\n");
			sb.append(answer+"\n");
			if (acrossFlag) {
				acrossCluesV.addElement(number);
				acrossCluesV.addElement(clue);
				acrossCluesV.addElement(answer);
			} else {
				downCluesV.addElement(number);
				downCluesV.addElement(clue);
				downCluesV.addElement(answer);
			}
			
			// Answers are appended to what allAnswers already holds, in stream order.
			this.allAnswers += answer;
		}
		// Each clue took three consecutive vector slots, so size/3 is the clue count.
		acrossClues = new String[acrossCluesV.size()/3][3];
		for (int i=0;i<acrossCluesV.size()/3;i++) {
			acrossClues[i][0] = acrossCluesV.elementAt(i*3);
			acrossClues[i][1] = acrossCluesV.elementAt(i*3+1);
			acrossClues[i][2] = acrossCluesV.elementAt(i*3+2);
		}
		downClues = new String[downCluesV.size()/3][3];
		for (int i=0;i<downCluesV.size()/3;i++) {
			downClues[i][0] = downCluesV.elementAt(i*3);
			downClues[i][1] = downCluesV.elementAt(i*3+1);
			downClues[i][2] = downCluesV.elementAt(i*3+2);
		}
		acrossStartX = new int[acrossClues.length];
		acrossStartY = new int[acrossClues.length];
		downStartX = new int[downClues.length];
		downStartY = new int[downClues.length];
		// Every cell starts with no word in either direction; numberCells stamps the real indices.
		cellClueIndex = new int[this.width][this.height][2];
		for (int i=0;i<this.height;i++) {
			for (int j=0;j<this.width;j++) {
				cellClueIndex[j][i][0]=-1;
				cellClueIndex[j][i][1]=-1;
			}
		}
		this.stateText = sb.toString();
		try { 
			dataInput.readBoolean();
		} catch (IOException e) { }
	}

	/**
	 * Scans rows top to bottom and columns left to right, giving the next number to each open cell
	 * that starts an across word (left side blocked or off the grid, right side open) or a down
	 * word. A cell that starts both gets one number, and registerClueStart registers both words
	 * for it. Example: when the top-left cell starts a word, it gets 1 and becomes firstX/firstY.
	 */
	public void numberCells() {
		cellLabels = new String[width][height];
		int labelN=0;
		for (int i=0;i<height;i++) {
			for (int j=0;j<width;j++) {
				if (solutionAt(j,i)=='.') {
				} else if (solutionAt(j-1,i)=='.' && solutionAt(j+1,i)!='.') {
					cellLabels[j][i] = ++labelN+"";
					registerClueStart(j,i,labelN);
					if (labelN==1) {
						firstX = j;
						firstY = i;
						firstAcross=true;
					}
				} else if (solutionAt(j,i-1)=='.' && solutionAt(j,i+1)!='.') {
					cellLabels[j][i] = ++labelN+"";
					registerClueStart(j,i,labelN);
					if (labelN==1) {
						firstX = j;
						firstY = i;
						firstAcross=false;
					}
				}
			}
		}
	}

	/**
	 * A cell is open when either direction has a word. Coordinates off the grid, such as an unset
	 * cursor at -1, are caught and count as blocks.
	 */
	public boolean isBlockCell(int j, int i) {
		try {
			int[] clueSet = cellClueIndex[j][i];
			if (clueSet[0]!=-1) return false;
			if (clueSet[1]!=-1) return false;
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		return true;
	}

	/**
	 * The first pass rejects quickly on any empty open cell. The word checks then need every
	 * answer to match exactly. playState is set to 4 only on success.
	 */
	public boolean checkSolved() {
		// This pass only treats '.' as empty; a ' ' cell passes here and then fails the word
		// comparison below.
		for (int i=0;i<height;i++) {
			for (int j=0;j<width;j++) {
				char c = cells[j][i];
				char c2 = solution.charAt((i*width)+j);
				if (c=='.' && c2!='.') {
					return false;
				}
			}
		}
		for (int i=0;i<acrossClues.length;i++) {
			String clueAnswer = acrossClues[i][2];
			int startX = acrossStartXOf(i);
			int startY = acrossStartYOf(i);
			StringBuilder answerString = new StringBuilder();
			for (int i2=0;i2<clueAnswer.length();i2++) {
				answerString.append(cells[startX+i2][startY]);
			}
			if (!answerString.toString().equals(clueAnswer)) return false;
		}
		for (int i=0;i<downClues.length;i++) {
			String clueAnswer = downClues[i][2];
			int startX = downStartXOf(i);
			int startY = downStartYOf(i);
			StringBuilder answerString = new StringBuilder();
			for (int i2=0;i2<clueAnswer.length();i2++) {
				answerString.append(cells[startX][startY+i2]);
			}
			if (!answerString.toString().equals(clueAnswer)) return false;
		}
		playState = 4;
		return true;
	}

	/**
	 * cells[i] is a column, so this clears column by column; blocks get '.' as well.
	 */
	public void clearGrid() {
		for (int i=0;i<cells.length;i++) {
			for (int j=0;j<cells[i].length;j++) {
				cells[i][j]='.';
			}
		}
		playState = 2;
	}

	public void ensureSelection() {
		if (this.selection==null) this.selection = new CrosswordCursor(this);		
	}

	/**
	 * Reveals the answer letter at one cell for the given direction, using the cell's offset from
	 * its word start. The cell must belong to a word in that direction, or the -1 clue index
	 * throws. checkSolved may then raise playState from 3 to 4.
	 */
	public void fillLetter(boolean acrossMode, int col, int row) {
		if (isBlockCell(col,row)) return;
		char revealed;
		if (acrossMode) {
			int clueIndex = cellClueIndex[col][row][0];
			int startX = acrossStartXOf(clueIndex);
			String answer = acrossClues[clueIndex][2];
			revealed = answer.charAt(col - startX);
		} else {
			int clueIndex = cellClueIndex[col][row][1];
			int startY= downStartYOf(clueIndex);
			String answer = downClues[clueIndex][2];
			revealed = answer.charAt(row - startY);
		}
		setCell(revealed, row, col); 
		playState = 3;
		checkSolved();
	}

	/**
	 * Writes straight into cells along every word, so only open cells are touched, and sets
	 * playState 4 without checking.
	 */
	public void revealAll() {
		for (int i=0;i<acrossClues.length;i++) {
			int startX = acrossStartXOf(i);
			int startY = acrossStartYOf(i);
			String clueAnswer = acrossClues[i][2];
			for (int i2=0;i2<clueAnswer.length();i2++) {
				cells[startX+i2][startY] = clueAnswer.charAt(i2);
			}
		}			
		for (int i=0;i<downClues.length;i++) {
			int startX = downStartXOf(i);
			int startY = downStartYOf(i);
			String clueAnswer = downClues[i][2];
			for (int i2=0;i2<clueAnswer.length();i2++) {
				cells[startX][startY+i2] = clueAnswer.charAt(i2);
			}
		}
		playState = 4;
	}

	/**
	 * Writes the whole answer through setCell, one cell at a time, then lets checkSolved decide
	 * whether the grid is solved.
	 */
	public void fillWord(boolean acrossMode, int col, int row) {
		if (isBlockCell(col,row)) return;
		if (acrossMode) {
			int clueIndex = cellClueIndex[col][row][0];
			int startX = acrossStartXOf(clueIndex);
			String answer = acrossClues[clueIndex][2];
			for (int i=0;i<answer.length();i++) {
				setCell(answer.charAt(i),row,startX+i);
			}
		} else {
			int clueIndex = cellClueIndex[col][row][1];
			int startY= downStartYOf(clueIndex);
			String answer = downClues[clueIndex][2];
			for (int i=0;i<answer.length();i++) {
				setCell(answer.charAt(i),startY+i,col);
			}
		}
		playState = 3;
		checkSolved();
	}

	/**
	 * Scans from the cursor, not the word start, to the end of the word, and gives the moving
	 * coordinate of the first empty cell, or -1 if there is none or the cursor is off the grid.
	 */
	public int findFirstEmptyInWord() {
		try {
			if (selection.acrossMode) {
				int currentClueIndex = cellClueIndex[curX][curY][0];
				int start = findAcrossStart(curX,curY,currentClueIndex);
				int mCurX = curX;
				int mCurY = curY;
				int oX = mCurX-start;
				int wordLen = acrossClues[currentClueIndex][2].length();
				while (oX<wordLen) {
					char c = cells[mCurX][mCurY];
					if (c=='.' || c==' ') {
						return mCurX;
					}
					oX++;
					mCurX++;
				}
			} else {
				int currentClueIndex = cellClueIndex[curX][curY][1];
				int start = findDownStart(curX,curY,currentClueIndex);
				int mCurX = curX;
				int mCurY = curY;
				int oY = mCurY-start;
				int wordLen = downClues[currentClueIndex][2].length();
				while (oY<wordLen) {
					char c = cells[mCurX][mCurY];
					if (c=='.' || c==' ') {
						return mCurY;
					}
					oY++;
					mCurY++;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		return -1;
	}

	/**
	 * The answer as saved, in the row-major layout that loadProgress reads: the same text as
	 * getGridText.
	 */
	public String getAnswerText() {
		return getGridText();
	}
	
	/**
	 * Row by row, as CrosswordRenderer reads it, with '0' for blocks, the letter for filled cells
	 * and '.' for empty open cells.
	 */
	public String getGridCodes() {
		StringBuilder retval = new StringBuilder();
		for (int j=0;j<height;j++) {
			for (int i=0;i<width;i++) {
				char c = cells[i][j];
				if (isBlockCell(i, j)) {
					retval.append('0');
				} else if (c != '.') {
					retval.append(c);
				} else {
					retval.append('.');
				}
			}
		}
		return retval.toString();
	}
	/**
	 * Both '.' and ' ' come out as a single space for display.
	 */
	public String getCellChar(int j, int i) {
		if (cells[j][i]=='.') return " ";
		return cells[j][i]+"";
	}
	
	/**
	 * Anything off the grid reads as '.', so edges behave like blocks in the start tests. The
	 * solution is row-major, so the index is col + row*width.
	 */
	public char solutionAt(int col, int row) {
		// Anything off the grid reads as a block, so edge cells pass the word-start tests.
		if (col < 0 || row < 0 || col > width - 1 || row > height - 1) return '.';
		return this.solution.charAt(col + (row * width));
	}

	/**
	 * Moves one entry forward from the current word, stepping over the Down header and wrapping
	 * from the last entry to the first across clue. With 3 across and 2 down clues (positions 0
	 * header, 1-3 across, 4 header, 5-6 down), position 3 goes to 5 and position 6 goes to 1.
	 */
	public Clue nextEntry() {
		Clue currEntry = currentEntry();
		int idx = clueEntries.indexOf(currEntry);
		Clue entry;
		if (idx == clueEntries.size() - 1) {
			entry = clueEntries.get(acrossHeaderIndex + 1);
		} else {
			idx++;
			if (idx == downHeaderIndex) {
				entry = clueEntries.get(downHeaderIndex+1);
			} else {
				entry = clueEntries.get(idx);
			}	
		}
		return entry;
	}
	
	/**
	 * Zero-based letter position of the cursor in its word; with the word starting at x 2 and curX
	 * 5 it gives 3.
	 */
	public int cursorOffsetInWord() {
		int i = this.clueIndexAt(selection.acrossMode, curX, curY);
		int up;
		int down;
		if (selection.acrossMode) {
			up = curX;
			down = this.findAcrossStart(up, curY, i);
		} else  {
			up = curY;
			down = this.findDownStart(curX, up, i);
		}
		return (up-down);
	}

	
	/**
	 * Moves one entry back, stepping over headers: in the 3-across, 2-down layout, position 1 goes
	 * to 6 (the last entry) and position 5 goes to 3.
	 */
	public Clue previousEntry() {
		Clue currEntry = currentEntry();
		int idx = clueEntries.indexOf(currEntry) - 1;
		Clue entry;
		if (idx == acrossHeaderIndex) {
			entry = clueEntries.get(clueEntries.size() - 1);
		} else {
			if (idx == downHeaderIndex) {
				entry = clueEntries.get(downHeaderIndex-1);
			} else {
				entry = clueEntries.get(idx);
			}	
		}
		return entry;
	}


	/**
	 * Puts the cursor on the first numbered cell when it sits on a block or is unset. It then
	 * finds the word's start cell, reads that cell's label, and returns the entry with the same
	 * direction and number, or null if none matches.
	 */
	public Clue currentEntry() {
		if (isBlockCell(curX,curY)) {
			this.curX = firstX;
			 this.curY = firstY;
			 selection.acrossMode = firstAcross;
		}
		if (selection.acrossMode) {
			int currentClueIndex = cellClueIndex[curX][curY][0]; 
			int start = findAcrossStart(curX,curY,currentClueIndex); 
			String labelStr = cellLabel(start, curY);
			for ( Clue c : clueEntries) {
				if ((c.getDirectionCode() == 0) && c.number.equals(labelStr)) {		
					return c;
				}
			}
		} else {
			int currentClueIndex = cellClueIndex[curX][curY][1]; 
			int start = findDownStart(curX,curY,currentClueIndex); 
			String labelStr = cellLabel(curX, start);
			for ( Clue c : clueEntries) {
				if ((c.getDirectionCode() == 1) && c.number.equals(labelStr)) {		
					return c;
				}
			}
		}
		return null;
	}

	public void typeLetter(char c) {
		// Upper-cases the letter and passes the row (curY) before the column (curX), as setCell
		// expects.
		setCell(((c+"").toUpperCase().charAt(0)),curY,curX); 
	}

	public void loadState(String string) {
		loadProgress(string);
	}

	/**
	 * Null for cells that do not start a word.
	 */
	public String cellLabel(int column, int row) {
		return cellLabels[column][row];
	}

	/**
	 * Coordinates off the grid are caught and count as having no letter.
	 */
	public boolean hasLetter(int column, int row) {
		try {
			if (this.cells[column][row] != '.' && this.cells[column][row] != ' ') return true;
		} catch (ArrayIndexOutOfBoundsException aioe) {
		}
		return false;
	}

	public int acrossStartXOf(int i) {
		return acrossStartX[i];
	}

	public int acrossStartYOf(int i) {
		return acrossStartY[i];
	}

	/**
	 * Walks left while the cells keep the same across index and returns the first column of the
	 * word. Example: a word stamped with index 4 at x 2..6, starting from x 5, returns 2. The curX
	 * >= 0 test stops the walk from reading column -1.
	 */
	public int findAcrossStart(int curX, int curY, int currentClueIndex) {
		while (curX>=0 && cellClueIndex[curX][curY][0] == currentClueIndex) {
			--curX;
 		}
		return (++curX); 
	}

	public int downStartXOf(int i) {
		return downStartX[i];
	}

	public int downStartYOf(int i) {
		return downStartY[i];
	}

	/**
	 * Same walk as findAcrossStart, upwards through the down indices.
	 */
	public int findDownStart(int curX, int curY, int currentClueIndex) {
		while (curY>=0 && cellClueIndex[curX][curY][1] == currentClueIndex) {
			--curY;
		}
		return (++curY);
	}

	/**
	 * False while the cursor is unset, because the -1 index throws and is caught.
	 */
	public boolean hasLetterAtCursor() {
		try {
			if (this.cells[curX][curY] != '.' && this.cells[curX][curY] != ' ') return true;
		} catch (ArrayIndexOutOfBoundsException aioe) {
		}
		return false;
	}
	
}
