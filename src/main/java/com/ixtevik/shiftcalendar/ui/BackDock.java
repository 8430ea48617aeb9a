/*
 * Wraps each activity's content view in a holder that adds a bottom five-tab dock for the root tab
 * activities or a single back bar for every other page, and routes all back presses through one
 * handler. install reparents the content once; activeTab identifies the page by its exact class
 * name, and that index decides which bar is built, where back leads and which tab is highlighted.
 * The dock's live state lives in a NavState stored as the tag of the dock shell, so the static
 * swipe and refresh helpers reach it through rootHolder and the holder's last child. Every
 * navigation starts the destination, finishes the current activity and suppresses the transition
 * animation.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.ixtevik.shiftcalendar.data.Prefs;

public final class BackDock {
    /**
     * Joined with the simple names below to form fully qualified class names; activeTab and
     * isSettingsChild compare against getClass().getName(), so an activity outside this package is
     * never recognized as a tab or settings child.
     */
    private static final String PKG = "com.ixtevik.shiftcalendar.ui.";
    /**
     * The array index is the tab index used everywhere: 0 also receives skip_default_screen, 3
     * gets the reminder bell and the scroll reset, and startTab's mapping depends on this order.
     * Because the bar is RTL, index 0 sits at the right edge.
     */
    private static final String[] TABS = new String[]{"MainActivity", "FourShiftActivity", "CardexActivity", "GeneralSettingsActivity", "FeatureHubActivity"};
    /**
     * Parallel to TABS; used as button text, content description and the value of tabLabel.
     */
    private static final String[] LABELS = new String[]{"تقویم", "چهارشیفت", "کارکرد", "تنظیمات", "امکانات"};
    /** Pages whose back press returns to the settings hub instead of the startup screen. */
    private static final String[] SETTINGS_CHILDREN = new String[]{
            "SettingsActivity", "PersonalEventsActivity", "ShiftTypesActivity",
            "ReminderSettingsActivity", "ColleaguesActivity", "ThemeSettingsActivity",
            "WidgetSettingsActivity", "UpdateCenterActivity", "AboutActivity"};
    /** Marks an intent that opens one of the root tabs. */
    static final String EXTRA_ROOT_ENTRY = "ixtevik_root_tab_entry";
    /** Secondary feature entries opened from the Features hub. */
    static final String EXTRA_FEATURES_CHILD = "ixtevik_features_child";
    /**
     * These colors are copied into drawables and text colors when views are built, so applyTheme
     * changes show on views built afterwards, and on dock labels the next time paintLabels runs.
     */
    private static int NAVY = 0xff203a63;
    private static int TEAL = 0xff108b86;
    private static int WHITE = 0xffffffff;
    private static int MUTED = 0xff63758d;
    private static int SURFACE = 0xfff5f8fc;
    private static int BORDER = 0xffe0e8f2;


    private BackDock() {
    }

    /**
     * Overwrites the static defaults; nothing restores them, so the last palette applied stays in
     * effect for every later mount.
     */
    static void applyTheme(AppTheme.Palette p) {
        NAVY = p.primary;
        TEAL = p.secondary;
        WHITE = p.card;
        MUTED = p.muted;
        SURFACE = p.surface;
        BORDER = p.border;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75 the 81dp dock becomes 222.75, rounded
     * to 223 px.
     */
    private static int dp(Activity a, float v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

    /**
     * A stroke color of 0 means no border, so a fully transparent border cannot be requested; any
     * border drawn is 1dp wide.
     */
    private static GradientDrawable rounded(Activity a, int bg, int radius, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(bg);
        g.setCornerRadius(dp(a, radius));
        if (stroke != 0) g.setStroke(dp(a, 1), stroke);
        return g;
    }

    /**
     * Returns the index of the tab whose class exactly matches this activity, or -1 for any other
     * page, including subclasses of a tab activity.
     */
    static int activeTab(Activity a) {
        String cls = a.getClass().getName();
        for (int i = 0; i < TABS.length; i++) if (cls.equals(PKG + TABS[i])) return i;
        return -1;
    }

    /** Route hardware/gesture back through the same dock-aware handler as the toolbar. */
    public static void registerSystemBack(Activity a) {
        // The OnBackInvokedDispatcher API exists only from Android 13, so on older versions
        // nothing is registered here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        a.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                () -> handleBack(a));
    }

    /** Resolve the saved default tab; any other value falls back to Calendar. */
    private static int startTab(Activity a) {
        // Unknown values, including null, fall through to 0; for example "cardex" yields 2 and
        // "settings" yields 3.
        String screen = com.ixtevik.shiftcalendar.data.Prefs.defaultScreen(a);
        return "four_shift".equals(screen) ? 1 : "cardex".equals(screen) ? 2 :
                "settings".equals(screen) ? 3 : "features".equals(screen) ? 4 : 0;
    }

    /** Return to the user's startup screen. When already there, close the app outright. */
    static void goToStart(Activity a) {
        int start = startTab(a);
        // Being on the startup tab itself means back exits; every other page, including non-tab
        // pages where activeTab is -1, is sent to the startup tab.
        if (activeTab(a) == start) {
            // Close the whole task without an exit animation.
            a.finishAffinity();
            a.overridePendingTransition(0, 0);
            return;
        }
        Intent it = new Intent();
        it.setClassName(a, PKG + TABS[start]);
        it.putExtra(EXTRA_ROOT_ENTRY, true);
        // Only the calendar destination receives skip_default_screen, here and in navigate, so
        // both routes must stay in step.
        if (start == 0) it.putExtra("skip_default_screen", true);
        // Opening Settings from a back press must not preserve a child-page scroll offset.
        if (start == 3) it.putExtra("ixtevik_reset_settings_scroll", true);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the start tab if one is lower
        // in the task and removes what lies above it.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        a.startActivity(it);
        // Finishing after startActivity removes the current page; overridePendingTransition after
        // finish suppresses its closing animation.
        a.finish();
        a.overridePendingTransition(0, 0);
    }

    /**
     * Exact class-name match against SETTINGS_CHILDREN; a page not listed there falls through to
     * the features check or the startup screen.
     */
    private static boolean isSettingsChild(Activity a) {
        String cls = a.getClass().getName();
        for (String s : SETTINGS_CHILDREN) if (cls.equals(PKG + s)) return true;
        return false;
    }

    /** Return to the Settings hub, preserving its own position. */
    public static void goToSettingsHome(Activity a) {
        // Unlike goToStart this sends neither EXTRA_ROOT_ENTRY nor the scroll-reset extra, which
        // is how the hub keeps its position.
        Intent it = new Intent();
        it.setClassName(a, PKG + "GeneralSettingsActivity");
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        a.startActivity(it);
        a.finish();
        a.overridePendingTransition(0, 0);
    }

    /**
     * Only non-tab pages whose launching intent carried EXTRA_FEATURES_CHILD as true count; a tab
     * activity never does, even if the extra is set.
     */
    private static boolean isFeaturesChild(Activity a) {
        return activeTab(a) < 0
                && a.getIntent() != null
                && a.getIntent().getBooleanExtra(EXTRA_FEATURES_CHILD, false);
    }

    public static void goToFeaturesHome(Activity a) {
        // Targets the same hub as tab 4 but by class reference, marked as a root entry without the
        // settings scroll reset.
        Intent it = new Intent(a, FeatureHubActivity.class);
        it.putExtra(EXTRA_ROOT_ENTRY, true);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        a.startActivity(it);
        a.finish();
        a.overridePendingTransition(0, 0);
    }

    /**
     * Handle back locally where needed; settings and feature child pages return to their hub,
     * all other pages return to the startup page.
     */
    public static boolean handleBack(Activity a) {
        // Order matters: a page's own handler may consume back first, and settings children are
        // tested before features children, so a settings page opened with the features flag still
        // returns to the settings hub. The method always returns true.
        if (a instanceof LocalBackHandler && ((LocalBackHandler) a).onDockBack()) return true;
        if (isSettingsChild(a)) {
            goToSettingsHome(a);
            return true;
        }
        if (isFeaturesChild(a)) {
            goToFeaturesHome(a);
            return true;
        }
        goToStart(a);
        return true;
    }

    /**
     * Implemented by activities that need to intercept back, for example to close a search view,
     * before any navigation happens.
     */
    public interface LocalBackHandler {
        /** Return true after handling transient local state, such as closing a keyboard/search view. */
        boolean onDockBack();
    }

    /** Install once during root onCreate. Calling again for the same page is a no-op. */
    public static void install(Activity a, View content) {
        // A second call returns early in mount because the content's parent is then the holder or
        // viewport, failing the parent check.
        mount(a, content);
    }

    private static void mount(Activity a, View content) {
        // Skips pages already closing so no views are built for an activity being torn down.
        if (a.isFinishing() || a.isDestroyed()) return;
        FrameLayout root = a.findViewById(android.R.id.content);
        if (root == null) return;
        // The content must be a direct child of the window's content frame; this is the check that
        // makes repeated installs do nothing.
        if (content.getParent() != root) return;

        int tab = activeTab(a);
        // Drop a trailing five-tab row from the calendar page; the dock replaces it.
        if (tab == 0 && content instanceof LinearLayout) {
            LinearLayout oldContent = (LinearLayout) content;
            // Requiring three or more children keeps a page whose content is mostly that row from
            // being stripped; only a trailing LinearLayout with exactly five children, matching
            // the tab count, is removed.
            if (oldContent.getChildCount() >= 3) {
                View tail = oldContent.getChildAt(oldContent.getChildCount() - 1);
                if (tail instanceof LinearLayout && ((LinearLayout) tail).getChildCount() == 5)
                    oldContent.removeView(tail);
            }
        }

        // A view can have only one parent, so it must be detached before being added to the holder
        // or viewport.
        root.removeView(content);
        LinearLayout holder = new LinearLayout(a);
        holder.setOrientation(LinearLayout.VERTICAL);
        // This tag is how rootHolder later finds the holder; the string must match there.
        holder.setTag("ixtevik_root_holder");
        holder.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        holder.setBackgroundColor(SURFACE);
        // Root tabs get the clipped viewport and dock; any page with activeTab -1 gets the content
        // directly plus the back bar.
        if (tab >= 0) {
            hideTopBack(content, 0);
            // Root tabs: the page sits in a clipped viewport above the bottom dock.
            FrameLayout pageViewport = new FrameLayout(a);
            pageViewport.setTag("ixtevik_page_viewport");
            pageViewport.setClipChildren(true);
            pageViewport.setClipToPadding(true);
            pageViewport.setBackgroundColor(SURFACE);
            pageViewport.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // Height 0 with weight 1 gives the page all space left after the dock's fixed 81dp.
            holder.addView(pageViewport, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
            holder.addView(mainNav(a, tab), new LinearLayout.LayoutParams(MATCH_PARENT, dp(a, 81f)));
        } else {
            holder.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
            // The back bar takes a fixed 72dp below the content, which again fills the remaining
            // height by weight.
            holder.addView(backBar(a), new LinearLayout.LayoutParams(MATCH_PARENT, dp(a, 72f)));
            hideTopBack(content, 0);
        }
        root.addView(holder, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // On Android 15 and later the holder pads its bottom by the system bar inset so the bottom
        // bar sits above the navigation bar; the insets are returned unconsumed so children still
        // receive them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            holder.setOnApplyWindowInsetsListener((target, insets) -> {
                int bottom = insets.getInsets(WindowInsets.Type.systemBars()).bottom;
                target.setPadding(0, 0, 0, bottom);
                return insets;
            });
            holder.requestApplyInsets();
        }
    }

    private static void navigate(Activity a, int destination, int current) {
        // Out-of-range destinations and the current tab are ignored, so tapping or dragging back
        // onto the active tab does nothing.
        if (destination < 0 || destination >= TABS.length || destination == current) return;
        Intent it = new Intent();
        it.setClassName(a, PKG + TABS[destination]);
        // Unlike goToStart there is no CLEAR_TOP here; the current page is simply finished after
        // starting the destination.
        it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        it.putExtra(EXTRA_ROOT_ENTRY, true);
        if (destination == 0) it.putExtra("skip_default_screen", true);
        // Switching to Settings is a fresh section entry, not a continuation of the previous scroll.
        if (destination == 3) it.putExtra("ixtevik_reset_settings_scroll", true);
        a.startActivity(it);
        a.finish();
        a.overridePendingTransition(0, 0);
    }

    /** Move to the adjacent tab in the given direction, wrapping around at both ends. */
    static void navigateRelative(Activity a, int direction) {
        int current = activeTab(a);
        if (current < 0 || direction == 0) return;
        // Only the sign of direction matters; any positive value moves one tab forward and any
        // negative value one tab back.
        int next = current + (direction > 0 ? 1 : -1);
        // Adding TABS.length first keeps the result non-negative, since Java's % keeps the sign:
        // from 0 going back, -1 becomes 4, and from 4 going forward, 5 becomes 0.
        next = (next + TABS.length) % TABS.length;
        navigate(a, next, current);
    }

    /**
     * Same arithmetic as navigateRelative but only reports the destination, or -1 on a non-tab
     * page or zero direction, so a caller can preview before committing.
     */
    static int targetTab(Activity a, int direction) {
        int current = activeTab(a);
        if (current < 0 || direction == 0) return -1;
        int next = current + (direction > 0 ? 1 : -1);
        return (next + TABS.length) % TABS.length;
    }

    static String tabLabel(int index) {
        // Any index outside 0 to 4, including -1, yields an empty string rather than throwing.
        return index >= 0 && index < LABELS.length ? LABELS[index] : "";
    }

    static View rootHolder(Activity a) {
        FrameLayout root = a.findViewById(android.R.id.content);
        if (root == null) return null;
        // Most-recently mounted holder is top-most.
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            View child = root.getChildAt(i);
            if ("ixtevik_root_holder".equals(child.getTag())) return child;
        }
        return null;
    }

    static FrameLayout pageViewport(Activity a) {
        View holderView = rootHolder(a);
        // Returns null on non-tab pages, where the holder's first child is the content itself
        // rather than a tagged viewport.
        if (!(holderView instanceof LinearLayout)) return null;
        LinearLayout holder = (LinearLayout) holderView;
        if (holder.getChildCount() < 1) return null;
        View first = holder.getChildAt(0);
        return first instanceof FrameLayout && "ixtevik_page_viewport".equals(first.getTag())
                ? (FrameLayout) first : null;
    }

    /** The currently visible page: the last child of the page viewport. */
    static View pageContent(Activity a) {
        FrameLayout viewport = pageViewport(a);
        return viewport != null && viewport.getChildCount() > 0
                ? viewport.getChildAt(viewport.getChildCount() - 1) : null;
    }

    private static NavState navState(Activity a) {
        View holderView = rootHolder(a);
        if (!(holderView instanceof LinearLayout)) return null;
        LinearLayout holder = (LinearLayout) holderView;
        if (holder.getChildCount() < 2) return null;
        // On tab pages the last child is the dock shell whose tag is the NavState; on other pages
        // it is the back bar with no such tag, so every swipe helper below does nothing there.
        Object tag = holder.getChildAt(holder.getChildCount() - 1).getTag();
        return tag instanceof NavState ? (NavState) tag : null;
    }

    static void previewSwipe(Activity a, int from, int to, float progress) {
        NavState state = navState(a);
        if (state != null) state.preview(from, to, progress);
    }

    static void settleSwipe(Activity a, int from, int to, boolean commit, long duration) {
        NavState state = navState(a);
        if (state != null) state.settle(from, to, commit, duration);
    }

    static void resetSwipePreview(Activity a) {
        NavState state = navState(a);
        if (state != null) state.reset(false);
    }

    /**
     * Hit test in screen coordinates against the dock shell's bounds, inclusive at left and top
     * and exclusive at right and bottom.
     */
    static boolean inBottomNav(Activity a, float rawX, float rawY) {
        NavState state = navState(a);
        if (state == null) return false;
        int shellLoc[] = new int[2];
        state.shell.getLocationOnScreen(shellLoc);
        return rawX >= shellLoc[0] && rawX < shellLoc[0] + state.shell.getWidth()
                && rawY >= shellLoc[1] && rawY < shellLoc[1] + state.shell.getHeight();
    }

    /**
     * Holds the dock views and the sliding indicator. The indicator rests at a tab through its
     * layout margins (swipeBase) and moves during a swipe only by translation relative to that
     * base.
     */
    private static final class NavState {
        final Activity activity;
        final FrameLayout shell;
        final LinearLayout bar;
        final View indicator;
        final LinearLayout[] buttons;
        final TextView[] titles;
        final NavGlyph[] glyphs;
        /** Reminder bell beside the settings label; null for the other tabs. */
        final TextView[] bells;
        ValueAnimator indicatorAnimator;
        /**
         * The tab whose geometry is in the indicator's margins; -1 until the first successful
         * layoutIndicator.
         */
        int swipeBase = -1;
        /** Finger-driven target while hovering; -1 when not dragging. */
        int dockHoverTab = -1;
        float swipeProgress = 0f;

        NavState(Activity a, FrameLayout shell, LinearLayout bar, View indicator,
                LinearLayout[] buttons, TextView[] titles, NavGlyph[] glyphs, TextView[] bells) {
            activity = a;
            this.shell = shell;
            this.bar = bar;
            this.indicator = indicator;
            this.buttons = buttons;
            this.titles = titles;
            this.glyphs = glyphs;
            this.bells = bells;
        }

        /**
         * Buttons live inside the bar, not directly in the shell, so their x is derived from
         * screen locations, measured from the shell's padded content edge, which is the same
         * origin as the indicator's leftMargin.
         */
        float xFor(int index) {
            if (index < 0 || index >= buttons.length || buttons[index] == null) return 0f;
            int shellLoc[] = new int[2], loc[] = new int[2];
            shell.getLocationOnScreen(shellLoc);
            buttons[index].getLocationOnScreen(loc);
            return loc[0] - shellLoc[0] - shell.getPaddingLeft();
        }

        int widthFor(int index) {
            // Never below 1; layoutIndicator treats a width of 1 or less as not yet measured.
            return index < 0 || index >= buttons.length || buttons[index] == null
                    ? 1 : Math.max(1, buttons[index].getWidth());
        }

        float yFor(int index) {
            if (index < 0 || index >= buttons.length || buttons[index] == null) return 0f;
            int shellLoc[] = new int[2], loc[] = new int[2];
            shell.getLocationOnScreen(shellLoc);
            buttons[index].getLocationOnScreen(loc);
            return loc[1] - shellLoc[1] - shell.getPaddingTop();
        }

        int heightFor(int index) {
            // Falls back to 63dp, the button height set in mainNav.
            return index < 0 || index >= buttons.length || buttons[index] == null
                    ? dp(activity, 63f) : Math.max(1, buttons[index].getHeight());
        }

        boolean wraps(int from, int to) {
            // Only the two end-to-end pairs wrap, so 0 to 4 and 4 to 0 take the off-screen route
            // and 1 to 4 moves directly.
            return (from == 0 && to == buttons.length - 1) || (from == buttons.length - 1 && to == 0);
        }

        float leftExitX() {
            // A position where the whole indicator is past the shell's left edge plus 4dp;
            // rightExitX is 4dp past the right edge.
            return -shell.getPaddingLeft() - Math.max(1, indicator.getWidth()) - dp(activity, 4f);
        }

        float rightExitX() {
            return shell.getWidth() - shell.getPaddingLeft() + dp(activity, 4f);
        }

        /**
         * Wrapping moves spend the first half leaving through one edge and the second half
         * entering from the other: from 0 to 4, progress 0.25 is midway between tab 0 and the
         * right exit, and 0.5 jumps to the left exit before sliding to tab 4.
         */
        float pathX(int from, int to, float p) {
            p = Math.max(0f, Math.min(1f, p));
            if (!wraps(from, to)) return lerp(xFor(from), xFor(to), p);
            if (from == 0 && to == buttons.length - 1) {
                return p < .5f ? lerp(xFor(from), rightExitX(), p * 2f)
                        : lerp(leftExitX(), xFor(to), (p - .5f) * 2f);
            }
            return p < .5f ? lerp(xFor(from), leftExitX(), p * 2f)
                    : lerp(rightExitX(), xFor(to), (p - .5f) * 2f);
        }

        void applySwipeProgress(int from, int to, float progress) {
            // If the margins hold another tab, re-anchor at from so the translation below is
            // measured from the right base.
            if (swipeBase != from) layoutIndicator(from);
            swipeProgress = Math.max(0f, Math.min(1f, progress));
            float x = pathX(from, to, swipeProgress);
            // Translation is the path position minus the base x, keeping the margins fixed at from
            // throughout the swipe.
            indicator.setTranslationX(x - xFor(from));
            indicator.setTranslationY(lerp(yFor(from), yFor(to), swipeProgress) - yFor(from));
        }

        /**
         * Cancelling a running ValueAnimator also fires onAnimationEnd, so cancelling an
         * uncommitted settle snaps the indicator back to its from tab before the caller continues.
         */
        void cancelIndicatorAnimator() {
            if (indicatorAnimator != null) {
                indicatorAnimator.cancel();
                indicatorAnimator = null;
            }
            indicator.animate().cancel();
        }

        /** Raw screen x → nearest tab index. */
        int closestTab(float rawX) {
            // Linear scan against button centers on screen; ties keep the lower index because the
            // comparison is strict, and some index is always returned.
            int best = 0;
            float min = Float.MAX_VALUE;
            for (int i = 0; i < buttons.length; i++) {
                int[] loc = new int[2];
                buttons[i].getLocationOnScreen(loc);
                float cx = loc[0] + buttons[i].getWidth() / 2f;
                float d = Math.abs(rawX - cx);
                if (d < min) {
                    min = d;
                    best = i;
                }
            }
            return best;
        }

        /**
         * Anchors the indicator and labels at the active tab before the finger starts to move.
         */
        void beginDockDrag(int tab) {
            cancelIndicatorAnimator();
            layoutIndicator(tab);
            paintLabels(tab);
            dockHoverTab = tab;
        }

        void followDockTouch(float rawX) {
            int tab = closestTab(rawX);
            // Relayout happens only when the nearest tab changes, so the indicator jumps from tab
            // to tab rather than tracking the finger continuously.
            if (tab == dockHoverTab) return;
            dockHoverTab = tab;
            layoutIndicator(tab);
            paintLabels(tab);
        }

        int dockHoverTarget(int fallback) {
            return dockHoverTab >= 0 ? dockHoverTab : fallback;
        }

        void finishDockDrag(int from, int to, Runnable onSettled) {
            // With an invalid index nothing changes, including dockHoverTab.
            if (from < 0 || to < 0) return;
            cancelIndicatorAnimator();
            layoutIndicator(to);
            paintLabels(to);
            dockHoverTab = -1;
            // onSettled runs synchronously, after the indicator has snapped to the target.
            if (onSettled != null) onSettled.run();
        }

        void layoutIndicator(int tab) {
            // Until the shell and the target button have been measured, the layout is retried by
            // posting to the shell, so a call made during onCreate takes effect once sizes exist.
            if (shell.getWidth() <= 0 || widthFor(tab) <= 1) {
                shell.post(() -> layoutIndicator(tab));
                return;
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) indicator.getLayoutParams();
            lp.width = widthFor(tab);
            lp.height = heightFor(tab);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.leftMargin = Math.round(xFor(tab));
            lp.topMargin = Math.round(yFor(tab));
            indicator.setLayoutParams(lp);
            // Clearing translation after moving the margins keeps the indicator from being offset
            // twice.
            indicator.setTranslationX(0f);
            indicator.setTranslationY(0f);
            swipeBase = tab;
            swipeProgress = 0f;
        }

        void paintLabels(int tab) {
            for (int i = 0; i < buttons.length; i++) {
                boolean active = i == tab;
                titles[i].setTextColor(active ? NAVY : MUTED);
                glyphs[i].setColor(active ? NAVY : MUTED);
                titles[i].setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
                // Only the settings tab has a bell; the reminder preference is read on each
                // repaint, so a change shows on the next refresh.
                if (i == 3 && bells[i] != null) {
                    boolean set = Prefs.reminderEnabled(activity);
                    bells[i].setText(set ? "🔔" : "");
                    bells[i].setTextColor(active ? NAVY : TEAL);
                    bells[i].setVisibility(set ? View.VISIBLE : View.GONE);
                }
                // The active button is enlarged by 3.5% on both axes.
                buttons[i].setScaleX(active ? 1.035f : 1f);
                buttons[i].setScaleY(active ? 1.035f : 1f);
            }
        }

        void reset(boolean animated) {
            int tab = activeTab(activity);
            // Does nothing on non-tab pages, where there is no active tab to highlight.
            if (tab < 0) return;
            cancelIndicatorAnimator();
            layoutIndicator(tab);
            paintLabels(tab);
        }

        void preview(int from, int to, float progress) {
            if (from < 0 || from >= buttons.length || to < 0 || to >= buttons.length) return;
            if (indicatorAnimator != null) {
                indicatorAnimator.cancel();
                indicatorAnimator = null;
            }
            indicator.animate().cancel();
            applySwipeProgress(from, to, progress);
        }

        void settle(int from, int to, boolean commit, long duration) {
            if (from < 0 || from >= buttons.length || to < 0 || to >= buttons.length) return;
            cancelIndicatorAnimator();
            if (swipeBase != from) layoutIndicator(from);
            // Starting from the last applied progress lets a release continue from the finger's
            // position: at 0.6 a commit animates 0.6 to 1, a cancel 0.6 to 0.
            indicatorAnimator = ValueAnimator.ofFloat(swipeProgress, commit ? 1f : 0f);
            indicatorAnimator.setDuration(duration);
            indicatorAnimator.setInterpolator(new DecelerateInterpolator());
            indicatorAnimator.addUpdateListener(value ->
                    applySwipeProgress(from, to, (Float) value.getAnimatedValue()));
            indicatorAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    indicatorAnimator = null;
                    // On commit the indicator stays translated at the target and the labels are
                    // left as painted; only a cancelled swipe is re-anchored and repainted at
                    // from.
                    if (!commit) {
                        layoutIndicator(from);
                        paintLabels(from);
                    }
                }
            });
            indicatorAnimator.start();
        }

        float lerp(float a, float b, float p) {
            return a + (b - a) * p;
        }
    }

    private static FrameLayout mainNav(Activity a, int tab) {
        FrameLayout shell = new FrameLayout(a);
        shell.setPadding(dp(a, 8f), dp(a, 7f), dp(a, 8f), dp(a, 9f));
        shell.setBackground(rounded(a, WHITE, 18, BORDER));
        shell.setElevation(dp(a, 9f));

        View indicator = new View(a);
        // Geometry is owned by NavState.layoutIndicator; hide until first layout pass.
        indicator.setAlpha(0f);
        indicator.setBackground(rounded(a, 0xffe4f2f4, 13, TEAL));
        // Added before the bar so it is drawn beneath the buttons; width 1 is a placeholder until
        // layoutIndicator sizes it.
        shell.addView(indicator, new FrameLayout.LayoutParams(1, dp(a, 63f), Gravity.TOP | Gravity.LEFT));

        LinearLayout bar = new LinearLayout(a);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        barLp.leftMargin = 0;
        barLp.rightMargin = 0;
        barLp.topMargin = 0;
        barLp.bottomMargin = 0;
        shell.addView(bar, barLp);

        // Parallel arrays indexed by tab; bells holds a view only at index 3 and null elsewhere.
        LinearLayout[] buttons = new LinearLayout[TABS.length];
        TextView[] titles = new TextView[TABS.length];
        NavGlyph[] glyphs = new NavGlyph[TABS.length];
        TextView[] bells = new TextView[TABS.length];
        for (int i = 0; i < TABS.length; i++) {
            LinearLayout b = new LinearLayout(a);
            buttons[i] = b;
            b.setOrientation(LinearLayout.VERTICAL);
            b.setGravity(Gravity.CENTER);
            b.setPadding(dp(a, 1f), dp(a, 3f), dp(a, 1f), dp(a, 2f));
            b.setBackgroundColor(Color.TRANSPARENT);
            NavGlyph glyph = new NavGlyph(a, i);
            glyphs[i] = glyph;
            b.addView(glyph, new LinearLayout.LayoutParams(dp(a, 24f), dp(a, 24f)));
            TextView t = new TextView(a);
            titles[i] = t;
            t.setText(LABELS[i]);
            t.setTextSize(11f);
            t.setGravity(Gravity.CENTER);
            t.setIncludeFontPadding(false);
            if (i == 3) {
                // Settings shows a reminder bell in a row beside its label.
                LinearLayout stack = new LinearLayout(a);
                stack.setOrientation(LinearLayout.HORIZONTAL);
                stack.setGravity(Gravity.CENTER);
                stack.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                TextView bell = new TextView(a);
                bells[i] = bell;
                bell.setTextSize(10f);
                bell.setGravity(Gravity.CENTER);
                bell.setIncludeFontPadding(false);
                stack.addView(t, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(a, 26f)));
                LinearLayout.LayoutParams bellLp = new LinearLayout.LayoutParams(dp(a, 18f), dp(a, 26f));
                bellLp.setMargins(dp(a, 3f), 0, 0, 0);
                stack.addView(bell, bellLp);
                b.addView(stack, new LinearLayout.LayoutParams(MATCH_PARENT, dp(a, 26f)));
            } else {
                b.addView(t, new LinearLayout.LayoutParams(MATCH_PARENT, dp(a, 26f)));
            }
            // Each button takes an equal weighted share of the width at a fixed 63dp height.
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, dp(a, 63f), 1f);
            tlp.setMargins(dp(a, 2f), 0, dp(a, 2f), 0);
            bar.addView(b, tlp);
            b.setContentDescription(LABELS[i]);
        }

        NavState state = new NavState(a, shell, bar, indicator, buttons, titles, glyphs, bells);
        // navState finds the state through this tag, so it must stay on the shell.
        shell.setTag(state);

        /** Single-pointer drag across the tab buttons; hit-testing is data-driven (closestTab). */
        final class DockDragTouch implements View.OnTouchListener {
            int origin = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        int active = activeTab(a);
                        origin = active;
                        // On a page that is not a tab the event is not consumed and no drag
                        // starts.
                        if (active < 0) return false;
                        state.beginDockDrag(active);
                        state.followDockTouch(event.getRawX());
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE:
                        if (origin < 0) return false;
                        state.followDockTouch(event.getRawX());
                        return true;
                    case MotionEvent.ACTION_UP: {
                        if (origin < 0) return false;
                        // The last hovered tab wins; the closest tab under the lift point is used
                        // only when no hover is recorded.
                        int target = state.dockHoverTarget(state.closestTab(event.getRawX()));
                        int o = origin;
                        origin = -1;
                        if (target == o) {
                            state.finishDockDrag(o, o, null);
                        } else {
                            // The indicator snaps to the target first, then navigate starts that
                            // tab and finishes this page.
                            state.finishDockDrag(o, target, () -> navigate(a, target, o));
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        int o = origin;
                        if (o < 0) return false;
                        origin = -1;
                        // A cancelled gesture returns the indicator and labels to the tab where
                        // the drag began.
                        state.finishDockDrag(o, o, null);
                        return true;
                    }
                    default:
                        // Other actions, such as extra pointers, are consumed only while a drag is
                        // active.
                        return origin >= 0;
                }
            }
        }

        View.OnTouchListener touchListener = new DockDragTouch();
        for (LinearLayout b : buttons) {
            b.setClickable(true);
            b.setOnTouchListener(touchListener);
        }

        // Measure after the window/insets have resolved; reset() re-applies position + label color.
        shell.post(() -> {
            state.reset(false);
            indicator.setAlpha(1f);
        });
        return shell;
    }

    /** Re-apply the active tab's indicator position and label colors. */
    public static void refresh(Activity a) {
        // Does nothing on pages without a dock.
        NavState state = navState(a);
        if (state != null) state.reset(false);
    }

    private static LinearLayout backBar(Activity a) {
        LinearLayout bar = new LinearLayout(a);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(a, 16f), dp(a, 8f), dp(a, 16f), dp(a, 8f));
        bar.setBackground(rounded(a, WHITE, 18, BORDER));
        bar.setElevation(dp(a, 8f));

        Button back = new Button(a);
        back.setAllCaps(false);
        back.setText("‹  بازگشت");
        back.setTextSize(15f);
        back.setTextColor(WHITE);
        back.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        back.setBackgroundTintList(null);
        back.setBackground(rounded(a, NAVY, 14, 0));
        // Returning false lets normal click handling continue, so the click listener still fires;
        // the press only shrinks the button to 97% and back.
        back.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
                v.animate().scaleX(.97f).scaleY(.97f).setDuration(90).start();
            if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL)
                v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
            return false;
        });
        back.setOnClickListener(v -> handleBack(a));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(a, 52f));
        lp.setMargins(dp(a, 22f), 0, dp(a, 22f), 0);
        bar.addView(back, lp);
        return bar;
    }

    /**
     * Walks at most five levels (depth 0 to 4) and hides any Button whose trimmed text is exactly
     * one of three fixed single-character glyphs; it does not descend past a Button.
     */
    private static void hideTopBack(View v, int depth) {
        if (depth > 4) return;
        if (v instanceof Button) {
            String t = ((Button) v).getText().toString().trim();
            if ("‹".equals(t) || "←".equals(t) || "❮".equals(t)) v.setVisibility(View.GONE);
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) hideTopBack(g.getChildAt(i), depth + 1);
        }
    }
}
