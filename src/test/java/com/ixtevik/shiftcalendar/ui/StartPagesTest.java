/*
 * Robolectric tests that drive the app's start pages through their real activities on a fixed
 * 411dp by 891dp xxhdpi screen: launch routing, the onboarding form, the month calendar, the
 * four-shift table, the feature hub, a dock tab and the swipe between tabs. Most tests first store
 * an active plan through activePlan, which always uses the eight-day pattern D,D,E,E,N,N,O,O. They
 * then build an activity, read its private fields by reflection and find its views with a
 * recursive walk of the view tree. The application's database and preferences carry state into
 * each page. Touch gestures are followed by idle(), which advances the paused main looper so that
 * settle animations and posted work finish before the assertions run.
 */
package com.ixtevik.shiftcalendar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.AppStart;
import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.core.PersianDigits;
import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.Prefs;
import com.ixtevik.shiftcalendar.data.ShiftPlan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The fixed screen qualifiers give the drag distances a known scale. At xxhdpi, 411dp is about
 * 1233 px, so the 300 to 500 px drags below are measured against that width.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartPagesTest {
    /**
     * Every page in these tests reads and writes the database and preferences reached through this
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured once per test; plans anchored at its JDN start their pattern today.
     */
    private final PersianDate today = PersianDate.todayTehran();

    @Test
    public void launchOpensOnboardingFirstThenTheSavedStartScreenAfterTheWarmUp() throws Exception {
        // WorkManager is set up before the first launch in this test.
        AppStart.initWorkManager(app);
        // With no onboarding flag stored yet, the activity the launch ends on must be the
        // first-run page.
        assertTrue(AppStart.follow(Robolectric.buildActivity(LaunchActivity.class).setup()) instanceof FirstRunActivity);

        // Settings left in the legacy file reach the launch only when it migrates storage first.
        activePlan("پتروشیمی", "A", today.toJdn());
        // commit() writes synchronously, so the flag and the default screen are stored before the
        // second launch reads them.
        app.getSharedPreferences("taghvimeshift_preferences", 0).edit().putBoolean("onboarding_complete", true).putString("default_screen", "four_shift").commit();
        Activity screen = AppStart.follow(Robolectric.buildActivity(LaunchActivity.class).setup());
        // The stored default screen value routes the launch to the four-shift page rather than the
        // month page.
        assertTrue(screen instanceof FourShiftActivity);
        // The tab previews must be ready as soon as the launch returns.
        assertTrue(MainPageSwipe.previewsReady(app));
    }

    @Test
    public void onboardingSavesTheActivePlanAndEndsOnboarding() {
        FirstRunActivity page = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
        // The form's inputs in tree order: company, team, then the comma-separated pattern.
        List<EditText> inputs = views(page.getWindow().getDecorView(), EditText.class);
        inputs.get(0).setText("شرکت نمونه");
        inputs.get(1).setText("B");
        // X is none of the codes D, E, N and O that the second attempt uses. The save is refused,
        // so the flag stays false and no activity starts.
        inputs.get(2).setText("D,X");
        button(page, "ذخیره و شروع").performClick();
        assertFalse(Prefs.onboardingComplete(app));
        assertNull(shadowOf(page).getNextStartedActivity());

        // Lower-case codes and surrounding spaces are accepted and stored trimmed and upper-cased,
        // as the pattern check below shows.
        inputs.get(2).setText(" d,D,e,E,n,N,o,O ");
        button(page, "ذخیره و شروع").performClick();
        ShiftPlan plan = AppDatabase.get(app).activePlan();
        assertEquals("شرکت نمونه", plan.company);
        assertEquals("B", plan.team);
        assertEquals("D,D,E,E,N,N,O,O", plan.pattern);
        // The plan is anchored at the day onboarding ran.
        assertEquals(today.toJdn(), plan.anchorJdn);
        assertTrue(Prefs.onboardingComplete(app));
        // After saving, the form hands back to LaunchActivity and finishes itself.
        assertEquals(LaunchActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void calendarShowsTheMonthWithShiftsHolidaysAndMovesByButtonAndDrag() throws Exception {
        // Today is the pattern's first day: D today, N four days later, D again eight days later.
        activePlan("نیروگاه", "A", today.toJdn());
        MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the first render and any posted layout work finish before the fields are read.
        idle();
        // The selection starts on today.
        assertEquals(today, field(page, "selected"));
        assertTrue(AppStart.visibleTexts(page.getWindow().getDecorView()).contains(PersianDigits.of(today.monthName() + " " + today.year)));
        GridLayout grid = (GridLayout) field(page, "calendarGrid");
        // Grid index of today's cell is the weekday column of the month's first day plus day minus
        // one. If the first falls in column 3, a day value of 10 gives cell 12.
        int at = today.firstOfMonth().dayOfWeek() + today.day - 1;
        // In the pattern, day+8 has today's D again and day+4 has N. The grid holds 42 cells (6
        // rows of 7), so near its end the comparison looks 8 or 4 days back instead.
        int sameShift = at + 8 < 42 ? at + 8 : at - 8, otherShift = at + 4 < 42 ? at + 4 : at - 4;
        assertTrue(String.valueOf(grid.getChildAt(at).getContentDescription()).contains("روزکار"));
        // Cells are compared by the solid colour of their GradientDrawable background.
        assertEquals(fill(grid.getChildAt(at)), fill(grid.getChildAt(sameShift)));
        assertNotEquals(fill(grid.getChildAt(at)), fill(grid.getChildAt(otherShift)));

        // Bahman 22 is a fixed holiday of the bundled pack (1405 and 1406).
        int year = today.month <= 11 ? today.year : today.year + 1;
        // Months to step forward to month 11. From month 8 of the same year, steps is 3; from
        // month 12, the target is the next year and steps is (y+1)*12+11 - (y*12+12) = 11.
        int steps = (year * 12 + 11) - (today.year * 12 + today.month);
        for (int i = 0; i < steps; i++) button(page, "ماه بعد").performClick();
        assertEquals(new PersianDate(year, 11, 1), field(page, "displayedMonth"));
        PersianDate bahman = new PersianDate(year, 11, 22);
        // The 22nd sits 21 cells after the first of the month.
        View holiday = grid.getChildAt(new PersianDate(year, 11, 1).dayOfWeek() + 21);
        assertTrue(String.valueOf(holiday.getContentDescription()).contains("تعطیلی مناسبتی"));
        // A holiday's day number is drawn in bold in the cell's first child.
        assertEquals(Typeface.BOLD, ((TextView) ((LinearLayout) holiday).getChildAt(0)).getTypeface().getStyle());
        // The month's event list is expected to show the holiday with its day in Persian digits.
        assertTrue(String.join("\n", AppStart.visibleTexts(page.getWindow().getDecorView())).contains(PersianDigits.of("22 " + bahman.monthName())));

        // A drag to the right over the grid moves to the next month once the settle animation ends.
        idle();
        int[] xy = new int[2];
        grid.getLocationOnScreen(xy);
        // The drag starts a third across and half way down the grid, so the whole drag stays over
        // the grid.
        float x = xy[0] + grid.getWidth() / 3f, y = xy[1] + grid.getHeight() / 2f;
        // Each event of one gesture shares this down time; event times step forward by 40, 80 and
        // 90 ms.
        long down = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, x + 200, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_MOVE, x + 500, y, 0));
        // Released 500 px right of the start, the drag is expected to move one month forward.
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, x + 500, y, 0));
        idle();
        // The month changes only after idle() lets the settle finish.
        assertEquals(new PersianDate(year, 12, 1), field(page, "displayedMonth"));
    }

    @Test
    public void fourShiftTableListsTheCompanyTeamsWithTheirShifts() throws Exception {
        // Team B is anchored 2 days back ('B' - 'A' = 1, times 2), C 4 days back and D 6 days
        // back. Today they sit at pattern index 2, 4 and 6: E, N and O.
        for (String team : new String[]{"B", "C", "D"}) activePlan("پالایشگاه", team, today.toJdn() - 2 * (team.charAt(0) - 'A'));
        // A is saved last so that its plan is the active one, marked in the header.
        activePlan("پالایشگاه", "A", today.toJdn());
        FourShiftActivity page = Robolectric.buildActivity(FourShiftActivity.class).setup().get();
        List<String> header = AppStart.visibleTexts((View) field(page, "headerHost"));
        assertEquals(List.of("روز", "● A", "B", "C", "D"), header);
        // Rows are indexed by day minus one. The last four cells are the shift names for D, E, N
        // and O, following the anchors above.
        List<String> row = AppStart.visibleTexts(((ViewGroup) field(page, "table")).getChildAt(today.day - 1));
        assertEquals(List.of("روزکار", "عصرکار", "شبکار", "استراحت"), row.subList(row.size() - 4, row.size()));
    }

    @Test
    public void featureHubShowsItsEntries() {
        FeatureHubActivity page = Robolectric.buildActivity(FeatureHubActivity.class).setup().get();
        List<String> texts = AppStart.visibleTexts(page.getWindow().getDecorView());
        // Only presence is checked, so other entries and their order may vary.
        assertTrue(texts.containsAll(List.of("کارهای روزانه", "یادآوری‌ها", "دفترچه یادداشت")));
    }

    @Test
    public void dockTabOpensItsPage() {
        // The main page needs an active plan to render.
        activePlan("بیمارستان", "A", today.toJdn());
        MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View tab = null;
        // The last LinearLayout whose description matches is kept. If none matches, tab stays null
        // and the next line throws.
        for (View v : views(page.getWindow().getDecorView(), LinearLayout.class)) if ("امکانات".contentEquals(String.valueOf(v.getContentDescription()))) tab = v;
        int[] xy = new int[2];
        tab.getLocationOnScreen(xy);
        float x = xy[0] + tab.getWidth() / 2f, y = xy[1] + tab.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A down and an up at the tab's centre 50 ms apart make a tap, dispatched to the tab
        // itself.
        tab.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(FeatureHubActivity.class.getName(), next.getComponent().getClassName());
        // Switching tabs replaces the main page rather than stacking on it.
        assertTrue(page.isFinishing());
    }

    @Test
    public void swipeCommitsOnlyTowardsItsTabAndIgnoresATouchWhileSettling() {
        // The settings tab's first resume captures the preview that slides in behind the swipe.
        Robolectric.buildActivity(GeneralSettingsActivity.class).setup();
        // Runs the settings page's first resume so that its preview exists before the hub is
        // swiped.
        idle();
        FeatureHubActivity page = Robolectric.buildActivity(FeatureHubActivity.class).setup().get();
        idle();
        // The view that moves with the swipe; its translationX is checked below.
        View content = BackDock.pageContent(page);
        int[] xy = new int[2];
        content.getLocationOnScreen(xy);
        // A third of the way down keeps the touch inside the page content.
        float x = xy[0] + content.getWidth() / 2f, y = xy[1] + content.getHeight() / 3f;
        long down = SystemClock.uptimeMillis();
        // Dragged towards settings, then back past the start point by over a quarter width: no change.
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Net movement at release is +400 px, to the side away from settings.
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, x - 300, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_MOVE, x + 400, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, x + 400, y, 0));
        idle();
        // No tab switch happened after the back-and-forth drag.
        assertNull(shadowOf(page).getNextStartedActivity());

        // Released past a quarter width, the page settles; a new touch and drag meanwhile leave it be.
        down += 200;
        // The second gesture's times come 200 ms later, so it does not overlap the first.
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, x - 500, y, 0));
        // Released 500 px towards settings, which is past a quarter of the width.
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x - 500, y, 0));
        // A new touch arrives 10 ms after the release, before the looper has run any settle frame.
        page.dispatchTouchEvent(MotionEvent.obtain(down + 60, down + 60, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(down + 60, down + 80, MotionEvent.ACTION_MOVE, x - 100, y, 0));
        // The page is still at the release point within 1 px: the settle has not advanced and the
        // 100 px drag did not move it.
        assertEquals(-500f, content.getTranslationX(), 1f);
        idle();
        // Once the looper runs, the settle finishes and the settings page starts.
        assertEquals(GeneralSettingsActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Saves a plan with the eight-day pattern and makes it active; the last call wins when a test
     * saves several.
     */
    private void activePlan(String company, String team, long anchorJdn) {
        ShiftPlan plan = new ShiftPlan();
        plan.company = company;
        plan.team = team;
        plan.pattern = "D,D,E,E,N,N,O,O";
        plan.anchorJdn = anchorJdn;
        AppDatabase database = AppDatabase.get(app);
        database.activatePlan(database.savePlan(plan));
    }

    private static void idle() {
        // Ten steps of 100 ms advance the main looper's clock by one second, so animations up to
        // that length and delayed posts run.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the concrete class, not at its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static int fill(View cell) {
        // Throws ClassCastException if the cell background is not a GradientDrawable.
        return ((GradientDrawable) cell.getBackground()).getColor().getDefaultColor();
    }

    private static Button button(Activity page, String text) {
        // Exact text match, first in tree order; a missing label fails the test with its text.
        for (Button b : views(page.getWindow().getDecorView(), Button.class)) if (text.contentEquals(b.getText())) return b;
        throw new AssertionError("No button " + text);
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Depth-first and pre-order, with the root itself included when it matches.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }
}
