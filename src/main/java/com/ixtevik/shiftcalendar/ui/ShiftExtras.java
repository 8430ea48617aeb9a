package com.ixtevik.shiftcalendar.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtevik.shiftcalendar.core.ShiftEngine;
import com.ixtevik.shiftcalendar.data.ShiftPreferences;
import com.ixtevik.shiftcalendar.data.StorageIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Which custom shift codes (C1..C12) are offered beside D, E, N and O. The base set is C1 and C2,
 * the two custom types with their own defaults; an imported backup enables the codes it carries.
 */
public final class ShiftExtras {
    private static final String KEY = "shift_extras";
    private static final Set<String> BASE = new HashSet<>(Arrays.asList("C1", "C2"));

    private ShiftExtras() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(StorageIdentity.GENERAL_PREFS, Context.MODE_PRIVATE);
    }

    private static Set<String> enabled(Context context) {
        return new HashSet<>(prefs(context).getStringSet(KEY, BASE));
    }

    /** D, E, N, O, then the enabled custom codes, in ShiftPreferences order. */
    public static List<String> visibleCodes(Context context) {
        Set<String> enabled = enabled(context);
        List<String> codes = new ArrayList<>();
        for (String code : ShiftPreferences.codes())
            if (!code.startsWith("C") || enabled.contains(code)) codes.add(code);
        return codes;
    }

    public static void restoreBase(Context context) {
        prefs(context).edit().remove(KEY).apply();
    }

    /** Makes an imported custom code visible; other codes are always visible. */
    public static void enableImported(Context context, String code) {
        String normalized = ShiftEngine.normalize(code);
        if (!normalized.startsWith("C")) return;
        Set<String> enabled = enabled(context);
        if (enabled.add(normalized)) prefs(context).edit().putStringSet(KEY, enabled).apply();
    }
}
