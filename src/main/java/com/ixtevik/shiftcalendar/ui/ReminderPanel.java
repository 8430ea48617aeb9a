/*
 * Produces reminder text for display, with digits passed through PersianDigits.of, and a dialog
 * that previews the next ten reminders. scheduleStatusText combines the saved status with the time
 * of the last schedule calculation. openUpcoming works out the preview on a worker thread with
 * ReminderScheduler.previewUpcoming, formats it with futureText and then shows it on the UI
 * thread. The dialog appears only if the activity is still alive; a RuntimeException from the
 * worker is logged and replaced by a fallback dialog.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtevik.shiftcalendar.core.PersianDigits;
import com.ixtevik.shiftcalendar.data.Prefs;
import com.ixtevik.shiftcalendar.reminder.ReminderScheduler;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Persian diagnostics and a preview of upcoming reminders. */
public final class ReminderPanel {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ReminderPanel() {
    }

    /**
     * A disabled reminder must never look as if a future notification still exists.
     */
    public static String scheduleStatusText(Context context) {
        long lastSchedule = Prefs.lastReminderSchedule(context);
        String status = Prefs.reminderEnabled(context)
                ? Prefs.lastReminderStatus(context)
                : "یادآوری اصلی غیرفعال است؛ اعلان زمان‌بندی‌شده‌ای نباید باقی بماند.";
        // A last-schedule time of zero or less counts as never recorded and shows a placeholder;
        // otherwise the time is shown as a medium date and short time in the fa locale.
        String updated = lastSchedule > 0L
                ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, new Locale("fa"))
                .format(new Date(lastSchedule))
                : "ثبت نشده";
        // The whole joined text, including the formatted time, passes through PersianDigits.of
        // once.
        return PersianDigits.of(status + "\nآخرین محاسبه: " + updated
                + "\nتغییر الگو یا کارکرد، زمان‌بندی آینده را دوباره محاسبه می‌کند.");
    }

    public static void openUpcoming(Activity activity) {
        // When the reminder is off, no worker thread is started; only an informational dialog is
        // shown.
        if (!Prefs.reminderEnabled(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle("یادآوری غیرفعال است")
                    .setMessage("ابتدا یادآوری شروع شیفت را روشن کنید.")
                    .setPositiveButton("بستن", null)
                    .show();
            return;
        }
        Toast.makeText(activity, "در حال محاسبه یادآوری‌های آینده…", Toast.LENGTH_SHORT).show();
        // The worker computes with the application context; the activity is used only inside
        // runOnUiThread callbacks.
        Context appContext = activity.getApplicationContext();
        new Thread(() -> {
            try {
                final String text = futureText(ReminderScheduler.previewUpcoming(appContext, 10));
                activity.runOnUiThread(() -> {
                    // The activity may have finished while the worker ran, so the dialog is built
                    // only if it is neither finishing nor destroyed.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        ScrollView scroll = new ScrollView(activity);
                        TextView label = Ui.text(activity, text, 14f, Ui.TEXT);
                        label.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 12), Ui.dp(activity, 18), Ui.dp(activity, 18));
                        scroll.addView(label);
                        new AlertDialog.Builder(activity)
                                .setTitle("۱۰ یادآوری بعدی")
                                .setView(scroll)
                                .setPositiveButton("بستن", null)
                                .show();
                    }
                });
            } catch (RuntimeException error) {
                // Only RuntimeException is caught here; the fallback dialog goes through the same
                // liveness check as the success path.
                Log.e("IXTEVIK_REMINDER", "Future preview error", error);
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        new AlertDialog.Builder(activity)
                                .setTitle("پیش‌نمایش در دسترس نیست")
                                .setMessage("محاسبه فهرست فعلاً انجام نشد. زمان‌بندی اصلی تغییری نکرده است.")
                                .setPositiveButton("بستن", null)
                                .show();
                    }
                });
            }
        }, "ixtevik-reminder-future-preview").start();
    }

    /**
     * Numbers entries from 1 and separates them with a blank line, with none after the last. With
     * two items the result is "1. …", then "\n\n", then "2. …", and each entry spans three lines:
     * date and title, message, trigger time.
     */
    private static String futureText(List<ReminderScheduler.NextReminder> items) {
        StringBuilder builder = new StringBuilder();
        // A null or empty list returns a fixed message without calling PersianDigits.of.
        if (items == null || items.isEmpty()) {
            return builder.append("با وضعیت فعلی کارکرد و شیفت‌ها یادآوری آینده‌ای پیدا نشد.").toString();
        }
        int index = 0;
        for (ReminderScheduler.NextReminder item : items) {
            index++;
            builder.append(index).append(". ")
                    .append(item.date.displayLong()).append(" · ")
                    .append(item.title).append("\n")
                    .append(item.message).append("\n")
                    .append("زمان اعلان: ").append(item.triggerDisplay());
            if (index < items.size()) {
                builder.append("\n\n");
            }
        }
        return PersianDigits.of(builder.toString());
    }
}
