/*
 * A LinearLayout used as the clue screen's root; it holds the ClueActivity handed to
 * setClueActivity.
 */
package com.fenvidex.crossword.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The clue screen's root layout. */
public class ClueLayout extends LinearLayout {
	private ClueActivity clueActivity;

	public ClueLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setClueActivity(ClueActivity activity) {
		clueActivity = activity;
	}
}
