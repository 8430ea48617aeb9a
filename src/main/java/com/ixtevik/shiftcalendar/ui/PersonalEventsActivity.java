/*
 * Lists the personal occasions stored in AppDatabase and lets the user add one, toggle its holiday
 * mark or delete it. Each change writes to the database and then calls refresh. refresh clears the
 * list and rebuilds it from a fresh read, so the screen keeps no copy of its own. Adding goes
 * through a dialog whose save button checks the entry before saving: the title must be non-empty,
 * the day must exist in the chosen month, and no stored occasion may be a duplicate.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.core.PersianDigits;
import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.UserEvent;

import java.util.List;

/** Personal occasions: a yearly or one-time date with a title, optionally marked as a holiday. */
public final class PersonalEventsActivity extends BaseActivity {
    private AppDatabase database;
    /**
     * The only container kept between refreshes. Its children are rebuilt each time.
     */
    private LinearLayout list;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        database = AppDatabase.get(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackgroundColor(Ui.SURFACE);
        root.addView(Ui.toolbar(this, "مناسبت‌های شخصی", true));
        Button add = Ui.button(this, "+  افزودن مناسبت"); add.setOnClickListener(v -> add());
        root.addView(add, Ui.margins(this, MATCH_PARENT, dp(50), 14, 12, 14, 6));
        ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); list.setPadding(dp(12), dp(5), dp(12), dp(24)); scroll.addView(list);
        setContentView(root);
        // First fill happens right away. Later fills follow each add, toggle or delete made on
        // this screen.
        refresh();
    }

    private int dp(float v) { return Ui.dp(this, v); }

    private void refresh() {
        list.removeAllViews();
        // PersonalEventItems.sorted sets the order. An empty result shows one centred message in
        // place of cards.
        List<UserEvent> events = PersonalEventItems.sorted(database.allUserEvents());
        if (events.isEmpty()) { TextView empty = Ui.text(this, "هنوز مناسبتی ثبت نشده است.", 15, Ui.MUTED); empty.setGravity(Gravity.CENTER); list.addView(empty, new LinearLayout.LayoutParams(MATCH_PARENT, dp(130))); return; }
        for (UserEvent event : events) {
            LinearLayout card = Ui.card(this); card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            TextView label = Ui.title(this, PersianDigits.of(PersonalEventItems.label(event)), 16); if (event.holiday) label.setTextColor(Ui.ACCENT);
            card.addView(label);
            LinearLayout actions = new LinearLayout(this); actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            Button holiday = Ui.tonalButton(this, event.holiday ? "لغو تعطیلی" : "علامت روز تعطیل");
            // Flips the loaded event, saves it in place, then redraws so the label colour and the
            // button text follow the new value.
            holiday.setOnClickListener(v -> { event.holiday = !event.holiday; database.saveUserEvent(event); refresh(); });
            Button delete = Ui.tonalButton(this, "حذف"); delete.setOnClickListener(v -> confirmDelete(event));
            actions.addView(holiday, actionParams()); actions.addView(delete, actionParams());
            card.addView(actions, Ui.margins(this, MATCH_PARENT, dp(48), 0, 8, 0, 0));
            list.addView(card, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 10));
        }
    }

    private void add() {
        // Today in the Tehran zone seeds both spinners and is the reference for a one-time date's
        // next occurrence.
        PersianDate today = PersianDate.todayTehran();
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); form.setPadding(dp(15), dp(8), dp(15), dp(14));
        EditText title = Ui.input(this, "عنوان مناسبت"); title.setSingleLine(true); form.addView(title, Ui.margins(this, MATCH_PARENT, dp(51), 0, 4, 0, 5));
        LinearLayout date = new LinearLayout(this); date.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Always 31 entries, whatever the month. A day the chosen month lacks is caught on save,
        // not here.
        String[] days = new String[31]; for (int i = 0; i < 31; i++) days[i] = PersianDigits.of(i + 1);
        // Spinner positions are zero-based, so day d sits at position d - 1 and month m at m - 1.
        Spinner day = new Spinner(this); day.setAdapter(FancyDialogs.spinner(this, days)); day.setSelection(today.day - 1);
        Spinner month = new Spinner(this); month.setAdapter(FancyDialogs.spinner(this, PersianDate.MONTH_NAMES)); month.setSelection(today.month - 1);
        date.addView(day, new LinearLayout.LayoutParams(0, dp(52), 1f)); date.addView(month, new LinearLayout.LayoutParams(0, dp(52), 2f));
        form.addView(date, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 4, 0, 4));
        // Checked by default, so a new occasion is saved with year 0 unless the user clears it.
        CheckBox yearly = new CheckBox(this); yearly.setText("تکرار هر سال"); yearly.setTextColor(Ui.TEXT); yearly.setChecked(true); form.addView(yearly);
        CheckBox holiday = new CheckBox(this); holiday.setText("روز تعطیل"); holiday.setTextColor(Ui.TEXT); form.addView(holiday);
        ScrollView scroll = new ScrollView(this); scroll.addView(form);
        // getButton returns the positive button only once the dialog is shown, which is why its
        // handler is attached in the show listener below.
        AlertDialog dialog = new AlertDialog.Builder(this).setCustomTitle(Ui.rtlDialogTitle(this, "افزودن مناسبت")).setView(scroll).setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null).create();
        // Set in onShow so an empty title, an impossible date or a duplicate keeps the form open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            UserEvent event = new UserEvent();
            event.title = title.getText().toString().trim();
            if (event.title.isEmpty()) { title.setError("عنوان الزامی است"); return; }
            event.month = month.getSelectedItemPosition() + 1; event.day = day.getSelectedItemPosition() + 1; event.holiday = holiday.isChecked();
            // A one-time occasion belongs to its next occurrence; year 0 repeats every year. Both
            // are checked against the calendar, so a day the month never has is refused.
            try { int next = PersonalEventRecurrence.nextSingleYear(event.month, event.day, today); event.year = yearly.isChecked() ? 0 : next; }
            catch (IllegalArgumentException e) { Ui.toast(this, "این روز در ماه انتخاب‌شده وجود ندارد"); return; }
            // Compared against every stored occasion only after month, day, year and holiday are
            // set, so findDuplicate sees the complete entry.
            if (PersonalEventItems.findDuplicate(database.allUserEvents(), event) != null) { Ui.toast(this, "این مناسبت قبلاً ثبت شده است"); return; }
            // Saved only after every check passes. The dialog is dismissed by hand, because this
            // handler replaced the button's default close.
            database.saveUserEvent(event);
            dialog.dismiss(); refresh();
        }));
        dialog.show();
    }

    private void confirmDelete(UserEvent event) {
        // Deletes by the id from PersonalEventItems.persistedId, then rebuilds the list.
        // Cancelling changes nothing.
        new AlertDialog.Builder(this).setCustomTitle(Ui.rtlDialogTitle(this, "حذف مناسبت")).setMessage("«" + event.title + "» حذف شود؟")
                .setPositiveButton("حذف", (d, w) -> { database.deleteUserEvent(PersonalEventItems.persistedId(event)); refresh(); })
                .setNegativeButton("انصراف", null).show();
    }

    /**
     * Width 0 with weight 1 gives the two action buttons equal halves of the row, with 2 dp gaps
     * at their sides.
     */
    private LinearLayout.LayoutParams actionParams() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1); p.setMargins(dp(2), 0, dp(2), 0); return p; }
}
