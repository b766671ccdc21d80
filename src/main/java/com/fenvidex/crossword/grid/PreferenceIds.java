package com.fenvidex.crossword.grid;

/** Ids of the XML resources: the settings screen, the analytics tracker's configuration, the keyboards. */
public final class PreferenceIds {
	private PreferenceIds() {
	}

	public static final int preferencesXml = R.xml.preferences_xml;
	public static final int analyticsTrackerXml = R.xml.analytics_tracker;
	public static final int keyboardCustom0 = R.xml.keyboard_custom0;
	public static final int keyboardCustom1 = R.xml.keyboard_custom1;
	public static final int keyboardCustom2 = R.xml.keyboard_custom2;
}
