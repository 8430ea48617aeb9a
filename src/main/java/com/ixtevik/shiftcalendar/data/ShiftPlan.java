package com.ixtevik.shiftcalendar.data;

/**
 * A work pattern of one team: codes separated by commas, with anchorJdn the day of the pattern's
 * first code. An id of 0 or less means not yet saved.
 */
public final class ShiftPlan {
    public long id;
    public String company = "";
    public String team = "";
    public String pattern = "";
    public long anchorJdn;

    public String displayName() {
        return company + " • " + team;
    }
}
