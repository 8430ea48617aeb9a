package com.ixtevik.shiftcalendar.hijri;

import android.content.Context;

import com.ixtevik.shiftcalendar.core.HijriDate;
import com.ixtevik.shiftcalendar.core.JalaliCalendar;
import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.data.Prefs;
import com.ixtevik.shiftcalendar.events.EventRepository;

/**
 * Hijri date of a Jalali day: the event pack's authoritative date when it has one, else the
 * tabular Islamic calendar (civil epoch, JDN 1948440 = 1/1/1). The manual offset moves the day
 * looked up, so +1 shows tomorrow's Hijri date.
 */
public final class HijriResolver {
    private static final long EPOCH = 1948440;

    /** Authoritative Hijri date of a Jalali day, or null when there is none. */
    public interface Lookup {
        HijriDate apply(PersianDate date);
    }

    private HijriResolver() {
    }

    public static HijriDate resolve(Context context, PersianDate date) {
        return resolve(date, Prefs.hijriManualOffset(context), lookup(context));
    }

    public static HijriDate resolve(PersianDate date, int offset, Lookup lookup) {
        PersianDate shifted = date.plusDays(offset);
        HijriDate known = lookup.apply(shifted);
        return known != null ? known : computed(shifted.toJdn());
    }

    /** The Jalali day that resolve maps to the given Hijri date; throws when none does. */
    public static PersianDate fromHijri(Context context, int year, int month, int day) {
        return fromHijri(year, month, day, Prefs.hijriManualOffset(context), lookup(context));
    }

    /** 29 or 30, as resolve numbers the days of that month. */
    public static int daysInMonth(Context context, int year, int month) {
        int offset = Prefs.hijriManualOffset(context);
        Lookup lookup = lookup(context);
        PersianDate first = fromHijri(year, month, 1, offset, lookup);
        HijriDate last = resolve(first.plusDays(29), offset, lookup);
        return last.year == year && last.month == month ? 30 : 29;
    }

    private static Lookup lookup(Context context) {
        return EventRepository.get(context)::resolveServerHijri;
    }

    // Starts at the tabular day and moves outwards, since authoritative dates differ by a day or two.
    private static PersianDate fromHijri(int year, int month, int day, int offset, Lookup lookup) {
        long guess = tabularJdn(year, month, day) - offset;
        for (int step = 0; step <= 6; step++) {
            for (int sign = 1; sign >= -1; sign -= 2) {
                PersianDate candidate = JalaliCalendar.fromJdn(guess + sign * step);
                HijriDate h = resolve(candidate, offset, lookup);
                if (h.year == year && h.month == month && h.day == day) return candidate;
                if (step == 0) break;
            }
        }
        throw new IllegalArgumentException("No day for Hijri " + year + "/" + month + "/" + day);
    }

    static HijriDate computed(long jdn) {
        // The estimates can be a day off near a boundary; the loops settle them.
        int year = (int) Math.floorDiv(30 * (jdn - EPOCH) + 10646, 10631);
        while (tabularJdn(year, 1, 1) > jdn) year--;
        while (tabularJdn(year + 1, 1, 1) <= jdn) year++;
        int month = Math.min(12, (int) ((jdn - tabularJdn(year, 1, 1)) * 2 / 59) + 1);
        while (tabularJdn(year, month, 1) > jdn) month--;
        while (month < 12 && tabularJdn(year, month + 1, 1) <= jdn) month++;
        return new HijriDate(year, month, (int) (jdn - tabularJdn(year, month, 1)) + 1);
    }

    // Months alternate 30 and 29 days; 11 leap years in 30 add a day to the twelfth month.
    static long tabularJdn(int year, int month, int day) {
        return day + (59L * (month - 1) + 1) / 2 + (year - 1) * 354L + Math.floorDiv(3 + 11L * year, 30) + EPOCH - 1;
    }
}
