/*
 * Formats minute totals and counts as short labels; negative inputs are clamped to zero first.
 */
package com.ixtevik.shiftcalendar.ui;

import java.util.Locale;

public final class CardexSummaryPresentation {
    private CardexSummaryPresentation() {
    }

    public static int hours(int minutes) {
        int safe = Math.max(0, minutes);
        return safe / 60;
    }

    public static int minutesPart(int minutes) {
        int safe = Math.max(0, minutes);
        return safe % 60;
    }

    public static String clockDuration(int minutes) {
        // For 135 minutes this gives "02:15". Hours are not capped, so 6000 minutes gives
        // "100:00".
        return String.format(Locale.US, "%02d:%02d", hours(minutes), minutesPart(minutes));
    }

    public static String hoursLabel(int minutes) {
        return hours(minutes) + " ساعت";
    }

    public static String minutesLabel(int minutes) {
        return minutesPart(minutes) + " دقیقه";
    }

    public static String inlineMetric(String label, int count, String unit) {
        return label + ": " + countLabel(count, unit);
    }

    public static String numberOnly(int count) {
        return String.valueOf(Math.max(0, count));
    }

    public static String countLabel(int count, String unit) {
        // A count of -3 shows as "0" followed by the unit.
        return Math.max(0, count) + " " + unit;
    }
}
