/*
 * Builds and runs an update screen with two cards, one for the app's own version and one for the
 * event data pack, laid out in code and filled from Prefs, AppUpdateManager and EventRepository by
 * refresh(). App updates branch on the selected UpdateSource: ASK opens a chooser, any store
 * source opens that store, and DIRECT checks in the background, downloads a verified APK and hands
 * it to AppUpdateInstaller. If the installer reports that permission is needed, a flag is kept
 * across recreation and onResume retries the install once permission is granted. Data updates
 * first fetch a preview through DataUpdateManager and install only after the user confirms. Every
 * asynchronous callback is moved to the UI thread and dropped if the activity is finishing or
 * destroyed; buttons are disabled while work runs and restored in the callback.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtevik.shiftcalendar.core.JalaliCalendar;
import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.core.PersianDigits;
import com.ixtevik.shiftcalendar.data.Prefs;
import com.ixtevik.shiftcalendar.events.EventRepository;
import com.ixtevik.shiftcalendar.update.AppUpdateInstaller;
import com.ixtevik.shiftcalendar.update.AppUpdateManager;
import com.ixtevik.shiftcalendar.update.DataUpdateJobService;
import com.ixtevik.shiftcalendar.update.DataUpdateManager;
import com.ixtevik.shiftcalendar.update.UpdateSource;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class UpdateCenterActivity extends BaseActivity {
    /**
     * Bundle key for waitingForInstallPermission, so a pending install survives the activity being
     * recreated while the user is away in system settings.
     */
    private static final String STATE_WAITING_INSTALL_PERMISSION = "waiting_install_permission";

    /**
     * Created empty in buildUi and filled only by refresh(), so refresh() must never run before
     * buildUi().
     */
    private TextView appDetails, appUpdatePolicy, dataDetails, dataStatus;
    private Button sourceButton, appUpdateButton, networkButton, dataUpdateButton;
    private CheckBox autoApp;
    /**
     * Set only by openInstaller when the installer returns PERMISSION_REQUIRED. It is cleared when
     * onResume retries the install or when the installer throws.
     */
    private boolean waitingForInstallPermission;
    /**
     * Not saved in the Bundle, so it stops the store prompt from repeating on every resume of one
     * instance, but a recreated instance may prompt again.
     */
    private boolean storeChoicePromptShown;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Runs before buildUi and refresh, which read the selected source and install-source
        // state.
        Prefs.ensureInitialInstallSource(this);
        // Restores the pending-install flag so the check in onResume can finish an install started
        // before recreation.
        if (saved != null) waitingForInstallPermission = saved.getBoolean(STATE_WAITING_INSTALL_PERMISSION, false);
        buildUi();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // Written before super so the value is part of the state the framework stores.
        outState.putBoolean(STATE_WAITING_INSTALL_PERMISSION, waitingForInstallPermission);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onResume() {
        super.onResume();
        // Reloads every shown value on each return to the screen, since preferences and the event
        // pack can change while it is hidden.
        refresh();
        // Prompts for a store at most once per instance, and only when the market policy restricts
        // updates and no source has been chosen yet.
        if (!storeChoicePromptShown && AppUpdateManager.isMarketPolicyRestricted(this)
                && AppUpdateManager.selectedSource(this) == UpdateSource.ASK) {
            storeChoicePromptShown = true;
            chooseSource();
        }
        // Covers the return from the unknown-sources settings screen: the install is retried only
        // once the permission check now passes.
        if (waitingForInstallPermission && canInstallUnknownApps()) {
            File apk = verifiedApkFile();
            // Cleared before openInstaller, which sets it again if the installer still asks for
            // permission. The isFile check skips the retry when the cached APK is gone, for
            // example after the cache was cleared.
            waitingForInstallPermission = false;
            if (apk.isFile()) openInstaller(apk);
        }
    }

    private void buildUi() {
        // The root column holds the toolbar and then a scroll area; the cards go into an inner
        // column inside the scroll.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.SURFACE);
        root.addView(Ui.toolbar(this, "\u0645\u0631\u06a9\u0632 \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc", true));
        // Height 0 with weight 1 makes the scroll view take all height left below the toolbar.
        ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 28)); scroll.addView(col);

        LinearLayout app = Ui.card(this);
        app.addView(Ui.eyebrow(this, "\u0646\u0633\u062e\u0647 \u0628\u0631\u0646\u0627\u0645\u0647"));
        app.addView(Ui.title(this, "\u062a\u0642\u0648\u06cc\u0645 \u0634\u06cc\u0641\u062a", 22), Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 4, 0, 0));
        // Text, source button label and visibility for this card are set later by refresh(), not
        // here.
        appDetails = Ui.text(this, "", 14, Ui.MUTED); appDetails.setLineSpacing(0, 1.16f); app.addView(appDetails, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 9, 0, 0));
        sourceButton = Ui.tonalButton(this, ""); sourceButton.setOnClickListener(v -> chooseSource());
        app.addView(sourceButton, Ui.margins(this, MATCH_PARENT, Ui.dp(this, 50), 0, 12, 0, 0));
        // styledCheck applies the stored value before the listener below is attached, so building
        // the box does not write the preference back.
        autoApp = styledCheck("\u0628\u0631\u0631\u0633\u06cc \u062e\u0648\u062f\u06a9\u0627\u0631 \u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f", Prefs.autoAppUpdate(this));
        autoApp.setOnCheckedChangeListener((b, c) -> Prefs.setAutoAppUpdate(this, c));
        app.addView(autoApp, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 8, 0, 0));
        // Kept in the layout but always hidden by refresh().
        appUpdatePolicy = Ui.text(this, "", 13, Ui.MUTED);
        app.addView(appUpdatePolicy, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 5, 0, 0));
        appUpdateButton = Ui.button(this, "\u0628\u0631\u0631\u0633\u06cc \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0631\u0646\u0627\u0645\u0647");
        appUpdateButton.setOnClickListener(v -> checkAppUpdate());
        app.addView(appUpdateButton, Ui.margins(this, MATCH_PARENT, Ui.dp(this, 50), 0, 10, 0, 0));
        col.addView(app);

        LinearLayout data = Ui.card(this);
        data.addView(Ui.eyebrow(this, "\u0628\u0627\u0646\u06a9 \u062f\u0627\u062f\u0647"));
        data.addView(Ui.title(this, "\u0645\u0646\u0627\u0633\u0628\u062a\u200c\u0647\u0627 \u0648 \u062a\u0639\u0637\u06cc\u0644\u0627\u062a", 21), Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 4, 0, 0));
        dataDetails = Ui.text(this, "", 14, Ui.MUTED); dataDetails.setLineSpacing(0, 1.18f);
        data.addView(dataDetails, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 9, 0, 0));
        dataStatus = Ui.text(this, "", 13, Ui.SECONDARY); dataStatus.setLineSpacing(0, 1.15f);
        data.addView(dataStatus, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 8, 0, 0));
        // Held only locally because refresh() never changes it; its state comes once from Prefs at
        // build time.
        CheckBox autoData = styledCheck("\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u062e\u0648\u062f\u06a9\u0627\u0631 \u0628\u0627\u0646\u06a9 \u062f\u0627\u062f\u0647", Prefs.autoDataUpdate(this));
        // Reschedules the background data job right after the preference changes, so turning it
        // off or on takes effect without waiting.
        autoData.setOnCheckedChangeListener((b, c) -> { Prefs.setAutoDataUpdate(this, c); DataUpdateJobService.syncSchedule(this); });
        data.addView(autoData, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 8, 0, 0));
        // Label is set in refresh() so it reflects the current network preference.
        networkButton = Ui.tonalButton(this, "");
        networkButton.setOnClickListener(v -> chooseNetwork());
        data.addView(networkButton, Ui.margins(this, MATCH_PARENT, Ui.dp(this, 50), 0, 8, 0, 0));
        dataUpdateButton = Ui.button(this, "\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0627\u0646\u06a9 \u0645\u0646\u0627\u0633\u0628\u062a\u200c\u0647\u0627");
        dataUpdateButton.setOnClickListener(v -> previewDataUpdate());
        data.addView(dataUpdateButton, Ui.margins(this, MATCH_PARENT, Ui.dp(this, 50), 0, 10, 0, 0));
        col.addView(data, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 12, 0, 0));

        TextView note = Ui.text(this,
                "\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0627\u0646\u06a9 \u0645\u0646\u0627\u0633\u0628\u062a\u200c\u0647\u0627 \u0645\u0633\u062a\u0642\u0644 \u0627\u0632 \u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u0627\u0646\u062a\u062e\u0627\u0628\u06cc \u0627\u0633\u062a \u0648 \u0641\u0642\u0637 \u0628\u0633\u062a\u0647 \u062f\u0627\u062f\u0647 \u0627\u0645\u0636\u0627\u0634\u062f\u0647 \u0631\u0627 \u062f\u0631\u06cc\u0627\u0641\u062a \u0645\u06cc\u200c\u06a9\u0646\u062f\u061b \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0634\u062e\u0635\u06cc\u060c \u06a9\u0627\u0631\u06a9\u0631\u062f \u0648 \u0627\u0644\u06af\u0648\u0647\u0627\u06cc \u0634\u0645\u0627 \u062a\u063a\u06cc\u06cc\u0631 \u0646\u0645\u06cc\u200c\u06a9\u0646\u0646\u062f.",
                13, Ui.MUTED);
        note.setLineSpacing(0, 1.16f); col.addView(note, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 6, 14, 6, 0));
        // Set last, after every view has been attached to the tree.
        setContentView(root);
    }

    /**
     * Builds a right-to-left check box with its text aligned to the end, starting in the given
     * checked state.
     */
    private CheckBox styledCheck(String txt, boolean on) {
        CheckBox b = new CheckBox(this); b.setText(txt); b.setTextSize(14); b.setTextColor(Ui.TEXT);
        b.setChecked(on); b.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); b.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL); return b;
    }

    /**
     * Writes every dynamic label and visibility from current preferences and the event pack; it is
     * called on resume and after each setting change or update result.
     */
    private void refresh() {
        UpdateSource source = AppUpdateManager.selectedSource(this);
        // The pending-version line appears only when the stored pending code is greater than the
        // installed one. With pending 42 and installed 41 it shows; with 41 and 41 it doesn't. If
        // the installed code can't be read it counts as 0, so any positive pending code shows.
        String pending = Prefs.pendingAppVersionCode(this) > currentVersionCode()
                ? "\n\u0646\u0633\u062e\u0647 \u0622\u0645\u0627\u062f\u0647\u0654 \u062f\u0631\u06cc\u0627\u0641\u062a: " + Prefs.pendingAppVersionName(this) : "";
        // PersianDigits.of is applied to the whole assembled text, converting the version,
        // timestamp and pending-name digits in one pass.
        appDetails.setText(PersianDigits.of("\u0646\u0633\u062e\u0647: " + versionName()
                + "\n\u0622\u062e\u0631\u06cc\u0646 \u0628\u0631\u0631\u0633\u06cc \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc: "
                + formatTimestamp(Prefs.lastAppCheck(this)) + pending));
        boolean storeControlled = AppUpdateManager.isMarketPolicyRestricted(this);
        // The source button shows only while updates are store-controlled and the source is still
        // ASK; once a store is saved it hides.
        sourceButton.setVisibility(storeControlled && source == UpdateSource.ASK ? View.VISIBLE : View.GONE);
        sourceButton.setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0641\u0631\u0648\u0634\u06af\u0627\u0647");
        boolean direct = source == UpdateSource.DIRECT;
        // The auto-check box is shown and enabled only for the DIRECT source, since only that path
        // checks by itself.
        autoApp.setVisibility(direct ? View.VISIBLE : View.GONE);
        autoApp.setEnabled(direct);
        appUpdatePolicy.setVisibility(View.GONE);

        // Version, coverage range and event count all come from one PackInfo snapshot, so the
        // lines agree with each other.
        EventRepository.PackInfo info = EventRepository.get(this).info();
        dataDetails.setText(PersianDigits.of("dataVersion: " + info.dataVersion
                + "\n\u067e\u0648\u0634\u0634: " + info.coverageFrom + " \u062a\u0627 " + info.coverageTo
                + "\n\u062a\u0639\u062f\u0627\u062f \u0631\u06a9\u0648\u0631\u062f\u0647\u0627: " + info.eventCount
                + "\n\u0622\u062e\u0631\u06cc\u0646 \u0628\u0631\u0631\u0633\u06cc: " + formatTimestamp(Prefs.lastDataCheck(this))
                + "\n\u0622\u062e\u0631\u06cc\u0646 \u062f\u0631\u06cc\u0627\u0641\u062a \u0645\u0648\u0641\u0642: " + formatTimestamp(Prefs.lastDataSuccess(this))));
        // The last status text is shown as stored, without digit conversion.
        dataStatus.setText(Prefs.lastDataStatus(this));
        networkButton.setText("\u0634\u0628\u06a9\u0647 \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u062e\u0648\u062f\u06a9\u0627\u0631 \u2014 " + networkLabel(Prefs.updateNetwork(this)));
    }

    /**
     * Offers the sources AppUpdateManager lists as selectable, then saves the choice and
     * refreshes.
     */
    private void chooseSource() {
        final List<UpdateSource> visible = AppUpdateManager.selectableSources(this);
        // With exactly one selectable source there is nothing to choose: an information dialog
        // names it and nothing is saved.
        if (visible.size() == 1) {
            UpdateSource only = visible.get(0);
            new AlertDialog.Builder(this).setTitle(only.label)
                    .setMessage("\u0645\u0633\u06cc\u0631 \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u062e\u0648\u062f \u0628\u0631\u0646\u0627\u0645\u0647 \u062f\u0631 \u0627\u06cc\u0646 \u0646\u0633\u062e\u0647 \u0628\u0647 \u00ab" + only.label
                        + "\u00bb \u0645\u062d\u062f\u0648\u062f \u0627\u0633\u062a. \u0628\u0627\u0646\u06a9 \u0645\u0646\u0627\u0633\u0628\u062a\u200c\u0647\u0627 \u0647\u0645\u0686\u0646\u0627\u0646 \u0645\u0633\u062a\u0642\u0644 \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0645\u06cc\u200c\u0634\u0648\u062f.")
                    .setPositiveButton("\u0645\u062a\u0648\u062c\u0647 \u0634\u062f\u0645", null).show();
            return;
        }

        // Labels follow the visible list's order, so a list index maps straight back to an
        // UpdateSource.
        String[] labels = new String[visible.size()]; UpdateSource current = AppUpdateManager.selectedSource(this);
        // Stays -1 when the current source is not in the visible list (for example ASK when it
        // isn't offered), so no item starts selected.
        int checked = -1;
        for (int i = 0; i < visible.size(); i++) {
            labels[i] = visible.get(i).label;
            if (visible.get(i) == current) checked = i;
        }
        new AlertDialog.Builder(this).setTitle(
                current == UpdateSource.ASK
                        ? "\u0645\u0646\u0628\u0639 \u0646\u0635\u0628 \u0645\u0634\u062e\u0635 \u0646\u06cc\u0633\u062a\u061b \u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u0645\u0648\u0631\u062f\u0646\u0638\u0631 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f"
                        : "\u0645\u0646\u0628\u0639 \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0631\u0646\u0627\u0645\u0647")
                .setSingleChoiceItems(FancyDialogs.single(this, labels), checked, null)
                .setPositiveButton("\u0630\u062e\u06cc\u0631\u0647", (d, w) -> {
                    // The single-choice listener is null, so the selection is read from the
                    // dialog's list view when the save button is pressed.
                    int sel = ((AlertDialog) d).getListView().getCheckedItemPosition();
                    // With no item chosen, a toast asks for a choice and nothing is saved; the
                    // dialog still closes, as the positive button dismisses it.
                    if (sel < 0) {
                        Toast.makeText(this, "\u0627\u0628\u062a\u062f\u0627 \u0628\u0627\u0632\u0627\u0631\u060c \u0645\u0627\u06cc\u06a9\u062a \u06cc\u0627 \u06af\u0644\u06a9\u0633\u06cc \u0627\u0633\u062a\u0648\u0631 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    UpdateSource chosen = visible.get(sel);
                    // Saved before refresh() so the source button and auto-check box update to the
                    // new source at once.
                    Prefs.setUpdateSource(this, chosen); refresh();
                    // A follow-up notice appears only when GOOGLE_PLAY is chosen and the recorded
                    // initial install source label differs from the fixed label compared here.
                    if (chosen == UpdateSource.GOOGLE_PLAY
                            && !"\u06af\u0648\u06af\u0644\u200c\u067e\u0644\u06cc".equals(Prefs.initialInstallSourceLabel(this))) {
                        new AlertDialog.Builder(this).setTitle("\u0646\u06a9\u062a\u0647 \u06af\u0648\u06af\u0644\u200c\u067e\u0644\u06cc")
                                .setMessage("\u06af\u0648\u06af\u0644\u200c\u067e\u0644\u06cc \u0632\u0645\u0627\u0646\u06cc \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u062f \u0627\u06cc\u0646 \u0646\u0635\u0628 \u0631\u0627 \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u06a9\u0646\u062f \u06a9\u0647 \u0628\u0631\u0646\u0627\u0645\u0647 \u0628\u0627 \u0647\u0645\u06cc\u0646 \u0634\u0646\u0627\u0633\u0647 \u0648 \u0627\u0645\u0636\u0627 \u062f\u0631 \u06af\u0648\u06af\u0644\u200c\u067e\u0644\u06cc \u0645\u0646\u062a\u0634\u0631 \u0634\u062f\u0647 \u0648 \u062f\u0633\u062a\u200c\u06a9\u0645 \u06cc\u06a9\u200c\u0628\u0627\u0631 \u0628\u0647 \u062d\u0633\u0627\u0628 Google \u06a9\u0627\u0631\u0628\u0631 \u0627\u0636\u0627\u0641\u0647 \u0634\u062f\u0647 \u0628\u0627\u0634\u062f.")
                                .setPositiveButton("\u0645\u062a\u0648\u062c\u0647 \u0634\u062f\u0645", null).show();
                    }
                }).setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null).show();
    }

    /**
     * Labels and values are parallel arrays: index i of one names value i of the other, and the
     * saved value is a plain string.
     */
    private void chooseNetwork() {
        String[] labels = {"\u0647\u0645\u0647 \u0634\u0628\u06a9\u0647\u200c\u0647\u0627", "\u0641\u0642\u0637 \u0648\u0627\u06cc\u200c\u0641\u0627\u06cc", "\u0642\u0628\u0644 \u0627\u0632 \u062f\u0627\u0646\u0644\u0648\u062f \u0628\u067e\u0631\u0633"};
        String[] values = {"any", "wifi", "ask"};
        String current = Prefs.updateNetwork(this);
        // Maps the stored value to an index; "wifi" is 1, "ask" is 2, and "any" or any unknown
        // value is 0.
        int checked = "wifi".equals(current) ? 1 : "ask".equals(current) ? 2 : 0;
        new AlertDialog.Builder(this).setTitle("\u0634\u0628\u06a9\u0647 \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u062e\u0648\u062f\u06a9\u0627\u0631")
                .setSingleChoiceItems(FancyDialogs.single(this, labels), checked, null)
                .setPositiveButton("\u0630\u062e\u06cc\u0631\u0647", (d, w) -> {
                    // With no list selection it falls back to the index that was preselected, so
                    // saving never writes an out-of-range choice.
                    int sel = ((AlertDialog) d).getListView().getCheckedItemPosition(); if (sel < 0) sel = checked;
                    // Saves, resyncs the data job schedule with the new network rule, then
                    // refreshes the button label.
                    Prefs.setUpdateNetwork(this, values[sel]); DataUpdateJobService.syncSchedule(this); refresh();
                }).setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null).show();
    }

    /**
     * Routes by source: ASK first asks for a store, a store source opens that store, and only
     * DIRECT runs the in-app check and download.
     */
    private void checkAppUpdate() {
        UpdateSource source = AppUpdateManager.selectedSource(this);
        if (source == UpdateSource.ASK) { chooseSource(); return; }
        if (source != UpdateSource.DIRECT) {
            AppUpdateManager.OpenResult opened = AppUpdateManager.openStore(this, source);
            // A toast is shown only when the store could not be opened, using the message from
            // OpenResult.
            if (!opened.opened) Ui.toast(this, opened.message);
            return;
        }

        // The button is disabled so a second check can't start while one is running; the callback
        // restores both state and label.
        appUpdateButton.setEnabled(false); appUpdateButton.setText("\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc\u2026");
        // The callback is moved to the UI thread, and the guard below drops it if the activity has
        // closed meanwhile, so no dialog is shown on a dead window.
        AppUpdateManager.checkDirect(this, result -> runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            appUpdateButton.setEnabled(true); appUpdateButton.setText("\u0628\u0631\u0631\u0633\u06cc \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0631\u0646\u0627\u0645\u0647");
            showAppResult(result); refresh();
        }));
    }

    private void showAppResult(AppUpdateManager.Result result) {
        // Any status other than UPDATE_AVAILABLE just shows the result's message in a dialog.
        if (result.status != AppUpdateManager.Status.UPDATE_AVAILABLE) {
            new AlertDialog.Builder(this).setTitle("\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0631\u0646\u0627\u0645\u0647")
                    .setMessage(result.message).setPositiveButton("\u0628\u0633\u062a\u0646", null).show();
            return;
        }
        StringBuilder message = new StringBuilder();
        message.append("\u0646\u0633\u062e\u0647 \u0641\u0639\u0644\u06cc: ").append(versionName()).append("\n\u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f: ").append(result.versionName);
        // The changes section is added only when the changelog is non-blank after trimming.
        if (!result.changelog.trim().isEmpty()) message.append("\n\n\u062a\u063a\u06cc\u06cc\u0631\u0627\u062a:\n").append(result.changelog.trim());
        new AlertDialog.Builder(this).setTitle("\u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f \u0622\u0645\u0627\u062f\u0647 \u0627\u0633\u062a")
                .setMessage(PersianDigits.of(message.toString()))
                .setPositiveButton("\u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628", (d, w) -> downloadAndInstall(result))
                .setNegativeButton("\u0628\u0639\u062f\u0627\u064b", null).show();
    }

    /**
     * Fetches the APK for the given result; a successful download opens the installer directly,
     * and a failure shows the outcome's message.
     */
    private void downloadAndInstall(AppUpdateManager.Result result) {
        appUpdateButton.setEnabled(false); appUpdateButton.setText("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a\u2026");
        Ui.toast(this, "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u0648 \u0627\u0639\u062a\u0628\u0627\u0631\u0633\u0646\u062c\u06cc APK\u2026");
        AppUpdateManager.downloadVerifiedApk(this, result, outcome -> runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            appUpdateButton.setEnabled(true); appUpdateButton.setText("\u0628\u0631\u0631\u0633\u06cc \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0631\u0646\u0627\u0645\u0647");
            // Both the success flag and a non-null file are required before the installer is
            // opened.
            if (outcome.success && outcome.file != null) { openInstaller(outcome.file); return; }
            new AlertDialog.Builder(this).setTitle("\u062f\u0627\u0646\u0644\u0648\u062f \u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f")
                    .setMessage(outcome.message).setPositiveButton("\u0628\u0633\u062a\u0646", null).show();
        }));
    }

    private void openInstaller(File apk) {
        try {
            // The flag is true only for PERMISSION_REQUIRED; any other result clears it, so
            // onResume retries only when permission was the blocker.
            waitingForInstallPermission = AppUpdateInstaller.install(this, apk) == AppUpdateInstaller.Result.PERMISSION_REQUIRED;
            if (waitingForInstallPermission) {
                Ui.toast(this, "\u0628\u0631\u0627\u06cc \u0646\u0635\u0628 \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc\u060c \u0627\u062c\u0627\u0632\u0647 \u0646\u0635\u0628 \u0627\u0632 \u0627\u06cc\u0646 \u0645\u0646\u0628\u0639 \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f.");
            }
        } catch (Exception e) {
            // A throwing installer clears the flag so onResume won't keep retrying a failed
            // install.
            waitingForInstallPermission = false;
            new AlertDialog.Builder(this).setTitle("\u0646\u0635\u0628 \u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f")
                    .setMessage("\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0646\u0635\u0628\u200c\u06a9\u0646\u0646\u062f\u0647 Android \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f.")
                    .setPositiveButton("\u0628\u0633\u062a\u0646", null).show();
        }
    }

    /**
     * Below Android O (API 26) there is no per-app install permission to check, so this returns
     * true; from O on it asks the package manager.
     */
    private boolean canInstallUnknownApps() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls(); }
    /**
     * Fixed location in the cache's "updates" folder that onResume reuses to retry the install
     * without downloading again.
     */
    private File verifiedApkFile() { return new File(new File(getCacheDir(), "updates"), "AppMaker-Taghvim-Shift-update.apk"); }

    /**
     * Only fetches a preview; nothing is installed until the user confirms in showDataPreview.
     */
    private void previewDataUpdate() {
        dataUpdateButton.setEnabled(false); dataUpdateButton.setText("\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc\u2026");
        DataUpdateManager.preview(this, result -> runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            dataUpdateButton.setEnabled(true); dataUpdateButton.setText("\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0627\u0646\u06a9 \u0645\u0646\u0627\u0633\u0628\u062a\u200c\u0647\u0627");
            // An available update opens the confirmation dialog; any other status shows its
            // message and refreshes so the card reflects the newest stored check data.
            if (result.status == DataUpdateManager.Status.UPDATE_AVAILABLE) showDataPreview(result);
            else { new AlertDialog.Builder(this).setTitle("\u0628\u0627\u0646\u06a9 \u0645\u0646\u0627\u0633\u0628\u062a\u200c\u0647\u0627")
                    .setMessage(result.message).setPositiveButton("\u0628\u0633\u062a\u0646", null).show(); refresh(); }
        }));
    }

    /**
     * Sets the current pack's version and coverage beside the new pack's, so the user can compare
     * before installing.
     */
    private void showDataPreview(DataUpdateManager.Result result) {
        EventRepository.PackInfo current = EventRepository.get(this).info();
        StringBuilder message = new StringBuilder()
                .append("dataVersion \u0641\u0639\u0644\u06cc: ").append(current.dataVersion)
                .append("\ndataVersion \u062c\u062f\u06cc\u062f: ").append(result.dataVersion)
                .append("\n\u067e\u0648\u0634\u0634 \u0641\u0639\u0644\u06cc: ").append(current.coverageFrom).append(" \u062a\u0627 ").append(current.coverageTo)
                .append("\n\u067e\u0648\u0634\u0634 \u0628\u0633\u062a\u0647 \u062c\u062f\u06cc\u062f: ").append(result.coverageFrom).append(" \u062a\u0627 ").append(result.coverageTo);
        // The compressed size line is left out when the size is 0 or negative.
        if (result.size > 0) message.append("\n\u062d\u062c\u0645 \u0641\u0634\u0631\u062f\u0647: ").append(formatBytes(result.size));
        new AlertDialog.Builder(this).setTitle("\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0627\u0646\u06a9 \u062f\u0627\u062f\u0647")
                .setMessage(PersianDigits.of(message.toString()))
                .setPositiveButton("\u062f\u0631\u06cc\u0627\u0641\u062a \u0648 \u0646\u0635\u0628", (d, w) -> installDataUpdate())
                .setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null).show();
    }

    /**
     * Runs the real download and install (the second argument is true) and, whatever the outcome,
     * shows its message and refreshes the data card.
     */
    private void installDataUpdate() {
        dataUpdateButton.setEnabled(false); dataUpdateButton.setText("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a\u2026");
        DataUpdateManager.check(this, true, result -> runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            dataUpdateButton.setEnabled(true); dataUpdateButton.setText("\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0627\u0646\u06a9 \u0645\u0646\u0627\u0633\u0628\u062a\u200c\u0647\u0627");
            new AlertDialog.Builder(this).setTitle("\u0628\u0627\u0646\u06a9 \u0645\u0646\u0627\u0633\u0628\u062a\u200c\u0647\u0627")
                    .setMessage(result.message).setPositiveButton("\u0628\u0633\u062a\u0646", null).show();
            // Called after the dialog is shown so the card picks up any new pack version, coverage
            // and status.
            refresh();
        }));
    }

    /**
     * Falls back to a dash when the package info can't be read or has no version name.
     */
    private String versionName() { try { String value = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; return value == null ? "\u2014" : value; } catch (Exception ignored) { return "\u2014"; } }
    /**
     * Returns 0 if the installed code can't be read, which makes any positive pending code count
     * as newer in refresh().
     */
    private int currentVersionCode() { try { return AppUpdateManager.currentVersionCode(this); } catch (Exception ignored) { return 0; } }
    /**
     * Turns the stored network value into its display label; "wifi" and "ask" have their own
     * labels, and anything else gets the all-networks label.
     */
    private static String networkLabel(String value) { return "wifi".equals(value) ? "\u0641\u0642\u0637 \u0648\u0627\u06cc\u200c\u0641\u0627\u06cc" : "ask".equals(value) ? "\u0642\u0628\u0644 \u0627\u0632 \u062f\u0627\u0646\u0644\u0648\u062f \u0628\u067e\u0631\u0633" : "\u0647\u0645\u0647 \u0634\u0628\u06a9\u0647\u200c\u0647\u0627"; }

    /**
     * Values of 0 or less mean never recorded and give a dash. Otherwise the millis are split into
     * Gregorian fields in the Asia/Tehran zone and turned into a Jalali date. If that conversion
     * throws, today's Tehran date is used instead, while hour and minute still come from the
     * value; 9:05 formats as "09:05".
     */
    private static String formatTimestamp(long value) {
        if (value <= 0) return "\u2014"; Calendar g = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"), Locale.US); g.setTimeInMillis(value);
        PersianDate d = PersianDate.today(TimeZone.getTimeZone("Asia/Tehran"));
        // Calendar.MONTH is zero-based, hence the +1 before conversion.
        try { d = JalaliCalendar.fromGregorian(g.get(Calendar.YEAR), g.get(Calendar.MONTH) + 1, g.get(Calendar.DAY_OF_MONTH)); } catch (RuntimeException ignored) {}
        return PersianDigits.of(String.format(Locale.US, "%s \u0633\u0627\u0639\u062a %02d:%02d", d, g.get(Calendar.HOUR_OF_DAY), g.get(Calendar.MINUTE)));
    }

    /**
     * Thresholds are 1 MiB (1048576) and 1 KiB (1024), with one decimal. For example 1572864 gives
     * "1.5" with the larger label, 2048 gives "2.0" with the smaller one, and 1023 stays as a raw
     * byte count.
     */
    private static String formatBytes(long bytes) {
        if (bytes >= 1048576L) return String.format(Locale.US, "%.1f مگابایت", bytes / 1048576.0);
        if (bytes >= 1024L) return String.format(Locale.US, "%.1f کیلوبایت", bytes / 1024.0);
        return bytes + " بایت";
    }
}
