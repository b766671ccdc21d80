package com.fenvidex.crossword.grid;

/**
 * One clue of a puzzle, or a list header ("Across", "Down") with an empty number and answer.
 */
public class Clue {
	public String direction;
	public String number;
	public String clueText;
	public String answer;
	public boolean selected = false;
	/** Start cell of the word. */
	public int startX;
	public int startY;
	/** Index of the clue among the clues of its direction. */
	public int clueIndex;

	public Clue(String direction, String number, String clueText, String answer) {
		this.direction = direction;
		this.number = number;
		this.clueText = clueText;
		this.answer = answer;
	}

	/** 0 for across, 1 for down. */
	public int getDirectionCode() {
		return direction.equalsIgnoreCase("ACROSS") ? 0 : 1;
	}

	/** The letters now in the open puzzle under this clue, '.' where a cell is empty. */
	public char[] getLetters() {
		char[] letters = new char[answer.length()];
		CrosswordGrid grid = CrosswordActivity.puzzle;
		for (int i = 0; i < letters.length; i++) {
			char c = getDirectionCode() == 0 ? grid.cells[startX + i][startY] : grid.cells[startX][startY + i];
			letters[i] = c == ' ' ? '.' : c;
		}
		return letters;
	}

	/** The cursor's index in this clue's word when the clue holds the cursor, else -1. */
	public int getProgress() {
		CrosswordGrid grid = CrosswordActivity.puzzle;
		boolean across = getDirectionCode() == 0;
		if (grid.selection == null || grid.selection.acrossMode != across) {
			return -1;
		}
		int along = across ? grid.curX - startX : grid.curY - startY;
		boolean onLine = across ? grid.curY == startY : grid.curX == startX;
		return onLine && along >= 0 && along < answer.length() ? along : -1;
	}
}
