/*
 * Stores editable settings for each shift code (title, short title, start and end minute, color,
 * working and reminder flags) in one private SharedPreferences file, under keys of the form
 * "<code>.<field>". Only the sixteen codes in CODES are stored. get falls back to built-in
 * defaults for any missing key, and it cleans and clamps stored text and times the same way save
 * does. Export walks the codes ShiftExtras reports as visible. Import passes every accepted entry
 * through save and then asks ShiftExtras to enable that code.
 */
package com.ixtevik.shiftcalendar.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.ixtevik.shiftcalendar.core.ShiftEngine;
import com.ixtevik.shiftcalendar.ui.ShiftExtras;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persists editable properties for cycle codes D/E/N/O and C1..C12. */
public final class ShiftPreferences {
    private static final String FILE = StorageIdentity.SHIFT_TYPE_PREFS;
    /**
     * The order here matters because defaults derives built-in values from each code's position.
     * D, E, N, O, C1 and C2 must stay at indexes 0 to 5, and C3 onward must stay consecutive.
     */
    private static final String[] CODES = {"D", "E", "N", "O", "C1", "C2", "C3", "C4", "C5", "C6", "C7", "C8", "C9", "C10", "C11", "C12"};

    private ShiftPreferences() {
    }

    /**
     * An immutable snapshot of one code's settings. Times are minutes since midnight (0 to 1439)
     * or -1 for no time, and an end below the start is allowed, as in N's default of 1380 to 420.
     */
    public static final class Profile {
        public final String code;
        public final String title;
        public final String shortTitle;
        public final int startMinute;
        public final int endMinute;
        public final int color;
        public final boolean working;
        public final boolean reminder;

        public Profile(String code, String title, String shortTitle, int start, int end, int color, boolean working, boolean reminder) {
            // The code is normalized here so that indexOf compares against the same form that get
            // and importJson use.
            this.code = ShiftEngine.normalize(code);
            this.title = title;
            this.shortTitle = shortTitle;
            this.startMinute = start;
            this.endMinute = end;
            this.color = color;
            this.working = working;
            this.reminder = reminder;
        }
    }

    public static String[] codes() {
        // Returns a copy so callers cannot reorder or overwrite the array that indexOf and
        // defaults rely on.
        return CODES.clone();
    }

    public static Profile get(Context context, String code) {
        String normalized = ShiftEngine.normalize(code);
        int index = indexOf(normalized);
        // Codes outside CODES are never persisted. They get a profile built from ShiftEngine's
        // label, with its first character as the short title, no times, a fixed grey-blue color,
        // working set and no reminder.
        if (index < 0) return new Profile(normalized, ShiftEngine.label(normalized), defaultShort(ShiftEngine.label(normalized)), -1, -1, Color.rgb(80, 96, 112), true, false);
        Profile defaults = defaults(index);
        SharedPreferences p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // All keys for one code share this prefix, for example "N.start" and "N.color".
        String prefix = normalized + ".";
        String title = cleanTitle(p.getString(prefix + "title", defaults.title), defaults.title);
        String shortTitle = cleanShort(p.getString(prefix + "short", defaults.shortTitle), defaults.shortTitle);
        // Clamping on read as well keeps any stored value within -1..1439.
        int start = clampMinute(p.getInt(prefix + "start", defaults.startMinute));
        int end = clampMinute(p.getInt(prefix + "end", defaults.endMinute));
        int color = p.getInt(prefix + "color", defaults.color);
        boolean working = p.getBoolean(prefix + "working", defaults.working);
        boolean reminder = p.getBoolean(prefix + "reminder", defaults.reminder);
        // A reminder is reported only when the shift is working, so turning working off also hides
        // a stored reminder.
        return new Profile(normalized, title, shortTitle, start, end, color, working, working && reminder);
    }

    public static void save(Context context, Profile profile) {
        int index = indexOf(profile.code);
        // Only the sixteen known codes can be written; anything else throws here, before the
        // editor is opened.
        if (index < 0) throw new IllegalArgumentException("نوع شیفت شناخته\u200cشده نیست");
        Profile defaults = defaults(index);
        // Values are cleaned and clamped the same way get cleans them. apply writes
        // asynchronously, so a failed disk write is not reported to the caller.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putString(profile.code + ".title", cleanTitle(profile.title, defaults.title))
                .putString(profile.code + ".short", cleanShort(profile.shortTitle, defaults.shortTitle))
                .putInt(profile.code + ".start", clampMinute(profile.startMinute))
                .putInt(profile.code + ".end", clampMinute(profile.endMinute))
                .putInt(profile.code + ".color", profile.color)
                .putBoolean(profile.code + ".working", profile.working)
                .putBoolean(profile.code + ".reminder", profile.working && profile.reminder)
                .apply();
    }

    public static void reset(Context context) {
        // After ShiftExtras.restoreBase, every stored key is dropped, so each later get returns
        // the built-in defaults.
        ShiftExtras.restoreBase(context);
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static String title(Context context, String code) {
        return get(context, code).title;
    }

    public static String shortTitle(Context context, String code) {
        return get(context, code).shortTitle;
    }

    public static int color(Context context, String code) {
        return get(context, code).color;
    }

    public static String timeRange(Context context, String code) {
        Profile profile = get(context, code);
        // Returns an empty string for non-working shifts and for shifts with either time unset.
        // Otherwise, for example, N's defaults of 1380 and 420 give "23:00" and "07:00" joined by
        // the separator.
        if (!profile.working || profile.startMinute < 0 || profile.endMinute < 0) return "";
        return formatMinute(profile.startMinute) + " تا " + formatMinute(profile.endMinute);
    }

    public static JSONObject exportJson(Context context) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("version", 1);
        JSONArray array = new JSONArray();
        // Only codes that ShiftExtras reports as visible are exported, each with its effective
        // values from get, so reminder is already false for non-working entries.
        for (String code : ShiftExtras.visibleCodes(context)) {
            Profile profile = get(context, code);
            JSONObject object = new JSONObject();
            object.put("code", profile.code);
            object.put("title", profile.title);
            object.put("shortTitle", profile.shortTitle);
            object.put("startMinute", profile.startMinute);
            object.put("endMinute", profile.endMinute);
            object.put("color", profile.color);
            object.put("working", profile.working);
            object.put("reminder", profile.reminder);
            array.put(object);
        }
        root.put("profiles", array);
        return root;
    }

    public static void importJson(Context context, JSONObject root) throws JSONException {
        // A missing root or array, non-object entries and unknown codes are skipped silently
        // rather than failing the whole import.
        if (root == null) return;
        JSONArray array = root.optJSONArray("profiles");
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) continue;
            String code = ShiftEngine.normalize(object.optString("code"));
            int index = indexOf(code);
            if (index < 0) continue;
            Profile defaults = defaults(index);
            // Absent fields fall back to the code's built-in defaults, not to its current stored
            // value. save then trims, truncates and clamps them.
            Profile profile = new Profile(
                    code,
                    object.optString("title", defaults.title),
                    object.optString("shortTitle", defaults.shortTitle),
                    object.optInt("startMinute", defaults.startMinute),
                    object.optInt("endMinute", defaults.endMinute),
                    object.optInt("color", defaults.color),
                    object.optBoolean("working", defaults.working),
                    object.optBoolean("reminder", defaults.reminder)
            );
            save(context, profile);
            // Each accepted code is enabled in ShiftExtras only after its values have been handed
            // to save.
            ShiftExtras.enableImported(context, profile.code);
        }
    }

    public static String formatMinute(int minute) {
        if (minute < 0) return "—";
        // Negative minutes print a dash; other values wrap by one day, so 1500 becomes 60 and
        // prints "01:00".
        int m = minute % 1440;
        return String.format(Locale.US, "%02d:%02d", m / 60, m % 60);
    }

    private static int indexOf(String code) {
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return i;
        return -1;
    }

    private static int clampMinute(int minute) {
        if (minute < 0) return -1;
        // Any negative value becomes -1 (no time), and values past the last minute of the day are
        // capped, so 2000 becomes 1439.
        return Math.min(1439, minute);
    }

    /**
     * Trims the value, replaces null or blank with the fallback, and truncates to 24 UTF-16 chars.
     */
    private static String cleanTitle(String value, String fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) return fallback;
        if (clean.length() > 24) clean = clean.substring(0, 24);
        return clean;
    }

    /**
     * Works like cleanTitle but with a limit of three chars.
     */
    private static String cleanShort(String value, String fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty()) return fallback;
        if (clean.length() > 3) clean = clean.substring(0, 3);
        return clean;
    }

    private static String defaultShort(String title) {
        // Used only for unknown codes; a null or empty title gets a single-character placeholder.
        return title == null || title.isEmpty() ? "؟" : title.substring(0, 1);
    }

    private static Profile defaults(int index) {
        // Indexes 6 and up map to C3..C12. For example, index 6 gives number 3, so "C3", which is
        // titled with that number and runs 480 to 960 in purple, working with a reminder.
        if (index >= 6) {
            int number = index - 3;
            return new Profile("C" + number, "سفارشی " + number, String.valueOf(number), 480, 960, 0xff7e57c2, true, true);
        }
        if (index == 0) return new Profile("D", "روزکار", "ر", 420, 900, 0xffd8942f, true, true);
        if (index == 1) return new Profile("E", "عصرکار", "ع", 900, 1380, 0xffc9537a, true, true);
        if (index == 2) return new Profile("N", "شبکار", "ش", 1380, 420, 0xff5367c7, true, true);
        if (index == 3) return new Profile("O", "استراحت", "ا", -1, -1, 0xff177e79, false, false);
        if (index == 4) return new Profile("C1", "سفارشی ۱", "۱", 480, 960, 0xff7e57c2, true, true);
        return new Profile("C2", "سفارشی ۲", "۲", 960, 0, 0xff00897b, true, true);
    }
}
