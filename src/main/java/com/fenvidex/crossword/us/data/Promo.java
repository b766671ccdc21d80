package com.fenvidex.crossword.us.data;

import org.json.JSONObject;

/** One promoted game. */
public class Promo {
	public String title;
	/** A file name under the publisher's updatesList/, or a file:// path. */
	public String image;
	/** The link the promo opens. */
	public String target;
	/** The banner image, under updatesList/, and the link it opens; null when it has none. */
	public String banner;
	public String bannertarget;
	/** Background gradient colours as AARRGGBB; the alpha is not used. */
	public String colour1;
	public String colour2;
	public String colour3;
	/** Shown as a double-height row. */
	public boolean promote;

	public Promo(JSONObject json) {
		title = json.optString("title");
		image = json.optString("image");
		target = json.optString("target");
		banner = json.optString("banner", null);
		bannertarget = json.optString("bannertarget", null);
		colour1 = json.optString("colour1", null);
		colour2 = json.optString("colour2", null);
		colour3 = json.optString("colour3", null);
		promote = json.optBoolean("promote");
	}
}
