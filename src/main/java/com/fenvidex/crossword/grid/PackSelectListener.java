package com.fenvidex.crossword.grid;

/**
 * Notified when a pack is chosen; inFull is passed along by the caller.
 */
public interface PackSelectListener {

	public void onPackSelected(int packNo, String packName, boolean inFull);
	
}
