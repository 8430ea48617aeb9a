package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;

public final class MainBackRouter {
    private MainBackRouter() {}

    /**
     * Delegates back navigation to the shared BackDock.
     */
    public static boolean handle(Activity activity) {
        // Returns BackDock's result unchanged.
        return BackDock.handleBack(activity);
    }
}
