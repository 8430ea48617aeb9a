package com.ixtevik.shiftcalendar.data;

/**
 * One work-log (cardex) row, keyed by its PersianDate string. Times are "HH:mm"; an empty string
 * means no time. Which of rest, leave, swap or overtime applies is decided by DayWorkResolver.mode.
 */
public final class CardexRecord {
    public String date;
    public long jdn;
    public String note = "";
    public String noteTime = "";
    public String noteInk = "";
    public boolean rest;
    public boolean restFullShift;
    public String restStart = "";
    public String restEnd = "";
    public boolean leave;
    public boolean leaveFullShift;
    public String leaveStart = "";
    public String leaveEnd = "";
    /** The shift code worked instead of the pattern's own. */
    public boolean swap;
    public String swapCode = "";
    public boolean overtime;
    public String overtimeCode = "";
    public String overtimeStart = "";
    public String overtimeEnd = "";
    public String overtimeType = "";

    public CardexRecord copy() {
        CardexRecord c = new CardexRecord();
        c.date = date;
        c.jdn = jdn;
        c.note = note;
        c.noteTime = noteTime;
        c.noteInk = noteInk;
        c.rest = rest;
        c.restFullShift = restFullShift;
        c.restStart = restStart;
        c.restEnd = restEnd;
        c.leave = leave;
        c.leaveFullShift = leaveFullShift;
        c.leaveStart = leaveStart;
        c.leaveEnd = leaveEnd;
        c.swap = swap;
        c.swapCode = swapCode;
        c.overtime = overtime;
        c.overtimeCode = overtimeCode;
        c.overtimeStart = overtimeStart;
        c.overtimeEnd = overtimeEnd;
        c.overtimeType = overtimeType;
        return c;
    }

    /** Clears rest, leave, swap and overtime; the note fields stay. */
    public void clearOperational() {
        rest = false;
        restFullShift = false;
        restStart = "";
        restEnd = "";
        leave = false;
        leaveFullShift = false;
        leaveStart = "";
        leaveEnd = "";
        swap = false;
        swapCode = "";
        overtime = false;
        overtimeCode = "";
        overtimeStart = "";
        overtimeEnd = "";
        overtimeType = "";
    }
}
