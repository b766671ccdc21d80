/*
 * Stand-in for the Google Analytics v4 service (play-services-analytics), which isn't served in a
 * form that loads here. It keeps the calls the app makes: trackers are made from the app's tracker
 * configuration and each hit they send is written to the log instead of the service.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics(context);
		}
		return instance;
	}

	/** A tracker for the ga_trackingId string of the given XML configuration. */
	public Tracker newTracker(int configResId) {
		String trackingId = "";
		try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG
						&& "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
					trackingId = parser.nextText();
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Unreadable tracker configuration " + configResId, e);
		}
		return new Tracker(trackingId);
	}
}
