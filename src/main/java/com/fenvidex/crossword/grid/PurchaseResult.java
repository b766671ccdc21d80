package com.fenvidex.crossword.grid;

/** The state of a recorded order, stored by PurchaseLogger as its ordinal. */
public enum PurchaseResult {
	PURCHASED, CANCELED, REFUNDED;

	/** The state with that ordinal, or null for an unknown value. */
	public static PurchaseResult fromOrdinal(int ordinal) {
		PurchaseResult[] values = values();
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
	}
}
