/*
 * Converts between Jalali dates, Gregorian dates and Julian Day Numbers, using the day number as
 * the common pivot: every path runs through gregorianToJdn or jdnToGregorian on one side. cycle
 * supplies, for a Jalali year, its leap value and the Gregorian date of its first day, and both
 * Jalali directions count from that day.
 */
package com.ixtevik.shiftcalendar.core;

/**
 * Jalali (Solar Hijri) conversions after Kazimierz M. Borkowski's algorithm: leap years follow
 * the break years below, which match the astronomical calendar for Jalali years -61..3177.
 * Day numbers are astronomical Julian Day Numbers (1403/01/01 = 2024-03-20 = 2460390).
 */
public final class JalaliCalendar {
    private static final int[] BREAKS = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210,
            1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178};

    private JalaliCalendar() {
    }

    public static int daysInMonth(int year, int month) {
        if (month <= 6) return 31;
        if (month <= 11) return 30;
        return isLeap(year) ? 30 : 29;
    }

    static boolean isLeap(int year) {
        return cycle(year)[0] == 0;
    }

    public static PersianDate fromJdn(long jdn) {
        int gy = jdnToGregorian(jdn).year;
        int jy = gy - 621;
        int[] r = cycle(jy);
        long k = jdn - gregorianToJdn(gy, 3, r[2]);
        if (k >= 0) {
            // k counts days from Nowruz of the Gregorian year that holds jdn. Example: k = 185
            // gives month 1 + 5 = 6, day 31; k = 186 becomes 0 after the subtraction and gives day
            // 1 of month 7.
            if (k <= 185) return new PersianDate(jy, 1 + (int) (k / 31), (int) (k % 31) + 1);
            k -= 186;
        } else {
            // A negative k falls in the previous Jalali year; adding 179 counts from that year's
            // month 7, so k = -1 gives 178, month 12, day 29, or day 30 when the extra day is
            // added.
            jy--;
            k += 179;
            if (r[0] == 1) k++;
        }
        return new PersianDate(jy, 7 + (int) (k / 30), (int) (k % 30) + 1);
    }

    static long toJdn(int year, int month, int day) {
        int[] r = cycle(year);
        // month / 7 is 0 for months 1..6 and 1 afterwards, taking one day off for each 30-day
        // month already passed: month 8 starts 7 * 31 - 1 = 216 days after Nowruz.
        return gregorianToJdn(r[1], 3, r[2]) + (month - 1) * 31L - (month / 7) * (month - 7) + day - 1;
    }

    public static GregorianDate toGregorian(PersianDate date) {
        return jdnToGregorian(date.toJdn());
    }

    public static PersianDate fromGregorian(int year, int month, int day) {
        return fromJdn(gregorianToJdn(year, month, day));
    }

    /** {leap (0 = leap year), Gregorian year of Nowruz, March day of Nowruz}. */
    private static int[] cycle(int jy) {
        int gy = jy + 621;
        int leapJ = -14;
        int jp = BREAKS[0];
        // Throws for years outside the break table; every conversion reaches this check, and
        // daysInMonth reaches it for month 12.
        if (jy < jp || jy >= BREAKS[BREAKS.length - 1]) {
            throw new IllegalArgumentException("Jalali year out of range: " + jy);
        }
        int jump = 0;
        for (int i = 1; i < BREAKS.length; i++) {
            int jm = BREAKS[i];
            jump = jm - jp;
            if (jy < jm) break;
            leapJ += jump / 33 * 8 + jump % 33 / 4;
            jp = jm;
        }
        int n = jy - jp;
        leapJ += n / 33 * 8 + (n % 33 + 3) / 4;
        if (jump % 33 == 4 && jump - n == 4) leapJ++;
        int leapG = gy / 4 - (gy / 100 + 1) * 3 / 4 - 150;
        int march = 20 + leapJ - leapG;
        if (jump - n < 6) n = n - jump + (jump + 4) / 33 * 33;
        int leap = ((n + 1) % 33 - 1) % 4;
        // Java's % keeps the sign, so (n + 1) % 33 == 0 gives -1; mapping it to 4 keeps that year
        // common, since only 0 means leap.
        if (leap == -1) leap = 4;
        return new int[]{leap, gy, march};
    }

    static long gregorianToJdn(int gy, int gm, int gd) {
        // (gm - 8) / 6 is -1 for January and February, counting them with the previous year; the
        // 100100-year offset keeps the dividends positive so truncating division acts as floor.
        long d = (gy + (gm - 8) / 6 + 100100L) * 1461 / 4 + (153 * ((gm + 9) % 12) + 2) / 5 + gd - 34840408;
        return d - (gy + 100100L + (gm - 8) / 6) / 100 * 3 / 4 + 752;
    }

    static GregorianDate jdnToGregorian(long jdn) {
        long j = 4 * jdn + 139361631;
        j = j + (4 * jdn + 183187720) / 146097 * 3 / 4 * 4 - 3908;
        long i = j % 1461 / 4 * 5 + 308;
        int gd = (int) (i % 153 / 5) + 1;
        int gm = (int) (i / 153 % 12) + 1;
        int gy = (int) (j / 1461 - 100100 + (8 - gm) / 6);
        return new GregorianDate(gy, gm, gd);
    }
}
