/*
 * Splits packs by whether their creation date falls before a fixed cutoff and turns the count of
 * earlier packs into a status string. getPackStatus relies on countPacksByDate, which returns the
 * locked count first and the not-locked count second.
 */
package com.fenvidex.crossword.grid;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class PackStatusCalculator {
    public String getPackStatus(Map<String, Date> packDates) {
        int[] counts = countPacksByDate(packDates);
        int totalLocked = counts[0];
        int totalNotLocked = counts[1];

        // Only the locked count decides: 0, or 5 and more, map to allPacksFullId, and 3 or 4 to
        // "free".
        switch(totalLocked) {
            case 0:
                return BaseCrosswordActivity.allPacksFullId;
            case 1:
                return "all_packs_full_minus_one_pack";
            case 2:
                return "all_packs_full_minus_two_packs";
            case 3:
            case 4:
                return "free";
            default:
                return BaseCrosswordActivity.allPacksFullId;

        }

    }

    public int[] countPacksByDate(Map<String, Date> packDates) {
        // Only year, month, day and hour are set, so minutes, seconds and milliseconds come from
        // the current time.
        Calendar cutoffDate = Calendar.getInstance();
        cutoffDate.set(Calendar.YEAR, 2012);
        cutoffDate.set(Calendar.MONTH, Calendar.DECEMBER);
        cutoffDate.set(Calendar.DAY_OF_MONTH, 17);
        cutoffDate.set(Calendar.HOUR_OF_DAY, 22);
        Date pivotDate = cutoffDate.getTime();

        int totalLocked = 0;
		int totalNotLocked = 0;

        Set<String> packIds = packDates.keySet();
        for (String pack : packIds) {
            Date createdDate = packDates.get(pack);
            // Every date must be non-null; a null one throws NullPointerException.
            if (createdDate.before(pivotDate)) {
                totalLocked++;
            } else {
                totalNotLocked++;
            }
        }
        return new int[]{totalLocked, totalNotLocked};
    }
}
