/*
 * Lists timed personal reminders from PersonalStore and adds or edits them in a dialog. onCreate
 * builds a fixed shell of an add button over a scrolling container, and refresh rebuilds that
 * container from the store on each resume and after every save or delete. Each card opens edit for
 * its item or removes it after a confirmation. edit keeps the date, time and sound in one-element
 * arrays that the picker callbacks replace and a shared render step redraws. On save it turns them
 * into epoch milliseconds through PlannerDateTime, stores the item, and then files the sound under
 * the id the store returned.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.core.PersianDigits;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dated personal reminders ("event" mode, the only one the hub opens): title, day, time and sound;
 * each rings through PersonalAlarm at its time.
 */
public final class PlannerActivity extends BaseActivity {
    /**
     * Card container inside the scroll view, emptied and refilled by refresh.
     */
    private LinearLayout list;

    private int dp(float v) { return Ui.dp(this, v); }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackgroundColor(Ui.SURFACE);
        root.addView(Ui.toolbar(this, "یادآوری‌ها", true));
        // A null source tells edit to build a new item instead of changing one.
        Button add = Ui.button(this, "+  یادآوری جدید"); add.setOnClickListener(v -> edit(null)); root.addView(add, Ui.margins(this, MATCH_PARENT, dp(50), 14, 12, 14, 6));
        // Zero height with weight 1 gives the scroll view all the height left under the add
        // button.
        ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(12), dp(5), dp(12), dp(24)); scroll.addView(list);
        setContentView(root);
    }

    /**
     * The list is rebuilt on every resume, so it shows the store's current contents when the
     * screen comes back.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    /**
     * Stops any sound preview the picker started, so it does not keep playing after the screen is
     * left.
     */
    @Override protected void onPause() { SoundPicker.stopPreview(this); super.onPause(); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // SoundPicker.result returns true when it handled the result; any other result goes on to
        // the default handling.
        if (!SoundPicker.result(this, request, result, data)) super.onActivityResult(request, result, data);
    }

    /** Items with a time, earliest first; items without one belong to the to-do list. */
    private void refresh() {
        // Clearing first keeps repeated refreshes from stacking duplicate cards.
        list.removeAllViews();
        JSONArray all = PersonalStore.all(this); List<JSONObject> items = new ArrayList<>();
        // optLong gives 0 for a missing "when", so to-dos without a time are left out; null
        // entries are skipped too.
        for (int i = 0; i < all.length(); i++) { JSONObject o = all.optJSONObject(i); if (o != null && o.optLong("when") > 0) items.add(o); }
        // Long.compare avoids the overflow a subtraction of two epoch values could cause when cast
        // to int.
        Collections.sort(items, (a, b) -> Long.compare(a.optLong("when"), b.optLong("when")));
        // With no timed items, a centred placeholder fills the list and no cards are built.
        if (items.isEmpty()) { TextView empty = Ui.text(this, "هنوز یادآوری ثبت نشده است.", 15, Ui.MUTED); empty.setGravity(Gravity.CENTER); list.addView(empty, new LinearLayout.LayoutParams(MATCH_PARENT, dp(130))); return; }
        for (JSONObject item : items) list.addView(card(item), Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 10));
    }

    private View card(JSONObject item) {
        int id = item.optInt("id"); long when = item.optLong("when");
        LinearLayout card = Ui.card(this); card.addView(Ui.title(this, item.optString("title"), 17));
        // The fired mark wins first, then a past time, and otherwise the item's sound name is
        // shown; for example, an unfired item due one minute ago reads as past.
        String state = item.optBoolean("fired") ? "اعلان داده شد" : when <= System.currentTimeMillis() ? "زمان گذشته است" : SoundPicker.title(ShiftAudio.typeChoice(this, PersonalAlarm.soundCode(id)));
        card.addView(Ui.text(this, PersonalAlarm.timeText(when) + "\n" + state, 13.5f, Ui.MUTED), Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 4, 0, 0));
        LinearLayout actions = new LinearLayout(this); actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Button edit = Ui.tonalButton(this, "ویرایش"); edit.setOnClickListener(v -> edit(item));
        Button delete = Ui.tonalButton(this, "حذف"); delete.setOnClickListener(v -> new AlertDialog.Builder(this).setMessage("این یادآوری حذف شود؟").setNegativeButton("انصراف", null)
                .setPositiveButton("حذف", (d, w) -> { PersonalStore.remove(this, id); ShiftAudio.clearTypeChoice(this, PersonalAlarm.soundCode(id)); refresh(); }).show());
        // Zero width with equal weights splits the row evenly between the two buttons.
        actions.addView(edit, new LinearLayout.LayoutParams(0, dp(46), 1)); actions.addView(delete, new LinearLayout.LayoutParams(0, dp(46), 1));
        card.addView(actions, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 8, 0, 0));
        return card;
    }

    /** Adds (source null) or edits an item. A new one starts at the next full hour. */
    private void edit(JSONObject source) {
        // The zone is read once, so the split into day and time and the later join back to
        // milliseconds use the same zone.
        TimeZone zone = TimeZone.getDefault();
        Calendar start = Calendar.getInstance(zone);
        // A new item starts one hour ahead with minutes zeroed; at 14:20 it becomes 15:20 and then
        // 15:00. Seconds stay as they are, but only the hour and minute are read.
        if (source == null) { start.setTimeInMillis(System.currentTimeMillis() + 3_600_000L); start.set(Calendar.MINUTE, 0); }
        else start.setTimeInMillis(source.optLong("when"));
        // One-element arrays let the picker lambdas replace the chosen date, time and sound, which
        // plain locals captured by lambdas could not.
        PersianDate[] date = {PlannerDateTime.jalali(start.getTimeInMillis(), zone)};
        int[] time = {start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE)};
        // A new item starts from the global shift sound, and an existing one from the sound stored
        // for its id.
        String[] sound = {source == null ? ShiftAudio.globalChoice(this) : ShiftAudio.typeChoice(this, PersonalAlarm.soundCode(source.optInt("id")))};

        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); form.setPadding(dp(15), dp(8), dp(15), dp(12));
        EditText title = Ui.input(this, "عنوان یادآوری"); title.setText(source == null ? "" : source.optString("title")); form.addView(title, Ui.margins(this, MATCH_PARENT, dp(52), 0, 0, 0, 8));
        Button day = Ui.tonalButton(this, ""); Button clock = Ui.tonalButton(this, ""); Button tone = Ui.tonalButton(this, "");
        // Redraws all three button labels from the arrays; each picker callback runs it after
        // changing its value.
        Runnable render = () -> {
            day.setText(PersianDigits.of("تاریخ: " + date[0].displayLong()));
            // Locale.US keeps %02d in ASCII digits before PersianDigits.of converts them; 9 and 5
            // format as "09:05".
            clock.setText(PersianDigits.of(String.format(Locale.US, "ساعت: %02d:%02d", time[0], time[1])));
            tone.setText("صدا: " + SoundPicker.title(sound[0]));
        };
        render.run();
        day.setOnClickListener(v -> ReminderPersianCalendar.show(this, date[0], d -> { date[0] = d; render.run(); }));
        clock.setOnClickListener(v -> ReminderTimePicker.show(this, time[0], time[1], (h, m) -> { time[0] = h; time[1] = m; render.run(); }));
        tone.setOnClickListener(v -> SoundPicker.open(this, sound[0], value -> { sound[0] = value; render.run(); }));
        for (Button b : new Button[]{day, clock, tone}) form.addView(b, Ui.margins(this, MATCH_PARENT, dp(50), 0, 0, 0, 6));

        AlertDialog dialog = new AlertDialog.Builder(this).setCustomTitle(Ui.rtlDialogTitle(this, source == null ? "یادآوری جدید" : "ویرایش یادآوری"))
                .setView(form).setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null).create();
        // The save listener is attached after show, so a rejected entry keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // An empty or blank title marks the field and returns, which keeps the dialog open.
            if (title.getText().toString().trim().isEmpty()) { title.setError("عنوان یادآوری الزامی است"); return; }
            long when = PlannerDateTime.millis(date[0], time[0], time[1], zone);
            // A time that is already past is refused with a toast, and the dialog stays open for a
            // new choice.
            if (when <= System.currentTimeMillis()) { Ui.toast(this, "زمان انتخاب‌شده گذشته است"); return; }
            try {
                // A new time rings again, so the fired mark is cleared.
                JSONObject item = source == null ? new JSONObject() : source;
                // An edited item is changed in place, so its id and any other fields are kept; the
                // title is stored untrimmed.
                item.put("title", title.getText().toString()).put("when", when).put("fired", false);
                // save returns the item's id, which a new item has only from this point on.
                int id = PersonalStore.save(this, item);
                // The sound can only be stored after the save, because its key is derived from
                // that id.
                ShiftAudio.setTypeChoice(this, PersonalAlarm.soundCode(id), sound[0]);
                // Android 13+ drops the item's notification without this permission; the save does not wait for the answer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !ReminderPermissionGate.notificationsAllowed(this)) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
                // The dialog closes and the list redraws only after the save succeeded; a thrown
                // exception leaves the dialog open.
                dialog.dismiss(); refresh();
            } catch (Exception e) { Ui.toast(this, "ذخیره یادآوری انجام نشد"); }
        }));
        // Showing the dialog fires the show listener, which attaches the save handler above.
        dialog.show();
    }
}
