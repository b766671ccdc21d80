/*
 * Names the string resource ids the screens use for titles, dialogs, toasts, share texts and
 * status messages, each copying its R.string value. Strings can differ by locale and
 * configuration, so they are resolved with getString at run time or passed as ids to APIs that
 * take them, as PuzzleListActivity does with Toast.makeText.
 */
package com.fenvidex.crossword.grid;

/** Ids of the app's texts. */
public final class ResString {
	/**
	 * No instances; only the static ids are used.
	 */
	private ResString() {
	}

	public static final int backupButton = R.string.backupButton;
	public static final int backupTitle = R.string.backupTitle;
	public static final int cancel = R.string.cancel;
	public static final int clearGridButton = R.string.clearGridButton;
	public static final int clearGridMessage = R.string.clearGridMessage;
	public static final int clearingProgress = R.string.clearingProgress;
	public static final int confirmTitle = R.string.confirmTitle;
	public static final int crossword = R.string.crossword;
	public static final int defaultNoticeMessage = R.string.defaultNoticeMessage;
	public static final int descLocked = R.string.descLocked;
	public static final int descNotPlayed = R.string.descNotPlayed;
	public static final int descPlayed = R.string.descPlayed;
	public static final int descSolved = R.string.descSolved;
	public static final int dialogButton = R.string.dialogButton;
	public static final int feedbackEmailBody = R.string.feedbackEmailBody;
	public static final int feedbackEmailSubject = R.string.feedbackEmailSubject;
	public static final int missingSyncDetails = R.string.missingSyncDetails;
	public static final int newsletterUrl = R.string.newsletterUrl;
	public static final int noticeMessage = R.string.noticeMessage;
	public static final int noticeTitle = R.string.noticeTitle;
	public static final int ok = R.string.ok;
	/**
	 * PuzzleListActivity builds its title as this text, a space and the one-based pack number, so
	 * pack index 0 gets the number 1.
	 */
	public static final int pack = R.string.pack;
	public static final int packCompleted = R.string.packCompleted;
	public static final int packFinished = R.string.packFinished;
	public static final int promoButtonText = R.string.promoButtonText;
	public static final int puzzle = R.string.puzzle;
	public static final int puzzleSolved = R.string.puzzleSolved;
	public static final int resetAllButton = R.string.resetAllButton;
	public static final int resetAllMessage = R.string.resetAllMessage;
	public static final int resetAllToast = R.string.resetAllToast;
	public static final int resetPackButton = R.string.resetPackButton;
	public static final int resetPackMessage = R.string.resetPackMessage;
	public static final int resetPackToast = R.string.resetPackToast;
	public static final int revealPuzzleButton = R.string.revealPuzzleButton;
	public static final int revealPuzzleMessage = R.string.revealPuzzleMessage;
	public static final int shareSubject = R.string.shareSubject;
	public static final int shareSubjectBb = R.string.shareSubjectBb;
	public static final int shareText = R.string.shareText;
	public static final int shareTextBb = R.string.shareTextBb;
	public static final int statusFewFilledMiddle = R.string.statusFewFilledMiddle;
	public static final int statusFewFilledPrefix = R.string.statusFewFilledPrefix;
	public static final int statusFewFilledSuffix = R.string.statusFewFilledSuffix;
	public static final int statusMessage = R.string.statusMessage;
	public static final int statusMostFilledMiddle = R.string.statusMostFilledMiddle;
	public static final int statusMostFilledPrefix = R.string.statusMostFilledPrefix;
	public static final int statusMostFilledSuffix = R.string.statusMostFilledSuffix;
	public static final int statusNoPartial = R.string.statusNoPartial;
	public static final int statusNotStarted = R.string.statusNotStarted;
	public static final int statusOneFilled = R.string.statusOneFilled;
	public static final int statusOneLeft = R.string.statusOneLeft;
	public static final int statusOnePartial = R.string.statusOnePartial;
	public static final int statusPartialSuffix = R.string.statusPartialSuffix;
	public static final int storeButton = R.string.storeButton;
	/**
	 * Passed to Toast.makeText when the product details or the billing client are missing.
	 */
	public static final int storeUnavailable = R.string.storeUnavailable;
	public static final int storeMessage = R.string.storeMessage;
	public static final int storeTitle = R.string.storeTitle;
	public static final int syncButton = R.string.syncButton;
	public static final int syncMessage = R.string.syncMessage;
	public static final int syncTitle = R.string.syncTitle;
	public static final int warningMessage = R.string.warningMessage;
	public static final int warningTitle = R.string.warningTitle;
	public static final int welcome = R.string.welcome;
	public static final int welcomeBb = R.string.welcomeBb;
	public static final int whatsNewCryptic = R.string.whatsNewCryptic;
	public static final int whatsNewLite = R.string.whatsNewLite;
	public static final int whatsNewQuick = R.string.whatsNewQuick;
	public static final int whatsNewStandard = R.string.whatsNewStandard;
	public static final int whatsNewTitle = R.string.whatsNewTitle;
}
