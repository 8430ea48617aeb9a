package com.ixtevik.shiftcalendar.core;

import java.util.Locale;

/** Shift codes (D, E, N, O, C1..C12) and the code of a day in a comma-separated pattern. */
public final class ShiftEngine {
    private ShiftEngine() {
    }

    public static String normalize(String code) {
        return code == null ? "" : code.trim().toUpperCase(Locale.US);
    }

    /** Default title of a code, as ShiftPreferences.defaults gives it; other codes show as they are. */
    public static String label(String code) {
        String c = normalize(code);
        switch (c) {
            case "D": return "روزکار";
            case "E": return "عصرکار";
            case "N": return "شبکار";
            case "O": return "استراحت";
            case "C1": return "سفارشی ۱";
            case "C2": return "سفارشی ۲";
            default:
                if (c.matches("C([3-9]|1[0-2])")) return "سفارشی " + c.substring(1);
                return c;
        }
    }

    /** The pattern's code at floorMod(jdn - anchorJdn, length). */
    public static String tokenFor(long jdn, long anchorJdn, String pattern) {
        String[] tokens = pattern.split(",");
        return normalize(tokens[(int) Math.floorMod(jdn - anchorJdn, (long) tokens.length)]);
    }
}
