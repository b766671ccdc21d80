package com.fenvidex.crossword.grid;

/** Ids of the app's dimensions. */
public final class ResourceIds {
	private ResourceIds() {
	}

	public static final int rowHeight = R.dimen.rowHeight;
}
