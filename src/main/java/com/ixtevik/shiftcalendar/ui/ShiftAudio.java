/*
 * Stores the reminder sound choice in a private preferences file, as one global value plus
 * optional per-shift-code overrides under prefixed keys, and turns the applicable choice into a
 * notification channel id for a reminder. Readers fall back to the global choice when a shift has
 * no override, and writers normalize blank input to the default notification sound. channel reads
 * the shift code from the reminder intent and checks the general sound and vibration settings. On
 * Android O and later it registers a channel whose id is derived from scope, sound and vibration,
 * so each combination gets its own channel.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.ixtevik.shiftcalendar.data.StorageIdentity;

public final class ShiftAudio {
    private static final String FILE = "ixtevik_shift_audio";
    private static final String GLOBAL = "global";
    private static final String TYPE_PREFIX = "type_";

    private ShiftAudio() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String globalChoice(Context context) {
        // With nothing saved the result is "default_notification", which channel maps to the
        // caller's default channel.
        return prefs(context).getString(GLOBAL, "default_notification");
    }

    public static void setGlobalChoice(Context context, String choice) {
        // commit writes synchronously and returns false on failure, so callers get an exception
        // instead of a silently lost choice.
        if (!prefs(context).edit().putString(GLOBAL, normalize(choice)).commit()) {
            throw new IllegalStateException("Could not save global reminder sound");
        }
    }

    public static boolean hasTypeOverride(Context context, String shiftCode) {
        // The presence of the key marks an override, even when its stored value equals the global
        // choice.
        return prefs(context).contains(TYPE_PREFIX + shiftCode);
    }

    public static String typeChoice(Context context, String shiftCode) {
        return prefs(context).getString(TYPE_PREFIX + shiftCode, globalChoice(context));
    }

    public static String effectiveChoice(Context context, String shiftCode) {
        return hasTypeOverride(context, shiftCode) ? typeChoice(context, shiftCode) : globalChoice(context);
    }

    public static void setTypeChoice(Context context, String shiftCode, String choice) {
        if (!prefs(context).edit().putString(TYPE_PREFIX + shiftCode, normalize(choice)).commit()) {
            throw new IllegalStateException("Could not save shift reminder sound");
        }
    }

    public static void clearTypeChoice(Context context, String shiftCode) {
        // Unlike the setters, removal uses apply, so it is asynchronous and a failed write is not
        // reported.
        prefs(context).edit().remove(TYPE_PREFIX + shiftCode).apply();
    }

    public static int overrideCount(Context context) {
        int count = 0;
        // Only codes returned by visibleCodes are checked, so overrides stored for other codes are
        // not counted.
        for (String code : ShiftExtras.visibleCodes(context)) {
            if (hasTypeOverride(context, code)) {
                count++;
            }
        }
        return count;
    }

    public static String typeSummary(Context context, String shiftCode) {
        if (!hasTypeOverride(context, shiftCode)) {
            // The prefix labels whether the sound comes from the global setting or from a
            // per-shift override.
            return "صدای عمومی · " + SoundPicker.title(globalChoice(context));
        }
        return "صدای مستقل · " + SoundPicker.title(typeChoice(context, shiftCode));
    }

    /**
     * Resolves the notification channel for a reminder. The shift-specific sound takes priority
     * over the global selection. The default channel is returned when reminder sound is off or
     * the default notification sound is selected.
     */
    public static String channel(Context context, Intent intent, String defaultChannel) {
        // A missing intent or shift_code extra gives an empty code, which forces the global choice
        // and the global scope.
        String shiftCode = intent == null ? "" : safe(intent.getStringExtra("shift_code"));
        boolean custom = !shiftCode.isEmpty() && hasTypeOverride(context, shiftCode);
        String choice = custom ? typeChoice(context, shiftCode) : globalChoice(context);
        String scope = custom ? shiftCode : GLOBAL;
        SharedPreferences preferences = context.getSharedPreferences(
                StorageIdentity.GENERAL_PREFS,
                Context.MODE_PRIVATE
        );
        boolean vibration = preferences.getBoolean("reminder_vibration", true);
        // When sound is off or the default sound is chosen, no custom channel is created and
        // vibration does not affect the result.
        if (!preferences.getBoolean("reminder_sound", true)
                || "default_notification".equals(choice)) {
            return defaultChannel;
        }
        // Android notification channels are immutable. When sound or vibration changes, publish a
        // new channel for future alarms.
        String key = dynamicChannelKey(scope, choice, vibration);
        // Below Android O no channel is registered, but the derived key is still returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel target = new NotificationChannel(
                        key, "یادآوری شیفت - زنگ انتخابی", NotificationManager.IMPORTANCE_HIGH
                );
                target.setDescription("صدای انتخابی کاربر برای یادآوری شیفت");
                target.enableVibration(vibration);
                Uri uri = SoundPicker.uri(choice);
                // A silent choice still gets its own channel, with no sound and vibration as
                // configured.
                if ("silent".equals(choice)) {
                    target.setSound(null, null);
                } else {
                    target.setSound(uri, new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build());
                }
                // Re-registering an existing id does not change its sound, which is why the id
                // itself encodes sound and vibration.
                manager.createNotificationChannel(target);
            }
        }
        return key;
    }

    static String dynamicChannelKey(String scope, String choice, boolean vibration) {
        // For example, scope "global", choice "silent" and vibration true give the identity
        // "global|silent|v=true", whose hash becomes the id suffix.
        String identity = safe(scope) + "|" + normalize(choice) + "|v=" + vibration;
        return "ixtevik_shift_tone_" + Math.abs(identity.hashCode());
    }

    private static String normalize(String value) {
        // null, "" and "  " all become "default_notification", and " x " becomes "x".
        return value == null || value.trim().isEmpty() ? "default_notification" : value.trim();
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
