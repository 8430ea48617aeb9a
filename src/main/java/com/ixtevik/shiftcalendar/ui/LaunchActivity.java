/*
 * Runs startup housekeeping on create: storage migration, theme, install source, notification
 * channels, update scheduling, a background update check, reminder sync and planner alarm
 * rescheduling. It then picks the destination screen and keeps it in pendingTarget. If market
 * policy is restricted and the update source is still ASK, a dialog that cannot be cancelled makes
 * the user pick a source before launch continues. continueLaunch either opens the target at once
 * or shows a plain splash and starts a warmup activity for a result. openTarget starts the
 * destination without animation and finishes this activity.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.data.Prefs;
import com.ixtevik.shiftcalendar.data.StorageIdentity;
import com.ixtevik.shiftcalendar.reminder.ReminderNotifications;
import com.ixtevik.shiftcalendar.reminder.ReminderScheduler;
import com.ixtevik.shiftcalendar.update.AppUpdateManager;
import com.ixtevik.shiftcalendar.update.DataUpdateJobService;
import com.ixtevik.shiftcalendar.update.UpdateSource;

import java.util.List;

public final class LaunchActivity extends Activity {
    /**
     * Request code that onActivityResult uses to recognise the warmup activity's result.
     */
    private static final int REQUEST_PREVIEW_WARMUP = 7310;
    /**
     * Destination chosen in onCreate and read later by continueLaunch and openTarget; openTarget
     * recomputes it if it is null.
     */
    private Class<?> pendingTarget;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StorageIdentity.migrateLegacyStorage(this);
        AppTheme.apply(this);
        Prefs.ensureInitialInstallSource(this);
        ReminderNotifications.ensureChannels(this);
        DataUpdateJobService.syncSchedule(this);
        // The source is read before any dialog choice, so the check below sees the stored value
        // from before this launch's choice.
        UpdateSource source = AppUpdateManager.selectedSource(this);
        AppUpdateManager.maybeCheckDirectInBackground(this);
        // Sync reminders on a background thread so launch is not delayed.
        if (Prefs.reminderEnabled(this)) {
            // Reminder sync runs on its own thread and only when reminders are enabled, so it does
            // not hold up the screen change.
            new Thread(LaunchActivity.this::runReminderSync, "ixtevik-shift-calendar-launch-reminder").start();
        }
        // Planner alarms are lost on a restart or an update as well, so every pending item is armed again.
        PersonalAlarm.reschedule(this);
        // The target is fixed before the possible dialog, so continueLaunch after a click uses the
        // same destination.
        pendingTarget = targetActivity();
        // Returning here defers continueLaunch until the user clicks a source item.
        if (AppUpdateManager.isMarketPolicyRestricted(this) && source == UpdateSource.ASK) { askMarketSourceOnce(); return; }
        continueLaunch();
    }

    private void askMarketSourceOnce() {
        final java.util.List<UpdateSource> choices = AppUpdateManager.selectableSources(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
        root.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 18));
        TextView title = new TextView(this);
        title.setText("\u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u062f\u0631\u06cc\u0627\u0641\u062a \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc");
        title.setTextSize(19); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); title.setTextColor(Ui.TEXT); title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); title.setTextDirection(View.TEXT_DIRECTION_RTL);
        root.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 55)));
        // The dialog is created before the items so each click listener can capture it to dismiss
        // it.
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).setView(root).setCancelable(false).create();
        for (final UpdateSource src : choices) {
            TextView item = new TextView(this);
            item.setText(src.label);
            item.setTextSize(17); item.setTextColor(Ui.TEXT); item.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); item.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL); item.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            item.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);
            GradientDrawable itemBg = new GradientDrawable();
            itemBg.setColor(Ui.SURFACE);
            itemBg.setCornerRadius(Ui.dp(this, 14));
            itemBg.setStroke(Ui.dp(this, 1), 0xFFD9E3E8);
            item.setBackground(itemBg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 58)); lp.bottomMargin = Ui.dp(this, 10);
            root.addView(item, lp);
            // The dialog cannot be cancelled, so a click on one of these items is what resumes the
            // launch: the choice is saved first, then the dialog closes and launch continues.
            item.setOnClickListener(v -> { Prefs.setUpdateSource(this, src); dialog.dismiss(); continueLaunch(); });
        }
        dialog.show();
        // Window size and background are set after show(). The width is 88% of the screen, for
        // example 1080 px * 0.88 = 950.4, cast to 950.
        if (dialog.getWindow() != null) {
            GradientDrawable bg = new GradientDrawable(); bg.setColor(Ui.SURFACE); bg.setCornerRadius(Ui.dp(this, 20));
            dialog.getWindow().setBackgroundDrawable(bg); dialog.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.88f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void continueLaunch() {
        // The warmup is skipped when the target is the first-run screen or when previews are
        // already ready.
        if (pendingTarget == FirstRunActivity.class || MainPageSwipe.previewsReady(this)) {
            openTarget();
            return;
        }
        showWarmupSurface();
        RootPreviewWarmupActivity.startForResult(this, REQUEST_PREVIEW_WARMUP);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code, including a cancelled one, leads to openTarget; the result data is
        // ignored.
        if (requestCode == REQUEST_PREVIEW_WARMUP) {
            openTarget();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showWarmupSurface() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.SURFACE);
        TextView label = new TextView(this);
        label.setText("IXTEVIK");
        label.setTextColor(Ui.PRIMARY);
        label.setTextSize(18);
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label.setGravity(Gravity.CENTER);
        root.addView(label, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
    }

    private void openTarget() {
        Class<?> target = pendingTarget == null ? targetActivity() : pendingTarget;
        Intent intent = new Intent(this, target);
        // This extra is added only when the destination is MainActivity.
        if (target == MainActivity.class) intent.putExtra("skip_default_screen", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // Together with FLAG_ACTIVITY_NO_ANIMATION, this suppresses the transition, so the launch
        // screen is swapped out without a visible animation.
        overridePendingTransition(0, 0);
        finish();
    }

    void runReminderSync() {
        ReminderScheduler.sync(this);
    }

    /**
     * An unfinished onboarding overrides the stored default screen. An unknown or null value falls
     * through to MainActivity, because equals on a literal returns false for null.
     */
    private Class<?> targetActivity() {
        if (!Prefs.onboardingComplete(this)) return FirstRunActivity.class;
        String current = Prefs.defaultScreen(this);
        if ("features".equals(current)) return FeatureHubActivity.class;
        if ("four_shift".equals(current)) return FourShiftActivity.class;
        if ("cardex".equals(current)) return CardexActivity.class;
        if ("settings".equals(current)) return GeneralSettingsActivity.class;
        return MainActivity.class;
    }
}
