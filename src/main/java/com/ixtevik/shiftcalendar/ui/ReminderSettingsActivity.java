/*
 * Settings screen for shift reminders: an on/off switch kept in Prefs, a global sound, a vibration
 * flag in the general preferences, and a schedule status card. A change to the switch, a
 * permission answer, or a flag changed by ReminderPermissionGate.reconcile leads to resync. resync
 * runs ReminderScheduler.sync on a background thread and then redraws the status on the UI thread.
 * Sound previews stop in onPause, and the picker's results come back through onActivityResult.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.data.Prefs;
import com.ixtevik.shiftcalendar.data.StorageIdentity;
import com.ixtevik.shiftcalendar.reminder.ReminderScheduler;
import com.ixtevik.shiftcalendar.widget.ShiftWidgetProvider;

/** Shift reminder switch, sound and vibration, and the schedule diagnostics. */
public final class ReminderSettingsActivity extends BaseActivity {
    /**
     * ReminderPermissionGate sets the switch through these two fields by reflection; while binding
     * is raised the change listener ignores the change.
     */
    private boolean binding;
    /**
     * Main reminder switch, read by the gate through reflection as noted above.
     */
    private CompoundButton enabled;
    /**
     * Global sound button, relabelled by renderSound.
     */
    private Button sound;
    /**
     * Schedule summary text from ReminderPanel, rewritten by renderStatus.
     */
    private TextView status;
    /**
     * Line stating whether exact alarm scheduling is granted.
     */
    private TextView exact;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackgroundColor(Ui.SURFACE);
        root.addView(Ui.toolbar(this, "یادآوری شروع شیفت", true));
        ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(14), dp(10), dp(14), dp(28)); scroll.addView(content);

        LinearLayout main = Ui.card(this); content.addView(main, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 10));
        enabled = new Switch(this); enabled.setText("اعلان پیش از شروع شیفت و اضافه‌کاری"); enabled.setTextSize(15); enabled.setTextColor(Ui.TEXT); enabled.setMinHeight(dp(56));
        // The checked state is set before the listener is attached, so loading the stored value
        // does not trigger a save or a resync.
        enabled.setChecked(Prefs.reminderEnabled(this));
        enabled.setOnCheckedChangeListener((v, on) -> {
            if (binding) return;
            // Without notification permission the gate turns the switch back off and asks for it.
            if (on && !ReminderPermissionGate.allowEnable(this)) return;
            // The preference is written before the widget update and the resync, so both read the
            // new value.
            Prefs.setReminderEnabled(this, on);
            ShiftWidgetProvider.updateAll(this);
            resync();
        });
        main.addView(enabled, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout audio = Ui.card(this); content.addView(audio, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 10));
        audio.addView(Ui.eyebrow(this, "صدا و لرزش"));
        sound = Ui.tonalButton(this, ""); audio.addView(sound, Ui.margins(this, MATCH_PARENT, dp(50), 0, 6, 0, 4));
        // The picker's callback stores the new global sound and relabels the button at once.
        sound.setOnClickListener(v -> SoundPicker.open(this, ShiftAudio.globalChoice(this), value -> { ShiftAudio.setGlobalChoice(this, value); renderSound(); }));
        Switch vibration = new Switch(this); vibration.setText("لرزش هنگام اعلان"); vibration.setTextSize(14); vibration.setTextColor(Ui.TEXT); vibration.setMinHeight(dp(52));
        // Vibration defaults to on when the key has never been written.
        vibration.setChecked(getSharedPreferences(StorageIdentity.GENERAL_PREFS, MODE_PRIVATE).getBoolean("reminder_vibration", true));
        // Vibration is saved directly and needs no resync, so nothing is rescheduled when it
        // changes.
        vibration.setOnCheckedChangeListener((v, on) -> getSharedPreferences(StorageIdentity.GENERAL_PREFS, MODE_PRIVATE).edit().putBoolean("reminder_vibration", on).apply());
        audio.addView(vibration, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout state = Ui.card(this); content.addView(state, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 10));
        state.addView(Ui.eyebrow(this, "وضعیت زمان‌بندی"));
        status = Ui.text(this, "", 13.5f, Ui.TEXT); state.addView(status, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 6, 0, 6));
        exact = Ui.text(this, "", 13, Ui.MUTED); state.addView(exact, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 6));
        Button upcoming = Ui.button(this, "۱۰ یادآوری بعدی"); state.addView(upcoming, Ui.margins(this, MATCH_PARENT, dp(50), 0, 4, 0, 0));
        upcoming.setOnClickListener(v -> ReminderPanel.openUpcoming(this));
        setContentView(root);
        // Run after the views exist, because it writes into the sound button.
        renderSound();
    }

    /** Reconciles the switch after Android settings, and resyncs when the gate turned reminders on. */
    @Override protected void onResume() {
        super.onResume();
        // The flag is read before reconcile, so a change made by the gate is noticed and the
        // alarms are rebuilt; otherwise only the status is redrawn.
        boolean was = Prefs.reminderEnabled(this);
        ReminderPermissionGate.reconcile(this);
        if (was != Prefs.reminderEnabled(this)) resync(); else renderStatus();
    }

    @Override protected void onPause() { SoundPicker.stopPreview(this); super.onPause(); }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        ReminderPermissionGate.onResult(this, request, results);
        // The alarms are rebuilt after every permission answer, whether it was granted or not.
        resync();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (!SoundPicker.result(this, request, result, data)) super.onActivityResult(request, result, data);
    }

    /** Rebuilds the alarms off the UI thread, then shows the new status. */
    private void resync() {
        // The scheduler is handed the application context rather than the activity.
        Context app = getApplicationContext();
        // The status is drawn once at once, then again when the background sync finishes.
        renderStatus();
        new Thread(() -> {
            ReminderScheduler.sync(app);
            // By the time the sync ends the activity may be closing, so the redraw is skipped in
            // that case.
            runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) renderStatus(); });
        }, "ixtevik-reminder-settings-sync").start();
    }

    private void renderStatus() {
        status.setText(ReminderPanel.scheduleStatusText(this));
        // Without exact scheduling, the text warns that notifications may arrive late.
        boolean granted = ReminderScheduler.exactPermissionGranted(this);
        exact.setText(granted ? "زمان‌بندی دقیق: مجاز" : "زمان‌بندی دقیق: مجاز نیست؛ اعلان ممکن است با تأخیر برسد");
    }

    private void renderSound() { sound.setText("آهنگ یادآوری: " + SoundPicker.title(ShiftAudio.globalChoice(this))); }

    private int dp(float v) { return Ui.dp(this, v); }
}
