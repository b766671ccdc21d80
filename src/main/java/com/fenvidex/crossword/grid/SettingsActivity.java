package com.fenvidex.crossword.grid;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen; each setting is one that BaseCrosswordActivity.loadPreferences reads. */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(PreferenceIds.preferencesXml);
	}
}
