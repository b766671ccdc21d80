package com.fenvidex.crossword.grid;

/**
 * Notified on each letter, Delete, Space or Back, with the key code that gave it.
 */
public interface LetterListener {
	public void onLetterEntered(char letter, int keyCode);

}
