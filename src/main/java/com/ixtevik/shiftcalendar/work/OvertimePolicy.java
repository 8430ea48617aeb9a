package com.ixtevik.shiftcalendar.work;

/** Overtime kinds as the work log stores them. */
public final class OvertimePolicy {
    private OvertimePolicy() {
    }

    /** The stored kind is its own title; "" when the row has none. */
    public static String typeTitle(String overtimeType) {
        return overtimeType == null ? "" : overtimeType.trim();
    }
}
