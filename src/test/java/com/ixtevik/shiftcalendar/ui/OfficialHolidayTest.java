/*
 * Checks OfficialHoliday on two fronts. The first is which days count as official holidays, from
 * the event pack and from personal events in AppDatabase. The second is the month statistics that
 * calculate derives for the active shift plan. Both tests write straight to the database singleton
 * and then read results back through OfficialHoliday.
 */
package com.ixtevik.shiftcalendar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.CardexRecord;
import com.ixtevik.shiftcalendar.data.ShiftPlan;
import com.ixtevik.shiftcalendar.data.UserEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OfficialHolidayTest {
    /**
     * Builds a personal event for a Persian date; year 0 marks one that repeats every year.
     */
    private static UserEvent event(int year, int month, int day, String title, boolean holiday) {
        UserEvent e = new UserEvent();
        e.year = year;
        e.month = month;
        e.day = day;
        e.title = title;
        e.holiday = holiday;
        return e;
    }

    @Test
    public void packAndPersonalHolidaysAreOfficial() {
        Context app = RuntimeEnvironment.getApplication();
        AppDatabase db = AppDatabase.get(app);
        // Three personal events: a yearly holiday on 5/10, a non-holiday on 1405/5/11, and a
        // holiday-marked event on 1405/5/12 whose title is the day name checked below.
        db.saveUserEvent(event(0, 5, 10, "سالگرد", true));
        db.saveUserEvent(event(1405, 5, 11, "تولد", false));
        db.saveUserEvent(event(1405, 5, 12, "جمعه", true));
        // 1405/11/22 has exactly one reason, and it comes from the event pack, not from the
        // database.
        assertEquals(Collections.singletonList("پیروزی انقلاب اسلامی"), OfficialHoliday.reasons(app, new PersianDate(1405, 11, 22)));
        // Year 0 repeats every year.
        assertTrue(OfficialHoliday.official(app, new PersianDate(1406, 5, 10)));
        assertEquals(Collections.singletonList("سالگرد"), OfficialHoliday.reasons(app, new PersianDate(1406, 5, 10)));
        // Not marked holiday, titled "جمعه", and a plain day.
        assertFalse(OfficialHoliday.official(app, new PersianDate(1405, 5, 11)));
        assertFalse(OfficialHoliday.official(app, new PersianDate(1405, 5, 12)));
        assertFalse(OfficialHoliday.official(app, new PersianDate(1405, 5, 13)));
    }

    @Test
    public void calculateCountsTheActivePlanMonth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppDatabase db = AppDatabase.get(activity);
        ShiftPlan plan = new ShiftPlan();
        plan.company = "شرکت نمونه";
        plan.team = "الف";
        // A four-day cycle anchored on 1405/11/01 gives day n the code at index (n−1) mod 4: 1 D,
        // 2 E, 3 N, 4 O, 5 D, and so on.
        plan.pattern = "D,E,N,O";
        plan.anchorJdn = new PersianDate(1405, 11, 1).toJdn();
        db.activatePlan(db.savePlan(plan));
        CardexRecord leave = new CardexRecord();
        leave.date = "1405/11/05";
        leave.jdn = new PersianDate(1405, 11, 5).toJdn();
        leave.leave = true;
        leave.leaveFullShift = true;
        // A full-shift leave on 11/05, which is a D day in the cycle, so one day shift is
        // excluded.
        db.saveCardex(leave);
        db.saveUserEvent(event(1405, 11, 9, "مناسبت شخصی", true));

        // Bahman 1405 (30 days) starts on a Thursday. Fridays: 2 E, 9 D, 16 O, 23 N, 30 E.
        OfficialHoliday.Stats s = OfficialHoliday.calculate(activity, OfficialHoliday.active(activity), 1405, 11, true);
        assertEquals(7, s.day); // 8 day shifts less the full-day leave on 11/05
        assertEquals(1, s.leaveExcluded);
        // E falls on days 2, 6, … 30, which is 8 days. N falls on 3 … 27 and O on 4 … 28, which is
        // 7 days each, and the O days are what rest counts.
        assertEquals(8, s.evening);
        assertEquals(7, s.night);
        assertEquals(7, s.rest);
        // Of the five Fridays only 16 is an O day, so 4 are counted as worked.
        assertEquals(4, s.fridayWork);
        // 11/09 is a worked Friday and a holiday: Friday work only.
        assertEquals(1, s.overlap);
        // 11/22 (pack holiday, Thursday, E).
        assertEquals(1, s.officialWork);
    }
}
