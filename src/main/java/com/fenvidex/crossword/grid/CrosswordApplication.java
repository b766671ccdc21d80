package com.fenvidex.crossword.grid;

import android.app.Application;

import com.android.billingclient.api.e_2;

import analytics.AnalyticsService;
import analytics.UsageTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CrosswordApplication extends Application {
	static public List<e_2> products = new ArrayList<e_2>();
	
	Set<String> ownedSkus = new HashSet<String>();
	HashMap<TrackerName, UsageTracker> trackers = new HashMap<TrackerName, UsageTracker>();

	/**
	 * Returns the first product whose b() equals sku, or null when none matches. sku must be
	 * non-null.
	 */
	public static e_2 findProductBySku(final String sku) {
		for (final e_2 p : products) {
			if (p.b().equals(sku)) {
				return p;
			}
		}
		return null;
	}
	
	/**
	 * Synchronized so that concurrent callers create at most one tracker per name.
	 */
	synchronized UsageTracker getTracker(final TrackerName trackerId) {
		if (!trackers.containsKey(trackerId)) {
			AnalyticsService analytics = AnalyticsService.getInstance(this);
			UsageTracker tracker = analytics.newTracker(PreferenceIds.legacyPreferencesXml);

			trackers.put(trackerId, tracker);

		}
		return trackers.get(trackerId);
	}

	public enum TrackerName {
		APP_TRACKER,
	}


}
