/*
 * Maps a manual Hijri day offset between MIN and MAX (-2 to 2) to a fixed Persian label, with
 * separate wording for the zero offset when describing the stored setting.
 */
package com.ixtevik.shiftcalendar.ui;

public final class HijriAdjustmentOptions {
    public static final int MIN = -2;
    public static final int MAX = 2;

    private HijriAdjustmentOptions() {
    }

    public static String optionLabel(int offset) {
        switch (offset) {
            case -2:
                return "دو روز عقب‌تر";
            case -1:
                return "یک روز عقب‌تر";
            case 0:
                return "بدون اصلاح (صفر)";
            case 1:
                return "یک روز جلوتر";
            case 2:
                return "دو روز جلوتر";
            default:
                throw new IllegalArgumentException("Offset outside supported range");
        }
    }

    public static String savedDescription(int offset) {
        // Zero gets its own saved-state phrase; any other value goes through optionLabel, so
        // out-of-range offsets still throw.
        return offset == 0 ? "بدون اصلاح دستی" : optionLabel(offset);
    }
}
