package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixtevik.shiftcalendar.core.Event;
import com.ixtevik.shiftcalendar.core.JalaliCalendar;
import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.core.PersianDigits;
import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.CardexRecord;
import com.ixtevik.shiftcalendar.data.ShiftPlan;
import com.ixtevik.shiftcalendar.data.ShiftPreferences;
import com.ixtevik.shiftcalendar.data.UserEvent;
import com.ixtevik.shiftcalendar.events.EventRepository;
import com.ixtevik.shiftcalendar.work.DayWorkResolver;
import com.ixtevik.shiftcalendar.work.PremiumWorkPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Official holidays (event-pack holidays plus personal holidays) and the automatic shift counts of
 * a month or year. Dates arrive as Object from the reflective callers but are PersianDate.
 */
public final class OfficialHoliday {
    private OfficialHoliday() {}

    /** Day counts of a plan over a month or a year. */
    public static final class Stats {
        public int day, evening, night, rest, fridayWork, officialWork, other, overlap, leaveExcluded;
    }

    /**
     * Reasons by date and the personal events, kept only while a marker message waits on the main
     * thread: the callers loop over every day of a year inside one main-thread task, and a later
     * task sees saved changes.
     */
    private static final Object LOCK = new Object();
    private static final int PASS = 1;
    private static final Map<String, List<String>> REASONS = new HashMap<>();
    private static List<UserEvent> userEvents;
    private static final Handler MAIN = new Handler(Looper.getMainLooper(), message -> true);

    public static PersianDate date(int year, int month, int day) {
        return new PersianDate(year, month, day);
    }

    public static AppDatabase db(Activity activity) {
        return AppDatabase.get(activity);
    }

    public static ShiftPlan active(Activity activity) {
        return db(activity).activePlan();
    }

    /** Reads a public int field such as "year" of a date. */
    public static int num(Object value, String field) {
        try {
            return value.getClass().getField(field).getInt(value);
        } catch (Exception e) {
            throw new IllegalArgumentException("No int field " + field, e);
        }
    }

    public static String fa(int value) {
        return PersianDigits.of(value);
    }

    public static String fa(String value) {
        return PersianDigits.of(value);
    }

    public static boolean friday(Object day) {
        return ((PersianDate) day).dayOfWeek() == 6;
    }

    public static boolean official(Context context, Object day) {
        return !reasons(context, day).isEmpty();
    }

    /**
     * Titles of the day's holidays: pack holidays, then personal holidays (year 0 repeats every
     * year). The title "جمعه" is skipped, since Fridays are counted on their own.
     */
    public static List<String> reasons(Context context, Object day) {
        PersianDate date = (PersianDate) day;
        String key = date.toString();
        synchronized (LOCK) {
            // The marker was handled: the last pass has ended, so start a new one.
            if (!MAIN.hasMessages(PASS)) {
                REASONS.clear();
                userEvents = null;
                MAIN.sendEmptyMessage(PASS);
            }
            List<String> cached = REASONS.get(key);
            if (cached != null) return cached;
            List<String> reasons = new ArrayList<>();
            for (Event e : EventRepository.get(context).forDate(date))
                if (e.holiday && e.title != null && !"جمعه".equals(e.title.trim())) reasons.add(e.title.trim());
            if (userEvents == null) userEvents = AppDatabase.get(context).allUserEvents();
            for (UserEvent e : userEvents)
                if (e.holiday && e.month == date.month && e.day == date.day && (e.year == 0 || e.year == date.year)
                        && e.title != null && !"جمعه".equals(e.title.trim())) reasons.add(e.title.trim());
            reasons = Collections.unmodifiableList(reasons);
            REASONS.put(key, reasons);
            return reasons;
        }
    }

    /**
     * Counts the plan's days in month m of the year, or in the whole year when m is 0. With
     * records, the saved work-log rows apply: a swap changes the day's shift and a full-day rest
     * or leave removes it (leaveExcluded). Friday and holiday work follow CardexActivity: a
     * worked Friday counts as Friday work even when it is also a holiday (overlap).
     */
    public static Stats calculate(Activity activity, Object plan, int year, int m, boolean records) {
        Stats stats = new Stats();
        if (plan == null) return stats;
        int fromMonth = m == 0 ? 1 : m, toMonth = m == 0 ? 12 : m;
        long from = date(year, fromMonth, 1).toJdn();
        long to = date(year, toMonth, JalaliCalendar.daysInMonth(year, toMonth)).toJdn();
        Map<String, CardexRecord> rows = new HashMap<>();
        if (records) for (CardexRecord r : db(activity).cardexBetween(from, to)) if (r != null && r.date != null) rows.put(r.date, r);
        for (long jdn = from; jdn <= to; jdn++) {
            PersianDate day = JalaliCalendar.fromJdn(jdn);
            DayWorkResolver.State state = DayWorkResolver.resolve(activity, day, (ShiftPlan) plan, rows.get(day.toString()));
            if (state.shiftSuppressed) {
                stats.leaveExcluded++;
                continue;
            }
            ShiftPreferences.Profile shift = state.effectiveProfile;
            if (shift == null || !shift.working) stats.rest++;
            else if ("D".equals(shift.code)) stats.day++;
            else if ("E".equals(shift.code)) stats.evening++;
            else if ("N".equals(shift.code)) stats.night++;
            else stats.other++;
            if (PremiumWorkPolicy.scheduledPremiumDayEligible(state)) {
                boolean holiday = official(activity, day);
                if (friday(day)) {
                    stats.fridayWork++;
                    if (holiday) stats.overlap++;
                } else if (holiday) stats.officialWork++;
            }
        }
        return stats;
    }
}
