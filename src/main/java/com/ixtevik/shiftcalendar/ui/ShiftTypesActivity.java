/*
 * Lets the user change the title, short label, working hours and colour of every shift code that
 * ShiftExtras.visibleCodes returns. render builds one card per code from ShiftPreferences, and a
 * tap opens edit for that code. edit collects changes in one-element arrays that the time and
 * colour pickers update. Saving writes a new Profile, then asks ReminderScheduler to reschedule
 * and redraws the list. Reset goes the same way: defaults, reschedule, redraw.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.core.PersianDigits;
import com.ixtevik.shiftcalendar.data.ShiftPreferences;
import com.ixtevik.shiftcalendar.reminder.ReminderScheduler;

/** Title, times and colour of the main shift codes and the enabled custom ones. */
public final class ShiftTypesActivity extends BaseActivity {
    /**
     * Card container that render empties and refills.
     */
    private LinearLayout list;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackgroundColor(Ui.SURFACE);
        root.addView(Ui.toolbar(this, "مشخصات شیفت‌ها", true));
        ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); content.setPadding(dp(14), dp(8), dp(14), dp(24)); scroll.addView(content);
        // The hint promises rescheduling, which the save and reset handlers do through syncAsync.
        content.addView(Ui.text(this, "برای تغییر عنوان، ساعت یا رنگ هر شیفت آن را لمس کنید. یادآوری‌ها با ساعت‌های تازه دوباره زمان‌بندی می‌شوند.", 13, Ui.MUTED), Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 10));
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); content.addView(list);
        // Reset asks for confirmation before anything changes.
        Button reset = Ui.tonalButton(this, "بازگشت همه شیفت‌ها به پیش‌فرض"); reset.setOnClickListener(v -> confirmReset());
        content.addView(reset, Ui.margins(this, MATCH_PARENT, dp(50), 0, 6, 0, 0));
        setContentView(root);
        render();
    }

    private int dp(float v) { return Ui.dp(this, v); }

    private void render() {
        // Clearing first keeps a redraw after save or reset from duplicating cards.
        list.removeAllViews();
        // Only the visible codes are listed, so custom codes that were never enabled cannot be
        // edited here.
        for (String code : ShiftExtras.visibleCodes(this)) {
            ShiftPreferences.Profile p = ShiftPreferences.get(this, code);
            LinearLayout card = Ui.card(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL); card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            // The chip text colour comes from ShiftVisuals.contrast of the background, so the
            // short label stays readable on any shift colour.
            TextView chip = Ui.text(this, p.shortTitle, 17, ShiftVisuals.contrast(p.color)); chip.setGravity(Gravity.CENTER); chip.setBackground(Ui.rounded(p.color, 12, this));
            card.addView(chip, new LinearLayout.LayoutParams(dp(46), dp(46)));
            LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL); texts.setPadding(dp(12), 0, dp(12), 0);
            texts.addView(Ui.title(this, p.title + "  (" + p.code + ")", 16));
            String range = ShiftPreferences.timeRange(this, code);
            // An empty range means the shift has no working hours and is shown as such.
            texts.addView(Ui.text(this, range.isEmpty() ? "بدون ساعت کاری" : PersianDigits.of(range), 13.5f, Ui.MUTED));
            card.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            // The click passes the code rather than the profile, so edit reads fresh values.
            card.setOnClickListener(v -> edit(code));
            list.addView(card, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 10));
        }
    }

    private void edit(String code) {
        ShiftPreferences.Profile p = ShiftPreferences.get(this, code);
        // One-element arrays let the picker callbacks change the values that the save lambda later
        // reads.
        int[] start = {p.startMinute}, end = {p.endMinute}, color = {p.color};
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); form.setPadding(dp(15), dp(8), dp(15), dp(14));
        EditText title = Ui.input(this, "عنوان شیفت"); title.setText(p.title); title.setSingleLine(true); form.addView(title, Ui.margins(this, MATCH_PARENT, dp(51), 0, 4, 0, 5));
        EditText shortTitle = Ui.input(this, "نشان کوتاه (تا ۳ حرف)"); shortTitle.setText(p.shortTitle); shortTitle.setSingleLine(true); form.addView(shortTitle, Ui.margins(this, MATCH_PARENT, dp(51), 0, 4, 0, 5));
        // Rest shifts have no working hours, so only working shifts get the time buttons.
        if (p.working) {
            form.addView(timeButton("شروع", start), Ui.margins(this, MATCH_PARENT, dp(50), 0, 4, 0, 4));
            form.addView(timeButton("پایان", end), Ui.margins(this, MATCH_PARENT, dp(50), 0, 4, 0, 4));
        }
        // The button shows the current colour through ShiftVisuals.selection and is redrawn the
        // same way on each pick.
        Button colorButton = new Button(this); colorButton.setAllCaps(false); ShiftVisuals.selection(colorButton, color[0]);
        colorButton.setOnClickListener(v -> ShiftVisuals.choose(this, ShiftVisuals.COLORS, color[0], chosen -> { color[0] = chosen; ShiftVisuals.selection(colorButton, chosen); }));
        form.addView(colorButton, Ui.margins(this, MATCH_PARENT, dp(50), 0, 6, 0, 0));
        // The form scrolls so the dialog still fits on short screens.
        ScrollView scroll = new ScrollView(this); scroll.addView(form);
        new AlertDialog.Builder(this).setCustomTitle(Ui.rtlDialogTitle(this, "شیفت " + p.title)).setView(scroll)
                .setPositiveButton("ذخیره", (d, w) -> {
                    // Code, working flag and reminder flag are copied unchanged from the old
                    // profile; only title, short label, times and colour come from the form, with
                    // text taken as typed.
                    ShiftPreferences.save(this, new ShiftPreferences.Profile(p.code, title.getText().toString(), shortTitle.getText().toString(), start[0], end[0], color[0], p.working, p.reminder));
                    // New times change when reminders should ring, so the schedule is rebuilt in
                    // the background.
                    ReminderScheduler.syncAsync(this);
                    render();
                    Ui.toast(this, "مشخصات شیفت ذخیره شد");
                }).setNegativeButton("انصراف", null).show();
    }

    /** A button showing the time; an unset time (-1) opens the picker at 00:00. */
    private Button timeButton(String label, int[] minute) {
        Button b = Ui.tonalButton(this, "");
        // The label is built from the array, so each run shows the latest minute value.
        Runnable show = () -> b.setText(PersianDigits.of(label + ": " + ShiftPreferences.formatMinute(minute[0])));
        show.run();
        // An unset time of -1 is clamped to 0 and opens the picker at 00:00; 450 minutes opens it
        // at 7:30, and the chosen hour and minute are stored back as h * 60 + m.
        b.setOnClickListener(v -> ReminderTimePicker.show(this, Math.max(0, minute[0]) / 60, Math.max(0, minute[0]) % 60, (h, m) -> { minute[0] = h * 60 + m; show.run(); }));
        return b;
    }

    private void confirmReset() {
        // Confirming resets every profile, reschedules reminders and redraws the list.
        new AlertDialog.Builder(this).setCustomTitle(Ui.rtlDialogTitle(this, "بازگشت به پیش‌فرض")).setMessage("عنوان، ساعت و رنگ همه شیفت‌ها به حالت اولیه برگردد؟")
                .setPositiveButton("بازگشت", (d, w) -> { ShiftPreferences.reset(this); ReminderScheduler.syncAsync(this); render(); })
                .setNegativeButton("انصراف", null).show();
    }
}
