/*
 * Holds a lunar Hijri day and renders it either as a long label with the month's name in Persian
 * digits or as a zero-padded numeric "yyyy/MM/dd" string.
 */
package com.ixtevik.shiftcalendar.core;

import java.util.Locale;

/** A Hijri (lunar) day; month is 1-based. */
public final class HijriDate {
    public static final String[] MONTH_NAMES = {"محرم", "صفر", "ربیع‌الاول", "ربیع‌الثانی", "جمادی‌الاول",
            "جمادی‌الثانی", "رجب", "شعبان", "رمضان", "شوال", "ذی‌القعده", "ذی‌الحجه"};

    public final int year;
    public final int month;
    public final int day;

    public HijriDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Month must be 1..12 because it indexes MONTH_NAMES at month - 1; the digits of day and year
     * become Persian.
     */
    public String displayLong() {
        return PersianDigits.of(day + " " + MONTH_NAMES[month - 1] + " " + year);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
    }
}
