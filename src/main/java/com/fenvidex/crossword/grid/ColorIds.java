/*
 * Gives the app's colour resource ids fixed names in one class, each copying its R.color value. An
 * id is not a colour: drawing code still resolves it through a Context or Resources, and the
 * resolved value can differ by configuration, such as night mode, so it is read at run time.
 */
package com.fenvidex.crossword.grid;

/** Ids of the app's colours. */
public final class ColorIds {
	/**
	 * No instances; only the static ids are used.
	 */
	private ColorIds() {
	}

	public static final int actionBar = R.color.actionBar;
	public static final int block = R.color.block;
	public static final int bubbleBackground = R.color.bubbleBackground;
	public static final int bubbleText = R.color.bubbleText;
	public static final int cell = R.color.cell;
	public static final int cellBorder = R.color.cellBorder;
	public static final int currentCell = R.color.currentCell;
	public static final int cursor = R.color.cursor;
	public static final int errorCell = R.color.errorCell;
	public static final int gridBackground = R.color.gridBackground;
	public static final int gridBorder = R.color.gridBorder;
	public static final int gridLines = R.color.gridLines;
	public static final int highlight = R.color.highlight;
	public static final int letter = R.color.letter;
	public static final int letterColor = R.color.letterColor;
	public static final int number = R.color.number;
	public static final int numberColor = R.color.numberColor;
	public static final int primary = R.color.primary;
	public static final int selectedCell = R.color.selectedCell;
	public static final int unselectedBackground = R.color.unselectedBackground;
	public static final int wordHighlight = R.color.wordHighlight;
	public static final int wrong = R.color.wrong;
}
