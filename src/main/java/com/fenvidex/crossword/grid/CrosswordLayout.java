/*
 * A LinearLayout used as the grid screen's root; it holds the CrosswordActivity handed to
 * setCrosswordActivity.
 */
package com.fenvidex.crossword.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The grid screen's root layout. */
public class CrosswordLayout extends LinearLayout {
	private CrosswordActivity crosswordActivity;

	public CrosswordLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCrosswordActivity(CrosswordActivity activity) {
		crosswordActivity = activity;
	}
}
