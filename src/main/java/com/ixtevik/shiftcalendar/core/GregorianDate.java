package com.ixtevik.shiftcalendar.core;

import java.util.Locale;

/** A Gregorian day as JalaliCalendar.toGregorian returns it; month is 1-based. */
public final class GregorianDate {
    public final int year;
    public final int month;
    public final int day;

    public GregorianDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
    }
}
