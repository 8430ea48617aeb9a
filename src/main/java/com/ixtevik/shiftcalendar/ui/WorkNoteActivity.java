package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.core.PersianDigits;
import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.CardexRecord;

import java.util.Locale;

/** The note of one work-log day (extra "date"): text and an optional time. */
public final class WorkNoteActivity extends BaseActivity {
    private AppDatabase database;
    private PersianDate date;
    private EditText note;
    private Button timeButton;
    private String noteTime = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        database = AppDatabase.get(this);
        date = PersianDate.parse(getIntent().getStringExtra("date"));
        CardexRecord row = database.cardex(date.toString());
        if (row != null && row.noteTime != null) noteTime = row.noteTime;

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackgroundColor(Ui.SURFACE);
        root.addView(Ui.toolbar(this, "یادداشت روز", true));
        ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout card = Ui.card(this); LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 24)); content.addView(card); scroll.addView(content);
        card.addView(Ui.eyebrow(this, "کارکرد"));
        card.addView(Ui.title(this, date.displayLong(), 18), Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 2, 0, 10));
        note = Ui.input(this, "متن یادداشت");
        note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        note.setSingleLine(false); note.setGravity(Gravity.TOP | Gravity.RIGHT); note.setMinLines(5); note.setMinHeight(Ui.dp(this, 140));
        if (row != null && row.note != null) note.setText(row.note);
        card.addView(note, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout timeRow = new LinearLayout(this); timeRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        timeButton = Ui.tonalButton(this, ""); timeButton.setOnClickListener(v -> pickTime());
        Button clearTime = Ui.tonalButton(this, "بدون ساعت"); clearTime.setOnClickListener(v -> { noteTime = ""; showTime(); });
        timeRow.addView(timeButton, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1.4f));
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1f); clearParams.setMargins(Ui.dp(this, 6), 0, 0, 0);
        timeRow.addView(clearTime, clearParams);
        card.addView(timeRow, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 10, 0, 0));
        showTime();

        Button save = Ui.button(this, "ذخیره یادداشت"); save.setOnClickListener(v -> save());
        card.addView(save, Ui.margins(this, MATCH_PARENT, Ui.dp(this, 50), 0, 14, 0, 0));
        setContentView(root);
    }

    private void showTime() {
        timeButton.setText(noteTime.isEmpty() ? "ساعت یادداشت: —" : PersianDigits.of("ساعت یادداشت: " + noteTime));
    }

    private void pickTime() {
        int h = 8, m = 0;
        if (noteTime.matches("\\d{2}:\\d{2}")) { h = Integer.parseInt(noteTime.substring(0, 2)); m = Integer.parseInt(noteTime.substring(3)); }
        ReminderTimePicker.show(this, h, m, (hour, minute) -> { noteTime = String.format(Locale.US, "%02d:%02d", hour, minute); showTime(); });
    }

    /** Writes the note onto the day's row (a new row when the day has none); the rest of the row stays. */
    private void save() {
        CardexRecord old = database.cardex(date.toString());
        CardexRecord edited = old == null ? new CardexRecord() : old.copy();
        edited.date = date.toString();
        edited.jdn = date.toJdn();
        edited.note = note.getText().toString().trim();
        edited.noteTime = noteTime;
        try {
            database.saveCardex(edited);
        } catch (RuntimeException e) {
            Log.e("IXTEVIK_CARDEX", "Save note", e);
            Ui.toast(this, "ذخیره یادداشت انجام نشد");
            return;
        }
        Ui.toast(this, "یادداشت ذخیره شد");
        finish();
    }
}
