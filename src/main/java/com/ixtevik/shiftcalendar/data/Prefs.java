package com.ixtevik.shiftcalendar.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtevik.shiftcalendar.ui.HijriAdjustmentOptions;
import com.ixtevik.shiftcalendar.update.InstallSourceDetector;
import com.ixtevik.shiftcalendar.update.UpdateSource;

/**
 * General settings in StorageIdentity.GENERAL_PREFS. Some keys are also read and written directly
 * by pages (reminder_enabled, default_screen, exclude_lunch_hour, reminder_sound,
 * reminder_vibration, app_theme), so they must not be renamed.
 */
public final class Prefs {
    private Prefs() {
    }

    private static SharedPreferences p(Context context) {
        return context.getSharedPreferences(StorageIdentity.GENERAL_PREFS, Context.MODE_PRIVATE);
    }

    public static boolean reminderEnabled(Context context) {
        return p(context).getBoolean("reminder_enabled", false);
    }

    public static void setReminderEnabled(Context context, boolean enabled) {
        p(context).edit().putBoolean("reminder_enabled", enabled).apply();
    }

    /** Stores the outcome of a reminder sync together with its time. */
    public static void recordReminderSchedule(Context context, String status) {
        p(context).edit().putLong("last_reminder_schedule", System.currentTimeMillis())
                .putString("last_reminder_status", status).apply();
    }

    /** 0 when no sync was ever recorded. */
    public static long lastReminderSchedule(Context context) {
        return p(context).getLong("last_reminder_schedule", 0L);
    }

    public static String lastReminderStatus(Context context) {
        return p(context).getString("last_reminder_status", "یادآوری هنوز زمان‌بندی نشده است");
    }

    /** Minutes before the start of a shift or overtime at which the reminder fires. */
    public static int reminderLeadMinutes(Context context) {
        return p(context).getInt("reminder_lead_minutes", 60);
    }

    /** "tehran" for Iran time, anything else for the device's time zone. */
    public static String reminderZone(Context context) {
        return p(context).getString("reminder_zone", "tehran");
    }

    /** When true, 12:00-13:00 is left out of rest and leave durations. */
    public static boolean excludeLunchHour(Context context) {
        return p(context).getBoolean("exclude_lunch_hour", false);
    }

    public static String defaultScreen(Context context) {
        return p(context).getString("default_screen", "calendar");
    }

    public static boolean onboardingComplete(Context context) {
        return p(context).getBoolean("onboarding_complete", false);
    }

    public static void setOnboardingComplete(Context context, boolean complete) {
        p(context).edit().putBoolean("onboarding_complete", complete).apply();
    }

    /** Records the installer seen on the first call; later calls keep that first value. */
    public static void ensureInitialInstallSource(Context context) {
        if (p(context).contains("initial_install_source_label")) return;
        InstallSourceDetector.Detection detection = InstallSourceDetector.detect(context);
        p(context).edit().putString("initial_install_source_label", detection.label).apply();
    }

    public static String initialInstallSourceLabel(Context context) {
        return p(context).getString("initial_install_source_label", "");
    }

    public static void setUpdateSource(Context context, UpdateSource source) {
        p(context).edit().putString("update_source", source.name()).apply();
    }

    public static boolean autoAppUpdate(Context context) {
        return p(context).getBoolean("auto_app_update", true);
    }

    public static void setAutoAppUpdate(Context context, boolean value) {
        p(context).edit().putBoolean("auto_app_update", value).apply();
    }

    public static boolean autoDataUpdate(Context context) {
        return p(context).getBoolean("auto_data_update", true);
    }

    public static void setAutoDataUpdate(Context context, boolean value) {
        p(context).edit().putBoolean("auto_data_update", value).apply();
    }

    /** "any", "wifi" or "ask" (ask before downloading). */
    public static String updateNetwork(Context context) {
        return p(context).getString("update_network", "any");
    }

    public static void setUpdateNetwork(Context context, String value) {
        p(context).edit().putString("update_network", value).apply();
    }

    /** 0 when the app update was never checked. */
    public static long lastAppCheck(Context context) {
        return p(context).getLong("last_app_check", 0L);
    }

    public static void setLastAppCheck(Context context, long time) {
        p(context).edit().putLong("last_app_check", time).apply();
    }

    public static void setPendingAppUpdate(Context context, int versionCode, String versionName, String changelog, String url) {
        p(context).edit().putInt("pending_app_version_code", versionCode)
                .putString("pending_app_version_name", versionName)
                .putString("pending_app_changelog", changelog)
                .putString("pending_app_url", url).apply();
    }

    public static void clearPendingAppUpdate(Context context) {
        p(context).edit().remove("pending_app_version_code").remove("pending_app_version_name")
                .remove("pending_app_changelog").remove("pending_app_url").apply();
    }

    /** 0 when no update is pending. */
    public static int pendingAppVersionCode(Context context) {
        return p(context).getInt("pending_app_version_code", 0);
    }

    public static String pendingAppVersionName(Context context) {
        return p(context).getString("pending_app_version_name", "");
    }

    /** The success time moves only when ok is true; the check time and message always do. */
    public static void recordDataCheck(Context context, String message, boolean ok) {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = p(context).edit().putLong("last_data_check", now)
                .putString("last_data_status", message);
        if (ok) editor.putLong("last_data_success", now);
        editor.apply();
    }

    public static long lastDataCheck(Context context) {
        return p(context).getLong("last_data_check", 0L);
    }

    public static long lastDataSuccess(Context context) {
        return p(context).getLong("last_data_success", 0L);
    }

    public static String lastDataStatus(Context context) {
        return p(context).getString("last_data_status", "هنوز بررسی نشده است");
    }

    /** Days added to the computed Hijri date, read within -2..2. */
    public static int hijriManualOffset(Context context) {
        int offset = p(context).getInt("hijri_manual_offset", 0);
        return Math.max(HijriAdjustmentOptions.MIN, Math.min(HijriAdjustmentOptions.MAX, offset));
    }

    /** Throws when the value could not be written. */
    public static void setHijriManualOffset(Context context, int offset) {
        if (!p(context).edit().putInt("hijri_manual_offset", offset).commit()) {
            throw new IllegalStateException("Could not save the Hijri offset");
        }
    }
}
