/*
 * Finds the view that follows the "الگوی شیفت" title and fills it with one card per saved plan,
 * each with buttons to choose, edit and delete that plan, plus a button to add a new plan. Each
 * action writes through AppDatabase and then calls render on the same box again, so the list
 * always shows the database after the last write. New and existing plans share one dialog form,
 * which checks the typed pattern with normalize against the codes from ShiftExtras.visibleCodes
 * before saving. Deleting is refused while only one plan is listed, and when the active plan is
 * deleted the first remaining plan becomes active.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.core.JalaliCalendar;
import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.core.PersianDigits;
import com.ixtevik.shiftcalendar.core.ShiftEngine;
import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.ShiftPlan;
import com.ixtevik.shiftcalendar.data.ShiftPreferences;

import java.util.List;

/**
 * Work-pattern list under the "الگوی شیفت" title: choose the active plan, create, edit and delete
 * plans. The database resyncs reminders on each of these writes; the calendar pages read the plans
 * again when they render.
 */
public final class CompanyPlans {
    private static final String TITLE = "الگوی شیفت";

    /**
     * Only static helpers; the class is never instantiated.
     */
    private CompanyPlans() {}

    /** Fills the view that follows the title; does nothing when the page has no such section. */
    public static void attach(Activity activity) {
        LinearLayout box = section(activity.findViewById(android.R.id.content));
        if (box != null) render(activity, box);
    }

    /**
     * Depth-first search of the view tree. Within each group the children are checked in order: a
     * TextView whose text equals TITLE and whose next sibling is a LinearLayout returns that
     * sibling; otherwise the search goes into the child before moving on. So the first match in
     * tree order wins, and a title with no LinearLayout after it is passed over.
     */
    private static LinearLayout section(View view) {
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && TITLE.equals(((TextView) child).getText().toString())
                    && i + 1 < group.getChildCount() && group.getChildAt(i + 1) instanceof LinearLayout)
                return (LinearLayout) group.getChildAt(i + 1);
            LinearLayout found = section(child);
            if (found != null) return found;
        }
        return null;
    }

    private static void render(Activity a, LinearLayout box) {
        // Clearing first lets every action call render again on the same box without stacking
        // duplicate cards.
        box.removeAllViews();
        AppDatabase db = AppDatabase.get(a);
        ShiftPlan active = db.activePlan();
        TextView hint = Ui.text(a, "الگوی فعال در تقویم، جدول چهارشیفت، کارکرد و یادآوری‌ها به کار می‌رود. الگوهای یک شرکت با گروه‌های مختلف در جدول چهارشیفت کنار هم می‌آیند.", 12.5f, Ui.MUTED);
        box.addView(hint, Ui.margins(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 10));
        List<ShiftPlan> plans = db.plans();
        for (ShiftPlan plan : plans) {
            // Plans are matched to the active plan by id; when there is no active plan, no card is
            // marked.
            boolean isActive = active != null && active.id == plan.id;
            LinearLayout card = Ui.card(a); card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            if (isActive) card.setBackground(Ui.roundedStroke(Ui.CARD, Ui.SECONDARY, 16, a));
            card.addView(Ui.title(a, (isActive ? "● " : "") + plan.displayName(), 17));
            card.addView(Ui.text(a, PersianDigits.of("الگو: " + summary(a, plan.pattern)), 13.5f, Ui.MUTED));
            card.addView(Ui.text(a, PersianDigits.of("روز شروع: " + JalaliCalendar.fromJdn(plan.anchorJdn).displayLong()), 13.5f, Ui.MUTED));
            LinearLayout actions = new LinearLayout(a); actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            // The active plan's choose button is disabled, so activating an already active plan is
            // never offered.
            Button choose = Ui.tonalButton(a, isActive ? "الگوی فعال" : "انتخاب"); choose.setEnabled(!isActive);
            choose.setOnClickListener(v -> { db.activatePlan(plan.id); render(a, box); Ui.toast(a, "الگوی «" + plan.displayName() + "» فعال شد"); });
            Button edit = Ui.tonalButton(a, "ویرایش"); edit.setOnClickListener(v -> edit(a, box, plan));
            // The count is the list size at render time; since every write renders again, it
            // matches the cards on screen.
            Button delete = Ui.tonalButton(a, "حذف"); delete.setOnClickListener(v -> delete(a, box, plan, plans.size()));
            actions.addView(choose, actionParams(a)); actions.addView(edit, actionParams(a)); actions.addView(delete, actionParams(a));
            card.addView(actions, Ui.margins(a, MATCH_PARENT, Ui.dp(a, 48), 0, 8, 0, 0));
            box.addView(card, Ui.margins(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 10));
        }
        // A null plan tells edit to build a new ShiftPlan instead of changing an existing one.
        Button add = Ui.button(a, "+  ساخت الگوی جدید"); add.setOnClickListener(v -> edit(a, box, null));
        box.addView(add, Ui.margins(a, MATCH_PARENT, Ui.dp(a, 50), 0, 4, 0, 0));
    }

    /** Short titles in cycle order with the cycle length, e.g. "ر ر ع ع (چرخه ۴ روزه)". */
    private static String summary(Activity a, String pattern) {
        // split(",") drops trailing empty strings, so "D,D,O,O" gives four codes and four short
        // titles, and the cycle length shown is 4.
        StringBuilder out = new StringBuilder(); String[] codes = pattern.split(",");
        for (String code : codes) { if (out.length() > 0) out.append(' '); out.append(ShiftPreferences.shortTitle(a, code)); }
        return out + " (چرخه " + codes.length + " روزه)";
    }

    private static void edit(Activity a, LinearLayout box, ShiftPlan existing) {
        AppDatabase db = AppDatabase.get(a);
        ShiftPlan active = db.activePlan();
        // A new plan starts with the active plan's company, so adding the other teams of a
        // four-shift company only needs the team and start day.
        ShiftPlan plan = existing != null ? existing : new ShiftPlan();
        // A one-element array lets the picker callback replace the date, since lambdas can only
        // capture effectively final locals.
        PersianDate[] start = {existing != null ? JalaliCalendar.fromJdn(existing.anchorJdn) : PersianDate.todayTehran()};
        ScrollView scroll = new ScrollView(a);
        LinearLayout form = new LinearLayout(a); form.setOrientation(LinearLayout.VERTICAL); form.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); form.setPadding(Ui.dp(a, 15), Ui.dp(a, 8), Ui.dp(a, 15), Ui.dp(a, 14)); scroll.addView(form);
        EditText company = field(a, form, "نام شرکت یا محل کار", existing != null ? existing.company : active != null ? active.company : "");
        EditText team = field(a, form, "گروه (مثلاً A)", existing != null ? existing.team : "");
        EditText pattern = field(a, form, "الگو، مثلاً D,D,E,E,N,N,O,O", existing != null ? existing.pattern : "");
        form.addView(Ui.text(a, "با دکمه‌ها، روزهای چرخه را به ترتیب بیفزایید:", 12.5f, Ui.MUTED), Ui.margins(a, MATCH_PARENT, WRAP_CONTENT, 0, 2, 0, 4));
        LinearLayout codes = new LinearLayout(a); codes.setOrientation(LinearLayout.VERTICAL); form.addView(codes);
        LinearLayout row = null; int column = 0;
        // Buttons are laid out four to a row: a new row starts whenever column is a multiple of 4,
        // so six codes give a row of 4 and a row of 2. Because column starts at 0, row is set
        // before the first button is added to it.
        for (String code : ShiftExtras.visibleCodes(a)) {
            if (column % 4 == 0) { row = new LinearLayout(a); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); codes.addView(row, Ui.margins(a, MATCH_PARENT, Ui.dp(a, 44), 0, 2, 0, 2)); }
            Button append = Ui.tonalButton(a, ShiftPreferences.title(a, code));
            // A blank field gets the code alone; otherwise the code is added after a comma, e.g.
            // "D" then "E" gives "D,E".
            append.setOnClickListener(v -> { String current = pattern.getText().toString().trim(); pattern.setText(current.isEmpty() ? code : current + "," + code); });
            row.addView(append, actionParams(a)); column++;
        }
        Button clear = Ui.tonalButton(a, "پاک کردن الگو"); clear.setOnClickListener(v -> pattern.setText(""));
        form.addView(clear, Ui.margins(a, MATCH_PARENT, Ui.dp(a, 44), 0, 2, 0, 8));
        Button startButton = Ui.tonalButton(a, "");
        // Kept as a Runnable so the same text update serves both the first display and every date
        // picked afterwards.
        Runnable showStart = () -> startButton.setText(PersianDigits.of("روز اول چرخه: " + start[0].displayLong()));
        showStart.run();
        startButton.setOnClickListener(v -> PersianDatePicker.show(a, start[0], picked -> { start[0] = picked; showStart.run(); }));
        form.addView(startButton, Ui.margins(a, MATCH_PARENT, Ui.dp(a, 50), 0, 4, 0, 0));
        AlertDialog dialog = new AlertDialog.Builder(a).setCustomTitle(Ui.rtlDialogTitle(a, existing == null ? "الگوی جدید" : "ویرایش الگو")).setView(scroll).setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null).create();
        // The save listener is set in onShow so a rejected form keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The checks run in order (company, team, pattern); the first failure marks its field
            // with an error and returns, so the dialog stays open for correction.
            String c = company.getText().toString().trim(), t = team.getText().toString().trim();
            if (c.isEmpty()) { company.setError("نام شرکت الزامی است"); return; }
            if (t.isEmpty()) { team.setError("نام گروه الزامی است"); return; }
            String p = normalize(a, pattern.getText().toString());
            if (p == null) { pattern.setError("الگو باید از کدهای " + TextUtils.join("، ", ShiftExtras.visibleCodes(a)) + " تشکیل شود"); return; }
            // The plan is changed only after every check passes; the anchor is the JDN of the
            // chosen first day of the cycle.
            plan.company = c; plan.team = t; plan.pattern = p; plan.anchorJdn = start[0].toJdn();
            // A RuntimeException from savePlan is logged and reported in a toast, and the dialog
            // stays open.
            try { db.savePlan(plan); } catch (RuntimeException e) { Log.e("IXTEVIK_PLANS", "Save plan", e); Ui.toast(a, "ذخیره الگو انجام نشد"); return; }
            // The list is rendered again only after a successful save, so it shows the saved plan.
            dialog.dismiss(); render(a, box); Ui.toast(a, "الگو ذخیره شد");
        }));
        dialog.show();
    }

    /** Codes separated by commas, spaces or Persian commas, upper-cased; null when empty or unknown. */
    private static String normalize(Activity a, String raw) {
        // Splits on any run of commas, Persian commas or whitespace, so "D E،N" becomes "D,E,N"
        // when D, E and N are visible codes. Empty parts, such as the one a leading separator
        // gives, are skipped; a single unknown code rejects the whole text.
        List<String> known = ShiftExtras.visibleCodes(a); StringBuilder out = new StringBuilder();
        for (String part : raw.split("[,،\\s]+")) {
            String code = ShiftEngine.normalize(part);
            if (code.isEmpty()) continue;
            if (!known.contains(code)) return null;
            if (out.length() > 0) out.append(',');
            out.append(code);
        }
        return out.length() == 0 ? null : out.toString();
    }

    /**
     * The last plan cannot be deleted: the calendar pages always work from an active plan. When
     * the active plan goes, the first remaining one takes its place.
     */
    private static void delete(Activity a, LinearLayout box, ShiftPlan plan, int count) {
        // Checked before the confirmation dialog, so the last plan never gets as far as a delete
        // prompt.
        if (count <= 1) { Ui.toast(a, "دست‌کم یک الگو باید باقی بماند"); return; }
        new AlertDialog.Builder(a).setCustomTitle(Ui.rtlDialogTitle(a, "حذف الگو")).setMessage("الگوی «" + plan.displayName() + "» حذف شود؟")
                .setPositiveButton("حذف", (d, w) -> {
                    AppDatabase db = AppDatabase.get(a);
                    db.deletePlan(plan.id);
                    // If the deleted plan was the active one, the first plan returned by plans()
                    // becomes active, so an active plan is kept as long as any plan remains.
                    if (db.activePlan() == null && !db.plans().isEmpty()) db.activatePlan(db.plans().get(0).id);
                    render(a, box);
                }).setNegativeButton("انصراف", null).show();
    }

    private static EditText field(Activity a, LinearLayout parent, String hint, String value) {
        // A null value shows as an empty field.
        EditText input = Ui.input(a, hint); input.setText(value == null ? "" : value); input.setSingleLine(true);
        parent.addView(input, Ui.margins(a, MATCH_PARENT, Ui.dp(a, 51), 0, 4, 0, 5));
        return input;
    }

    private static LinearLayout.LayoutParams actionParams(Activity a) {
        // Zero width with weight 1 gives each button in the row an equal share of the width.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1); p.setMargins(Ui.dp(a, 2), 0, Ui.dp(a, 2), 0); return p;
    }
}
