package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;

/** Moves the month calendar one month through the activity's private changeMonth(int). */
public final class CalendarMotion {
    private CalendarMotion() {}

    /** A failure is logged and the month stays as it was. */
    public static void navigate(Activity activity, int direction) {
        try {
            Method m = activity.getClass().getDeclaredMethod("changeMonth", int.class);
            m.setAccessible(true);
            m.invoke(activity, CalendarMonthDirection.fromDirection(direction));
        } catch (Exception e) {
            Log.e("IXTEVIK_CALENDAR", "Month navigation", e);
        }
    }
}
