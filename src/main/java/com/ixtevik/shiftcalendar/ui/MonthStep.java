/*
 * Steps a date by whole months while remembering the day of month a chain of steps began on, so
 * stepping from the 31st through a 30-day month returns to the 31st when the month allows. The
 * date type is reached by reflection: plusMonths, year, month and day fields and a three-int
 * constructor, with month lengths from JalaliCalendar.daysInMonth. State is kept per activity in a
 * WeakHashMap; snapshot and restore move it out and back in.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.util.Log;

import java.util.WeakHashMap;

public final class MonthStep {
    private static final WeakHashMap<Activity, State> states = new WeakHashMap<>();
    private MonthStep() {}

    private static final class State {
        int desiredDay;
        String last;
    }

    public static void reset(Activity activity) {
        states.remove(activity);
    }

    public static Object[] snapshot(Activity activity) {
        State state = states.get(activity);
        if (state == null) return null;
        // The pair is an Integer day and a String; restore expects the same shape, and null clears
        // the state.
        return new Object[]{state.desiredDay, state.last};
    }

    public static void restore(Activity activity, Object[] value) {
        if (value == null) {
            states.remove(activity);
            return;
        }
        State state = new State();
        state.desiredDay = (Integer) value[0];
        state.last = (String) value[1];
        states.put(activity, state);
    }

    public static Object next(Activity activity, Object current, int deltaMonths) {
        // A null date or zero delta returns the input unchanged without touching state.
        if (current == null || deltaMonths == 0) return current;
        try {
            String currentToken = current.toString();
            State state = states.get(activity);
            // The remembered day is reused only while current's toString matches the value this
            // method last returned; any other date starts a new chain from its own day. With 31
            // remembered, a 30-day month gives day 30 and a following 31-day month gives 31 again.
            if (state == null || !currentToken.equals(state.last)) {
                state = new State();
                state.desiredDay = current.getClass().getField("day").getInt(current);
                states.put(activity, state);
            }

            Object newMonth = current.getClass()
                    .getMethod("plusMonths", int.class)
                    .invoke(current, deltaMonths);

            int newYear = newMonth.getClass().getField("year").getInt(newMonth);
            int newMonthNumber = newMonth.getClass().getField("month").getInt(newMonth);

            Class<?> calendarClass = Class.forName(
                    "com.ixtevik.shiftcalendar.core.JalaliCalendar");
            int maxDays = (Integer) calendarClass.getMethod("daysInMonth", int.class, int.class)
                    .invoke(null, newYear, newMonthNumber);

            Object target = current.getClass()
                    .getConstructor(int.class, int.class, int.class)
                    .newInstance(newYear, newMonthNumber, Math.min(state.desiredDay, maxDays));

            state.last = target.toString();
            return target;
        } catch (Exception e) {
            Log.e("IXTEVIK_MONTH", "Month navigation failed", e);
            return current;
        }
    }
}
