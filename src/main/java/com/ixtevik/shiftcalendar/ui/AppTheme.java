/*
 * Stores a theme key in private shared preferences and turns it into a Palette of ten ARGB colors
 * plus its key and label. Any key other than the eight named ones resolves to the default palette,
 * so reading never yields an unknown key. set() saves the normalized key, then apply() copies the
 * current palette into Ui's static color fields and hands it to DesignPolish, SettingsFeaturesUi
 * and BackDock, after which MainPageSwipe's cached previews are dropped.
 */
package com.ixtevik.shiftcalendar.ui;

import android.content.Context;

/** Small local theme switcher: persists a theme key and reapplies Ui colors. */
public final class AppTheme {

    public static final String KEY = "app_theme";
    public static final String DEFAULT = "ixtevik";
    public static final String PREFS = "ixtevik_shift_calendar_preferences";

    /**
     * KEYS and LABELS are parallel by index, and indexOf() returns positions in KEYS, so both
     * arrays must keep the same order and length.
     */
    public static final String[] KEYS = {"ixtevik", "ocean", "violet", "forest", "rose", "graphite", "sand", "ice", "sunset"};
    public static final String[] LABELS = {"IXTEVIK", "اقیانوسی", "بنفش آرام", "سبز جنگلی", "رز خاکی", "گرافیتی", "شنی", "یخی", "غروب"};

    private AppTheme() {}

    public static String currentKey(Context context) {
        // Normalize unknown stored keys to the default palette's key.
        return palette(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, DEFAULT)).key;
    }

    public static Palette current(Context context) {
        return palette(currentKey(context));
    }

    public static void set(Context context, String key) {
        Palette palette = palette(key);
        // Stores the normalized key, so an unknown key is saved as "ixtevik". The write comes first
        // because apply() reads the key back from preferences.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, palette.key).commit();
        apply(context);
        // Runs only after apply(), once Ui already holds the new palette's colors.
        MainPageSwipe.dropCachedPreviews(context);
    }

    /**
     * Reads the stored key again on every call and overwrites process-wide static fields, so every
     * page that reads Ui afterwards sees the new colors; BaseActivity calls this in onCreate and
     * on resume when the stored key differs from the one it last applied.
     */
    public static void apply(Context context) {
        Palette p = current(context);
        Ui.PRIMARY = p.primary;
        Ui.PRIMARY_DARK = p.primaryDark;
        Ui.ACCENT = p.accent;
        Ui.SECONDARY = p.secondary;
        Ui.SURFACE = p.surface;
        Ui.SURFACE_ALT = p.surfaceAlt;
        Ui.CARD = p.card;
        Ui.TEXT = p.text;
        Ui.MUTED = p.muted;
        Ui.BORDER = p.border;
        DesignPolish.applyTheme(p);
        SettingsFeaturesUi.applyTheme(p);
        BackDock.applyTheme(p);
    }

    /**
     * Matching is exact and case-sensitive, and a null key fails every equals(), so palette(null)
     * or palette("Ocean") returns the "ixtevik" palette. Each call builds a new Palette, and the
     * colors follow the constructor order, with secondary before accent.
     */
    public static Palette palette(String key) {
        if ("ocean".equals(key)) return new Palette(key, "اقیانوسی", 0xFF155F82, 0xFF0E3A55, 0xFF0C8FA0, 0xFF63CAD7, 0xFFE3F2F6, 0xFFDCEFF4, 0xFFEAF6F9, 0xFF15384B, 0xFF56707D, 0xFFC2DDE5);
        if ("violet".equals(key)) return new Palette(key, "بنفش آرام", 0xFF56457D, 0xFF352850, 0xFF6D5A9A, 0xFFC6A6FF, 0xFFF0EAF5, 0xFFE8E0F2, 0xFFF1EBF8, 0xFF2D2740, 0xFF6A6078, 0xFFD4C7E2);
        if ("forest".equals(key)) return new Palette(key, "سبز جنگلی", 0xFF2F6658, 0xFF1E433A, 0xFF3D7B68, 0xFF9ACCB8, 0xFFE8F2EC, 0xFFDFEEE6, 0xFFEAF4EE, 0xFF213B33, 0xFF5B7168, 0xFFC9E0D3);
        if ("rose".equals(key)) return new Palette(key, "رز خاکی", 0xFF825366, 0xFF553543, 0xFF9B6277, 0xFFE5A7BE, 0xFFF5EAEF, 0xFFF1E0E6, 0xFFF8EAEF, 0xFF402B33, 0xFF725F67, 0xFFE3C8D2);
        if ("graphite".equals(key)) return new Palette(key, "گرافیتی", 0xFF455A64, 0xFF263238, 0xFF607D8B, 0xFF90A4AE, 0xFFECEFF1, 0xFFE3E8EB, 0xFFF7F9FA, 0xFF263238, 0xFF546E7A, 0xFFCFD8DC);
        if ("sand".equals(key)) return new Palette(key, "شنی", 0xFF6D4C41, 0xFF4E342E, 0xFF8D6E63, 0xFFD7B377, 0xFFF6F0E7, 0xFFEFE5D8, 0xFFFFFAF4, 0xFF4A3828, 0xFF756657, 0xFFDCCFBE);
        if ("ice".equals(key)) return new Palette(key, "یخی", 0xFF2B5D73, 0xFF183A49, 0xFF4E8EA6, 0xFF9ACBDC, 0xFFE8F3F7, 0xFFDCECF2, 0xFFF2F9FB, 0xFF203B4A, 0xFF5A6F78, 0xFFC6DDE5);
        if ("sunset".equals(key)) return new Palette(key, "غروب", 0xFF8A4B3F, 0xFF5E3129, 0xFFA86150, 0xFFF2A66D, 0xFFF8ECE8, 0xFFF3DED7, 0xFFFFF6F2, 0xFF4B302B, 0xFF75615C, 0xFFE7C9C0);
        return new Palette("ixtevik", "IXTEVIK", 0xFF203A63, 0xFF122541, 0xFF108B86, 0xFFFFB457, 0xFFEFF4F9, 0xFFEDF3FB, 0xFFFBFDFF, 0xFF182B45, 0xFF5F7188, 0xFFDCE5ED);
    }

    /**
     * Unknown or null keys return 0, the index of "ixtevik", which matches the fallback that
     * palette() uses.
     */
    public static int indexOf(String key) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return i;
        return 0;
    }

    /**
     * Immutable value holder; the package-private constructor means only code in this package can
     * create one.
     */
    public static final class Palette {
        public final String key, label;
        public final int primary, primaryDark, secondary, accent, surface, surfaceAlt, card, text, muted, border;
        Palette(String key, String label, int primary, int primaryDark, int secondary, int accent, int surface, int surfaceAlt, int card, int text, int muted, int border) {
            this.key = key; this.label = label; this.primary = primary; this.primaryDark = primaryDark;
            this.secondary = secondary; this.accent = accent; this.surface = surface; this.surfaceAlt = surfaceAlt;
            this.card = card; this.text = text; this.muted = muted; this.border = border;
        }
    }
}
