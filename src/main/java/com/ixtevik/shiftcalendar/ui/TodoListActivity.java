/*
 * Keeps daily tasks as PersonalStore items with no positive "when", the ones PlannerActivity
 * leaves out. add stores a trimmed title with done set to false. refresh rebuilds the list on each
 * resume and after every change, putting open tasks before done ones. Each row's checkbox writes
 * the done flag through PersonalStore.setDone, and its delete button removes the item after
 * confirmation.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Daily tasks: the PersonalStore items that have no time. Open tasks come before done ones. */
public final class TodoListActivity extends BaseActivity {
    /**
     * Row container that refresh empties and refills.
     */
    private LinearLayout list;
    /**
     * Entry field that add reads and clears.
     */
    private EditText input;

    private int dp(float v) { return Ui.dp(this, v); }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackgroundColor(Ui.SURFACE);
        root.addView(Ui.toolbar(this, "کارهای روزانه", true));
        LinearLayout entry = new LinearLayout(this); entry.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); entry.setGravity(Gravity.CENTER_VERTICAL);
        input = Ui.input(this, "کار جدید"); input.setSingleLine(true); entry.addView(input, new LinearLayout.LayoutParams(0, dp(52), 1));
        // A fixed-width button with a start margin leaves the rest of the row's width to the input
        // field.
        Button add = Ui.button(this, "افزودن"); add.setOnClickListener(v -> add()); LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(96), dp(52)); ap.setMarginStart(dp(8)); entry.addView(add, ap);
        root.addView(entry, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 14, 12, 14, 6));
        ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(12), dp(5), dp(12), dp(24)); scroll.addView(list);
        setContentView(root);
    }

    /**
     * Rebuilding on resume picks up store changes made while the screen was away.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    private void add() {
        String title = input.getText().toString().trim();
        // An empty title after trimming marks the field and saves nothing.
        if (title.isEmpty()) { input.setError("عنوان کار را بنویسید"); return; }
        // The new item has no "when", so refresh lists it here; the field is cleared only after
        // the save succeeds.
        try { PersonalStore.save(this, new JSONObject().put("title", title).put("done", false)); input.setText(""); refresh(); }
        catch (Exception e) { Ui.toast(this, "ذخیره کار انجام نشد"); }
    }

    private void refresh() {
        list.removeAllViews();
        JSONArray all = PersonalStore.all(this); List<JSONObject> open = new ArrayList<>(), done = new ArrayList<>();
        // A missing "when" reads as 0 and counts as a task. Each group keeps the store's order.
        for (int i = 0; i < all.length(); i++) { JSONObject o = all.optJSONObject(i); if (o != null && o.optLong("when") <= 0) (o.optBoolean("done") ? done : open).add(o); }
        // Done tasks are appended after the open ones, so the open list becomes the full display
        // order.
        open.addAll(done);
        // The placeholder shows only when there are neither open nor done tasks.
        if (open.isEmpty()) { TextView empty = Ui.text(this, "هنوز کاری ثبت نشده است.", 15, Ui.MUTED); empty.setGravity(Gravity.CENTER); list.addView(empty, new LinearLayout.LayoutParams(MATCH_PARENT, dp(130))); return; }
        for (JSONObject item : open) list.addView(row(item), Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 8));
    }

    private View row(JSONObject item) {
        int id = item.optInt("id"); boolean isDone = item.optBoolean("done");
        LinearLayout row = Ui.card(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        CheckBox box = new CheckBox(this); box.setText(item.optString("title")); box.setTextSize(15); box.setTextColor(isDone ? Ui.MUTED : Ui.TEXT); box.setChecked(isDone);
        // Done tasks are muted and struck through.
        if (isDone) box.setPaintFlags(box.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // The listener is attached after setChecked, so drawing the row does not write to the
        // store. A tick redraws the list, moving the task into the other group.
        box.setOnCheckedChangeListener((v, checked) -> { PersonalStore.setDone(this, id, checked); refresh(); });
        row.addView(box, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button delete = Ui.tonalButton(this, "حذف"); row.addView(delete, new LinearLayout.LayoutParams(dp(72), dp(44)));
        delete.setOnClickListener(v -> new AlertDialog.Builder(this).setMessage("این کار حذف شود؟").setNegativeButton("انصراف", null)
                .setPositiveButton("حذف", (d, w) -> { PersonalStore.remove(this, id); refresh(); }).show());
        return row;
    }
}
