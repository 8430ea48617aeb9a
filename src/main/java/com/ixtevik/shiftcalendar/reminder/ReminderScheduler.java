/*
 * Builds timed shift and overtime reminders from the active shift plan and cardex rows, and arms
 * them as wake-up alarms aimed at ShiftReminderReceiver. sync first cancels every earlier alarm.
 * It then checks the enable flag, notification permission and alarm service, asks collectUpcoming
 * for sorted candidates, gives the i-th one request code REQUEST_BASE + i, and records a status
 * text in Prefs. collectUpcoming resolves each nominal day from yesterday onward and keeps only
 * triggers that are still ahead, through remindersForDay. When an alarm fires, isCurrent
 * recomputes that nominal day and accepts the intent only if kind, code, trigger time and plan
 * name still match. Snoozed alarms reuse the same extras under a separate request-code range, and
 * sync and cancelAll lock on the class, so they never run at the same time.
 */
package com.ixtevik.shiftcalendar.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.CardexRecord;
import com.ixtevik.shiftcalendar.data.Prefs;
import com.ixtevik.shiftcalendar.data.ShiftPlan;
import com.ixtevik.shiftcalendar.data.ShiftPreferences;
import com.ixtevik.shiftcalendar.ui.ReminderPermissionGate;
import com.ixtevik.shiftcalendar.work.DayWorkResolver;
import com.ixtevik.shiftcalendar.work.OvertimePolicy;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Computes upcoming shift and overtime reminders and arms alarms for them.
 *
 * <p>{@link #collectUpcoming(Context,int,boolean)} produces at most
 * {@link #MAX_ALARMS} chronologically sorted alerts, and each dispatch
 * performs a fresh sync, so every alarm is recalculated before the next
 * one is armed.</p>
 */
public final class ReminderScheduler {

    /**
     * Every armed intent carries this action; cancelRequest builds an intent with the same
     * component and action, so the PendingIntent lookup finds the armed ones whatever their extras
     * are.
     */
    public static final String ACTION_FIRE = "com.ixtevik.shiftcalendar.action.SHIFT_REMINDER";
    /**
     * Values of EXTRA_REMINDER_KIND; notificationId adds one for keys starting with KIND_OVERTIME,
     * so a day's shift and overtime notifications get distinct ids.
     */
    public static final String KIND_SHIFT = "shift";
    public static final String KIND_OVERTIME = "overtime";

    /**
     * alarmIntent writes these keys and copyExtras copies them; isCurrent reads back the nominal
     * date, kind, code, trigger time and plan to validate a fired intent.
     */
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_NOMINAL_DATE = "nominal_date";
    /**
     * Holds the computed trigger time, not the moment the alarm actually fires, so a snoozed copy
     * still matches in isCurrent.
     */
    public static final String EXTRA_TRIGGER_AT = "original_trigger_at";
    public static final String EXTRA_SHIFT_CODE = "shift_code";
    public static final String EXTRA_SHIFT_TITLE = "shift_title";
    public static final String EXTRA_SHIFT_TIME = "shift_time";
    public static final String EXTRA_PLAN = "plan";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_REMINDER_KIND = "reminder_kind";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";

    /** Number of days scanned ahead of today. */
    private static final int SEARCH_DAYS = 370;
    /**
     * Caps both the number of armed reminders and the reminder request codes that cancelAll
     * sweeps.
     */
    private static final int MAX_ALARMS = 128;
    /**
     * Reminder request codes run from 31000 to 31127 and snooze codes from 39000 to 39699, so the
     * two ranges never overlap.
     */
    private static final int REQUEST_BASE = 31_000;
    private static final int SNOOZE_BASE = 39_000;
    /**
     * scheduleSnooze folds each notification id into one of these slots, so two ids that differ by
     * a multiple of 700 share a slot, and the later snooze replaces the earlier one.
     */
    private static final int SNOOZE_COUNT = 700;

    private ReminderScheduler() { }

    /**
     * Result of sync: the number of armed alarms, the earliest reminder or null, and the exact
     * flag. The flag is true when reminders are disabled and false when notification permission or
     * the alarm service is missing.
     */
    public static final class ScheduleResult {
        public final int count;
        public final NextReminder next;
        public final boolean exact;

        ScheduleResult(int count, NextReminder next, boolean exact) {
            this.count = count;
            this.next = next;
            this.exact = exact;
        }
    }

    /**
     * One computed alert. date is the calendar day of the actual start, derived from the start
     * epoch, while nominalDate is the roster day it was resolved for, and the two can differ.
     */
    public static final class NextReminder {
        public final PersianDate date;
        public final PersianDate nominalDate;
        public final String code;
        public final String title;
        public final String shiftTime;
        public final String plan;
        /**
         * Epoch milliseconds with the lead time already subtracted, so this is the alarm time, not
         * the start time.
         */
        public final long triggerAtMillis;
        public final boolean exact;
        public final String zoneId;
        public final String kind;
        public final String message;

        NextReminder(PersianDate date, PersianDate nominalDate, String code, String title,
                     String shiftTime, String plan, long triggerAtMillis, boolean exact,
                     String zoneId, String kind, String message) {
            this.date = date;
            this.nominalDate = nominalDate;
            this.code = code;
            this.title = title;
            this.shiftTime = shiftTime;
            this.plan = plan;
            this.triggerAtMillis = triggerAtMillis;
            this.exact = exact;
            this.zoneId = zoneId;
            this.kind = kind;
            this.message = message;
        }

        /**
         * Formats the trigger instant as a medium date and short time in the Persian locale, using
         * the zone the reminder was computed in rather than the device default.
         */
        public String triggerDisplay() {
            DateFormat format = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT, new Locale("fa"));
            format.setTimeZone(TimeZone.getTimeZone(zoneId));
            return format.format(new Date(triggerAtMillis));
        }
    }

    /**
     * Runs sync on a new thread, since sync reads the database and may cancel up to 828
     * PendingIntents; only the application context is captured.
     */
    public static void syncAsync(Context context) {
        final Context app = context.getApplicationContext();
        new Thread(() -> sync(app), "ixtevik-shift-calendar-reminder-resync").start();
    }

    public static synchronized ScheduleResult sync(Context context) {
        Context app = context.getApplicationContext();
        // Cancelling before any check means a disabled setting, missing permission or empty result
        // leaves no stale alarm armed.
        cancelAll(app);
        ReminderNotifications.ensureChannels(app);

        // Disabled reminders report exact as true, unlike the two failure returns below, which
        // report false.
        if (!Prefs.reminderEnabled(app)) {
            Prefs.recordReminderSchedule(app, "یادآوری شیفت غیرفعال است");
            return new ScheduleResult(0, null, true);
        }
        if (!ReminderPermissionGate.notificationsAllowed(app)) {
            Prefs.recordReminderSchedule(app, "مجوز اعلان در اندروید غیرفعال است؛ تنظیمات شما حفظ شده‌اند");
            return new ScheduleResult(0, null, false);
        }

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Prefs.recordReminderSchedule(app, "سرویس زمان‌بندی دستگاه در دسترس نیست");
            return new ScheduleResult(0, null, false);
        }

        // Computed once; the same flag chooses the alarm type for every reminder and is stored in
        // each NextReminder.
        boolean exact = canScheduleExact(alarmManager);
        List<NextReminder> reminders = collectUpcoming(app, MAX_ALARMS, exact);
        int scheduled = 0;
        for (NextReminder reminder : reminders) {
            // The loop index becomes the request code, so alarm i always sits at REQUEST_BASE + i.
            // collectUpcoming returns at most MAX_ALARMS items, so alarmRequestCode never throws
            // here.
            PendingIntent pendingIntent = alarmIntent(
                    app, alarmRequestCode(scheduled), reminder,
                    notificationId(reminder.date, reminder.kind + ":" + reminder.code));
            schedule(alarmManager, reminder.triggerAtMillis, pendingIntent, exact);
            scheduled++;
        }

        String status;
        if (scheduled == 0) {
            status = "در وضعیت کاری فعلی یادآوری آینده‌ای پیدا نشد";
        } else {
            status = scheduled + " یادآوری آینده با زمان‌بندی " +
                    (exact ? "دقیق" : "تقریبی؛ مجوز زمان‌بندی دقیق داده نشده") + " ثبت شد";
        }
        Prefs.recordReminderSchedule(app, status);
        // The first element is the earliest reminder because collectUpcoming sorts by trigger
        // time.
        return new ScheduleResult(scheduled, reminders.isEmpty() ? null : reminders.get(0), exact);
    }

    /** The earliest upcoming reminder, or null when there is none. */
    public static NextReminder previewNext(Context context) {
        List<NextReminder> reminders = previewUpcoming(context, 1);
        return reminders.isEmpty() ? null : reminders.get(0);
    }

    /**
     * Computes reminders without arming any alarm. maxCount is clamped to 1..MAX_ALARMS, so 0
     * yields at most one reminder and 500 at most 128. Notification permission is not checked
     * here.
     */
    public static List<NextReminder> previewUpcoming(Context context, int maxCount) {
        if (!Prefs.reminderEnabled(context)) return Collections.emptyList();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A missing AlarmManager counts as inexact here instead of aborting.
        boolean exact = alarmManager != null && canScheduleExact(alarmManager);
        return collectUpcoming(context.getApplicationContext(),
                Math.max(1, Math.min(maxCount, MAX_ALARMS)), exact);
    }

    /**
     * Resolves SEARCH_DAYS + 1 nominal days, from yesterday through today + 369, gathers each
     * day's future triggers, sorts them ascending and trims the list to maxAlarms.
     */
    private static List<NextReminder> collectUpcoming(Context context, int maxAlarms,
                                                      boolean exactPermission) {
        TimeZone zone = selectedTimeZone(context);
        PersianDate today = PersianDate.today(zone);
        AppDatabase db = AppDatabase.get(context);
        ShiftPlan plan = db.activePlan();
        // Read once, so every day is filtered against the same instant.
        long now = System.currentTimeMillis();
        int leadMinutes = Prefs.reminderLeadMinutes(context);
        ArrayList<NextReminder> reminders = new ArrayList<>();

        // Start one nominal day before today; its post-midnight segment may still be future.
        PersianDate firstCardexDate = today.plusDays(-1L);
        // today + 369 matches the last loop offset, SEARCH_DAYS - 1, so the query covers exactly
        // the days resolved below.
        PersianDate lastCardexDate = today.plusDays(SEARCH_DAYS - 1L);
        Map<String, CardexRecord> cardexByDate = new HashMap<>();
        // Loads the cardex rows for the whole window in one query over the toJdn range instead of
        // one query per day.
        List<CardexRecord> cardexRows = db.cardexBetween(
                firstCardexDate.toJdn(), lastCardexDate.toJdn());
        for (CardexRecord row : cardexRows) {
            // Rows are keyed by their date string, which must equal nominalDate.toString() to be
            // found below. A null row or date is dropped, and a later row with the same date
            // overwrites an earlier one.
            if (row != null && row.date != null) cardexByDate.put(row.date, row);
        }

        for (int offset = -1; offset < SEARCH_DAYS; offset++) {
            PersianDate nominalDate = today.plusDays(offset);
            DayWorkResolver.State state = DayWorkResolver.resolve(
                    context, nominalDate, plan, cardexByDate.get(nominalDate.toString()));
            reminders.addAll(remindersForDay(
                    state, zone, leadMinutes, now, exactPermission));
        }

        // Compares with < and > instead of subtracting, since casting a long difference to int
        // could overflow. Collections.sort is stable, so equal triggers keep day order and
        // shift-before-overtime order.
        Collections.sort(reminders, new Comparator<NextReminder>() {
            @Override
            public int compare(NextReminder left, NextReminder right) {
                if (left.triggerAtMillis < right.triggerAtMillis) return -1;
                if (left.triggerAtMillis > right.triggerAtMillis) return 1;
                return 0;
            }
        });
        // Copies the sublist so the result does not stay tied to the larger backing list.
        if (reminders.size() > maxAlarms) {
            return new ArrayList<>(reminders.subList(0, maxAlarms));
        }
        return reminders;
    }

    /** Shift and overtime reminders of one nominal day that trigger after {@code nowMillis}. */
    public static List<NextReminder> remindersForDay(DayWorkResolver.State state, TimeZone zone,
                                                     int leadMinutes, long nowMillis,
                                                     boolean exactPermission) {
        ArrayList<NextReminder> reminders = new ArrayList<>();
        // A null Context is forwarded to the State epoch helpers. The shift candidate is added
        // before the overtime one.
        addShiftCandidate(null, state, zone, leadMinutes, nowMillis, exactPermission, reminders);
        addOvertimeCandidate(null, state, zone, leadMinutes, nowMillis,
                exactPermission, reminders);
        return reminders;
    }

    /** A fresh guard that prevents a moved or replaced PendingIntent from showing stale text. */
    public static boolean isCurrent(Context context, Intent intent) {
        if (!Prefs.reminderEnabled(context)) return false;
        try {
            // The nominal date comes from the intent, so a snoozed copy is checked against its
            // original roster day.
            PersianDate nominal = PersianDate.parse(intent.getStringExtra(EXTRA_NOMINAL_DATE));
            AppDatabase db = AppDatabase.get(context);
            DayWorkResolver.State state = DayWorkResolver.resolve(context, nominal, db.activePlan());
            // A nowMillis of Long.MIN_VALUE / 4 disables the future-trigger filter, so a reminder
            // whose trigger has just passed is still produced. Quartering keeps nowMillis + 5000
            // from overflowing. exactPermission is not compared, so true is harmless.
            List<NextReminder> current = remindersForDay(
                    state, selectedTimeZone(context), Prefs.reminderLeadMinutes(context),
                    Long.MIN_VALUE / 4, true);
            for (NextReminder reminder : current) {
                // A changed lead time, shift, absence, swap or plan shifts at least one of these
                // values and the intent is rejected. A missing string extra simply fails equals.
                if (reminder.kind.equals(intent.getStringExtra(EXTRA_REMINDER_KIND)) &&
                        reminder.code.equals(intent.getStringExtra(EXTRA_SHIFT_CODE)) &&
                        reminder.triggerAtMillis == intent.getLongExtra(EXTRA_TRIGGER_AT, Long.MIN_VALUE) &&
                        reminder.plan.equals(intent.getStringExtra(EXTRA_PLAN))) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Adds the day's shift alert when the resolver says one is due and its trigger lies more than
     * five seconds ahead. Example: start 07:00 with leadMinutes 30 gives a trigger of 06:30:00,
     * which is already skipped at 06:29:56 because 06:30:00 <= 06:30:01.
     */
    private static void addShiftCandidate(Context context, DayWorkResolver.State state,
                                          TimeZone zone, int leadMinutes, long nowMillis,
                                          boolean exactPermission,
                                          List<NextReminder> output) {
        if (!state.shouldScheduleShift()) return;
        // The 60_000L literal makes the multiplication long, so a large lead cannot overflow int.
        long trigger = state.shiftReminderStartEpoch(context, zone) - leadMinutes * 60_000L;
        if (trigger <= nowMillis + 5000L) return;
        ShiftPreferences.Profile profile = state.effectiveProfile;
        // The date comes from the start epoch, not the trigger, so a lead that crosses midnight
        // still names the day the shift begins.
        PersianDate startDate = DayWorkResolver.dateAt(
                state.shiftReminderStartEpoch(context, zone), zone);
        String startTime = ShiftPreferences.formatMinute(state.shiftReminderStartMinute());
        String message;
        // The absence text wins over the swap text, and the plain text is used only when neither
        // applies.
        if (state.reminderStartsAfterAbsence()) {
            message = state.absenceTitle() + " تا ساعت " + startTime +
                    " ثبت شده است؛ ادامه شیفت " + profile.title + " از ساعت " + startTime + ".";
        } else if (state.swapApplied) {
            message = "تعویض شیفت: " + profile.title + " ساعت " + startTime + " شروع می‌شود.";
        } else {
            message = "شیفت " + profile.title + " ساعت " + startTime + " شروع می‌شود.";
        }
        output.add(new NextReminder(
                startDate,
                state.date, state.effectiveCode, state.effectiveTitle(), startTime,
                state.plan.displayName(), trigger, exactPermission, zone.getID(),
                KIND_SHIFT, message));
    }

    /**
     * Same five-second future filter as the shift candidate. The title prefers the cardex overtime
     * type title when it is non-empty, and otherwise a continuation, before-shift or plain label.
     */
    private static void addOvertimeCandidate(Context context, DayWorkResolver.State state,
                                             TimeZone zone, int leadMinutes, long nowMillis,
                                             boolean exactPermission,
                                             List<NextReminder> output) {
        if (!state.hasOvertime) return;
        long trigger = state.overtimeStartEpoch(context, zone) - leadMinutes * 60_000L;
        if (trigger <= nowMillis + 5000L) return;
        String startTime = ShiftPreferences.formatMinute(state.overtimeStartMinute);
        String endTime = ShiftPreferences.formatMinute(state.overtimeEndMinute);
        // When both flags are true, extendsSplitShift wins in the title and in the message.
        boolean extendsSplitShift = state.overtimeContinuesWork(context, zone);
        boolean endsAtOwnShift = state.overtimeEndsAtOwnShiftStart(context, zone);
        // Without a cardex row the type title is empty, which selects the fallback labels.
        String typeTitle = state.cardex == null
                ? "" : OvertimePolicy.typeTitle(state.cardex.overtimeType);
        String title = typeTitle.isEmpty()
                ? extendsSplitShift ? "اضافه‌کاری — ادامه حضور"
                : endsAtOwnShift ? "اضافه‌کاری — قبل از شیفت" : "اضافه‌کاری"
                : "اضافه‌کاری — " + typeTitle;
        String message = extendsSplitShift
                ? "اضافه‌کاری پس از نوبت اصلی ثبت شده است؛ " + state.overtimeTitle() +
                "، " + startTime + " تا " + endTime + "."
                : endsAtOwnShift
                ? "اضافه‌کاری پیش از نوبت اصلی ثبت شده است؛ " + state.overtimeTitle() +
                "، " + startTime + " تا " + endTime + "."
                : "اضافه‌کاری برای " + state.overtimeTitle() + " ثبت شده است؛ " +
                startTime + " تا " + endTime + ".";
        output.add(new NextReminder(
                state.overtimeStartDate(zone),
                state.date,
                state.overtimeProfile == null ? state.effectiveCode : state.overtimeProfile.code,
                title, startTime,
                state.plan.displayName(), trigger, exactPermission, zone.getID(),
                KIND_OVERTIME, message));
    }

    /**
     * Below API level S this is true whenever the alarm service exists.
     */
    public static boolean exactPermissionGranted(Context context) {
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager != null && canScheduleExact(alarmManager);
    }

    /** Cancels every reminder and snooze alarm this class may have armed. */
    public static synchronized void cancelAll(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        // Sweeps all 128 reminder codes and 700 snooze codes, since the set of armed codes is not
        // stored anywhere.
        for (int i = 0; i < MAX_ALARMS; i++) cancelRequest(context, alarmManager, REQUEST_BASE + i);
        for (int i = 0; i < SNOOZE_COUNT; i++) cancelRequest(context, alarmManager, SNOOZE_BASE + i);
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so empty slots create
     * nothing. Cancelling both the alarm and the PendingIntent stops later lookups from finding
     * it.
     */
    private static void cancelRequest(Context context, AlarmManager alarmManager, int requestCode) {
        Intent intent = new Intent(context, ShiftReminderReceiver.class).setAction(ACTION_FIRE);
        PendingIntent existing = PendingIntent.getBroadcast(
                context, requestCode, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (existing != null) {
            alarmManager.cancel(existing);
            existing.cancel();
        }
    }

    /**
     * Re-arms a copy of a fired intent in the snooze range. Example: notification id 41,123,456
     * gives 41,123,456 % 700 = 556, so request code 39556.
     */
    static void scheduleSnooze(Context context, Intent source, int minutes) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        Intent intent = new Intent(context, ShiftReminderReceiver.class).setAction(ACTION_FIRE);
        copyExtras(source, intent);
        // Without an id, SNOOZE_BASE + 1 is used, which lands in slot 39001.
        int sourceId = source.getIntExtra(EXTRA_NOTIFICATION_ID, SNOOZE_BASE + 1);
        // The remainder's magnitude is below 700, so even a negative id maps into 0..699.
        int requestCode = SNOOZE_BASE + Math.abs(sourceId % SNOOZE_COUNT);
        // A zero or negative delay becomes one minute.
        long trigger = System.currentTimeMillis() + Math.max(1, minutes) * 60_000L;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        schedule(alarmManager, trigger, pendingIntent, canScheduleExact(alarmManager));
    }

    /**
     * Only the stored value "tehran" pins Asia/Tehran; any other value, including null, uses the
     * device default zone.
     */
    static TimeZone selectedTimeZone(Context context) {
        if ("tehran".equals(Prefs.reminderZone(context))) {
            return TimeZone.getTimeZone("Asia/Tehran");
        }
        return TimeZone.getDefault();
    }

    /**
     * FLAG_UPDATE_CURRENT reuses the slot for this request code and overwrites its extras with
     * this reminder's values.
     */
    private static PendingIntent alarmIntent(Context context, int requestCode,
                                             NextReminder reminder, int notificationId) {
        Intent intent = new Intent(context, ShiftReminderReceiver.class).setAction(ACTION_FIRE);
        // Dates are stored as strings; isCurrent parses the nominal one back with
        // PersianDate.parse.
        intent.putExtra(EXTRA_DATE, reminder.date.toString());
        intent.putExtra(EXTRA_NOMINAL_DATE, reminder.nominalDate.toString());
        intent.putExtra(EXTRA_TRIGGER_AT, reminder.triggerAtMillis);
        intent.putExtra(EXTRA_SHIFT_CODE, reminder.code);
        intent.putExtra(EXTRA_SHIFT_TITLE, reminder.title);
        intent.putExtra(EXTRA_SHIFT_TIME, reminder.shiftTime);
        intent.putExtra(EXTRA_PLAN, reminder.plan);
        intent.putExtra(EXTRA_MESSAGE, reminder.message);
        intent.putExtra(EXTRA_REMINDER_KIND, reminder.kind);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        return PendingIntent.getBroadcast(
                context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Copies every key alarmIntent writes, with the same fallbacks as the readers, so the snoozed
     * intent still matches the original trigger in isCurrent.
     */
    private static void copyExtras(Intent source, Intent target) {
        target.putExtra(EXTRA_DATE, source.getStringExtra(EXTRA_DATE));
        target.putExtra(EXTRA_NOMINAL_DATE, source.getStringExtra(EXTRA_NOMINAL_DATE));
        target.putExtra(EXTRA_TRIGGER_AT, source.getLongExtra(EXTRA_TRIGGER_AT, Long.MIN_VALUE));
        target.putExtra(EXTRA_SHIFT_CODE, source.getStringExtra(EXTRA_SHIFT_CODE));
        target.putExtra(EXTRA_SHIFT_TITLE, source.getStringExtra(EXTRA_SHIFT_TITLE));
        target.putExtra(EXTRA_SHIFT_TIME, source.getStringExtra(EXTRA_SHIFT_TIME));
        target.putExtra(EXTRA_PLAN, source.getStringExtra(EXTRA_PLAN));
        target.putExtra(EXTRA_MESSAGE, source.getStringExtra(EXTRA_MESSAGE));
        target.putExtra(EXTRA_REMINDER_KIND, source.getStringExtra(EXTRA_REMINDER_KIND));
        target.putExtra(EXTRA_NOTIFICATION_ID, source.getIntExtra(EXTRA_NOTIFICATION_ID, SNOOZE_BASE + 1));
    }

    /**
     * Before Android 12 (API level S) exact alarms need no permission; from S on, the system check
     * decides.
     */
    private static boolean canScheduleExact(AlarmManager alarmManager) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                alarmManager.canScheduleExactAlarms();
    }

    /**
     * If the chosen call throws SecurityException, for example when permission was revoked after
     * the check, the alarm is set inexact for the same time.
     */
    private static void schedule(AlarmManager alarmManager, long trigger,
                                 PendingIntent pendingIntent, boolean exact) {
        try {
            if (exact) alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, trigger, pendingIntent);
            else alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pendingIntent);
        } catch (SecurityException ignored) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pendingIntent);
        }
    }

    /**
     * Gives two ids per day: 41,000 + 2 × (toJdn mod 10,000,000), plus one for overtime. Example:
     * toJdn 2,460,000 gives 4,961,000 for a shift and 4,961,001 for overtime. floorMod keeps the
     * result non-negative, and the maximum, 20,041,999, fits in an int.
     */
    public static int notificationId(PersianDate date, String code) {
        return 41_000 + (int) Math.floorMod(date.toJdn(), 10_000_000L) * 2 +
                (code.startsWith(KIND_OVERTIME) ? 1 : 0);
    }

    /**
     * Maps indexes 0..127 to codes 31000..31127; any other index throws.
     */
    public static int alarmRequestCode(int alarmIndex) {
        if (alarmIndex < 0 || alarmIndex >= MAX_ALARMS) {
            throw new IllegalArgumentException("Alarm index");
        }
        return REQUEST_BASE + alarmIndex;
    }
}
