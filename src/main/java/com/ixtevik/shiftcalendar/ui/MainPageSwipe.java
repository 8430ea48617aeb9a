/*
 * Drives a finger-tracking horizontal swipe between root tab pages, using bitmap snapshots of each
 * tab's page. Snapshots are taken from the live page content, either shortly after a page shows
 * (captureSoon) or by a warmup launch that captures and finishes. They are held in a five-slot
 * static cache indexed by tab and written as PNG files keyed by tab and theme. handle receives
 * touch events: DOWN opens a per-activity Session, and a mostly horizontal MOVE past the slop
 * inserts the target tab's snapshot behind the content. Further moves translate both views, and UP
 * or CANCEL either animates to rest and navigates or cleans up at once. When no snapshot exists,
 * only BackDock's chrome preview is driven, and navigation happens on release.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.WeakHashMap;

final class MainPageSwipe {
    /**
     * An activity whose intent has this boolean extra set to true counts as a warmup: handle and
     * captureSoon ignore it, and captureWarmupAndFinish captures its page.
     */
    static final String EXTRA_PREVIEW_WARMUP = "ixtevik_root_preview_warmup";

    private static final String PREVIEW_DIR = "root-page-previews-v21";
    /**
     * One swipe session per activity; the weak keys let a destroyed activity's entry be collected
     * without an explicit cleanup.
     */
    private static final WeakHashMap<Activity, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Snapshot slots indexed by tab number, so only tabs 0 to 4 can be cached; they are shared by
     * every activity until replaced or dropped.
     */
    private static final Bitmap[] PAGE_CACHE = new Bitmap[5];

    private MainPageSwipe() {}

    /**
     * Each slot is cleared before its bitmap is recycled, so no later lookup hands out a recycled
     * bitmap; files on disk are left alone.
     */
    static void dropCachedPreviews(Context context) {
        for (int index = 0; index < PAGE_CACHE.length; index++) {
            Bitmap previous = PAGE_CACHE[index];
            PAGE_CACHE[index] = null;
            if (previous != null && !previous.isRecycled()) previous.recycle();
        }
    }


    static boolean isWarmup(Activity activity) {
        return activity != null
                && activity.getIntent() != null
                && activity.getIntent().getBooleanExtra(EXTRA_PREVIEW_WARMUP, false);
    }

    /**
     * The theme key is part of the file name, so after a theme change previewReady and
     * cachedPreview look for a different file instead of reusing one drawn in the old theme.
     */
    private static File previewFile(Context context, int tab) {
        String themeKey = AppTheme.currentKey(context);
        return new File(new File(context.getCacheDir(), PREVIEW_DIR), "tab-" + tab + "-" + themeKey + ".png");
    }

    /**
     * A tab is ready if its slot holds a live bitmap of at least 32 by 32, or else its file
     * exists, has at least 1024 bytes and has decodable bounds of at least 32 by 32. Decoding only
     * the bounds reads the header without allocating pixels, and any decode error counts as not
     * ready.
     */
    static boolean previewReady(Context context, int tab) {
        if (tab < 0 || tab >= PAGE_CACHE.length) return false;
        Bitmap cached = PAGE_CACHE[tab];
        if (cached != null && !cached.isRecycled() && cached.getWidth() >= 32 && cached.getHeight() >= 32) {
            return true;
        }
        File file = previewFile(context, tab);
        if (!file.isFile() || file.length() < 1024L) return false;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            return bounds.outWidth >= 32 && bounds.outHeight >= 32;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean previewsReady(Context context) {
        for (int i = 0; i < PAGE_CACHE.length; i++) {
            if (!previewReady(context, i)) return false;
        }
        return true;
    }

    /**
     * Returns the lowest tab lacking a usable preview, for example 2 when tabs 0 and 1 are ready
     * and 2 is not, or -1 when all five are.
     */
    static int firstMissingPreview(Context context) {
        for (int i = 0; i < PAGE_CACHE.length; i++) {
            if (!previewReady(context, i)) return i;
        }
        return -1;
    }

    static void captureWarmupAndFinish(Activity activity) {
        captureWarmupAndFinish(activity, 0);
    }

    /**
     * Waits for layout: while there is no active tab or the content is under 32 px, it reposts
     * itself every 35 ms for attempts 0 to 7, about 280 ms in all, then gives up with
     * RESULT_CANCELED. On success the snapshot replaces the tab's slot and is written to disk
     * before finishing with RESULT_OK.
     */
    private static void captureWarmupAndFinish(Activity activity, int attempt) {
        int tab = BackDock.activeTab(activity);
        View content = BackDock.pageContent(activity);
        if (tab < 0 || content == null || content.getWidth() < 32 || content.getHeight() < 32) {
            if (attempt < 8) {
                activity.getWindow().getDecorView().postDelayed(
                        () -> captureWarmupAndFinish(activity, attempt + 1), 35L);
                return;
            }
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            // Zero enter and exit animations, so the warmup activity closes without a visible
            // transition.
            activity.overridePendingTransition(0, 0);
            return;
        }

        try {
            Bitmap bitmap = bitmap(content);
            Bitmap previous = PAGE_CACHE[tab];
            PAGE_CACHE[tab] = bitmap;
            // The old bitmap is recycled only after the slot points at the new one, and only if it
            // is a different object.
            if (previous != null && previous != bitmap && !previous.isRecycled()) previous.recycle();
            persistPreview(activity, tab, bitmap);
            activity.setResult(Activity.RESULT_OK);
        } catch (Throwable error) {
            Log.e("IXTEVIK_PAGE_SWIPE", "Warmup preview failed", error);
            activity.setResult(Activity.RESULT_CANCELED);
        }
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Returns true when the event is consumed by the swipe. A DOWN inside screenRoot or the bottom
     * navigation drops any session and leaves that gesture to the views.
     */
    static boolean handle(Activity activity, MotionEvent event, View screenRoot) {
        if (isWarmup(activity)) return false;
        if (BackDock.activeTab(activity) < 0) return false;
        try {
            int action = event.getActionMasked();
            Session current = SESSIONS.get(activity);
            // Once settling starts, every event is swallowed until the session is cleaned up.
            if (current != null && current.settling) return true;

            if (action == MotionEvent.ACTION_DOWN) {
                // A new DOWN during an active swipe is swallowed so the running swipe keeps
                // control.
                if (current != null && current.active) return true;
                if (inside(screenRoot, event.getRawX(), event.getRawY())
                        || BackDock.inBottomNav(activity, event.getRawX(), event.getRawY())) {
                    SESSIONS.remove(activity);
                    return false;
                }
                FrameLayout viewport = BackDock.pageViewport(activity);
                View content = BackDock.pageContent(activity);
                // Without a laid-out viewport and content no new session is recorded for this
                // gesture.
                if (viewport == null || content == null || viewport.getWidth() < 32 || viewport.getHeight() < 32) {
                    return false;
                }
                current = new Session();
                current.x = event.getRawX();
                current.y = event.getRawY();
                current.viewport = viewport;
                current.content = content;
                current.fromTab = BackDock.activeTab(activity);
                current.width = viewport.getWidth();
                current.height = viewport.getHeight();
                SESSIONS.put(activity, current);
                // DOWN is not consumed, so child views still receive the press until the swipe
                // direction is decided.
                return false;
            }

            if (current == null) return false;

            // A second finger or a cancel ends the gesture: an active swipe rolls back, animated
            // when a snapshot is shown and at once otherwise, while an undecided session is just
            // dropped.
            if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL) {
                if (current.active) {
                    if (current.previewMissing) cleanup(activity, current, true);
                    else settle(activity, current, false);
                } else {
                    SESSIONS.remove(activity);
                }
                return current.active;
            }

            if (action == MotionEvent.ACTION_MOVE) {
                float deltaX = event.getRawX() - current.x;
                float deltaY = event.getRawY() - current.y;
                // Slop is 12 dp, for example 36 px at density 3.
                float touchSlop = 12f * activity.getResources().getDisplayMetrics().density;
                if (!current.active && !current.blocked) {
                    // Direction lock: vertical when the vertical distance passes the slop and
                    // exceeds 1.15 times the horizontal, e.g. dy 50 and dx 40 gives 50 > 46. A
                    // blocked session stays blocked until UP, so the gesture stays with vertical
                    // scrolling. Between the two tests, e.g. dx 45 and dy 42, neither fires and
                    // the next move tries again.
                    if (Math.abs(deltaY) > touchSlop && Math.abs(deltaY) > Math.abs(deltaX) * 1.15f) {
                        current.blocked = true;
                        return false;
                    }
                    if (Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(deltaY) * 1.15f) {
                        // A leftward drag gives -1 and a rightward one +1; a negative target tab
                        // from BackDock ends the session without consuming the event.
                        current.direction = deltaX < 0 ? -1 : 1;
                        current.targetTab = BackDock.targetTab(activity, current.direction);
                        if (current.targetTab < 0) {
                            SESSIONS.remove(activity);
                            return false;
                        }
                        // The content receives a synthesized ACTION_CANCEL so its children drop
                        // the press or scroll they began before the swipe took over.
                        cancelChild(current.content, event);
                        boolean started = begin(activity, current);
                        // With no snapshot the swipe still becomes active, but only the BackDock
                        // preview progress moves.
                        if (!started) {
                            current.previewMissing = true;
                            current.active = true;
                            BackDock.previewSwipe(activity, current.fromTab, current.targetTab, 0f);
                        }
                    }
                }
                if (!current.active) return false;
                // Dragging back past the starting point pins the offset at 0 instead of moving the
                // page the other way.
                if (current.direction * deltaX < 0) deltaX = 0f;
                if (current.previewMissing) {
                    BackDock.previewSwipe(activity, current.fromTab, current.targetTab,
                            Math.min(1f, Math.abs(deltaX) / Math.max(1f, current.width)));
                } else {
                    move(activity, current, deltaX);
                }
                return true;
            }

            if (action == MotionEvent.ACTION_UP) {
                if (!current.active) {
                    SESSIONS.remove(activity);
                    return false;
                }
                float deltaX = event.getRawX() - current.x;
                // The swipe commits once the distance in the swipe's direction exceeds a quarter of
                // the width, for example more than 270 px on 1080 px.
                boolean commit = current.direction * deltaX > current.width * 0.25f;
                if (current.previewMissing) {
                    // With no snapshot there is nothing to animate, so the chrome is reset and a
                    // committed swipe navigates at once.
                    int direction = current.direction;
                    cleanup(activity, current, true);
                    if (commit) BackDock.navigateRelative(activity, direction);
                } else {
                    settle(activity, current, commit);
                }
                return true;
            }
        } catch (Throwable error) {
            Log.e("IXTEVIK_PAGE_SWIPE", "Root-page swipe failed", error);
            Session current = SESSIONS.get(activity);
            if (current != null) cleanup(activity, current, true);
        }
        return false;
    }

    /**
     * Schedules two snapshots of the active page: a memory-only one after 90 ms and another after
     * 260 ms that is also written to disk.
     */
    static void captureSoon(Activity activity) {
        if (isWarmup(activity) || BackDock.activeTab(activity) < 0) return;
        View content = BackDock.pageContent(activity);
        if (content == null) return;
        content.postDelayed(() -> captureCurrent(activity, false), 90L);
        content.postDelayed(() -> captureCurrent(activity, true), 260L);
    }

    private static void captureCurrent(Activity activity, boolean persist) {
        int tab = BackDock.activeTab(activity);
        View content = BackDock.pageContent(activity);
        if (tab < 0 || tab >= PAGE_CACHE.length || content == null) return;
        // Skips while the content is shifted by more than half a pixel, as during a swipe or its
        // settle, so the cache holds the page at rest.
        if (content.getWidth() < 32 || content.getHeight() < 32 || Math.abs(content.getTranslationX()) > 0.5f) return;
        try {
            Bitmap bitmap = bitmap(content);
            Bitmap previous = PAGE_CACHE[tab];
            PAGE_CACHE[tab] = bitmap;
            if (previous != null && previous != bitmap && !previous.isRecycled()) previous.recycle();
            if (persist) persistPreview(activity, tab, bitmap);
        } catch (Throwable error) {
            Log.w("IXTEVIK_PAGE_SWIPE", "Preview cache skipped", error);
        }
    }

    private static void persistPreview(Activity activity, int tab, Bitmap bitmap) {
        try {
            // The PNG is written on a new thread from a private copy, so the cached original may
            // be recycled meanwhile; the copy is recycled when the thread ends, and a directory
            // that cannot be created skips the write.
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            File target = previewFile(activity, tab);
            File directory = target.getParentFile();
            new Thread(() -> {
                try {
                    if (!directory.exists() && !directory.mkdirs()) return;
                    try (FileOutputStream output = new FileOutputStream(target)) {
                        copy.compress(Bitmap.CompressFormat.PNG, 100, output);
                    }
                } catch (Throwable error) {
                    Log.w("IXTEVIK_PAGE_SWIPE", "Persist preview skipped", error);
                } finally {
                    if (!copy.isRecycled()) copy.recycle();
                }
            }, "root-preview-" + tab).start();
        } catch (Throwable error) {
            Log.w("IXTEVIK_PAGE_SWIPE", "Preview copy skipped", error);
        }
    }

    /**
     * Returns the slot's live bitmap, or decodes the tab's file and stores the result in the slot
     * for later swipes; null for a bad tab, a missing file or a failed decode.
     */
    private static Bitmap cachedPreview(Activity activity, int tab) {
        if (tab < 0 || tab >= PAGE_CACHE.length) return null;
        Bitmap bitmap = PAGE_CACHE[tab];
        if (bitmap != null && !bitmap.isRecycled()) return bitmap;
        File file = previewFile(activity, tab);
        if (!file.isFile()) return null;
        try {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) PAGE_CACHE[tab] = bitmap;
            return bitmap;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tears down the activity's session and resets the chrome; does nothing when no session
     * exists.
     */
    static void abort(Activity activity) {
        Session session = SESSIONS.get(activity);
        if (session != null) cleanup(activity, session, true);
    }

    /**
     * Returns false without touching any view when the target has no snapshot. Otherwise an
     * ImageView stretched over the viewport is inserted at index 0, behind the content, and
     * shifted a full width against the drag: a leftward swipe on 1080 px puts it at +1080, just
     * past the right edge.
     */
    private static boolean begin(Activity activity, Session session) {
        Bitmap preview = cachedPreview(activity, session.targetTab);
        if (preview == null) {
            Log.e("IXTEVIK_PAGE_SWIPE", "Missing prewarmed root preview for tab " + session.targetTab);
            return false;
        }

        ImageView target = new ImageView(activity);
        target.setImageBitmap(preview);
        target.setScaleType(ImageView.ScaleType.FIT_XY);
        target.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        session.targetView = target;
        session.targetView.setTranslationX(-session.direction * session.width);
        session.viewport.addView(session.targetView, 0);
        session.content.bringToFront();
        session.content.setTranslationX(0f);
        session.active = true;
        BackDock.previewSwipe(activity, session.fromTab, session.targetTab, 0f);
        return true;
    }

    /**
     * Clamps the offset to plus or minus the width and keeps the target adjacent to the content: a
     * leftward drag of -300 on 1080 px puts the target at 780.
     */
    private static void move(Activity activity, Session session, float dx) {
        session.dx = Math.max(-session.width, Math.min(session.width, dx));
        session.content.setTranslationX(session.dx);
        session.targetView.setTranslationX(session.dx - session.direction * session.width);
        BackDock.previewSwipe(activity, session.fromTab, session.targetTab,
                Math.min(1f, Math.abs(session.dx) / Math.max(1f, session.width)));
    }

    /**
     * Settling is flagged first, so handle swallows every event until cleanup. On commit the
     * content slides a full width in the swipe direction and the target to 0; otherwise the
     * content returns to 0 and the target goes back off screen. Duration is 170 ms times remaining
     * distance over width, clamped to 80 to 210 ms: committing from -300 on 1080 px leaves 780,
     * giving 122 ms; cancelling from -300 gives 47, raised to 80.
     */
    private static void settle(Activity activity, Session session, boolean commit) {
        session.settling = true;
        float contentTarget = commit ? session.direction * session.width : 0f;
        float targetTarget = commit ? 0f : -session.direction * session.width;
        long duration = Math.min(210L, Math.max(80L,
                (long) (170f * Math.abs(contentTarget - session.dx) / Math.max(1, session.width))));
        BackDock.settleSwipe(activity, session.fromTab, session.targetTab, commit, duration);
        // Running animations are cancelled before new ones start, so two animations never fight
        // over translationX.
        session.content.animate().cancel();
        session.targetView.animate().cancel();
        session.content.animate().translationX(contentTarget).setDuration(duration)
                .setInterpolator(new DecelerateInterpolator()).start();
        session.targetView.animate().translationX(targetTarget).setDuration(duration)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    if (commit) {
                        BackDock.navigateRelative(activity, session.direction);
                        activity.getWindow().getDecorView().postDelayed(
                                () -> cleanup(activity, session, false), 90L);
                    } else {
                        cleanup(activity, session, false);
                    }
                })
                .start();
    }

    /**
     * Puts the content back at 0 and detaches the snapshot view, clearing its drawable; the cached
     * bitmap itself is not recycled. The finally block removes the session and optionally resets
     * the BackDock preview even if view teardown throws.
     */
    private static void cleanup(Activity activity, Session session, boolean resetChrome) {
        try {
            if (session.content != null) {
                session.content.animate().cancel();
                session.content.setTranslationX(0f);
            }
            if (session.targetView != null) {
                session.targetView.animate().cancel();
                if (session.targetView instanceof ImageView) ((ImageView) session.targetView).setImageDrawable(null);
                if (session.viewport != null && session.targetView.getParent() == session.viewport) {
                    session.viewport.removeView(session.targetView);
                }
            }
        } finally {
            SESSIONS.remove(activity);
            if (resetChrome) BackDock.resetSwipePreview(activity);
        }
    }

    private static void cancelChild(View target, MotionEvent source) {
        // The cancel is a copy of the source event with its action replaced, recycled after
        // dispatch; the source event is left unchanged.
        MotionEvent cancel = MotionEvent.obtain(source);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        target.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * Draws the view at its current size, at least 1 by 1, into a new ARGB_8888 bitmap owned by
     * the caller.
     */
    private static Bitmap bitmap(View view) {
        Bitmap output = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(output));
        return output;
    }

    private static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Screen-coordinate hit test matching getRawX and getRawY; left and top edges are inside,
     * right and bottom are not, and a null or unlaid-out view contains no point.
     */
    private static boolean inside(View view, float x, float y) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }

    /**
     * direction is -1 or +1. dx is the last clamped offset. blocked means the gesture was judged
     * vertical. previewMissing means only the chrome is animated. settling means the swipe was
     * released and is animating to rest.
     */
    private static final class Session {
        int fromTab;
        int targetTab;
        int direction;
        boolean active;
        boolean blocked;
        boolean previewMissing;
        boolean settling;
        /**
         * x and y are the raw screen position of the DOWN; width and height are read from the
         * viewport at DOWN and used for every later offset.
         */
        float x;
        float y;
        float dx;
        int width;
        int height;
        FrameLayout viewport;
        View content;
        View targetView;
    }
}
