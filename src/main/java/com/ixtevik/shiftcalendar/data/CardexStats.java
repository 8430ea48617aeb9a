package com.ixtevik.shiftcalendar.data;

import android.content.Context;

import com.ixtevik.shiftcalendar.core.ShiftEngine;
import com.ixtevik.shiftcalendar.work.DayWorkResolver;

import java.util.List;

/** Minute totals of a list of work-log rows, each row counted by its DayWorkResolver mode. */
public final class CardexStats {
    private static final int LUNCH_START = 12 * 60;
    private static final int LUNCH_END = 13 * 60;

    /** Sum of every overtime span. */
    public int grossOvertimeMinutes;
    /** Overtime less the hourly leave and rest; negative when the absences are longer. */
    public int overtimeMinutes;
    public int leaveMinutes;
    public int restMinutes;

    private CardexStats() {
    }

    /** With excludeLunch, 12:00-13:00 is left out of rest and leave (never out of overtime). */
    public static CardexStats calculate(Context context, List<CardexRecord> records, boolean excludeLunch) {
        CardexStats s = new CardexStats();
        int hourlyAbsence = 0;
        for (CardexRecord r : records) {
            int mode = DayWorkResolver.mode(r);
            if (mode == 4) {
                int start = DayWorkResolver.minute(r.overtimeStart), end = DayWorkResolver.minute(r.overtimeEnd);
                // Times left blank on the row come from the overtime's shift type, as in
                // DayWorkResolver.
                String code = ShiftEngine.normalize(r.overtimeCode);
                if ((start < 0 || end < 0) && !code.isEmpty()) {
                    ShiftPreferences.Profile profile = ShiftPreferences.get(context, code);
                    start = profile.startMinute;
                    end = profile.endMinute;
                }
                s.grossOvertimeMinutes += minutes(start, end, false);
            } else if (mode == 2) {
                int minutes = duration(r.leaveStart, r.leaveEnd, excludeLunch);
                s.leaveMinutes += minutes;
                if (!r.leaveFullShift) hourlyAbsence += minutes;
            } else if (mode == 1) {
                int minutes = duration(r.restStart, r.restEnd, excludeLunch);
                s.restMinutes += minutes;
                if (!r.restFullShift) hourlyAbsence += minutes;
            }
        }
        s.overtimeMinutes = s.grossOvertimeMinutes - hourlyAbsence;
        return s;
    }

    /**
     * Minutes from start to end ("HH:mm"); an end before the start is on the next day, so
     * 23:00-07:00 is 480. A blank or unreadable time, or an end equal to the start, gives 0.
     */
    public static int duration(String start, String end, boolean excludeLunch) {
        return minutes(DayWorkResolver.minute(start), DayWorkResolver.minute(end), excludeLunch);
    }

    private static int minutes(int s, int e, boolean excludeLunch) {
        if (s < 0 || e < 0) return 0;
        if (e < s) e += 1440;
        int total = e - s;
        if (excludeLunch) {
            // An overnight span can reach the next day's lunch hour as well.
            total -= overlap(s, e, LUNCH_START, LUNCH_END) + overlap(s, e, LUNCH_START + 1440, LUNCH_END + 1440);
        }
        return total;
    }

    private static int overlap(int s, int e, int from, int to) {
        return Math.max(0, Math.min(e, to) - Math.max(s, from));
    }
}
