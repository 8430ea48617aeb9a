/*
 * Holds the file, work and backup names used across persistence, and moves data stored under
 * legacy names to the current ones. migrateLegacyStorage runs on the application context. It
 * handles the general preferences, then the shift-type preferences, then the database. Each step
 * does nothing when there is no legacy data, and a failure throws IllegalStateException, which
 * skips the steps after it.
 */
package com.ixtevik.shiftcalendar.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Stable local identifiers shared by persistence, scheduling and generated interchange data. */
public final class StorageIdentity {
    private StorageIdentity() {
    }

    /** Domain part used in calendar export UID values. */
    public static final String ICS_UID_DOMAIN = "shiftcalendar.ixtevik.local";

    /** Current backup envelope name. */
    public static final String BACKUP_FORMAT = "ixtevik-shift-calendar-backup";

    /** Backup envelope name of the legacy storage identity. */
    public static final String LEGACY_BACKUP_FORMAT = "taghvimeshift-backup";

    /**
     * The current names of the database and the two preference files; ShiftPreferences reads
     * SHIFT_TYPE_PREFS.
     */
    public static final String DATABASE_NAME = "ixtevik_shift_calendar.db";
    public static final String GENERAL_PREFS = "ixtevik_shift_calendar_preferences";
    public static final String SHIFT_TYPE_PREFS = "ixtevik_shift_calendar_shift_types";

    /** Current and legacy names of the calendar data update work. */
    public static final String CALENDAR_UPDATE_WORK = "ixtevik-shift-calendar-data-update";
    public static final String LEGACY_CALENDAR_UPDATE_WORK = "taghvimeshift-calendar-data-update";

    /**
     * Legacy names are package-private and serve as the migration sources.
     */
    static final String LEGACY_DATABASE_NAME = "taghvimeshift.db";
    static final String LEGACY_GENERAL_PREFS = "taghvimeshift_preferences";
    static final String LEGACY_SHIFT_TYPE_PREFS = "taghvimeshift_shift_types";

    public static void migrateLegacyStorage(Context context) {
        Context app = context.getApplicationContext();
        migratePreferences(app, LEGACY_GENERAL_PREFS, GENERAL_PREFS);
        migratePreferences(app, LEGACY_SHIFT_TYPE_PREFS, SHIFT_TYPE_PREFS);
        migrateDatabase(app, LEGACY_DATABASE_NAME, DATABASE_NAME);
    }

    /**
     * Copies all preference values once. The old file is removed only after the committed
     * copy succeeds, and values never overwrite data in a partially migrated new file.
     */
    private static void migratePreferences(Context context, String legacyName, String stableName) {
        SharedPreferences legacy = context.getSharedPreferences(legacyName, Context.MODE_PRIVATE);
        Map<String, ?> values = legacy.getAll();
        // An empty or missing legacy file returns before the new file is opened, so nothing is
        // written or deleted.
        if (values == null || values.isEmpty()) return;

        SharedPreferences stable = context.getSharedPreferences(stableName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = stable.edit();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            String key = entry.getKey();
            // Keys already present in the stable file win; only missing keys are copied.
            if (stable.contains(key)) continue;
            // Only String, Integer, Long, Float, Boolean and Set values are copied; a value of any
            // other type is dropped.
            Object value = entry.getValue();
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Set<?>) {
                @SuppressWarnings("unchecked")
                Set<String> copy = new HashSet<>((Set<String>) value);
                editor.putStringSet(key, copy);
            }
        }
        // commit is synchronous and reports success, so a failed write throws here and leaves the
        // legacy file intact for a later attempt.
        if (!editor.commit()) {
            throw new IllegalStateException("Could not migrate Shift Calendar preferences");
        }
        // deleteSharedPreferences exists from API 24; older versions can only clear the legacy
        // file's contents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.deleteSharedPreferences(legacyName);
        } else {
            legacy.edit().clear().commit();
        }
    }

    private static void migrateDatabase(Context context, String legacyName, String stableName) {
        File legacy = context.getDatabasePath(legacyName);
        // Nothing happens when there is no legacy database, or when a database already exists
        // under the current name; in the second case the legacy file stays where it is.
        if (!legacy.exists()) return;
        File stable = context.getDatabasePath(stableName);
        if (stable.exists()) return;

        File directory = stable.getParentFile();
        // The parent directory is created if it is absent, because renameTo does not create it.
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Could not create database directory");
        }
        // The main file is renamed before its companion files, so if this fails nothing has moved.
        if (!legacy.renameTo(stable)) {
            throw new IllegalStateException("Could not migrate Shift Calendar database");
        }
        // SQLite's write-ahead log, shared-memory and rollback-journal files follow the main file
        // so any data held in them stays paired with it.
        migrateSidecar(legacy, stable, "-wal");
        migrateSidecar(legacy, stable, "-shm");
        migrateSidecar(legacy, stable, "-journal");
    }

    private static void migrateSidecar(File legacy, File stable, String suffix) {
        File oldFile = new File(legacy.getAbsolutePath() + suffix);
        if (!oldFile.exists()) return;
        File newFile = new File(stable.getAbsolutePath() + suffix);
        // A companion file already present at the new path is left untouched, and a failed rename
        // is not reported.
        if (!newFile.exists()) oldFile.renameTo(newFile);
    }
}
