/*
 * Builds and posts one notification saying a new app version is ready, using the version name and
 * changelog from an AppUpdateManager.Result. show returns without posting if notification
 * permission is missing on Android 13 and later, or if no NotificationManager is available.
 * Tapping the notification or its action button opens UpdateCenterActivity.
 */
package com.ixtevik.shiftcalendar.update;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import com.ixtevik.shiftcalendar.R;
import com.ixtevik.shiftcalendar.ui.UpdateCenterActivity;

/** Notification announcing that a new app version is available. */
final class AppUpdateNotifications {
    private static final String CHANNEL = "direct_app_updates";
    /**
     * Serves as both the notification ID and the PendingIntent request code, so each call replaces
     * the previous notification and its pending intent instead of stacking.
     */
    private static final int NOTIFICATION_ID = 47001;

    private AppUpdateNotifications() {}

    static void show(Context context, AppUpdateManager.Result result) {
        // From Android 13 the runtime POST_NOTIFICATIONS permission is required; without it the
        // method returns quietly, and older versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, "به‌روزرسانی برنامه", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("اطلاع از انتشار نسخه جدید تقویم شیفت");
            manager.createNotificationChannel(channel);
        }
        // NEW_TASK is needed because the context may not be an activity; CLEAR_TOP brings an
        // already open UpdateCenterActivity forward rather than stacking another.
        Intent open = new Intent(context, UpdateCenterActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        // The expanded text is the version line plus the trimmed changelog on a new line when it
        // is not blank; the collapsed text shows only the version line.
        StringBuilder description = new StringBuilder("نسخه ").append(result.versionName)
                .append(" آماده دریافت است.");
        if (!result.changelog.trim().isEmpty()) description.append("\n").append(result.changelog.trim());
        builder.setSmallIcon(R.drawable.ic_notification)
                .setColor(Color.rgb(23, 126, 121))
                .setContentTitle("نسخه جدید تقویم شیفت آماده است")
                .setContentText("نسخه " + result.versionName + " آماده دریافت است.")
                .setStyle(new Notification.BigTextStyle().bigText(description.toString()))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(
                        0, "مرکز به‌روزرسانی", pending).build());
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
