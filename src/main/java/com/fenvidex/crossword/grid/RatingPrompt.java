/*
 * Shows a three-button dialog. Rate opens the activity's rating page, Feedback records
 * "fedBackToUs" in the given editor before sending feedback, and Not now only dismisses.
 */
package com.fenvidex.crossword.grid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

/** Asks the user to rate the game, or to send feedback instead. */
public final class RatingPrompt {
	private RatingPrompt() {
	}

	public static void show(Context context, final SharedPreferences.Editor editor,
			final BaseCrosswordActivity activity) {
		new AlertDialog.Builder(context)
				.setTitle("Enjoying the crosswords?")
				.setMessage("Would you rate the game, or tell us how to make it better?")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.openRatingPage();
					}
				})
				.setNeutralButton("Feedback", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						editor.putBoolean("fedBackToUs", true);
						// apply also writes any other edits the caller left pending in this shared
						// editor.
						editor.apply();
						activity.sendFeedback();
					}
				})
				.setNegativeButton("Not now", null)
				.show();
	}
}
