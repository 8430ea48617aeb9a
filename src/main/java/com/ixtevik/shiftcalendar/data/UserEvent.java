/*
 * Mutable holder for one event's id, date, title and holiday flag.
 */
package com.ixtevik.shiftcalendar.data;

public final class UserEvent {
    public long eventId;
    public int year;
    public int month;
    public int day;
    public String title = "";
    public boolean holiday;
}
