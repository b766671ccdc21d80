/*
 * Time-window checks over stored timestamps in milliseconds.
 */
package com.fenvidex.crossword.grid;

import android.content.SharedPreferences;

public class PrefUtils {
	public static boolean wasUsedRecently(SharedPreferences prefs) {
		// A missing key defaults to now, so a first call reports recent use.
		long lastUsed = prefs.getLong("lastUsed", System.currentTimeMillis());
		long twoDays = 1000 * 60 * 60 * 24 * 2;
		return lastUsed > (System.currentTimeMillis() - twoDays);
	}

	public static boolean shouldShowNag(SharedPreferences prefs) {
		long lastTime = prefs.getLong("lastNagTime", System.currentTimeMillis() - 1296000100L);
		// Fifteen days is 1,296,000,000 ms, still within int range.
		long fifteenDays = 1000 * 60 * 60 * 24 * 15;
		return lastTime <= (System.currentTimeMillis() - fifteenDays);
	}
}
