package com.ixtevik.shiftcalendar.ui;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixtevik.shiftcalendar.core.PersianDigits;
import com.ixtevik.shiftcalendar.reminder.ReminderNotifications;
import com.ixtevik.shiftcalendar.reminder.ReminderScheduler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The alarm of a dated planner item and the notification it rings with. */
public final class PersonalAlarm {
    private static final String ACTION = "com.ixtevik.shiftcalendar.PERSONAL_ALERT";
    /** Above the shift reminder ids, which stay below about 20,041,000. */
    private static final int NOTIFICATION_BASE = 30_000_000;

    private PersonalAlarm() {}

    /** The item's own sound is kept in ShiftAudio under this code. */
    static String soundCode(int id) { return "personal_" + id; }

    private static PendingIntent pending(Context c, int id) {
        Intent intent = new Intent(c, PersonalReceiver.class).setAction(ACTION).putExtra("id", id);
        return PendingIntent.getBroadcast(c, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Arms the item's alarm at its time; a done item or a past time leaves none. */
    public static void syncOne(Context c, JSONObject item) {
        int id = item.optInt("id");
        cancel(c, id);
        long when = item.optLong("when");
        if (item.optBoolean("done") || when <= System.currentTimeMillis()) return;
        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        if (ReminderScheduler.exactPermissionGranted(c)) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending(c, id));
        else alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending(c, id));
    }

    public static void cancel(Context c, int id) {
        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) alarmManager.cancel(pending(c, id));
    }

    public static void reschedule(Context c) {
        JSONArray items = PersonalStore.all(c);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) syncOne(c, item);
        }
    }

    /** Shows the item's notification and marks it fired; a deleted item rings nothing. */
    public static void fire(Context c, int id) {
        JSONObject item = PersonalStore.get(c, id);
        if (item == null) return;
        NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        long when = item.optLong("when");
        Intent open = new Intent(c, PlannerActivity.class).putExtra("mode", "event")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent content = PendingIntent.getActivity(c, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_BASE + id, ReminderNotifications.builder(c, new Intent().putExtra("shift_code", soundCode(id)))
                .setContentTitle(item.optString("title"))
                .setContentText("یادآوری شخصی · " + timeText(when))
                .setContentIntent(content)
                .build());
        PersonalStore.markFired(c, id, when);
    }

    /** The item's day and time in the device zone, in Persian digits. */
    static String timeText(long when) {
        return PersianDigits.of(PlannerDateTime.jalali(when, TimeZone.getDefault()).displayLong()
                + " ساعت " + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(when)));
    }
}
