/*
 * Robolectric tests of the work-log pages. Before each test a one-code plan makes every day a D
 * shift anchored at today. Tests store CardexRecord rows keyed by today's date string and open
 * CardexActivity, FourShiftActivity, WorkNoteActivity or MainActivity. They click views found by a
 * content-description fragment or an exact label, then check both the stored record and the
 * re-rendered views. Editor and time-picker dialogs are read back through ShadowAlertDialog's
 * latest dialog, so every click that opens one is followed by idle() before the dialog is fetched.
 */
package com.ixtevik.shiftcalendar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.core.PersianDigits;
import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.CardexRecord;
import com.ixtevik.shiftcalendar.data.ShiftPlan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The work-log month and its summary on the calendar, the day editor and the day note, through the real pages. */
@RunWith(RobolectricTestRunner.class)
public class WorkLogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PersianDate today = PersianDate.todayTehran();
    /**
     * Set before each test, once the plan is active.
     */
    private AppDatabase database;

    /** A day shift (07:00-15:00) every day. */
    @Before
    public void activePlan() {
        ShiftPlan plan = new ShiftPlan();
        plan.company = "پالایشگاه";
        plan.team = "الف";
        plan.pattern = "D";
        plan.anchorJdn = today.toJdn();
        database = AppDatabase.get(app);
        database.activatePlan(database.savePlan(plan));
    }

    @Test
    public void monthPageTotalsASavedOvertime() {
        // A fresh row for today; only the fields set after it are stored alongside date and JDN.
        CardexRecord row = row(today);
        row.overtime = true;
        row.overtimeStart = "15:00";
        row.overtimeEnd = "17:30";
        database.saveCardex(row);
        CardexActivity page = Robolectric.buildActivity(CardexActivity.class).setup().get();
        // 15:00 to 17:30 totals 2:30, shown as 02:30 in Persian digits between two U+200E
        // left-to-right marks, which keep the time's direction inside right-to-left text.
        assertEquals("اضافه‌کاری: \u200e" + PersianDigits.of("02:30") + "\u200e", described(page.getWindow().getDecorView(), "اضافه‌کاری: ").get(0).getContentDescription());
    }

    @Test
    public void editorSavesALeaveAndBothTablesRefresh() throws Exception {
        CardexActivity page = Robolectric.buildActivity(CardexActivity.class).setup().get();
        // There is one leave cell per day in day order, so index day minus one is today's.
        described(page.getWindow().getDecorView(), "مرخصی؛").get(today.day - 1).performClick();
        idle();
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        // The second checkbox starts ticked; saving with it gives a full-shift leave.
        assertTrue(views(editor.getWindow().getDecorView(), CheckBox.class).get(1).isChecked());
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(editor.isShowing());
        CardexRecord saved = database.cardex(today.toString());
        assertTrue(saved.leave && saved.leaveFullShift);
        // A full-shift leave takes the D shift's 07:00 to 15:00, which totals 08:00 as checked
        // below.
        assertEquals("07:00", saved.leaveStart);
        assertEquals("15:00", saved.leaveEnd);
        // Exactly one day of the month shows the leave mark.
        assertEquals(1, described(page.getWindow().getDecorView(), "مرخصی ثبت شده").size());
        assertEquals("مرخصی: \u200e" + PersianDigits.of("08:00") + "\u200e", described(page.getWindow().getDecorView(), "مرخصی: ").get(0).getContentDescription());

        // The four-shift table's day tap opens the same editor by reflection and re-renders on save.
        FourShiftActivity four = Robolectric.buildActivity(FourShiftActivity.class).setup().get();
        // Rows are indexed by day minus one, as in the cardex page.
        LinearLayout table = (LinearLayout) field(four, "table");
        table.getChildAt(today.day - 1).performClick();
        idle();
        AlertDialog fourEditor = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog, not the one already dismissed above.
        assertTrue(fourEditor != editor && fourEditor.isShowing());
        text(fourEditor.getWindow().getDecorView(), "تعویض").performClick();
        fourEditor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        saved = database.cardex(today.toString());
        assertTrue(saved.swap && !saved.leave);
        // Saving a swap clears today's leave, and the stored swapped code for this D day is E.
        assertEquals("E", saved.swapCode);
        assertFalse(described(table.getChildAt(today.day - 1), "تعویض شیفت ثبت شده").isEmpty());
    }

    @Test
    public void notePageSavesTheNoteTheRowThenMarks() {
        // The controller is kept so that the page can be paused and resumed after the note is
        // saved.
        ActivityController<CardexActivity> controller = Robolectric.buildActivity(CardexActivity.class).setup();
        CardexActivity page = controller.get();
        described(page.getWindow().getDecorView(), "یادداشت؛").get(today.day - 1).performClick();
        // The note cell starts WorkNoteActivity; that intent then builds the note page, so
        // whatever the cardex page put in it reaches the page.
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(WorkNoteActivity.class.getName(), opened.getComponent().getClassName());
        WorkNoteActivity note = Robolectric.buildActivity(WorkNoteActivity.class, opened).setup().get();
        // Surrounding spaces are trimmed before saving.
        views(note.getWindow().getDecorView(), EditText.class).get(0).setText("  تحویل ابزار  ");
        button(note.getWindow().getDecorView(), "ذخیره یادداشت").performClick();
        assertTrue(note.isFinishing());
        assertEquals("تحویل ابزار", database.cardex(today.toString()).note);

        // The mark appears only after the cardex page resumes.
        controller.pause().resume();
        assertEquals(1, described(page.getWindow().getDecorView(), "یادداشت ثبت شده").size());
    }

    /** An hourly part needs both times; saving one part clears the other parts and keeps the note. */
    @Test
    public void hourlyRestNeedsTimesAndReplacesASwap() {
        // Today starts with a note and a swap to N, to show what an hourly rest keeps and what it
        // clears.
        CardexRecord row = row(today);
        row.note = "n";
        row.swap = true;
        row.swapCode = "N";
        database.saveCardex(row);
        CardexActivity page = Robolectric.buildActivity(CardexActivity.class).setup().get();
        described(page.getWindow().getDecorView(), "استراحت؛").get(today.day - 1).performClick();
        idle();
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        View form = editor.getWindow().getDecorView();
        // Unticking the first checkbox makes the rest hourly. Saving without times is refused: the
        // dialog stays open, a toast asks for both times and the stored swap is untouched.
        views(form, CheckBox.class).get(0).setChecked(false);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(editor.isShowing());
        assertEquals("ساعت شروع و پایان را انتخاب کنید", ShadowToast.getTextOfLatestToast());
        assertTrue(database.cardex(today.toString()).swap);

        // Picks 09:00 and 11:00 through the two time buttons.
        pickTime(form, "از —", "09");
        pickTime(form, "تا —", "11");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CardexRecord saved = database.cardex(today.toString());
        assertTrue(saved.rest && !saved.restFullShift && !saved.swap);
        assertEquals("09:00", saved.restStart);
        assertEquals("11:00", saved.restEnd);
        // The swap code is cleared to an empty string along with the swap flag.
        assertEquals("", saved.swapCode);
        assertEquals("n", saved.note);
    }

    /** Opens the time picker from the button, types the hour and confirms. */
    @Test
    public void calendarShowsTheWorkLogSummaryWithItsTodayButton() throws Exception {
        CardexRecord row = row(today);
        row.overtime = true;
        row.overtimeStart = "15:00";
        row.overtimeEnd = "17:30";
        database.saveCardex(row);
        MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = page.getWindow().getDecorView();
        // text() throws when no match exists, so these two calls check presence.
        text(root, "گزارش کارکرد");
        // The calendar summary writes 2:30 without the leading zero that the month page shows.
        text(root, PersianDigits.of("2:30"));
        // Moving away from today's month shows the today button; tapping it brings the selection
        // back and hides it.
        button(root, "ماه بعد").performClick();
        Button todayButton = button(root, "⌖ امروز");
        assertEquals(View.VISIBLE, todayButton.getVisibility());
        todayButton.performClick();
        assertEquals(today, field(page, "selected"));
        assertEquals(View.GONE, todayButton.getVisibility());
    }

    private void pickTime(View form, String label, String hour) {
        // The label goes through PersianDigits.of in button(), so it matches the Persian-digit
        // text.
        button(form, label).performClick();
        idle();
        // getLatestDialog, not getLatestAlertDialog, so the picker is found whatever Dialog
        // subclass it is.
        View picker = ShadowAlertDialog.getLatestDialog().getWindow().getDecorView();
        // First input is the hour and second the minutes, set to 00.
        EditText hourInput = views(picker, EditText.class).get(0);
        hourInput.setText(hour);
        views(picker, EditText.class).get(1).setText("00");
        text(picker, "تأیید ساعت").performClick();
    }

    private static CardexRecord row(PersianDate date) {
        CardexRecord row = new CardexRecord();
        row.date = date.toString();
        // The date string is the key that database.cardex looks rows up by.
        row.jdn = date.toJdn();
        return row;
    }

    private static void idle() {
        // Runs only the main-looper tasks already due, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static List<View> described(View root, String part) {
        // Collects every view whose description contains the fragment, skipping views with none.
        List<View> out = new ArrayList<>();
        for (View v : views(root, View.class))
            if (v.getContentDescription() != null && v.getContentDescription().toString().contains(part)) out.add(v);
        return out;
    }

    private static Button button(View root, String label) {
        // Labels written with Latin digits still match buttons that show Persian digits.
        for (Button b : views(root, Button.class)) if (PersianDigits.of(label).contentEquals(b.getText())) return b;
        throw new AssertionError("No button " + label);
    }

    private static TextView text(View root, String label) {
        // Exact match on the label as given, first in tree order.
        for (TextView t : views(root, TextView.class)) if (label.contentEquals(t.getText())) return t;
        throw new AssertionError("No text " + label);
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Depth-first and pre-order, with the root included.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }
}
