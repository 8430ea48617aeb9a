/*
 * Shows a six-week month grid and a card for one chosen day, both driven by two fields: selected,
 * the chosen day, and displayedMonth, the first day of the month in view. Every way of moving,
 * whether month buttons, the date picker, a tapped cell or the today path through refresh, sets
 * those two fields and then calls renderMonth. renderMonth refills the cells from the active plan,
 * the work-log rows of the 42 shown days and the holiday lookups. It then passes the plan and the
 * selected day's row to renderSelectedDay. buildUi must run before any render, because renderMonth
 * does nothing until calendarGrid exists.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.core.Event;
import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.core.PersianDigits;
import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.CardexRecord;
import com.ixtevik.shiftcalendar.data.ShiftPlan;
import com.ixtevik.shiftcalendar.data.ShiftPreferences;
import com.ixtevik.shiftcalendar.data.UserEvent;
import com.ixtevik.shiftcalendar.events.EventRepository;
import com.ixtevik.shiftcalendar.work.DayWorkResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Month calendar (tab 1). The 42 day cells are built once and refilled by renderMonth, so a month
 * change draws without a new layout pass (CalendarDrag captures the grid right after changeMonth).
 * CalendarDrag, HolidayCalendar and GregorianDay read calendarGrid, selected and displayedMonth and
 * call changeMonth and renderMonth by reflection.
 */
public final class MainActivity extends BaseActivity {
    /**
     * Six full weeks of seven days. The arrays below share one index: row i / 7 and column i % 7.
     */
    private static final int CELLS = 42;
    /**
     * Column headers in grid order. Index 6 is the column where dayOfWeek() is 6, the same day
     * renderMonth always paints in the HOLIDAY colour.
     */
    private static final String[] WEEKDAYS = {"ش", "ی", "د", "س", "چ", "پ", "ج"};
    /**
     * Text colour of the index-6 header and of every red day label.
     */
    private static final int HOLIDAY = 0xFFC84A54;

    /**
     * Source of the active plan, the work-log rows and the personal events read on each render.
     */
    private AppDatabase database;
    private GridLayout calendarGrid;
    private PersianDate selected = PersianDate.todayTehran();
    /** Always the first day of the shown month. */
    private PersianDate displayedMonth = selected.firstOfMonth();
    /**
     * cells and labels are filled once in buildUi, and days is refilled by each renderMonth. A
     * cell's click listener reads days at its own index, so a tap always selects the date from the
     * latest render.
     */
    private final LinearLayout[] cells = new LinearLayout[CELLS];
    private final TextView[] labels = new TextView[CELLS];
    private final PersianDate[] days = new PersianDate[CELLS];
    /**
     * Refilled on every render. cardexText and selectedButton are also passed to
     * AutoCardex.status, which may change them.
     */
    private TextView planTitle, monthTitle, dayShift, dayEvents, cardexText;
    /**
     * Shows the selected date in long form. Tapping it opens the same picker as the month title.
     */
    private Button selectedButton;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Set before the first render: onResume runs after onCreate, and renderMonth reads the
        // plan and work-log rows from here.
        database = AppDatabase.get(this);
        buildUi();
        CalendarEntryReset.top(this);
    }

    /** Rebuilt on every resume, so plan, shift-type and work-log edits made elsewhere show. */
    @Override protected void onResume() {
        super.onResume();
        renderMonth();
    }

    @Override protected void onPause() {
        super.onPause();
        CalendarDrag.onPause(this);
    }

    /** The month drag sees every touch first; the page swipe then skips touches on the grid. */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // A true result means the drag consumed the event, so neither the child views nor the page
        // swipe receive it.
        if (CalendarDrag.handle(this, ev)) return true;
        return super.dispatchTouchEvent(ev);
    }

    @Override protected View mainPageSwipeExcludedView() {
        return calendarGrid;
    }

    /**
     * Builds the whole tree once, top to bottom: toolbar, plan banner, month navigation, then a
     * scrolling area with the weekday row, the grid and the selected-day card. Every view field is
     * non-null afterwards, which both render methods rely on.
     */
    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.SURFACE);
        root.addView(Ui.toolbar(this, "تقویم شیفت", false));

        planTitle = Ui.title(this, "", 14.5f); planTitle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); planTitle.setSingleLine(true);
        planTitle.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        planTitle.setBackground(Ui.roundedStroke(Ui.CARD, Ui.SECONDARY, 16, this));
        root.addView(planTitle, Ui.margins(this, MATCH_PARENT, Ui.dp(this, 44), 10, 6, 10, 2));

        // With right-to-left direction the first child added goes rightmost, so prev sits on the
        // right and next on the left.
        LinearLayout nav = new LinearLayout(this); nav.setOrientation(LinearLayout.HORIZONTAL); nav.setGravity(Gravity.CENTER); nav.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        nav.setBackground(Ui.roundedStroke(Ui.SURFACE_ALT, Ui.BORDER, 12, this));
        Button prev = Ui.tonalButton(this, "ماه قبل"); prev.setOnClickListener(v -> changeMonth(-1));
        Button next = Ui.tonalButton(this, "ماه بعد"); next.setOnClickListener(v -> changeMonth(1));
        monthTitle = Ui.title(this, "", 18f); monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setContentDescription("انتخاب تاریخ");
        // A picked date becomes the selection and its month is shown.
        monthTitle.setOnClickListener(v -> PersianDatePicker.show(this, selected, picked -> {
            selected = picked;
            displayedMonth = picked.firstOfMonth();
            MonthStep.reset(this);
            renderMonth();
        }));
        nav.addView(prev, new LinearLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 42)));
        nav.addView(monthTitle, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1f));
        nav.addView(next, new LinearLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 42)));
        root.addView(nav, Ui.margins(this, MATCH_PARENT, Ui.dp(this, 46), 10, 4, 10, 2));

        // The scroll gets height 0 and weight 1, taking whatever height the toolbar, banner and
        // navigation leave. fillViewport stretches short content to that height.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 16));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));


        LinearLayout week = new LinearLayout(this); week.setOrientation(LinearLayout.HORIZONTAL); week.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Seven equal headers (width 0, weight 1) line up with the grid's seven weighted columns.
        // Both run right to left, so index 0 sits on the right.
        for (int i = 0; i < 7; i++) {
            TextView name = Ui.text(this, WEEKDAYS[i], 13f, i == 6 ? HOLIDAY : Ui.MUTED); name.setGravity(Gravity.CENTER); name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            week.addView(name, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        }
        content.addView(week, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 28)));

        // The grid has its own parent, where HolidayCalendar.month appends the month's holidays.
        LinearLayout gridBox = new LinearLayout(this); gridBox.setOrientation(LinearLayout.VERTICAL);
        // Right to left as well, so cell 0, the first shown day, is at the top right under
        // WEEKDAYS[0].
        calendarGrid = new GridLayout(this); calendarGrid.setColumnCount(7); calendarGrid.setRowCount(6);
        calendarGrid.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); calendarGrid.setBackgroundColor(Ui.SURFACE);
        for (int i = 0; i < CELLS; i++) {
            // Copied to a final local so each listener keeps its own slot and reads days[index] at
            // click time.
            final int index = i;
            LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER);
            // Fixed label sizes let new text draw at once, without waiting for a layout pass.
            TextView label = Ui.text(this, "", 17f, Ui.TEXT); label.setGravity(Gravity.CENTER); label.setSingleLine(true); label.setIncludeFontPadding(false);
            cell.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
            cell.setOnClickListener(v -> selectDay(days[index]));
            // For example, i = 9 goes to row 1, column 2. Width 0 with column weight 1 splits each
            // row evenly, and the fixed 60 dp height keeps the six rows the same size every month.
            GridLayout.LayoutParams p = new GridLayout.LayoutParams(GridLayout.spec(i / 7), GridLayout.spec(i % 7, 1f));
            p.width = 0; p.height = Ui.dp(this, 60);
            p.setMargins(Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2));
            calendarGrid.addView(cell, p);
            cells[i] = cell; labels[i] = label;
        }
        gridBox.addView(calendarGrid, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        content.addView(gridBox, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout card = Ui.card(this);
        // performClick reuses the title's listener, so both open the picker on the current
        // selection.
        selectedButton = Ui.tonalButton(this, ""); selectedButton.setOnClickListener(v -> monthTitle.performClick());
        dayShift = Ui.text(this, "", 14.5f, Ui.TEXT);
        dayEvents = Ui.text(this, "", 13.5f, Ui.MUTED);
        card.addView(Ui.eyebrow(this, "روز انتخاب‌شده"));
        card.addView(selectedButton, Ui.margins(this, MATCH_PARENT, Ui.dp(this, 44), 0, 4, 0, 4));
        card.addView(dayShift, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 2, 0, 2));
        card.addView(dayEvents, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 2, 0, 0));
        // AutoCardex hides this line and puts the work-log summary after it.
        cardexText = Ui.text(this, "کارکرد", 13.5f, Ui.MUTED);
        card.addView(cardexText, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 2, 0, 0));
        content.addView(card, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 2, 8, 2, 4));
        setContentView(root);
    }

    /** Moves the selection by whole months (MonthStep keeps the chosen day) and shows its month. */
    private void changeMonth(int delta) {
        // MonthStep.next returns Object, which is cast back here. displayedMonth then follows the
        // new selection, so a step always shows the selected day's month.
        selected = (PersianDate) MonthStep.next(this, selected, delta);
        displayedMonth = selected.firstOfMonth();
        renderMonth();
    }

    /** A day of a neighbouring month also brings that month into view. */
    private void selectDay(PersianDate day) {
        // days holds null until the first renderMonth fills it, so an early tap is ignored.
        if (day == null) return;
        selected = day;
        displayedMonth = day.firstOfMonth();
        MonthStep.reset(this);
        renderMonth();
    }

    /**
     * Refills the cells for displayedMonth: the week starts on Saturday, and the days of the
     * neighbouring months that fill the six rows are faded.
     */
    private void renderMonth() {
        // Nothing to draw until buildUi has created the views.
        if (calendarGrid == null) return;
        // Read on each render, so a plan changed elsewhere shows on resume. A null plan means no
        // cell gets a shift colour or profile.
        ShiftPlan plan = database.activePlan();
        planTitle.setText(plan == null ? "الگوی کاری فعالی ثبت نشده است" : "الگوی فعال: " + plan.displayName());
        monthTitle.setText(PersianDigits.of(displayedMonth.monthName() + " " + displayedMonth.year));
        PersianDate today = PersianDate.todayTehran();
        // Steps back to the grid's first day. If the month's first day has dayOfWeek 3, the grid
        // starts three days earlier, which puts the first of the month in column 3.
        PersianDate first = displayedMonth.plusDays(-displayedMonth.dayOfWeek());
        // Work-log rows for all 42 shown days come from one query over their Julian day range.
        // They are keyed by the date's string form, so cells look them up with day.toString().
        // Rows without a date are dropped, and a later row for the same date replaces an earlier
        // one.
        Map<String, CardexRecord> records = new HashMap<>();
        for (CardexRecord r : database.cardexBetween(first.toJdn(), first.plusDays(CELLS - 1).toJdn()))
            if (r != null && r.date != null) records.put(r.date, r);
        for (int i = 0; i < CELLS; i++) {
            PersianDate day = first.plusDays(i);
            days[i] = day;
            LinearLayout cell = cells[i];
            TextView label = labels[i];
            boolean inMonth = day.year == displayedMonth.year && day.month == displayedMonth.month;
            ShiftPreferences.Profile profile = null;
            // DayWorkResolver merges the plan's day with that day's work-log row, or with null
            // when there is none. A logged change therefore alters the cell's colour too.
            if (plan != null) profile = DayWorkResolver.resolve(this, day, plan, records.get(day.toString())).effectiveProfile;
            // Fridays are red in every cell, faded ones included. Official holidays are looked up
            // only for days of the shown month.
            boolean red = day.dayOfWeek() == 6 || (inMonth && OfficialHoliday.official(this, day));
            // Cells are reused: text, typeface and descriptions left by the last month are reset.
            label.setText(PersianDigits.of(String.valueOf(day.day)));
            label.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            label.setTextColor(red ? HOLIDAY : Ui.TEXT);
            label.setContentDescription(null);
            // mix at 34 moves the card colour about a third of the way toward the shift colour.
            // For example, a red channel of 200 over 250 gives (200*34 + 250*66) / 100 = 233.
            int fill = profile == null ? Ui.CARD : mix(profile.color, Ui.CARD, 34);
            int stroke = profile == null ? Ui.BORDER : profile.color;
            GradientDrawable bg = new GradientDrawable(); bg.setColor(fill); bg.setCornerRadius(Ui.dp(this, 11));
            // Selection outranks today, and today outranks the shift border. Only one stroke is
            // drawn per cell.
            if (day.equals(selected)) bg.setStroke(Ui.dp(this, 3), Ui.PRIMARY_DARK);
            else if (day.equals(today)) bg.setStroke(Ui.dp(this, 3), Ui.ACCENT);
            else bg.setStroke(Ui.dp(this, 1), stroke);
            cell.setBackground(bg);
            // Faded days stay tappable, and selectDay then brings their month into view.
            cell.setAlpha(inMonth ? 1f : 0.42f);
            cell.setContentDescription(day.displayLong() + (profile == null ? "" : "، " + profile.title) + (day.equals(today) ? "، امروز" : ""));
            // These helpers run after the base styling above, so whatever they set on the cell or
            // label sits on top of the reset values.
            GregorianDay.attach(this, cell, day);
            HolidayCalendar.cell(this, day, cell, label);
            CardexMarker.calendar(this, day, label);
        }
        // Runs once per render, after every cell is filled, with the grid gridBox holds.
        HolidayCalendar.month(this, displayedMonth, calendarGrid);
        // Every path here that sets selected also sets displayedMonth to its month, so the
        // selected day's row is already in records.
        renderSelectedDay(plan, records.get(selected.toString()));
        // Called last, once the grid and the card show the new month.
        CalendarDrag.onMonthRendered(this);
    }

    /** The selected day's date, its shift with hours, and its pack and personal occasions. */
    private void renderSelectedDay(ShiftPlan plan, CardexRecord record) {
        updateSelectedButton();
        if (plan == null) dayShift.setText("برای نمایش شیفت‌ها، یک الگوی کاری بسازید.");
        else {
            ShiftPreferences.Profile profile = DayWorkResolver.resolve(this, selected, plan, record).effectiveProfile;
            // Hours appear only for a working shift whose start and end minutes are both
            // non-negative. Otherwise the text ends after the shift title.
            String hours = profile != null && profile.working && profile.startMinute >= 0 && profile.endMinute >= 0
                    ? "  " + ShiftPreferences.formatMinute(profile.startMinute) + " تا " + ShiftPreferences.formatMinute(profile.endMinute) : "";
            dayShift.setText(PersianDigits.of("شیفت: " + (profile == null ? "بدون شیفت" : profile.title) + hours));
        }
        StringBuilder events = new StringBuilder();
        for (Event e : EventRepository.get(this).forDate(selected)) {
            // Untitled pack events are skipped, as are those with the title OfficialHoliday also
            // skips.
            if (e.title == null || "جمعه".equals(e.title.trim())) continue;
            events.append(events.length() > 0 ? "\n" : "").append("• ").append(e.title).append(e.holiday ? " (تعطیل)" : "");
        }
        for (UserEvent e : database.allUserEvents()) {
            // Matches on month and day. A year of 0 matches every year, and any other year matches
            // only itself.
            if (e.month != selected.month || e.day != selected.day || (e.year != 0 && e.year != selected.year)) continue;
            events.append(events.length() > 0 ? "\n" : "").append("• ").append(e.title).append(e.holiday ? " (تعطیل)" : "");
        }
        dayEvents.setText(events.length() == 0 ? "مناسبتی برای این روز ثبت نشده است." : events.toString());
        // Runs last, because it may hide cardexText and place its summary after it.
        AutoCardex.status(this, selected, cardexText, selectedButton);
    }

    /** AutoCardex's today button sets selected, then calls this and refresh. */
    private void updateSelectedButton() {
        selectedButton.setText(selected.displayLong());
    }

    /**
     * Re-centres the view on selected after it was changed from outside this class.
     */
    private void refresh() {
        displayedMonth = selected.firstOfMonth();
        renderMonth();
    }

    /** Takes pct percent of a and the rest of b, channel by channel. */
    private int mix(int a, int b, int pct) {
        // Integer division truncates each channel. With pct from 0 to 100, each result stays
        // within 0 to 255.
        return Color.rgb((Color.red(a) * pct + Color.red(b) * (100 - pct)) / 100, (Color.green(a) * pct + Color.green(b) * (100 - pct)) / 100, (Color.blue(a) * pct + Color.blue(b) * (100 - pct)) / 100);
    }
}
