package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;

/** Run in onResume: a page that comes back to the front drops its remembered view choices. */
public final class PageReturn {
    private PageReturn() {}

    /** The work-log summary reopens on its month tab; the four-shift page forgets its first-open mark. */
    public static void reset(Activity activity) {
        AutoCardex.resetMode(activity);
        FourShiftPage.clear(activity);
    }
}
