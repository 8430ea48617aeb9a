/*
 * Base Activity for the app's pages that sets up the theme, RTL layout, system bars, swipe
 * navigation and the bottom dock. onCreate decides once whether this instance is a preview
 * warm-up. In that mode it uses a warm-up theme and a fully transparent window, skips swipe and
 * dock back handling, and on its first resume posts a capture that finishes the activity.
 * Otherwise, touches go to MainPageSwipe first, back presses go to BackDock first, and each resume
 * reapplies the theme if the stored key changed. setContentView adds system-bar inset padding on
 * API 35+ and installs the dock.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.ixtevik.shiftcalendar.R;

/**
 * Base for every page: RTL layout, Android 15 edge-to-edge inset padding, theme
 * reapplication, main-page swipe navigation and the persistent bottom dock.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Set in onCreate and compared with the stored key on each resume, so a theme chosen on
     * another page is picked up on return here.
     */
    private String appliedThemeKey;

    // ── Shared main-page swipe navigation + preview warm-up ──────────────────
    private boolean previewWarmup;
    /**
     * Ensures the capture is posted at most once, even if the activity resumes again before it
     * runs.
     */
    private boolean warmupCaptureScheduled;
    private boolean rootEntryPreviewScheduled;

    /**
     * When MainPageSwipe.handle returns true, the event is consumed and the child views never
     * receive it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Swipe navigation is skipped in warm-up mode.
        if (!previewWarmup && MainPageSwipe.handle(this, ev, mainPageSwipeExcludedView())) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        if (previewWarmup) {
            finish();
            return;
        }
        // BackDock gets the first chance; only when it returns false does the default back
        // behavior run.
        if (BackDock.handleBack(this)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String currentThemeKey = AppTheme.currentKey(this);
        // The null check skips the comparison if onCreate has not stored a key.
        if (appliedThemeKey != null && !appliedThemeKey.equals(currentThemeKey)) {
            AppTheme.apply(this);
            appliedThemeKey = currentThemeKey;
        }
        if (previewWarmup) {
            // Capture one resumed frame, then finish.
            if (!warmupCaptureScheduled) {
                warmupCaptureScheduled = true;
                // The 140 ms delay counts from this resume.
                getWindow().getDecorView().postDelayed(
                        () -> MainPageSwipe.captureWarmupAndFinish(BaseActivity.this), 140);
            }
            return;
        }
        BackDock.refresh(this); // keep highlight/enabled state in sync
        // The first resume of a root page queues one background preview render.
        if (!rootEntryPreviewScheduled && BackDock.activeTab(this) >= 0) {
            rootEntryPreviewScheduled = true;
            MainPageSwipe.captureSoon(this);
        }
    }

    @Override
    protected void onDestroy() {
        // MainPageSwipe is told about the teardown before the base class runs it.
        MainPageSwipe.abort(this);
        super.onDestroy();
    }

    /** Optional hook: gestures that start on this view are not used for swipe navigation. */
    protected View mainPageSwipeExcludedView() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate() so the warm-up theme is used for the window.
        previewWarmup = MainPageSwipe.isWarmup(this);
        if (previewWarmup) setTheme(R.style.PreviewWarmupTheme);
        super.onCreate(savedInstanceState);
        // This must run before the bar colors below, because they read Ui.PRIMARY_DARK and
        // Ui.SURFACE.
        AppTheme.apply(this);
        appliedThemeKey = AppTheme.currentKey(this);
        if (previewWarmup) {
            // Render-only pass: keep the window invisible.
            WindowManager.LayoutParams wlp = getWindow().getAttributes();
            wlp.alpha = 0f;
            getWindow().setAttributes(wlp);
        }
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // On API 35+ only the light bar appearance is set, and content padding comes from the
        // insets listener in setContentView. Older versions color the bars from the palette, and
        // add the light navigation bar flag from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                controller.setSystemBarsAppearance(mask, mask);
            }
        } else {
            getWindow().setStatusBarColor(Ui.PRIMARY_DARK);
            getWindow().setNavigationBarColor(Ui.SURFACE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
        // Warm-up instances do not register with the dock's system back handling.
        if (!previewWarmup) {
            BackDock.registerSystemBack(this);
        }
    }

    @Override
    public void setContentView(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Captures the view's padding as it is now, so each insets pass adds to this original
            // padding instead of to the result of the previous pass.
            view.setOnApplyWindowInsetsListener(createInsetsPaddingListener(
                    view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()));
        }
        super.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Asks for an insets pass now that the view is attached, so the listener runs.
            view.requestApplyInsets();
        }
        // Install the persistent dock.
        BackDock.install(this, view);
    }

    /**
     * Adds the system bar insets to the given base padding. For example, a base of 16,0,16,0 with
     * a 24 px status bar and a 48 px navigation bar gives 16,24,16,48. The insets are returned
     * unconsumed, so child views receive them too.
     */
    static WindowInsets applyPaddingFromInsets(final int left, final int top, final int right, final int bottom, View v, WindowInsets insets) {
        Insets i = insets.getInsets(WindowInsets.Type.systemBars());
        v.setPadding(left + i.left, top + i.top, right + i.right, bottom + i.bottom);
        return insets;
    }

    /**
     * The lambda captures the base padding values once, which keeps repeated inset passes from
     * adding padding on top of padding.
     */
    private static View.OnApplyWindowInsetsListener createInsetsPaddingListener(final int left, final int top, final int right, final int bottom) {
        return (v, insets) -> applyPaddingFromInsets(left, top, right, bottom, v, insets);
    }
}
