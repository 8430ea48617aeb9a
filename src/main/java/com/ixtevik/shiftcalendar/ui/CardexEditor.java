/*
 * Builds the day's work-log dialog in code and saves the edited row. It loads the active plan, the
 * stored row (null when the day has none) and the pattern's shift for the day, then builds a strip
 * of five options and one panel per option; option i and panel i both stand for mode i. Inputs
 * live in small local arrays (chosen mode, start and end times, last overtime pick) that the
 * click, checkbox and spinner listeners change and the save handler reads. The select runnable
 * shows only the chosen panel. Saving copies the row, clears every operational field, fills in the
 * chosen part, writes it with AppDatabase.saveCardex and calls the listener only when that
 * succeeds.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.core.PersianDigits;
import com.ixtevik.shiftcalendar.core.ShiftEngine;
import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.CardexRecord;
import com.ixtevik.shiftcalendar.data.ShiftPlan;
import com.ixtevik.shiftcalendar.data.ShiftPreferences;
import com.ixtevik.shiftcalendar.work.DayWorkResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Edits one day's work-log row: rest, leave, swap or overtime. A row holds one of them at a time
 * (DayWorkResolver.mode), so saving clears the others and keeps the note.
 */
public final class CardexEditor {
    /**
     * Called on the UI thread from the save button, only after the row has been written.
     */
    public interface Listener { void onSaved(); }

    /** Option index i is mode i: none, rest, leave, swap, overtime. */
    private static final String[] MODES = {"بدون ثبت", "استراحت", "مرخصی", "تعویض", "اضافه‌کاری"};

    private CardexEditor() {
    }

    /** Called by reflection from CardexOpen (four-shift table). Opens on the row's own mode. */
    public static void show(Activity activity, PersianDate date, Listener listener) {
        // -100 lies outside 1..4, so the dialog opens on the mode the row already holds.
        show(activity, date, listener, -100);
    }

    /** mode 1..4 opens that part; -100 opens the part the row already holds. */
    public static void show(Activity activity, PersianDate date, Listener listener, int mode) {
        AppDatabase database = AppDatabase.get(activity);
        ShiftPlan plan = database.activePlan();
        // old fields are read below only when current shows the row holds that mode.
        CardexRecord old = database.cardex(date.toString());
        ShiftPreferences.Profile base = DayWorkResolver.baseProfile(activity, date, plan);
        int current = DayWorkResolver.mode(old);
        // A one-element array so the option click handlers can change it. Mode 0 is outside 1..4,
        // so it opens on the row's own mode: with mode 3 a rest row opens on swap, with mode 0 it
        // opens on rest.
        final int[] chosen = {mode >= 1 && mode <= 4 ? mode : current};

        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 4), Ui.dp(activity, 16), Ui.dp(activity, 12));
        scroll.addView(root);
        // base is used here only when there is a plan.
        String baseText = plan == null ? "الگوی کاری فعال پیدا نشد"
                : "شیفت الگو: " + base.title + range(ShiftPreferences.timeRange(activity, base.code));
        root.addView(Ui.text(activity, PersianDigits.of(baseText), 13, Ui.MUTED), Ui.margins(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 10));

        LinearLayout options = new LinearLayout(activity);
        options.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView[] optionViews = new TextView[MODES.length];
        // Views are added in MODES order, so the index of an option view equals its mode.
        for (int i = 0; i < MODES.length; i++) {
            TextView option = Ui.text(activity, MODES[i], 12.5f, Ui.TEXT);
            option.setGravity(Gravity.CENTER);
            option.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            option.setClickable(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(activity, 44), 1);
            if (i > 0) lp.setMargins(Ui.dp(activity, 3), 0, 0, 0);
            options.addView(option, lp);
            optionViews[i] = option;
        }
        root.addView(options, Ui.margins(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 10));

        // Rest and leave: the whole shift, or hours.
        LinearLayout[] panels = new LinearLayout[MODES.length];
        // Panels are added to root in order 0..4 below the options, matching the MODES indexes.
        panels[0] = panel(activity, root);
        panels[0].addView(Ui.text(activity, "ثبت این روز پاک می‌شود؛ یادداشت می‌ماند.", 13, Ui.MUTED));
        boolean restRow = current == 1;
        panels[1] = panel(activity, root);
        // A new rest starts as a whole shift; only a stored hourly rest opens unchecked.
        CheckBox restFull = check(activity, panels[1], "استراحت کل شیفت", !restRow || old.restFullShift);
        // The time picker buttons write this array in place, and save reads it; blank means no
        // time chosen.
        String[] restTimes = {restRow ? old.restStart : "", restRow ? old.restEnd : ""};
        View restHours = timeRow(activity, panels[1], restTimes, base);
        restHours.setVisibility(restFull.isChecked() ? View.GONE : View.VISIBLE);
        // Hours are hidden while the whole shift is ticked; the stored times stay in the array but
        // are not saved.
        restFull.setOnCheckedChangeListener((b, full) -> restHours.setVisibility(full ? View.GONE : View.VISIBLE));
        boolean leaveRow = current == 2;
        panels[2] = panel(activity, root);
        CheckBox leaveFull = check(activity, panels[2], "مرخصی روزانه (کل شیفت)", !leaveRow || old.leaveFullShift);
        String[] leaveTimes = {leaveRow ? old.leaveStart : "", leaveRow ? old.leaveEnd : ""};
        View leaveHours = timeRow(activity, panels[2], leaveTimes, base);
        leaveHours.setVisibility(leaveFull.isChecked() ? View.GONE : View.VISIBLE);
        leaveFull.setOnCheckedChangeListener((b, full) -> leaveHours.setVisibility(full ? View.GONE : View.VISIBLE));

        // Swap: the shift worked instead of the pattern's; its times are that shift type's.
        List<String> codes = ShiftExtras.visibleCodes(activity);
        panels[3] = panel(activity, root);
        panels[3].addView(Ui.text(activity, "شیفت جایگزین", 13, Ui.TEXT));
        String[] swapLabels = new String[codes.size()];
        for (int i = 0; i < codes.size(); i++) swapLabels[i] = ShiftPreferences.title(activity, codes.get(i));
        // A new swap starts on the first code that differs from the pattern's.
        int swapIndex = current == 3 ? codes.indexOf(ShiftEngine.normalize(old.swapCode)) : -1;
        // Picks the first code that differs from the pattern's shift. For example, with codes D,
        // N, R and the pattern on D, a new swap starts on N (index 1). A stored swap code missing
        // from the list also falls through to this search.
        for (int i = 0; swapIndex < 0 && i < codes.size(); i++) if (base == null || !codes.get(i).equals(base.code)) swapIndex = i;
        Spinner swapCode = new Spinner(activity);
        swapCode.setAdapter(FancyDialogs.spinner(activity, swapLabels));
        swapCode.setSelection(swapIndex);
        panels[3].addView(swapCode, Ui.margins(activity, MATCH_PARENT, Ui.dp(activity, 48), 0, 4, 0, 4));
        TextView swapRange = Ui.text(activity, "", 12.5f, Ui.MUTED);
        panels[3].addView(swapRange);
        swapCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Also fires for the initial selection, which fills in the range shown below the
                // spinner.
                swapRange.setText(PersianDigits.of(ShiftPreferences.timeRange(activity, codes.get(position))));
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Overtime: a shift type (its times fill in) or plain hours.
        List<String> overtimeCodes = new ArrayList<>();
        // Index 0, the empty code, is hourly overtime with no shift type; only codes that are
        // valid work follow it.
        overtimeCodes.add("");
        for (String code : codes) if (DayWorkResolver.validWork(ShiftPreferences.get(activity, code))) overtimeCodes.add(code);
        String[] overtimeLabels = new String[overtimeCodes.size()];
        for (int i = 0; i < overtimeCodes.size(); i++) overtimeLabels[i] = i == 0 ? "ساعتی" : ShiftPreferences.title(activity, overtimeCodes.get(i));
        // A stored overtime code no longer in the list opens as hourly.
        int overtimeIndex = current == 4 ? Math.max(0, overtimeCodes.indexOf(ShiftEngine.normalize(old.overtimeCode))) : 0;
        panels[4] = panel(activity, root);
        panels[4].addView(Ui.text(activity, "نوع اضافه‌کاری", 13, Ui.TEXT));
        Spinner overtimeCode = new Spinner(activity);
        overtimeCode.setAdapter(FancyDialogs.spinner(activity, overtimeLabels));
        overtimeCode.setSelection(overtimeIndex);
        panels[4].addView(overtimeCode, Ui.margins(activity, MATCH_PARENT, Ui.dp(activity, 48), 0, 4, 0, 4));
        // Only a row that already holds overtime brings its times; any other starts blank.
        String[] overtimeTimes = {current == 4 ? old.overtimeStart : "", current == 4 ? old.overtimeEnd : ""};
        LinearLayout overtimeHours = timeRow(activity, panels[4], overtimeTimes, base);
        final int[] lastOvertime = {overtimeIndex};
        overtimeCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first call reports the initial selection, so the row's own times stay; a
                // newly picked shift type brings its times.
                if (position == lastOvertime[0]) return;
                lastOvertime[0] = position;
                // Switching to hourly keeps whatever times are shown, so they can still be edited.
                if (position == 0) return;
                ShiftPreferences.Profile p = ShiftPreferences.get(activity, overtimeCodes.get(position));
                overtimeTimes[0] = ShiftPreferences.formatMinute(p.startMinute);
                overtimeTimes[1] = ShiftPreferences.formatMinute(p.endMinute);
                showTimes(overtimeHours, overtimeTimes);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Restyles all five options and shows only the chosen panel; each option click runs it
        // after setting chosen.
        Runnable[] select = new Runnable[1];
        select[0] = () -> {
            for (int i = 0; i < MODES.length; i++) {
                boolean on = i == chosen[0];
                optionViews[i].setTextColor(on ? Color.WHITE : Ui.TEXT);
                optionViews[i].setBackground(Ui.roundedStroke(on ? Ui.PRIMARY : Ui.SURFACE_ALT, on ? Ui.PRIMARY : Ui.BORDER, 11, activity));
                optionViews[i].setSelected(on);
                panels[i].setVisibility(on ? View.VISIBLE : View.GONE);
            }
        };
        for (int i = 0; i < MODES.length; i++) {
            final int m = i;
            optionViews[i].setOnClickListener(v -> {
                chosen[0] = m;
                select[0].run();
            });
        }
        select[0].run();

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCustomTitle(Ui.rtlDialogTitle(activity, "کارکرد " + date.displayLong()))
                .setView(scroll).setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null).create();
        // The save listener replaces the default one, so a missing time keeps the dialog open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // A copy keeps the loaded row untouched when validation or the save fails, and carries
            // the note fields over; date and jdn are set for a new row.
            CardexRecord edited = old == null ? new CardexRecord() : old.copy();
            edited.date = date.toString();
            edited.jdn = date.toJdn();
            // After clearing, only the chosen part is filled in; mode 0 saves a row that holds
            // nothing but its note.
            edited.clearOperational();
            // A full shift spans the pattern shift's own times, as the group leave saves it.
            String shiftStart = DayWorkResolver.validWork(base) ? ShiftPreferences.formatMinute(base.startMinute) : "";
            String shiftEnd = DayWorkResolver.validWork(base) ? ShiftPreferences.formatMinute(base.endMinute) : "";
            // A whole shift needs no time check; its times are the pattern's, or blank when the
            // pattern shift is not valid work.
            if (chosen[0] == 1) {
                // Returning leaves the dialog open; hours has already shown the toast.
                if (!restFull.isChecked() && !hours(activity, restTimes)) return;
                edited.rest = true;
                edited.restFullShift = restFull.isChecked();
                edited.restStart = restFull.isChecked() ? shiftStart : restTimes[0];
                edited.restEnd = restFull.isChecked() ? shiftEnd : restTimes[1];
            } else if (chosen[0] == 2) {
                if (!leaveFull.isChecked() && !hours(activity, leaveTimes)) return;
                edited.leave = true;
                edited.leaveFullShift = leaveFull.isChecked();
                edited.leaveStart = leaveFull.isChecked() ? shiftStart : leaveTimes[0];
                edited.leaveEnd = leaveFull.isChecked() ? shiftEnd : leaveTimes[1];
            } else if (chosen[0] == 3) {
                edited.swap = true;
                // A swap stores only its code; its times come from that shift type.
                edited.swapCode = codes.get(swapCode.getSelectedItemPosition());
            } else if (chosen[0] == 4) {
                // Overtime always needs hours, even with a shift type, though picking a type fills
                // them in.
                if (!hours(activity, overtimeTimes)) return;
                edited.overtime = true;
                edited.overtimeCode = overtimeCodes.get(overtimeCode.getSelectedItemPosition());
                edited.overtimeStart = overtimeTimes[0];
                edited.overtimeEnd = overtimeTimes[1];
            }
            try {
                // On failure the dialog stays open and the listener is not called.
                database.saveCardex(edited);
            } catch (RuntimeException e) {
                Log.e("IXTEVIK_CARDEX", "Save day", e);
                Ui.toast(activity, "ثبت کارکرد انجام نشد");
                return;
            }
            dialog.dismiss();
            if (listener != null) listener.onSaved();
        }));
        dialog.show();
    }

    /**
     * Empty times give an empty suffix, so the label ends at the shift title.
     */
    private static String range(String times) {
        return times.isEmpty() ? "" : "  (" + times + ")";
    }

    private static LinearLayout panel(Activity activity, LinearLayout root) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.addView(panel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return panel;
    }

    private static CheckBox check(Activity activity, LinearLayout panel, String label, boolean checked) {
        CheckBox box = new CheckBox(activity);
        box.setText(label);
        box.setTextSize(14);
        box.setTextColor(Ui.TEXT);
        box.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        box.setChecked(checked);
        panel.addView(box, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(activity, 46)));
        return box;
    }

    /** Start and end buttons that write times[0] and times[1] ("HH:mm") through the time picker. */
    private static LinearLayout timeRow(Activity activity, LinearLayout panel, String[] times, ShiftPreferences.Profile base) {
        LinearLayout row = new LinearLayout(activity);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        for (int i = 0; i < 2; i++) {
            final int which = i;
            Button button = Ui.tonalButton(activity, "");
            button.setOnClickListener(v -> {
                // The picker starts at the stored time, else the pattern shift's start (for the
                // first button) or end (for the second), else 480 minutes (08:00). For example, a
                // pattern start of 420 opens the start picker at 7:00.
                int minute = DayWorkResolver.minute(times[which]);
                // An empty time starts the picker at the pattern shift's own time, else 08:00.
                if (minute < 0) minute = base == null ? -1 : which == 0 ? base.startMinute : base.endMinute;
                if (minute < 0) minute = 480;
                ReminderTimePicker.show(activity, minute / 60, minute % 60, (h, m) -> {
                    // Locale.US keeps the stored text in ASCII "HH:mm" whatever the device locale
                    // is.
                    times[which] = String.format(Locale.US, "%02d:%02d", h, m);
                    showTimes(row, times);
                });
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(activity, 46), 1);
            if (i > 0) lp.setMargins(Ui.dp(activity, 6), 0, 0, 0);
            row.addView(button, lp);
        }
        // Sets the first labels from the times already in the array.
        showTimes(row, times);
        panel.addView(row, Ui.margins(activity, MATCH_PARENT, WRAP_CONTENT, 0, 4, 0, 4));
        return row;
    }

    /**
     * Relies on the row holding exactly the start button at child 0 and the end button at child 1,
     * as timeRow builds it.
     */
    private static void showTimes(LinearLayout row, String[] times) {
        ((Button) row.getChildAt(0)).setText(PersianDigits.of("از " + (DayWorkResolver.minute(times[0]) < 0 ? "—" : times[0])));
        ((Button) row.getChildAt(1)).setText(PersianDigits.of("تا " + (DayWorkResolver.minute(times[1]) < 0 ? "—" : times[1])));
    }

    /** Hours need a start and an end that differ. */
    private static boolean hours(Activity activity, String[] times) {
        // An end before the start passes, as an overnight span; equal times are refused, since
        // CardexStats.duration counts such a span as 0 minutes.
        if (DayWorkResolver.minute(times[0]) < 0 || DayWorkResolver.minute(times[1]) < 0 || times[0].equals(times[1])) {
            Ui.toast(activity, "ساعت شروع و پایان را انتخاب کنید");
            return false;
        }
        return true;
    }
}
