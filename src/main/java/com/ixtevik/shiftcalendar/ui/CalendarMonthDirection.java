package com.ixtevik.shiftcalendar.ui;

/** Maps calendar drags and preview directions to a month step: +1 next month, -1 previous. */
public final class CalendarMonthDirection {
    private CalendarMonthDirection() {}

    /** A drag to the right (positive dx) brings the next month, which sits on the left in RTL. */
    public static int fromDrag(float dx) {
        return dx > 0 ? 1 : dx < 0 ? -1 : 0;
    }

    public static int fromDirection(int direction) {
        return direction > 0 ? 1 : -1;
    }
}
