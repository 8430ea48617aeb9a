/*
 * Drives a launch-and-wait loop: onCreate calls startNext, which either launches one root alias
 * for a result or ends the activity, and every REQUEST_ROOT result re-enters startNext. Each pass
 * asks MainPageSwipe again which page preview is missing, so a page that fills its preview drops
 * out of the loop. The loop's only state is the launchCount field. Hosts enter through
 * startDetached or startForResult, and both suppress the launch animation.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixtevik.shiftcalendar.R;

/**
 * Launches the root alias of each missing page preview one at a time, for at
 * most seven launches, and then finishes with RESULT_OK.
 */
public final class RootPreviewWarmupActivity extends Activity {
    /**
     * Request code that onActivityResult uses to tell a returning root page from any other result.
     */
    private static final int REQUEST_ROOT = 7301;
    /**
     * Counts launches by this instance only; it is not written to saved state, so a recreated
     * instance counts from zero again.
     */
    private int launchCount;

    /**
     * The host gets no result back; overridePendingTransition(0, 0) right after the start call
     * removes the transition.
     */
    public static void startDetached(Activity host) {
        Intent intent = new Intent(host, RootPreviewWarmupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        host.startActivity(intent);
        host.overridePendingTransition(0, 0);
    }

    /**
     * The host later receives RESULT_OK under requestCode when startNext ends the loop.
     */
    public static void startForResult(Activity host, int requestCode) {
        Intent intent = new Intent(host, RootPreviewWarmupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        host.startActivityForResult(intent, requestCode);
        host.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place when the window is created.
        setTheme(R.style.PreviewWarmupTheme);
        super.onCreate(savedInstanceState);
        AppTheme.apply(this);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        startNext();
    }

    private void startNext() {
        int tab = MainPageSwipe.firstMissingPreview(this);
        // A negative tab means no preview is missing. The cap of seven ends the loop even if a
        // launched page never fills its preview.
        if (tab < 0 || launchCount >= 7) {
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        launchCount++;
        Intent root = new Intent();
        // The class name is the package name plus the alias suffix. For example, tab 3 yields the
        // package name followed by ".ui.WarmupSettingsAlias".
        root.setComponent(new ComponentName(this, getPackageName() + rootAlias(tab)));
        root.putExtra("ixtevik_root_preview_warmup", true);
        root.putExtra("ixtevik_root_tab_entry", true);
        root.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (tab == 0) root.putExtra("skip_default_screen", true);
        if (tab == 3) root.putExtra("ixtevik_reset_settings_scroll", true);
        // It is started for a result so that its return calls onActivityResult and moves the loop
        // on.
        startActivityForResult(root, REQUEST_ROOT);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code from the root page, including a cancel, advances to the next missing
        // preview.
        if (requestCode == REQUEST_ROOT) startNext();
        else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tabs 0 to 3 map to their own alias, and every other value falls to the features alias.
     */
    private static String rootAlias(int tab) {
        switch (tab) {
            case 0: return ".ui.WarmupCalendarAlias";
            case 1: return ".ui.WarmupFourShiftAlias";
            case 2: return ".ui.WarmupCardexAlias";
            case 3: return ".ui.WarmupSettingsAlias";
            default: return ".ui.WarmupFeaturesAlias";
        }
    }
}
