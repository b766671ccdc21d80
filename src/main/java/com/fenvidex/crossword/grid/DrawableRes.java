package com.fenvidex.crossword.grid;

/** Ids of the icons and the clue bubble. */
public final class DrawableRes {
	private DrawableRes() {
	}

	public static final int bubble = R.drawable.bubble;
	public static final int iconLocked = R.drawable.icon_locked;
	public static final int iconPlayed = R.drawable.icon_played;
	public static final int iconSolved = R.drawable.icon_solved;
}
