/*
 * Stand-in for the Google Analytics v4 hit builders (see GoogleAnalytics): an event's fields under
 * the measurement protocol's parameter names.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class EventBuilder {
		private final Map<String, String> fields = new HashMap<String, String>();

		public EventBuilder() {
			fields.put("t", "event");
		}

		public EventBuilder setCategory(String category) {
			fields.put("ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			fields.put("ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			fields.put("el", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			fields.put("ev", Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}
}
