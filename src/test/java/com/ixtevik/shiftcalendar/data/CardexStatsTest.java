/*
 * Checks how CardexStats.calculate totals a month of cardex records, with and without the
 * lunch-hour rule, and how duration turns a start and end time into minutes. The two calculate
 * tests read the same four-record list; the duration test calls the helper directly.
 */
package com.ixtevik.shiftcalendar.data;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CardexStatsTest {
    /**
     * Built once and shared by both calculate tests, so a change to the fixture moves the expected
     * totals in both.
     */
    private static final List<CardexRecord> MONTH = month();

    /**
     * Each record covers one kind of entry: overtime 16:00–20:00 (240 minutes), hourly leave
     * 10:00–14:00 (240), full-shift rest 07:00–15:00 (480), and a swap that has a code but no
     * times.
     */
    private static List<CardexRecord> month() {
        CardexRecord overtime = new CardexRecord();
        overtime.overtime = true;
        overtime.overtimeStart = "16:00";
        overtime.overtimeEnd = "20:00";
        CardexRecord hourlyLeave = new CardexRecord();
        hourlyLeave.leave = true;
        hourlyLeave.leaveStart = "10:00";
        hourlyLeave.leaveEnd = "14:00";
        CardexRecord dailyRest = new CardexRecord();
        dailyRest.rest = true;
        dailyRest.restFullShift = true;
        dailyRest.restStart = "07:00";
        dailyRest.restEnd = "15:00";
        CardexRecord swap = new CardexRecord();
        swap.swap = true;
        swap.swapCode = "N";
        return Arrays.asList(overtime, hourlyLeave, dailyRest, swap);
    }

    @Test
    public void totalsWithoutTheLunchRule() {
        // The final false turns the lunch rule off, so every span counts in full.
        CardexStats stats = CardexStats.calculate(null, MONTH, false);
        assertEquals(240, stats.grossOvertimeMinutes);
        assertEquals(240, stats.leaveMinutes);
        assertEquals(480, stats.restMinutes);
        // Hourly leave is taken out of overtime; the full-shift rest is not.
        assertEquals(0, stats.overtimeMinutes);
    }

    @Test
    public void lunchRuleShortensRestAndLeaveOnly() {
        // With the rule on, only spans that cover 12:00–13:00 lose 60 minutes: leave 240→180 and
        // rest 480→420, while overtime at 16:00–20:00 stays 240. Net overtime is then 240−180 =
        // 60.
        CardexStats stats = CardexStats.calculate(null, MONTH, true);
        assertEquals(240, stats.grossOvertimeMinutes);
        assertEquals(180, stats.leaveMinutes);
        assertEquals(420, stats.restMinutes);
        assertEquals(60, stats.overtimeMinutes);
    }

    @Test
    public void durationRules() {
        // 23:00→07:00 wraps midnight: 60 + 420 = 480, with no lunch hour inside. 22:00→14:00 is
        // 120 + 840 = 960, less the lunch hour = 900. 12:30→14:00 is 90, less the 30 minutes
        // inside 12–13 = 60.
        assertEquals(480, CardexStats.duration("23:00", "07:00", true));
        assertEquals(900, CardexStats.duration("22:00", "14:00", true));
        assertEquals(60, CardexStats.duration("12:30", "14:00", true));
        // An empty time, a dash placeholder and equal start and end all give 0, so equal times
        // never count as a full day.
        assertEquals(0, CardexStats.duration("", "14:00", false));
        assertEquals(0, CardexStats.duration("—", "—", false));
        assertEquals(0, CardexStats.duration("08:00", "08:00", false));
    }
}
