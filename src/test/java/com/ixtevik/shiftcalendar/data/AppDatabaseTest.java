/*
 * Robolectric tests of AppDatabase, the app's SQLite store, cover three areas. The first is shift
 * plans with one active plan. The second is work-log (cardex) rows keyed by date and read by an
 * inclusive JDN range. The third is personal events and colleagues. Before each test the singleton
 * is closed and cleared, so the database opens against that test's application. The plan and row
 * helpers and resetSingleton are static and package-visible, and BackupServiceTest reuses them to
 * seed and reset the same store.
 */
package com.ixtevik.shiftcalendar.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AppDatabase db;

    /** Each test has its own application, so the singleton must not outlive it. */
    public static void resetSingleton() throws Exception {
        // The private static field "instance" holds the singleton that AppDatabase.get returns.
        Field field = AppDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        AppDatabase old = (AppDatabase) field.get(null);
        // The old instance was opened with an earlier test's application, so it is closed before
        // the reference is dropped. The next get then builds a new one.
        if (old != null) old.close();
        field.set(null, null);
    }

    @Before
    public void freshDatabase() throws Exception {
        resetSingleton();
        db = AppDatabase.get(context);
    }

    /**
     * Company and the eight-step pattern are fixed here, so plans differ only in team and anchor
     * day.
     */
    static ShiftPlan plan(String team, long anchor) {
        ShiftPlan p = new ShiftPlan();
        p.company = "پالایشگاه";
        p.team = team;
        p.pattern = "D,D,E,E,N,N,O,O";
        p.anchorJdn = anchor;
        return p;
    }

    /**
     * Only date and jdn are set; every flag and text field keeps its default, which makes a plain
     * row with no events.
     */
    static CardexRecord row(String date, long jdn) {
        CardexRecord r = new CardexRecord();
        r.date = date;
        r.jdn = jdn;
        return r;
    }

    @Test
    public void plansKeepOneActive() {
        assertNull(db.activePlan());
        long a = db.savePlan(plan("الف", 2460390));
        long b = db.savePlan(plan("ب", 2460392));
        // Ids are positive and grow in insert order.
        assertTrue(a > 0 && b > a);
        db.activatePlan(b);
        assertEquals(b, db.activePlan().id);
        // Activating a switches the active plan away from b, so activation moves a single active
        // mark and does not add a second one.
        db.activatePlan(a);
        ShiftPlan active = db.activePlan();
        assertEquals(a, active.id);
        assertEquals("الف", active.team);
        assertEquals("D,D,E,E,N,N,O,O", active.pattern);
        assertEquals(2460390, active.anchorJdn);

        ShiftPlan edited = db.plans().get(1);
        edited.team = "ج";
        assertEquals(b, db.savePlan(edited));
        assertEquals("ج", db.plans().get(1).team);
        assertEquals(2, db.plans().size());
        db.deletePlan(a);
        // Deleting the active plan leaves no plan active; the remaining plan is not promoted.
        assertNull(db.activePlan());
        assertEquals(1, db.plans().size());
    }

    @Test
    public void workLogBatchIsReadByJdnRangeAndDate() {
        CardexRecord leave = row("1403/01/02", 2460391);
        leave.leave = true;
        leave.leaveFullShift = true;
        leave.leaveStart = "07:00";
        leave.leaveEnd = "15:00";
        leave.note = "یادداشت";
        CardexRecord overtime = row("1403/01/01", 2460390);
        overtime.overtime = true;
        overtime.overtimeCode = "E";
        overtime.overtimeStart = "15:00";
        overtime.overtimeEnd = "19:00";
        overtime.overtimeType = "عادی";
        // The batch is saved out of date order and includes a bare row at 2460394, which falls
        // outside the range read below.
        db.saveCardexBatch(Arrays.asList(leave, overtime, row("1403/01/05", 2460394)));

        // Both bounds are inclusive and rows come in date order.
        List<CardexRecord> rows = db.cardexBetween(2460390, 2460391);
        assertEquals(2, rows.size());
        assertEquals("1403/01/01", rows.get(0).date);
        assertEquals("19:00", rows.get(0).overtimeEnd);
        assertEquals("عادی", rows.get(0).overtimeType);
        CardexRecord read = db.cardex("1403/01/02");
        assertTrue(read.leave && read.leaveFullShift && !read.rest);
        assertEquals("15:00", read.leaveEnd);
        assertEquals("یادداشت", read.note);
        // A text field that was never set reads back as "" rather than null, and a date with no
        // row gives null.
        assertEquals("", read.swapCode);
        assertNull(db.cardex("1403/01/03"));

        // Saving a date again replaces its row.
        read.clearOperational();
        db.saveCardex(read);
        CardexRecord cleared = db.cardex("1403/01/02");
        // clearOperational empties the leave fields but keeps the note.
        assertTrue(!cleared.leave && cleared.leaveEnd.isEmpty());
        assertEquals("یادداشت", cleared.note);
        // The open range 0..Long.MAX_VALUE returns all rows. The count of 3 shows that re-saving
        // 1403/01/02 replaced the row rather than adding one.
        assertEquals(3, db.cardexBetween(0, Long.MAX_VALUE).size());
    }

    @Test
    public void personalEventsAndColleaguesRoundTrip() {
        UserEvent event = new UserEvent();
        event.month = 7;
        event.day = 12;
        event.title = "سالگرد";
        event.holiday = true;
        db.saveUserEvent(event);
        UserEvent read = db.allUserEvents().get(0);
        // saveUserEvent writes the generated eventId back into the saved object, and a year that
        // was never set reads back as 0.
        assertEquals(event.eventId, read.eventId);
        assertEquals(0, read.year);
        assertEquals("سالگرد", read.title);
        assertTrue(read.holiday);
        db.deleteUserEvent(read.eventId);
        assertTrue(db.allUserEvents().isEmpty());

        Colleague colleague = new Colleague();
        colleague.name = "مریم";
        colleague.mobile1 = "09120000000";
        db.saveColleague(colleague);
        // Inserting a colleague fills in its id. The second save with that id updates the row, so
        // only one colleague exists afterwards, and unset fields such as phone read back as "".
        assertTrue(colleague.id > 0);
        colleague.team = "ب";
        db.saveColleague(colleague);
        List<Colleague> all = db.colleagues();
        assertEquals(1, all.size());
        assertEquals("ب", all.get(0).team);
        assertEquals("09120000000", all.get(0).mobile1);
        assertEquals("", all.get(0).phone);
        db.deleteColleague(colleague.id);
        assertTrue(db.colleagues().isEmpty());
    }
}
