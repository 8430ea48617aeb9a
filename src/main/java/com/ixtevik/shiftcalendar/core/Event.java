package com.ixtevik.shiftcalendar.core;

/** One occasion of a Jalali day from the event pack. */
public final class Event {
    public String title;
    public boolean holiday;

    public Event(String title, boolean holiday) {
        this.title = title;
        this.holiday = holiday;
    }
}
