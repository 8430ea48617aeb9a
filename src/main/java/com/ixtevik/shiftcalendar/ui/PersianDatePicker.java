package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;

import com.ixtevik.shiftcalendar.core.PersianDate;

/** Typed entry to DualDatePicker. */
public final class PersianDatePicker {
    private PersianDatePicker() {}

    /** DualDatePicker finds this method by its name, so it must stay onPicked. */
    public interface Listener {
        void onPicked(PersianDate date);
    }

    public static void show(Activity activity, PersianDate initial, Listener listener) {
        DualDatePicker.show(activity, initial, listener);
    }
}
