package com.fenvidex.crossword.grid;

/** Ids of the option menus. */
public final class LayoutIds2 {
	private LayoutIds2() {
	}

	public static final int crosswordMenu = R.menu.crossword_menu;
	public static final int layoutThree = R.menu.layout_three;
	public static final int layoutTwo = R.menu.layout_two;
}
