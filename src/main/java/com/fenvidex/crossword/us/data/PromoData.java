package com.fenvidex.crossword.us.data;

import java.util.ArrayList;

/** The promoted games. */
public class PromoData {
	public ArrayList<Promo> promos = new ArrayList<Promo>();

	/** The promo that has a banner, or null. */
	public Promo getBannerPromo() {
		for (Promo promo : promos) {
			if (promo.banner != null) {
				return promo;
			}
		}
		return null;
	}
}
