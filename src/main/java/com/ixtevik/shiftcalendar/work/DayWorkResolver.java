package com.ixtevik.shiftcalendar.work;

import android.content.Context;

import com.ixtevik.shiftcalendar.core.JalaliCalendar;
import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.core.ShiftEngine;
import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.CardexRecord;
import com.ixtevik.shiftcalendar.data.ShiftPlan;
import com.ixtevik.shiftcalendar.data.ShiftPreferences;
import com.ixtevik.shiftcalendar.ui.GeneralWork;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Resolves one nominal day of a plan: the pattern shift, the work-log row on top of it and the
 * times that follow. A shift belongs to the day it starts on; one whose end is not after its
 * start ends the next day. Mode codes: 0 none, 1 rest, 2 leave, 3 swap, 4 overtime.
 */
public final class DayWorkResolver {
    private static final long JDN_1970_01_01 = 2440588L;
    private static final long DAY_MS = 86_400_000L;

    private DayWorkResolver() {
    }

    public static final class State {
        public PersianDate date;
        public ShiftPlan plan;
        public CardexRecord cardex;
        /** The pattern's shift; null without a plan. */
        public ShiftPreferences.Profile baseProfile;
        /** The shift worked: the swap target when a swap applies, else the base shift. */
        public ShiftPreferences.Profile effectiveProfile;
        /** The overtime's shift type; null when the row names none. */
        public ShiftPreferences.Profile overtimeProfile;
        public String effectiveCode = "";
        public boolean hasOvertime;
        public boolean swapApplied;
        /** A full-day rest or leave cancels the day's work shift. */
        public boolean shiftSuppressed;
        public int overtimeStartMinute = -1;
        public int overtimeEndMinute = -1;
        /** Minutes from the nominal day's midnight; may be negative or past 1440. */
        private int overtimeOffset;

        private int mode() {
            return DayWorkResolver.mode(cardex);
        }

        public String overtimeTitle() {
            return overtimeProfile == null ? "ساعتی" : overtimeProfile.title;
        }

        public String absenceTitle() {
            int mode = mode();
            if (mode == 1) return isHourlyAbsence() ? "استراحت ساعتی" : "استراحت روزانه";
            if (mode == 2) return isHourlyAbsence() ? "مرخصی ساعتی" : "مرخصی روزانه";
            return "";
        }

        public String effectiveTitle() {
            return effectiveProfile == null ? "" : effectiveProfile.title;
        }

        /** A rest or leave row that is not full-shift and has both times. */
        public boolean isHourlyAbsence() {
            int mode = mode();
            if (mode == 1) return !cardex.restFullShift && absenceStartMinute() >= 0 && absenceEndMinute() >= 0;
            if (mode == 2) return !cardex.leaveFullShift && absenceStartMinute() >= 0 && absenceEndMinute() >= 0;
            return false;
        }

        public int absenceStartMinute() {
            int mode = mode();
            if (mode == 1) return minute(cardex.restStart);
            if (mode == 2) return minute(cardex.leaveStart);
            return -1;
        }

        public int absenceEndMinute() {
            int mode = mode();
            if (mode == 1) return minute(cardex.restEnd);
            if (mode == 2) return minute(cardex.leaveEnd);
            return -1;
        }

        public boolean hasBaseWork() {
            return plan != null && !shiftSuppressed && validWork(effectiveProfile);
        }

        /** The shift's length less the part an hourly absence takes out of it. */
        public int baseWorkedMinutes() {
            if (!hasBaseWork()) return 0;
            int start = shiftStart(), end = shiftEnd();
            int worked = end - start;
            if (isHourlyAbsence()) {
                int[] absence = absence();
                worked -= Math.max(0, Math.min(absence[1], end) - Math.max(absence[0], start));
            }
            return Math.max(0, worked);
        }

        /** An hourly absence that covers the shift's start moves the reminder to its end. */
        public boolean reminderStartsAfterAbsence() {
            if (!hasBaseWork() || !isHourlyAbsence()) return false;
            int[] absence = absence();
            return absence[0] <= shiftStart() && absence[1] > shiftStart();
        }

        public boolean shouldScheduleShift() {
            return hasBaseWork() && effectiveProfile.reminder && reminderOffset() < shiftEnd();
        }

        public int shiftReminderStartMinute() {
            return Math.floorMod(reminderOffset(), 1440);
        }

        public long shiftStartEpoch(Context context, TimeZone zone) {
            return epochAt(date, validWork(effectiveProfile) ? shiftStart() : 0, zone);
        }

        public long shiftReminderStartEpoch(Context context, TimeZone zone) {
            return epochAt(date, reminderOffset(), zone);
        }

        public long overtimeStartEpoch(Context context, TimeZone zone) {
            return epochAt(date, overtimeOffset, zone);
        }

        public PersianDate overtimeStartDate(TimeZone zone) {
            return dateAt(overtimeStartEpoch(null, zone), zone);
        }

        /** Overtime that starts the moment the day's own shift ends. */
        public boolean overtimeContinuesWork(Context context, TimeZone zone) {
            return hasOvertime && hasBaseWork()
                    && overtimeStartEpoch(context, zone) == epochAt(date, shiftEnd(), zone);
        }

        /** Overtime that ends the moment the day's own shift starts. */
        public boolean overtimeEndsAtOwnShiftStart(Context context, TimeZone zone) {
            return hasOvertime && hasBaseWork()
                    && epochAt(date, overtimeOffset + durationMinutes(overtimeStartMinute, overtimeEndMinute), zone)
                    == shiftStartEpoch(context, zone);
        }

        private int shiftStart() {
            return effectiveProfile.startMinute;
        }

        private int shiftEnd() {
            return shiftStart() + durationMinutes(effectiveProfile.startMinute, effectiveProfile.endMinute);
        }

        private int reminderOffset() {
            if (!validWork(effectiveProfile)) return 0;
            return reminderStartsAfterAbsence() ? absence()[1] : shiftStart();
        }

        /** The absence as minutes on the shift's own time line (after-midnight times moved on a day). */
        private int[] absence() {
            int start = onShift(absenceStartMinute()), end = onShift(absenceEndMinute());
            if (end <= start) end += 1440;
            return new int[]{start, end};
        }

        private int onShift(int minute) {
            boolean crossesMidnight = effectiveProfile.endMinute <= effectiveProfile.startMinute;
            return crossesMidnight && minute <= effectiveProfile.endMinute ? minute + 1440 : minute;
        }
    }

    public static int mode(CardexRecord record) {
        if (record == null) return 0;
        if (record.rest) return 1;
        if (record.leave) return 2;
        if (record.swap) return 3;
        if (record.overtime) return 4;
        return 0;
    }

    /** Loads the day's work-log row, then resolves as below. */
    public static State resolve(Context context, PersianDate date, ShiftPlan plan) {
        return resolve(context, date, plan, AppDatabase.get(context).cardex(date.toString()));
    }

    public static State resolve(Context context, PersianDate date, ShiftPlan plan, CardexRecord cardex) {
        State state = new State();
        state.date = date;
        state.plan = plan;
        state.cardex = cardex;
        // Without a plan there is no shift, and so no overtime either.
        if (plan == null) return state;
        state.baseProfile = baseProfile(context, date, plan);
        state.effectiveProfile = state.baseProfile;
        int mode = mode(cardex);
        if (mode == 3) {
            String code = ShiftEngine.normalize(cardex.swapCode);
            // A swap to the day's own code, or to no code, changes nothing and is not applied.
            if (!code.isEmpty() && !code.equals(state.baseProfile.code)) {
                state.effectiveProfile = ShiftPreferences.get(context, code);
                state.swapApplied = true;
            }
        } else if (mode == 1 || mode == 2) {
            state.shiftSuppressed = validWork(state.baseProfile) && !state.isHourlyAbsence();
        } else if (mode == 4) {
            String code = ShiftEngine.normalize(cardex.overtimeCode);
            if (!code.isEmpty()) state.overtimeProfile = ShiftPreferences.get(context, code);
            int start = minute(cardex.overtimeStart), end = minute(cardex.overtimeEnd);
            // Times left blank on the row come from the overtime's shift type.
            if ((start < 0 || end < 0) && state.overtimeProfile != null) {
                start = state.overtimeProfile.startMinute;
                end = state.overtimeProfile.endMinute;
            }
            if (start >= 0 && end >= 0 && start != end) {
                state.hasOvertime = true;
                state.overtimeStartMinute = start;
                state.overtimeEndMinute = end;
                state.overtimeOffset = overtimeOffset(state, start, end);
            }
        }
        state.effectiveCode = state.effectiveProfile.code;
        return state;
    }

    /** The pattern's code for the day, adjusted for General workers, as its shift type. */
    public static ShiftPreferences.Profile baseProfile(Context context, PersianDate date, ShiftPlan plan) {
        if (plan == null) return null;
        String code = ShiftEngine.tokenFor(date.toJdn(), plan.anchorJdn, plan.pattern);
        code = GeneralWork.adjust(context, date, plan, code);
        return ShiftPreferences.get(context, code);
    }

    /** A working shift with both times set and some length. */
    public static boolean validWork(ShiftPreferences.Profile profile) {
        return profile != null && profile.working && profile.startMinute >= 0 && profile.endMinute >= 0
                && profile.startMinute != profile.endMinute;
    }

    /** Minutes from start to end; an end not after the start is on the next day. */
    public static int durationMinutes(int startMinute, int endMinute) {
        if (startMinute < 0 || endMinute < 0) return 0;
        return Math.floorMod(endMinute - startMinute, 1440);
    }

    /** The Jalali calendar day of an instant in the zone. */
    public static PersianDate dateAt(long epochMillis, TimeZone zone) {
        long day = Math.floorDiv(epochMillis + zone.getOffset(epochMillis), DAY_MS);
        return JalaliCalendar.fromJdn(day + JDN_1970_01_01);
    }

    /**
     * Overtime sits next to the day's own shift when it touches it: ending at the shift's start
     * puts it before (a night overtime before a day shift starts the evening before), starting at
     * the shift's end puts it after (a morning overtime after a night shift falls on the next
     * day). Otherwise it is on the nominal day.
     */
    private static int overtimeOffset(State state, int start, int end) {
        if (!state.hasBaseWork()) return start;
        int shiftStart = state.shiftStart(), shiftEnd = state.shiftEnd();
        if (start == shiftEnd % 1440) return shiftEnd;
        if (end == shiftStart) return shiftStart - durationMinutes(start, end);
        return start;
    }

    /** The instant at minuteOffset minutes from the day's midnight, by wall clock in the zone. */
    private static long epochAt(PersianDate date, int minuteOffset, TimeZone zone) {
        long day = date.toJdn() - JDN_1970_01_01 + Math.floorDiv(minuteOffset, 1440);
        int minute = Math.floorMod(minuteOffset, 1440);
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        utc.setTimeInMillis(day * DAY_MS);
        Calendar local = new GregorianCalendar(zone, Locale.US);
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH),
                minute / 60, minute % 60);
        return local.getTimeInMillis();
    }

    /** "HH:mm" as minutes of the day; -1 when blank or malformed. */
    public static int minute(String time) {
        if (time == null || !time.trim().matches("\\d{1,2}:\\d{2}")) return -1;
        String[] parts = time.trim().split(":");
        int h = Integer.parseInt(parts[0]), m = Integer.parseInt(parts[1]);
        return h < 24 && m < 60 ? h * 60 + m : -1;
    }
}
