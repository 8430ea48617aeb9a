/*
 * Builds and posts the reminder notification from the extras an alarm intent carries, and handles
 * its snooze button. ensureChannels creates the two default-sound channels that builder may name
 * on Android O and later; below O, builder puts sound, priority and vibration on the notification
 * itself. show reads the notification id, title and message from the intent and uses that id as
 * the notification id and as the request code of both pending intents. Pressing snooze sends the
 * full original extras to SnoozeReceiver, which asks ReminderScheduler to re-arm and then removes
 * the notification by that same id.
 */
package com.ixtevik.shiftcalendar.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.ixtevik.shiftcalendar.R;
import com.ixtevik.shiftcalendar.data.StorageIdentity;
import com.ixtevik.shiftcalendar.ui.LaunchActivity;
import com.ixtevik.shiftcalendar.ui.ShiftAudio;
import com.ixtevik.shiftcalendar.ui.SoundPicker;

/** The shift and overtime reminder notification, with its snooze action. */
public final class ReminderNotifications {
    /**
     * Channels cannot change once created, so the default sound has one channel with vibration
     * and one without. Custom sounds get their own channels from ShiftAudio.
     */
    private static final String CHANNEL = "shift_reminders";
    private static final String CHANNEL_NO_VIBRATION = "shift_reminders_no_vibration";
    private static final int SNOOZE_MINUTES = 10;

    private ReminderNotifications() {}

    public static void ensureChannels(Context context) {
        // Channels exist only from Android O; earlier versions get their sound and vibration in
        // builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the service there is nothing to create, so this returns quietly.
        if (manager == null) return;
        // Creating a channel whose id already exists leaves its importance and vibration as they
        // were, so calling this on every start does no harm.
        for (String id : new String[]{CHANNEL, CHANNEL_NO_VIBRATION}) {
            NotificationChannel channel = new NotificationChannel(id,
                    CHANNEL.equals(id) ? "یادآوری شیفت" : "یادآوری شیفت - بدون لرزش", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("اعلان شروع شیفت و اضافه‌کاری");
            channel.enableVibration(CHANNEL.equals(id));
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * A reminder notification builder on the channel that the intent's shift code and the sound
     * and vibration settings select.
     */
    public static Notification.Builder builder(Context context, Intent intent) {
        // The vibration switch is read straight from the general preferences and defaults to on.
        boolean vibration = context.getSharedPreferences(StorageIdentity.GENERAL_PREFS, Context.MODE_PRIVATE)
                .getBoolean("reminder_vibration", true);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The default channel id is chosen by the vibration switch; ShiftAudio.channel gets it
            // together with the intent to pick the channel actually used.
            builder = new Notification.Builder(context,
                    ShiftAudio.channel(context, intent, vibration ? CHANNEL : CHANNEL_NO_VIBRATION));
        } else {
            // Below Android O there are no channels: sound, vibration and priority go on the
            // notification itself.
            builder = new Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH)
                    .setSound(SoundPicker.uri(ShiftAudio.effectiveChoice(context, intent.getStringExtra(ReminderScheduler.EXTRA_SHIFT_CODE))));
            if (vibration) builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        // Settings shared by both paths: auto-cancel removes the notification when tapped, and
        // public visibility shows its content on the lock screen.
        return builder.setSmallIcon(R.drawable.ic_notification)
                .setColor(Color.rgb(23, 126, 121))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
    }

    static void show(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // A missing id extra gives 0, so such reminders share one notification and one set of
        // pending intents.
        int id = intent.getIntExtra(ReminderScheduler.EXTRA_NOTIFICATION_ID, 0);
        Intent open = new Intent(context, LaunchActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With the reminder's id as request code each reminder gets its own pending intent;
        // FLAG_UPDATE_CURRENT refreshes one with the same id, and FLAG_IMMUTABLE is required for
        // pending intents on newer Android versions.
        PendingIntent content = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The snooze broadcast carries every extra of the reminder, which scheduleSnooze copies.
        Intent snooze = new Intent(context, SnoozeReceiver.class).putExtras(intent);
        // The same request code does not clash with the activity intent above, because activity
        // and broadcast pending intents are kept apart.
        PendingIntent snoozeIntent = PendingIntent.getBroadcast(context, id, snooze,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String message = intent.getStringExtra(ReminderScheduler.EXTRA_MESSAGE);
        // Posting under the reminder's id replaces an earlier notification with that id, such as a
        // snoozed one firing again.
        manager.notify(id, builder(context, intent)
                .setContentTitle(intent.getStringExtra(ReminderScheduler.EXTRA_SHIFT_TITLE))
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(content)
                .addAction(new Notification.Action.Builder(0, "تعویق ۱۰ دقیقه", snoozeIntent).build())
                .build());
    }

    /** The snooze action: re-arms the same reminder and clears its notification. */
    public static final class SnoozeReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // The intent still holds the original reminder's extras, so the snooze re-arms that
            // same reminder.
            ReminderScheduler.scheduleSnooze(context, intent, SNOOZE_MINUTES);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels by the same id extra that show used for notify.
            if (manager != null) manager.cancel(intent.getIntExtra(ReminderScheduler.EXTRA_NOTIFICATION_ID, 0));
        }
    }
}
