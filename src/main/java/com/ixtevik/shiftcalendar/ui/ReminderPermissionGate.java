/*
 * Keeps the reminder switch on only while the app can actually post notifications. allowEnable
 * checks the switch when it is turned on, and if notifications are not allowed it turns the
 * reminder off and leads the user to the runtime permission prompt or to the system notification
 * settings. Both of those paths set a pending flag in a separate preferences file. onResult and
 * reconcile read and clear that flag, so the reminder is enabled only as the answer to a request
 * made here. Every state change goes through disable or enable, which write the saved preference,
 * move the switch through setUi and refresh the widget by reflection.
 */
package com.ixtevik.shiftcalendar.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * Lets the reminder switch turn on only when the app may actually post notifications.
 */
public final class ReminderPermissionGate {
    /**
     * Preferences file and key that hold the user's saved reminder choice.
     */
    private static final String PREFS = "ixtevik_shift_calendar_preferences";
    /**
     * Separate file for the gate's own state: the pending flag and the asked_before marker.
     */
    private static final String GATE = "ixtevik_reminder_permission_gate";
    /**
     * True from the moment a permission request or settings visit starts until onResult or
     * reconcile handles the outcome.
     */
    private static final String PENDING = "pending_enable";
    private static final String ENABLED = "reminder_enabled";
    private static final String PERMISSION = Manifest.permission.POST_NOTIFICATIONS;
    /**
     * Request code passed to requestPermissions; onResult ignores any other code.
     */
    private static final int REQUEST = 7101;

    private ReminderPermissionGate() {}

    /** Effective Android 13+/legacy notification authority, not merely a saved app choice. */
    public static boolean notificationsAllowed(Context context) {
        // On Android 13+ the runtime permission must be granted. Below API 24
        // areNotificationsEnabled does not exist, so the check passes. From API 24 up, the
        // app-level notification switch must also be on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return true;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null && manager.areNotificationsEnabled();
    }

    /** Applies state through the UI's private guard so the checked-change callback cannot bounce. */
    private static void setUi(Activity activity, boolean enabled) {
        try {
            Field guard = activity.getClass().getDeclaredField("binding");
            guard.setAccessible(true);
            Field uiEnabled = activity.getClass().getDeclaredField("enabled");
            uiEnabled.setAccessible(true);
            guard.setBoolean(activity, true);
            Object switchValue = uiEnabled.get(activity);
            if (switchValue instanceof CompoundButton) {
                ((CompoundButton) switchValue).setChecked(enabled);
            }
            guard.setBoolean(activity, false);
        } catch (Exception error) {
            Log.e("IXTEVIK_REMINDER", "Permission UI", error);
        }
    }

    private static void cancel(Context context) {
        Context app = context.getApplicationContext();
        try {
            // Calls ReminderScheduler.syncAsync(Context) through reflection with the application
            // context; any failure is silently ignored.
            Class.forName("com.ixtevik.shiftcalendar.reminder.ReminderScheduler")
                    .getMethod("syncAsync", Context.class)
                    .invoke(null, app);
        } catch (Exception ignored) {
        }
    }

    private static void refreshWidget(Context context) {
        try {
            // Calls ShiftWidgetProvider.updateAll(Context) through reflection with the given
            // context; any failure is silently ignored.
            Class.forName("com.ixtevik.shiftcalendar.widget.ShiftWidgetProvider")
                    .getMethod("updateAll", Context.class)
                    .invoke(null, context);
        } catch (Exception ignored) {
        }
    }

    private static void disable(Activity activity) {
        // The preference is written before the switch is moved and the sync is called. The pending
        // flag is left alone, so callers clear it themselves where needed.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ENABLED, false).apply();
        setUi(activity, false);
        cancel(activity);
        refreshWidget(activity);
    }

    private static void enable(Activity activity) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ENABLED, true).apply();
        // Clearing the pending flag here means a later reconcile does not enable the reminder a
        // second time.
        activity.getSharedPreferences(GATE, Context.MODE_PRIVATE).edit().putBoolean(PENDING, false).apply();
        setUi(activity, true);
        refreshWidget(activity);
    }

    private static void requestSystem(Activity activity) {
        // The pending flag is set before the request so that onResult accepts the answer instead
        // of dropping it.
        activity.getSharedPreferences(GATE, Context.MODE_PRIVATE).edit().putBoolean(PENDING, true).apply();
        activity.requestPermissions(new String[]{PERMISSION}, REQUEST);
    }

    private static void openNotificationSettings(Activity activity) {
        activity.getSharedPreferences(GATE, Context.MODE_PRIVATE).edit().putBoolean(PENDING, true).apply();
        try {
            // Android 8+ opens the app's notification settings page; older versions open the
            // general app details page for this package.
            Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                    : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception error) {
            // If no settings screen can be started, nothing is pending any more, so the flag is
            // cleared before the toast.
            activity.getSharedPreferences(GATE, Context.MODE_PRIVATE).edit().putBoolean(PENDING, false).apply();
            Toast.makeText(activity, "صفحه تنظیمات اعلان در دسترس نیست", Toast.LENGTH_LONG).show();
        }
    }

    private static void permissionDialog(Activity activity) {
        // Asks in-app only when the system prompt can still appear: on Android 13+ when the system
        // wants a rationale shown, or when asked_before is still unset. Example: asked_before is
        // true and the user has permanently denied, so no rationale is wanted; rationale is then
        // false and the button goes to settings.
        boolean rationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && (activity.shouldShowRequestPermissionRationale(PERMISSION)
                || !activity.getSharedPreferences(GATE, Context.MODE_PRIVATE).getBoolean("asked_before", false));
        new AlertDialog.Builder(activity)
                .setTitle("اجازه اعلان لازم است")
                .setMessage(rationale
                        ? "برای فعال شدن یادآوری شیفت، اجازه ارسال اعلان لازم است. تا وقتی این مجوز صادر نشود، یادآوری خاموش می‌ماند."
                        : "مجوز اعلان هنوز صادر نشده و اندروید پنجره درخواست را دوباره نمایش نمی‌دهد. اعلان‌های این برنامه را از تنظیمات اندروید مجاز کنید.")
                .setPositiveButton(rationale ? "ادامه و درخواست مجوز" : "باز کردن تنظیمات اعلان", (dialog, which) -> {
                    if (rationale) {
                        activity.getSharedPreferences(GATE, Context.MODE_PRIVATE).edit().putBoolean("asked_before", true).apply();
                        requestSystem(activity);
                    } else {
                        openNotificationSettings(activity);
                    }
                })
                .setNegativeButton("انصراف", (dialog, which) -> {
                    // Both declining and dismissing the dialog end the request and keep the
                    // reminder fully off.
                    activity.getSharedPreferences(GATE, Context.MODE_PRIVATE).edit().putBoolean(PENDING, false).apply();
                    disable(activity);
                })
                .setOnCancelListener(dialog -> {
                    activity.getSharedPreferences(GATE, Context.MODE_PRIVATE).edit().putBoolean(PENDING, false).apply();
                    disable(activity);
                })
                .show();
    }

    /** Raw switch interception. Returns true only when permission state authorizes enabling the reminder. */
    public static boolean allowEnable(Activity activity) {
        if (notificationsAllowed(activity)) return true;
        disable(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            permissionDialog(activity);
            return false;
        }
        new AlertDialog.Builder(activity)
                .setTitle("اعلان‌ها غیرفعال هستند")
                .setMessage("برای فعال شدن یادآوری شیفت، اعلان‌های برنامه باید در تنظیمات اندروید مجاز باشند.")
                .setPositiveButton("باز کردن تنظیمات اعلان", (dialog, which) -> openNotificationSettings(activity))
                .setNegativeButton("انصراف", null)
                .show();
        return false;
    }

    /** Call from Activity#onRequestPermissionsResult. Denial must leave a genuinely disabled state. */
    public static void onResult(Activity activity, int requestCode, int[] results) {
        // Reads the pending flag and clears it before acting, so a single request leads to at most
        // one enable or disable.
        if (requestCode != REQUEST) return;
        boolean wasPending = activity.getSharedPreferences(GATE, Context.MODE_PRIVATE).getBoolean(PENDING, false);
        activity.getSharedPreferences(GATE, Context.MODE_PRIVATE).edit().putBoolean(PENDING, false).apply();
        if (!wasPending) return;
        // Enabling needs results[0] to be granted and the full notificationsAllowed check to pass.
        // An empty or null results array, as from an interrupted request, ends in disable.
        if (results != null && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
                && notificationsAllowed(activity)) {
            enable(activity);
        } else {
            disable(activity);
        }
    }

    /** Re-syncs the switch, e.g. after returning from Android settings. */
    public static void reconcile(Activity activity) {
        boolean pending = activity.getSharedPreferences(GATE, Context.MODE_PRIVATE).getBoolean(PENDING, false);
        if (notificationsAllowed(activity)) {
            if (pending) enable(activity);
        } else {
            boolean saved = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ENABLED, false);
            // When notifications are still not allowed, the switch shows the saved preference and
            // the preference itself is left unchanged. The gate's request ends here, so allowing
            // notifications later for another reason does not turn the reminder on.
            activity.getSharedPreferences(GATE, Context.MODE_PRIVATE).edit().putBoolean(PENDING, false).apply();
            setUi(activity, saved);
        }
    }
}
