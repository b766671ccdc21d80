package com.fenvidex.crossword.grid;

/**
 * Notified when the grid's selection moves to a clue: its index among the clues of its direction,
 * its number and its direction.
 */
public interface PackSelectListener {

	public void onPackSelected(int clueIndex, String clueNumber, boolean across);
	
}
