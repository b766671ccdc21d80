package com.fenvidex.crossword.grid;

/** Sizes shared by the grid drawing code. */
public final class GridMetrics {
	private GridMetrics() {
	}

	/**
	 * Thumbnail letter size times the grid width: CacheWriter renders THUMBNAIL_SIZE pixels square,
	 * so letters take about two thirds of a cell.
	 */
	public static final float fontScale = CacheWriter.THUMBNAIL_SIZE * 2f / 3f;
}
