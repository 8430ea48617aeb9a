package com.ixtevik.shiftcalendar.ui;

import com.ixtevik.shiftcalendar.core.GregorianDate;
import com.ixtevik.shiftcalendar.core.JalaliCalendar;
import com.ixtevik.shiftcalendar.core.PersianDate;

import java.util.Calendar;
import java.util.TimeZone;

/** Converts planner moments between epoch milliseconds and a Jalali day with a clock time. */
final class PlannerDateTime {
    private PlannerDateTime() {}

    /** The Jalali day on which the given moment falls in the given zone. */
    static PersianDate jalali(long millis, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(millis);
        return JalaliCalendar.fromGregorian(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** The moment of hour:minute on the given Jalali day in the given zone. */
    static long millis(PersianDate date, int hour, int minute, TimeZone zone) {
        GregorianDate g = JalaliCalendar.toGregorian(date);
        Calendar c = Calendar.getInstance(zone);
        c.clear();
        c.set(g.year, g.month - 1, g.day, hour, minute, 0);
        return c.getTimeInMillis();
    }
}
