/*
 * Represents a Jalali day as plain year, month and day fields and leaves calendar arithmetic to
 * JalaliCalendar through the Julian Day Number: plusDays and dayOfWeek go via toJdn, while
 * plusMonths works on a running month index. The zero-padded toString form is both what parse
 * accepts and the stored key. equals, hashCode and compareTo all read the same three fields, so
 * they agree with each other.
 */
package com.ixtevik.shiftcalendar.core;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** A Jalali calendar day; toString() "yyyy/MM/dd" is its stored key. */
public final class PersianDate implements Comparable<PersianDate> {
    public static final String[] MONTH_NAMES = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    // Indexed by dayOfWeek(): 0 Saturday .. 6 Friday.
    private static final String[] WEEKDAY_NAMES = {"شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه",
            "پنجشنبه", "جمعه"};

    public final int year;
    public final int month;
    public final int day;

    public PersianDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static PersianDate todayTehran() {
        return today(TimeZone.getTimeZone("Asia/Tehran"));
    }

    public static PersianDate today(TimeZone zone) {
        Calendar now = Calendar.getInstance(zone);
        // Calendar.MONTH counts from 0, hence the + 1; the fields are read in the given zone.
        return JalaliCalendar.fromGregorian(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
    }

    /** Reads exactly the toString() form; anything else, null included, throws. */
    public static PersianDate parse(String text) {
        if (text == null || !text.matches("\\d{4}/\\d{2}/\\d{2}")) {
            throw new IllegalArgumentException("Bad date: " + text);
        }
        int y = Integer.parseInt(text.substring(0, 4));
        int m = Integer.parseInt(text.substring(5, 7));
        int d = Integer.parseInt(text.substring(8, 10));
        // For month 12 the leap test also throws IllegalArgumentException when the year lies
        // outside JalaliCalendar's range.
        if (m < 1 || m > 12 || d < 1 || d > JalaliCalendar.daysInMonth(y, m)) {
            throw new IllegalArgumentException("Bad date: " + text);
        }
        return new PersianDate(y, m, d);
    }

    public PersianDate plusDays(long days) {
        return JalaliCalendar.fromJdn(toJdn() + days);
    }

    /** Moves by whole months; the day is cut to the target month's length, never rolled over. */
    public PersianDate plusMonths(int months) {
        // Example: 1403/06/31 plus 1 gives index 16842, so 1403/07/30 after the cut; floorDiv and
        // floorMod keep negative moves right, so month 1 minus 1 lands on month 12 of the year
        // before.
        int index = year * 12 + month - 1 + months;
        int y = Math.floorDiv(index, 12);
        int m = Math.floorMod(index, 12) + 1;
        return new PersianDate(y, m, Math.min(day, JalaliCalendar.daysInMonth(y, m)));
    }

    public PersianDate firstOfMonth() {
        return new PersianDate(year, month, 1);
    }

    public long toJdn() {
        return JalaliCalendar.toJdn(year, month, day);
    }

    /** 0 Saturday .. 6 Friday. */
    public int dayOfWeek() {
        // A JDN that is 0 mod 7 is a Monday, and + 2 moves it to index 2; 2460390 gives
        // floorMod(2460392, 7) = 4, Wednesday.
        return (int) Math.floorMod(toJdn() + 2, 7L);
    }

    public String monthName() {
        return MONTH_NAMES[month - 1];
    }

    public String weekdayName() {
        return WEEKDAY_NAMES[dayOfWeek()];
    }

    public String displayLong() {
        return PersianDigits.of(weekdayName() + " " + day + " " + monthName() + " " + year);
    }

    @Override
    public int compareTo(PersianDate other) {
        if (year != other.year) return Integer.compare(year, other.year);
        if (month != other.month) return Integer.compare(month, other.month);
        return Integer.compare(day, other.day);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PersianDate)) return false;
        PersianDate other = (PersianDate) o;
        return year == other.year && month == other.month && day == other.day;
    }

    @Override
    public int hashCode() {
        return (year * 12 + month) * 31 + day;
    }

    @Override
    public String toString() {
        // Locale.US keeps ASCII digits, and the zero padding makes string order match date order
        // for four-digit years.
        return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
    }
}
