/*
 * Names the layout and menu resource ids in one place, each copying its R value: the R.layout
 * entries are inflated as screens, rows and dialogs, and the R.menu entries as option menus.
 */
package com.fenvidex.crossword.grid;

/** Ids of the screen and row layouts and of the option menus. */
public final class LayoutIds {
	/**
	 * No instances; only the static ids are used.
	 */
	private LayoutIds() {
	}

	public static final int activityPackList = R.layout.activity_pack_list;
	public static final int clueActivity = R.layout.clue_activity;
	public static final int clueMenu = R.menu.clue_menu;
	public static final int clueRow = R.layout.clue_row;
	public static final int crossword = R.layout.crossword;
	public static final int crosswordMenu = R.menu.crossword_menu;
	public static final int help = R.layout.help;
	public static final int optionsMenu = R.menu.options_menu;
	public static final int packListItem = R.layout.pack_list_item;
	public static final int promoRow = R.layout.promo_row;
	public static final int puzzleRow = R.layout.puzzle_row;
	public static final int syncDialog = R.layout.sync_dialog;
	public static final int whatsNewDialog = R.layout.whats_new_dialog;
}
