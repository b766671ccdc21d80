/*
 * Stand-in for the Google Analytics v4 tracker (see GoogleAnalytics): a sent hit is written to
 * the log under the tag "Analytics", with the tracking id, instead of going to the service.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> fields = new TreeMap<String, String>(hit);
		fields.put("tid", trackingId);
		Log.i("Analytics", "hit " + fields);
	}
}
