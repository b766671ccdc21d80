/*
 * Gives the view and menu item ids that the screens and adapters look up one name each, copying
 * the R.id values. findViewById returns the first view it finds with an id, so the ids of views
 * that take part in a lookup are kept unique within each screen's hierarchy.
 */
package com.fenvidex.crossword.grid;

/** Ids of the views and menu items the screens look up. */
public final class ResId {
	/**
	 * No instances; only the static ids are used.
	 */
	private ResId() {
	}

	public static final int bannerButton = R.id.bannerButton;
	public static final int clueLayout = R.id.clueLayout;
	/**
	 * Looked up in every clue row by ClueListAdapter; it is hidden for header rows and bound to
	 * the clue otherwise.
	 */
	public static final int clueInput = R.id.clueInput;
	public static final int clueList = R.id.clueList;
	/**
	 * The clue row's text view; it carries both header titles and "number. clue" lines.
	 */
	public static final int clueText = R.id.clueText;
	public static final int clueTitle = R.id.clueTitle;
	public static final int clues = R.id.clues;
	public static final int crosswordLayout = R.id.crosswordLayout;
	public static final int crosswordView = R.id.crosswordView;
	public static final int firstStat = R.id.firstStat;
	public static final int fourthStat = R.id.fourthStat;
	public static final int helpButtonLayout = R.id.helpButtonLayout;
	public static final int helpScroll = R.id.helpScroll;
	public static final int helpWebView = R.id.helpWebView;
	public static final int keyboard = R.id.keyboard;
	public static final int keyboardCustom1 = R.id.keyboardCustom1;
	public static final int keyboardCustom2 = R.id.keyboardCustom2;
	public static final int listIcon = R.id.listIcon;
	public static final int menuAbout = R.id.menuAbout;
	public static final int menuBackup = R.id.menuBackup;
	public static final int menuCheck = R.id.menuCheck;
	public static final int menuClear = R.id.menuClear;
	public static final int menuClose = R.id.menuClose;
	public static final int menuClues = R.id.menuClues;
	public static final int menuFeedback = R.id.menuFeedback;
	public static final int menuHelp = R.id.menuHelp;
	public static final int menuNewsletter = R.id.menuNewsletter;
	public static final int menuPuzzles = R.id.menuPuzzles;
	/**
	 * PuzzleListActivity hides this item and shows menuResetPack in its options menu.
	 */
	public static final int menuResetAll = R.id.menuResetAll;
	/**
	 * The only reset item shown on the puzzle list screen.
	 */
	public static final int menuResetPack = R.id.menuResetPack;
	public static final int menuReveal = R.id.menuReveal;
	public static final int menuSettings = R.id.menuSettings;
	public static final int menuShare = R.id.menuShare;
	public static final int menuShowResult = R.id.menuShowResult;
	/**
	 * Hidden on the puzzle list screen.
	 */
	public static final int menuSync = R.id.menuSync;
	public static final int nextWordButton = R.id.nextWordButton;
	public static final int packGrid = R.id.packGrid;
	public static final int packName = R.id.packName;
	public static final int previousWordButton = R.id.previousWordButton;
	public static final int promoButton = R.id.promoButton;
	public static final int promoImage = R.id.promoImage;
	public static final int promoTitle = R.id.promoTitle;
	public static final int puzzleTitle = R.id.puzzleTitle;
	public static final int rateButton = R.id.rateButton;
	public static final int resumeButton = R.id.resumeButton;
	public static final int secondStat = R.id.secondStat;
	public static final int smallKeyboard = R.id.smallKeyboard;
	public static final int smallKeyboardCustom1 = R.id.smallKeyboardCustom1;
	public static final int smallKeyboardCustom2 = R.id.smallKeyboardCustom2;
	public static final int statusIcon = R.id.statusIcon;
	public static final int storeButton = R.id.storeButton;
	public static final int syncKeyInput = R.id.syncKeyInput;
	public static final int syncMessageText = R.id.syncMessageText;
	public static final int syncPinInput = R.id.syncPinInput;
	public static final int syncTitleText = R.id.syncTitleText;
	public static final int thirdStat = R.id.thirdStat;
}
