package com.ixtevik.shiftcalendar.ui;

/** Tells whether two known theme values differ, so the screen needs repainting. */
final class SettingsThemeRefresh {
    private SettingsThemeRefresh() {}

    static boolean needsRepaint(String before, String after) {
        // A null on either side counts as unknown and never asks for a repaint.
        return before != null && after != null && !before.equals(after);
    }
}
