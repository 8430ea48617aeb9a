package com.ixtevik.shiftcalendar.ui;

import android.content.Context;

/** Small local theme switcher: persists a theme key and reapplies Ui colors. */
public final class AppTheme {

    /**
     * Preference key under which the chosen theme key is stored.
     */
    public static final String KEY = "app_theme";
    public static final String DEFAULT = "ixtevik";
    public static final String PREFS = "ixtevik_shift_calendar_preferences";

    /**
     * KEYS and LABELS are parallel arrays and must match the branches in palette(). Index 0 must
     * stay the default key, because indexOf() falls back to 0.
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
        // Called after apply(), so the static colors already hold the new palette.
        MainPageSwipe.dropCachedPreviews(context);
    }

    /**
     * Overwrites the static Ui colors that every page reads, then pushes the same palette to the
     * other themed components. Views created before this call keep the colors they were built
     * with.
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
     * Any unmatched key, including null, gets the default palette. A new Palette is built on every
     * call. Colors follow the constructor order: primary, primaryDark, secondary, accent, surface,
     * surfaceAlt, card, text, muted, border.
     */
    public static Palette palette(String key) {
        if ("ocean".equals(key)) return new Palette(key, "اقیانوسی", -15376510, -15844779, -15954016, -10237225, -1838346, -2297868, -1378567, -15386549, -11112323, -4006427);
        if ("violet".equals(key)) return new Palette(key, "بنفش آرام", -11123331, -13293488, -9610598, -3758337, -988427, -1515278, -922632, -13818048, -9805704, -2832414);
        if ("forest".equals(key)) return new Palette(key, "سبز جنگلی", -13670824, -14793926, -12747928, -6632264, -1510676, -2101530, -1379090, -14599373, -10784408, -3546925);
        if ("rose".equals(key)) return new Palette(key, "رز خاکی", -8236186, -11193021, -6593929, -1726530, -660753, -925466, -464145, -12571853, -9281689, -1849134);
        if ("graphite".equals(key)) return new Palette(key, "گرافیتی", -12232092, -14273992, -10453621, -7297874, -1249295, -1840917, -525830, -14273992, -11243910, -3155748);
        if ("sand".equals(key)) return new Palette(key, "شنی", -9614271, -11652050, -7508381, -2641033, -593689, -1055272, -1292, -11913176, -9083305, -2306114);
        if ("ice".equals(key)) return new Palette(key, "یخی", -13935245, -15189431, -11628890, -6632484, -1510409, -2298638, -853509, -14664886, -10850440, -3744283);
        if ("sunset".equals(key)) return new Palette(key, "غروب", -7713985, -10604247, -5742256, -874899, -463640, -794921, -2318, -11849685, -9084580, -1586752);
        return new Palette("ixtevik", "IXTEVIK", -14665117, -15588031, -15692922, -19369, -1051399, -1182725, -262657, -15193275, -10522232, -2300435);
    }

    /**
     * An unknown or null key maps to 0, the default theme's position.
     */
    public static int indexOf(String key) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return i;
        return 0;
    }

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
