package com.fenvidex.crossword.grid;

/**
 * Notified on each letter, with the count of unfilled cells left after it.
 */
public interface LetterListener {
	public void onLetterEntered(char letter, int totalUnfilledCount);

}
