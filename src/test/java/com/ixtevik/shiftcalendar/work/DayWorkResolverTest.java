/*
 * Tests how DayWorkResolver turns a three-day D,N,O plan and one CardexRecord row (hourly or whole
 * leave, full rest, a swap or overtime) into a State. It also tests how
 * ReminderScheduler.remindersForDay and PremiumWorkPolicy read that State. Each test resolves a
 * date of the cycle and checks the row's mode, the worked minutes and the Tehran epoch times, then
 * the reminders built from the State. The Tehran zone is passed wherever a method takes one.
 */
package com.ixtevik.shiftcalendar.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.data.CardexRecord;
import com.ixtevik.shiftcalendar.data.ShiftPlan;
import com.ixtevik.shiftcalendar.reminder.ReminderScheduler;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DayWorkResolverTest {
    private static final TimeZone TEHRAN = TimeZone.getTimeZone("Asia/Tehran");
    /** 1405/09/25 = 2026-12-16; 07:00 and 23:00 Tehran (UTC+3:30) as epoch ms. */
    private static final long DAY_07_00 = 1797391800000L, DAY_23_00 = 1797449400000L;
    /**
     * Expected epochs are built as DAY_07_00 or DAY_23_00 plus whole multiples of this.
     */
    private static final long HOUR = 3_600_000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final PersianDate day = new PersianDate(1405, 9, 25);
    /**
     * The plan's anchor puts D on day, so the cycle gives day a D shift, nightDay an N shift and
     * restDay the O code.
     */
    private final PersianDate nightDay = day.plusDays(1), restDay = day.plusDays(2);
    private final ShiftPlan plan = plan();

    private static ShiftPlan plan() {
        ShiftPlan p = new ShiftPlan();
        p.company = "پالایشگاه";
        p.team = "الف";
        p.pattern = "D,N,O";
        p.anchorJdn = new PersianDate(1405, 9, 25).toJdn();
        return p;
    }

    /**
     * Only noPlanGivesNoShiftAndNoOvertime bypasses this helper, so that it can pass a null plan.
     */
    private DayWorkResolver.State resolve(PersianDate date, CardexRecord row) {
        return DayWorkResolver.resolve(context, date, plan, row);
    }

    @Test
    public void hourlyLeaveMovesTheShiftReminderToItsEnd() {
        CardexRecord row = new CardexRecord();
        row.leave = true;
        row.leaveStart = "07:00";
        row.leaveEnd = "09:00";
        DayWorkResolver.State state = resolve(day, row);
        // Mode codes in these tests: 0 for no row, 1 for full rest, 2 for leave, 3 for a swap and
        // 4 for overtime.
        assertEquals(2, DayWorkResolver.mode(row));
        assertTrue(state.isHourlyAbsence());
        assertFalse(state.shiftSuppressed);
        // The leave from 07:00 to 09:00 removes 120 minutes, leaving 360.
        assertEquals(360, state.baseWorkedMinutes());
        assertEquals(DAY_07_00, state.shiftStartEpoch(null, TEHRAN));

        List<ReminderScheduler.NextReminder> reminders =
                ReminderScheduler.remindersForDay(state, TEHRAN, 15, Long.MIN_VALUE / 4, true);
        assertEquals(1, reminders.size());
        ReminderScheduler.NextReminder shift = reminders.get(0);
        assertEquals(ReminderScheduler.KIND_SHIFT, shift.kind);
        // Lead 15 and leave end 09:00 give 07:00 + 2 h − 15 min = 08:45 Tehran, while the shift
        // start itself stays at 07:00.
        assertEquals(DAY_07_00 + 2 * HOUR - 15 * 60_000L, shift.triggerAtMillis);
        assertEquals("09:00", shift.shiftTime);
        assertTrue(shift.message, shift.message.startsWith("مرخصی ساعتی تا ساعت 09:00"));
    }

    @Test
    public void fullRestAndLeaveCancelTheShift() {
        // A plain D day with no row is premium-eligible; a null State is not.
        assertTrue(PremiumWorkPolicy.scheduledPremiumDayEligible(resolve(day, null)));
        assertFalse(PremiumWorkPolicy.scheduledPremiumDayEligible(null));

        CardexRecord rest = new CardexRecord();
        rest.rest = true;
        rest.restFullShift = true;
        CardexRecord leave = new CardexRecord();
        // A leave start with no end makes a whole-day leave, as absenceTitle below confirms.
        leave.leave = true;
        leave.leaveStart = "07:00";
        for (CardexRecord row : new CardexRecord[]{rest, leave}) {
            DayWorkResolver.State state = resolve(day, row);
            assertTrue(state.shiftSuppressed);
            assertFalse(state.shouldScheduleShift());
            assertFalse(PremiumWorkPolicy.scheduledPremiumDayEligible(state));
            assertTrue(ReminderScheduler.remindersForDay(state, TEHRAN, 0, Long.MIN_VALUE / 4, true).isEmpty());
        }
        assertEquals(1, DayWorkResolver.mode(rest));
        assertEquals("استراحت روزانه", resolve(day, rest).absenceTitle());
        assertEquals("مرخصی روزانه", resolve(day, leave).absenceTitle());
    }

    @Test
    public void swapAndHourlyLeaveFollowANightShiftPastMidnight() {
        CardexRecord swap = new CardexRecord();
        swap.swap = true;
        swap.swapCode = "n";
        DayWorkResolver.State swapped = resolve(day, swap);
        assertEquals(3, DayWorkResolver.mode(swap));
        assertTrue(swapped.swapApplied);
        assertEquals("N", swapped.effectiveCode);
        assertEquals("D", swapped.baseProfile.code);
        // The swapped N shift starts at 23:00 on the same date, 16 hours after DAY_07_00.
        assertEquals(DAY_23_00, swapped.shiftStartEpoch(null, TEHRAN));
        assertEquals(480, swapped.baseWorkedMinutes());

        swap.swapCode = "D";
        // Swapping to the code the plan already gives that day is not applied.
        assertFalse(resolve(day, swap).swapApplied);

        CardexRecord leave = new CardexRecord();
        leave.leave = true;
        leave.leaveStart = "05:00";
        leave.leaveEnd = "07:00";
        DayWorkResolver.State night = resolve(nightDay, leave);
        assertEquals(360, night.baseWorkedMinutes());
        // The leave covers 05:00 to 07:00, the end of the shift past midnight, so the reminder
        // keeps the shift start: 23:00 on nightDay, one day after DAY_23_00.
        assertFalse(night.reminderStartsAfterAbsence());
        assertEquals(DAY_23_00 + 24 * HOUR, night.shiftReminderStartEpoch(null, TEHRAN));
    }

    @Test
    public void overtimeSitsBeforeOrAfterTheShiftItTouches() {
        // Day overtime after the night shift: 07:00-15:00 of the next day.
        CardexRecord after = new CardexRecord();
        after.overtime = true;
        after.overtimeCode = "D";
        DayWorkResolver.State night = resolve(nightDay, after);
        assertEquals(4, DayWorkResolver.mode(after));
        assertTrue(night.hasOvertime);
        assertEquals(420, night.overtimeStartMinute);
        assertEquals(900, night.overtimeEndMinute);
        // The night shift of nightDay runs past midnight, so the overtime that follows it is dated
        // restDay.
        assertEquals(restDay, night.overtimeStartDate(TEHRAN));
        assertTrue(night.overtimeContinuesWork(null, TEHRAN));
        assertFalse(night.overtimeEndsAtOwnShiftStart(null, TEHRAN));
        List<ReminderScheduler.NextReminder> reminders =
                ReminderScheduler.remindersForDay(night, TEHRAN, 0, Long.MIN_VALUE / 4, true);
        assertEquals(2, reminders.size());
        assertEquals("اضافه‌کاری — ادامه حضور", reminders.get(1).title);
        // 07:00 on restDay is two days after DAY_07_00, and the lead here is zero.
        assertEquals(DAY_07_00 + 48 * HOUR, reminders.get(1).triggerAtMillis);

        // Night overtime ending at the day shift's start began the evening before.
        CardexRecord before = new CardexRecord();
        before.overtime = true;
        before.overtimeCode = "N";
        DayWorkResolver.State dayShift = resolve(day, before);
        assertTrue(dayShift.overtimeEndsAtOwnShiftStart(null, TEHRAN));
        assertEquals(day.plusDays(-1), dayShift.overtimeStartDate(TEHRAN));
        // The night span crosses midnight, so durationMinutes must count across it to give 480.
        assertEquals(480, DayWorkResolver.durationMinutes(dayShift.overtimeStartMinute, dayShift.overtimeEndMinute));

        // Hours on a rest day stay on that day.
        CardexRecord hours = new CardexRecord();
        hours.overtime = true;
        hours.overtimeStart = "10:00";
        hours.overtimeEnd = "14:00";
        // With no shift on restDay, there is no work for these hours to continue.
        DayWorkResolver.State rest = resolve(restDay, hours);
        assertEquals("ساعتی", rest.overtimeTitle());
        assertEquals(restDay, rest.overtimeStartDate(TEHRAN));
        assertFalse(rest.overtimeContinuesWork(null, TEHRAN));
        assertEquals("", OvertimePolicy.typeTitle(null));
    }

    @Test
    public void noPlanGivesNoShiftAndNoOvertime() {
        CardexRecord row = new CardexRecord();
        row.overtime = true;
        row.overtimeStart = "10:00";
        row.overtimeEnd = "14:00";
        // With a null plan the row's overtime hours are ignored, so hasOvertime stays false.
        DayWorkResolver.State state = DayWorkResolver.resolve(context, day, null, row);
        assertNull(state.baseProfile);
        assertFalse(state.hasOvertime);
        assertFalse(state.shouldScheduleShift());
        assertTrue(ReminderScheduler.remindersForDay(state, TEHRAN, 0, Long.MIN_VALUE / 4, true).isEmpty());
        assertEquals(0, DayWorkResolver.mode(null));
    }
}
