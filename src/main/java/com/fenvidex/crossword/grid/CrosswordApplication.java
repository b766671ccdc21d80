/*
 * Holds app-wide state: a static list of store products that can be searched by product id, a set
 * of owned product ids, and analytics trackers that are created lazily, one per TrackerName.
 */
package com.fenvidex.crossword.grid;

import android.app.Application;

import com.android.billingclient.api.ProductDetails;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CrosswordApplication extends Application {
	static public List<ProductDetails> products = new ArrayList<ProductDetails>();
	
	Set<String> ownedSkus = new HashSet<String>();
	HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Returns the first product whose getProductId() equals sku, or null when none matches. sku must be
	 * non-null.
	 */
	public static ProductDetails findProductBySku(final String sku) {
		for (final ProductDetails p : products) {
			if (p.getProductId().equals(sku)) {
				return p;
			}
		}
		return null;
	}
	
	/**
	 * Synchronized so that concurrent callers create at most one tracker per name. Each tracker is
	 * built from the same tracker configuration and then reused.
	 */
	synchronized Tracker getTracker(final TrackerName trackerId) {
		if (!trackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker tracker = analytics.newTracker(PreferenceIds.analyticsTrackerXml);

			trackers.put(trackerId, tracker);

		}
		return trackers.get(trackerId);
	}

	public enum TrackerName {
		APP_TRACKER,
	}


}
