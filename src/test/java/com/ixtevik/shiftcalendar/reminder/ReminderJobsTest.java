/*
 * Drives ReminderSettingsActivity under Robolectric. With notification permission, turning the
 * switch on arms shift alarms; firing the earliest alarm posts one notification, and that
 * notification's first action snoozes it. Without permission the switch springs back and a dialog
 * appears. A third test delivers a ringtone-picker result to a recreated page and checks that the
 * choice is stored. Scheduling runs on named background threads, and join waits for those threads
 * and then idles the main looper so their posted work is done before each assertion.
 */
package com.ixtevik.shiftcalendar.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.CompoundButton;

import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.AppDatabaseTest;
import com.ixtevik.shiftcalendar.data.Prefs;
import com.ixtevik.shiftcalendar.data.ShiftPlan;
import com.ixtevik.shiftcalendar.ui.ReminderSettingsActivity;
import com.ixtevik.shiftcalendar.ui.ShiftAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

/** The reminder settings page arms shift alarms that fire as notifications with a snooze. */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {
    /**
     * Robolectric gives each test a fresh application, so these system-service fields are read per
     * test instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void switchingOnArmsShiftAlarmsWhoseNotificationSnoozes() throws Exception {
        // Granted before the page opens so the click takes the arming path instead of the dialog
        // path shown in the second test.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The database singleton outlives a test class: another class's row for today would move this shift.
        AppDatabaseTest.resetSingleton();
        AppDatabase db = AppDatabase.get(app);
        // A one-code pattern anchored on today makes every day a D shift, so whichever alarm comes
        // first must carry code D.
        ShiftPlan plan = new ShiftPlan(); plan.company = "پالایش"; plan.team = "الف"; plan.pattern = "D"; plan.anchorJdn = PersianDate.todayTehran().toJdn();
        // The join then waits for any resync thread of that name before the page opens; if none is
        // running it only idles the looper.
        db.activatePlan(db.savePlan(plan));
        join("ixtevik-shift-calendar-reminder-resync");

        ReminderSettingsActivity page = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();
        // The click starts the settings sync on its own thread; the preference and alarms are
        // checked only after that thread is joined.
        reminderSwitch(page).performClick();
        join("ixtevik-reminder-settings-sync");
        assertTrue(Prefs.reminderEnabled(app));
        List<ShadowAlarmManager.ScheduledAlarm> armed = shadowOf(alarms).getScheduledAlarms();
        assertFalse(armed.isEmpty());
        ShadowAlarmManager.ScheduledAlarm first = shadowOf(alarms).peekNextScheduledAlarm();
        // The earliest armed alarm must trigger exactly when previewNext says, so the preview and
        // the scheduler agree on the next reminder.
        assertEquals(ReminderScheduler.previewNext(app).triggerAtMillis, first.triggerAtTime);
        Intent fired = shadowOf(first.operation).getSavedIntent();
        assertEquals("D", fired.getStringExtra(ReminderScheduler.EXTRA_SHIFT_CODE));

        // Firing runs the alarm's pending intent. The looper idle delivers it, and the refresh
        // join lets its background work finish.
        shadowOf(alarms).fireAlarm(first);
        shadowOf(Looper.getMainLooper()).idle();
        join("ixtevik-shift-calendar-reminder-refresh");
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification title comes from the shift-title extra carried in the alarm's intent.
        assertEquals(fired.getStringExtra(ReminderScheduler.EXTRA_SHIFT_TITLE), shown.get(0).extras.getString(Notification.EXTRA_TITLE));

        // Snooze clears the notification and arms the same reminder again, which rings once more.
        shown.get(0).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        ShadowAlarmManager.ScheduledAlarm snooze = null;
        // The loop keeps the last alarm whose request code is at least 39_000; this is how the
        // test picks the snooze alarm out from the shift alarms.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() >= 39_000) snooze = alarm;
        }
        assertNotNull(snooze);
        long delay = snooze.triggerAtTime - System.currentTimeMillis();
        // Some time passes between arming and this check, so the remaining delay is allowed
        // anywhere in the ninth to tenth minute.
        assertTrue(delay > 9 * 60_000L && delay <= 10 * 60_000L);
        // The snooze intent carries the original trigger time, so when it rings again it refers to
        // the same reminder.
        assertEquals(first.triggerAtTime, shadowOf(snooze.operation).getSavedIntent().getLongExtra(ReminderScheduler.EXTRA_TRIGGER_AT, 0));
        shadowOf(alarms).fireAlarm(snooze);
        shadowOf(Looper.getMainLooper()).idle();
        join("ixtevik-shift-calendar-reminder-refresh");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void withoutNotificationPermissionTheSwitchStaysOff() throws Exception {
        // No permission is granted here. After the click, the resync join gives any background
        // work time to finish before the checks.
        ReminderSettingsActivity page = Robolectric.buildActivity(ReminderSettingsActivity.class).setup().get();
        CompoundButton enabled = reminderSwitch(page);
        enabled.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        join("ixtevik-shift-calendar-reminder-resync");
        assertFalse(enabled.isChecked());
        assertFalse(Prefs.reminderEnabled(app));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void aSoundPickedWhileThePageIsRecreatedIsKept() throws Exception {
        ActivityController<ReminderSettingsActivity> controller = Robolectric.buildActivity(ReminderSettingsActivity.class).setup();
        // The sound button is a private field, reached by reflection.
        Field sound = ReminderSettingsActivity.class.getDeclaredField("sound");
        sound.setAccessible(true);
        ((Button) sound.get(controller.get())).performClick();
        // Item 3 of the sound dialog opens the ringtone picker for a result. The request code is
        // saved so the answer can be sent to the recreated page.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        int request = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;

        // The device turns while the ringtone picker is open; its answer reaches the new page.
        controller.recreate();
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The result reaches the new instance with the old instance's request code, and the global
        // choice must equal the picked URI as a string.
        shadowOf(controller.get()).callOnActivityResult(request, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), ShiftAudio.globalChoice(app));
    }

    /**
     * Reads the private enabled switch by reflection, so the test clicks the same widget the user
     * would.
     */
    private static CompoundButton reminderSwitch(ReminderSettingsActivity page) throws Exception {
        Field field = ReminderSettingsActivity.class.getDeclaredField("enabled");
        field.setAccessible(true);
        return (CompoundButton) field.get(page);
    }

    /** Waits for the background sync threads of that name, then runs what they posted. */
    private static void join(String name) throws InterruptedException {
        // Waits at most 30 seconds per matching thread. A thread that has already ended is no
        // longer listed, so it causes no wait, and the idle below still runs.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (name.equals(thread.getName())) thread.join(30_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
