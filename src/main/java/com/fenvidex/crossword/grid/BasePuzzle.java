/*
 * Holds a puzzle's descriptive text and play statistics as plain fields that callers read and
 * write directly, with defaults of empty strings, zero counts and -1 for best time and best score.
 * getStatusText turns entry counts into a localized progress message and checks playState to
 * decide whether to add a second line about partial entries. toString gives a one-line dump of
 * selected fields.
 */
package com.fenvidex.crossword.grid;

import android.content.Context;
import android.content.res.Resources;

/**
 * Common details and play statistics of a puzzle.
 */
public abstract class BasePuzzle {
	public int id;

	public int type;
	public String name;
	public String category;
	public String description;
	protected String hint = "";
	protected String note = "";
	protected String subtitle = "";
	public long createdTime;
	public long keepTime;
	public String startText = "";
	public String endText = "";
	public int plays = 0;
	public int solves = 0;
	public int rating = 0;
	public int bestTime = -1;
	public int bestScore = -1;
	public int playState = 0;
	public int requiredPlays;
	public int requiredLevel;
	

	/**
	 * The branches are tested in order. For example, total 2 with one entry shows "one left", not
	 * "one filled". solvedEntries is never zero at the division, because zero is handled first.
	 */
	public String getStatusText(final Context context, final int total,
			final int solvedEntries, final int wrongEntries) {
		final Resources resources = context.getResources();
		String messageText = "";
		if (solvedEntries == 0) {
			messageText += resources.getString(ResString.statusNotStarted);
		} else if (solvedEntries == total - 1) {
			messageText += resources.getString(ResString.statusOneLeft);
		} else if (solvedEntries == 1) {
			messageText += resources.getString(ResString.statusOneFilled);
		} else if (total / solvedEntries < 2) {
			messageText += resources.getString(ResString.statusMostFilledPrefix)
					+ " " + solvedEntries + " "
					+ resources.getString(ResString.statusMostFilledMiddle) + " "
					+ (total - solvedEntries) + " "
					+ resources.getString(ResString.statusMostFilledSuffix);
		} else {
			messageText += resources.getString(ResString.statusFewFilledPrefix) + " "
					+ solvedEntries + " "
					+ resources.getString(ResString.statusFewFilledMiddle) + " "
					+ (total - solvedEntries) + " "
					+ resources.getString(ResString.statusFewFilledSuffix);
		}
		// The trailing space is added whichever branch ran, before any second line.
		messageText += " ";
		// Play state 4 is a finished puzzle
		if (playState != 4) {
			// At most one of these lines is appended. wrongEntries equal to 1 is checked before
			// solvedEntries, so it shows even with nothing solved. Zero solved with zero or
			// several wrong entries adds nothing.
			if (solvedEntries > 0 && wrongEntries == 0) {
				messageText += "\n"
						+ resources.getString(ResString.statusNoPartial);
			} else if (wrongEntries == 1) {
				messageText += "\n"
						+ resources.getString(ResString.statusOnePartial);
			} else if (solvedEntries != 0) {
				messageText += "\n" + wrongEntries + " "
						+ resources.getString(ResString.statusPartialSuffix);
			}
		}

		return messageText;
	}
	
	@Override
	public String toString() {
		String txt = " id = " +id;
		txt += " name = " + name;
		txt += " type = " + type;
		txt += " category = " + category;
		txt += " desc = " + description;
		txt += " playState = " + playState;
		txt += " createdTime = " + createdTime;
		txt += " keepTime = " + keepTime;
		txt += " startText = " + startText;
		txt += " endText = " + endText;
		txt += " plays = " + plays;
		return txt;
	}
}
