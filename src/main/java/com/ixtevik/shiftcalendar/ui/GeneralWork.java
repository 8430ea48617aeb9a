/*
 * Overrides a day's shift code for workers matched by two literal field values. It reads the
 * public company and team fields and calls dayOfWeek by reflection, so it works on any object with
 * those members. Every failure logs and falls back to the original code, and adjustJdn converts a
 * day number to a Jalali date before delegating to adjust.
 */
package com.ixtevik.shiftcalendar.ui;

import android.content.Context;
import android.util.Log;

/** Holiday-aware schedule adjustment for General workers. */
public final class GeneralWork {
    private GeneralWork() {}

    /**
     * A null worker, a missing field or any access error lands in the catch and returns false. A
     * null field value becomes the text "null", which matches neither literal.
     */
    public static boolean isGeneral(Object worker) {
        try {
            String company = String.valueOf(worker.getClass().getField("company").get(worker)).trim();
            String team = String.valueOf(worker.getClass().getField("team").get(worker)).trim();
            return "جنرال".equals(company) || "روزکار".equals(team);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * For a General worker, days with dayOfWeek 5 or 6 and official holidays
     * are off (`O`); every other day is `D`. Other workers keep the original code.
     */
    public static String adjust(Context context, Object day, Object worker, String original) {
        if (!isGeneral(worker)) return original;
        try {
            // The reflected result is unboxed from Integer; a missing method or a non-Integer
            // result is caught below.
            int dow = (Integer) day.getClass().getMethod("dayOfWeek").invoke(day);
            if (dow == 5 || dow == 6 || OfficialHoliday.official(context, day)) return "O";
            return "D";
        } catch (Exception e) {
            Log.e("IXTEVIK_GENERAL", "General schedule", e);
            return original;
        }
    }

    /**
     * The worker check runs first, so non-matching workers skip the reflective date conversion.
     */
    public static String adjustJdn(Context context, long jdn, Object worker, String original) {
        if (!isGeneral(worker)) return original;
        try {
            Object day = Class.forName("com.ixtevik.shiftcalendar.core.JalaliCalendar")
                    .getMethod("fromJdn", long.class).invoke(null, jdn);
            return adjust(context, day, worker, original);
        } catch (Exception e) {
            Log.e("IXTEVIK_GENERAL", "General JDN", e);
            return original;
        }
    }
}
