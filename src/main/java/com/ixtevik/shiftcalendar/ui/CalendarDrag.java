/*
 * Lets a horizontal drag on an activity's calendar grid slide a bitmap of the current month aside
 * to reveal a bitmap of the neighbouring month, then animates either to a real month change or
 * back to rest. It reaches into the activity by reflection for the grid, the "selected" and
 * "displayedMonth" fields and the changeMonth and renderMonth methods. Per-activity state lives in
 * three weak maps: a Session for the touch in progress, a Cache of neighbour bitmaps pre-rendered
 * after each render, and a flag set while a neighbour is being drawn. handle receives motion
 * events; onMonthRendered rebuilds the cache and onPause tears everything down.
 */
package com.ixtevik.shiftcalendar.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class CalendarDrag {
  private CalendarDrag() {}

  /**
   * Weak keys let an entry disappear once its activity is no longer strongly reachable elsewhere.
   */
  private static final WeakHashMap<Activity, Session> sessions = new WeakHashMap<>();
  private static final WeakHashMap<Activity, Cache> caches = new WeakHashMap<>();
  /**
   * Set only while neighbor runs, so renders it triggers are recognised by onMonthRendered and do
   * not rebuild the cache.
   */
  private static final WeakHashMap<Activity, Boolean> preparing = new WeakHashMap<>();
  /**
   * The first warm-up runs this long after a render; the previous-month warm-up follows the
   * next-month one by SECOND_PREVIEW_DELAY_MS.
   */
  private static final long WARMUP_DELAY_MS = 560L;
  private static final long SECOND_PREVIEW_DELAY_MS = 96L;

  /**
   * Bitmaps are valid only while key still equals a freshly computed key; first and second hold
   * the posted runnables so removeTasks can cancel them.
   */
  private static final class Cache {
    final String key;
    final int width;
    final int height;
    Bitmap previousMonth;
    Bitmap nextMonth;
    Runnable first;
    Runnable second;

    Cache(String key, int width, int height) {
      this.key = key;
      this.width = width;
      this.height = height;
    }
  }

  /**
   * x and y are the raw down point, dx the clamped offset, direction the side chosen at preview;
   * finished makes cleanup run at most once.
   */
  private static final class Session {
    GridLayout grid;
    VelocityTracker velocity;
    FrameLayout root;
    FrameLayout layer;
    ImageView oldView;
    ImageView newView;
    Bitmap oldImage;
    Bitmap newImage;
    ValueAnimator animator;
    float x;
    float y;
    float dx;
    int width;
    int height;
    int direction;
    boolean active;
    boolean settling;
    boolean finished;
  }

  static boolean isPreparing(Activity activity) {
    return Boolean.TRUE.equals(preparing.get(activity));
  }

  private static GridLayout grid(Activity activity) throws Exception {
    Field f = activity.getClass().getDeclaredField("calendarGrid");
    f.setAccessible(true);
    return (GridLayout) f.get(activity);
  }

  private static Object field(Activity activity, String name) throws Exception {
    Field f = activity.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(activity);
  }

  private static void field(Activity activity, String name, Object value) throws Exception {
    Field f = activity.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(activity, value);
  }

  private static void month(Activity activity, int delta) throws Exception {
    Method m = activity.getClass().getDeclaredMethod("changeMonth", int.class);
    m.setAccessible(true);
    m.invoke(activity, delta);
  }

  private static void restoreGrid(Activity activity) throws Exception {
    Method m = activity.getClass().getDeclaredMethod("renderMonth");
    m.setAccessible(true);
    m.invoke(activity);
  }

  /**
   * Throws for a zero-sized view, which is the case before layout.
   */
  private static Bitmap bitmap(View view) {
    if (view.getWidth() <= 0 || view.getHeight() <= 0) throw new IllegalStateException("Calendar not laid out");
    Bitmap capture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(capture));
    return capture;
  }

  /**
   * Renders the adjacent month into the real grid, captures it, then puts selection, month and
   * MonthStep state back and re-renders the original. If the change or capture fails, state is
   * restored before rethrowing; if the restore fails, the captured bitmap is recycled. The finally
   * block clears the preparing flag on every path.
   */
  private static Bitmap neighbor(final Activity activity, GridLayout grid, int direction) throws Exception {
    if (isPreparing(activity)) throw new IllegalStateException("Nested month preview");
    Object selected = field(activity, "selected");
    Object month = field(activity, "displayedMonth");
    final Object[] state = MonthStep.snapshot(activity);
    Bitmap result = null;
    preparing.put(activity, true);
    try {
      try {
        month(activity, CalendarMonthDirection.fromDirection(direction));
        result = bitmap(grid);
      } catch (Throwable e) {
        field(activity, "selected", selected);
        field(activity, "displayedMonth", month);
        MonthStep.restore(activity, state);
        // renderMonth redraws the original month so the visible grid matches the restored fields.
        restoreGrid(activity);
        throw e;
      }
      try {
        field(activity, "selected", selected);
        field(activity, "displayedMonth", month);
        MonthStep.restore(activity, state);
        restoreGrid(activity);
      } catch (Exception e) {
        recycle(result);
        throw e;
      }
      return result;
    } finally {
      preparing.remove(activity);
    }
  }

  /**
   * Any change to selection, displayed month, theme or grid size yields a different string; a 1080
   * by 720 grid contributes "1080x720".
   */
  private static String key(Activity activity, GridLayout grid) throws Exception {
    return field(activity, "selected") + "|" + field(activity, "displayedMonth") + "|" +
        AppTheme.currentKey(activity) + "|" + grid.getWidth() + "x" + grid.getHeight();
  }

  private static void recycle(Bitmap bitmap) {
    if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
  }

  private static void removeTasks(Activity activity, Cache cache) {
    if (cache == null || activity.getWindow() == null) return;
    View decor = activity.getWindow().getDecorView();
    if (cache.first != null) decor.removeCallbacks(cache.first);
    if (cache.second != null) decor.removeCallbacks(cache.second);
  }

  /**
   * Removes the cache before recycling so no later lookup can hand out the recycled bitmaps.
   */
  private static void forget(Activity activity) {
    Cache cache = caches.remove(activity);
    if (cache == null) return;
    removeTasks(activity, cache);
    recycle(cache.previousMonth);
    recycle(cache.nextMonth);
    cache.previousMonth = null;
    cache.nextMonth = null;
  }

  /**
   * Drops the old cache first because its bitmaps belong to the previous selection or month. A
   * grid under 32 px in either dimension gets one posted retry that reruns only if the size has
   * since grown; otherwise a new cache is stored and the next-month warm-up is scheduled.
   */
  static void onMonthRendered(Activity activity) {
    if (isPreparing(activity)) return;
    forget(activity);
    if (MainPageSwipe.isWarmup(activity) || activity.isFinishing() || activity.isDestroyed()) return;
    try {
      GridLayout target = grid(activity);
      if (target == null) return;
      if (target.getWidth() < 32 || target.getHeight() < 32) {
        target.post(() -> {
          if (target.getWidth() >= 32 && target.getHeight() >= 32 &&
              !activity.isFinishing() && !activity.isDestroyed()) onMonthRendered(activity);
        });
        return;
      }
      Cache cache = new Cache(key(activity, target), target.getWidth(), target.getHeight());
      caches.put(activity, cache);
      cache.first = () -> warm(activity, cache, 1);
      activity.getWindow().getDecorView().postDelayed(cache.first, WARMUP_DELAY_MS);
    } catch (Exception e) {
      Log.w("IXTEVIK_MONTH_DRAG", "Preview scheduling unavailable", e);
    }
  }

  /**
   * Renders one neighbour into the cache, giving up if the cache was replaced, the activity is
   * leaving or unfocused, a drag session exists, or that side is already filled. On success for
   * the next month it chains the previous month, so the order is next then previous.
   */
  private static void warm(Activity activity, Cache cache, int direction) {
    if (caches.get(activity) != cache || activity.isFinishing() || activity.isDestroyed() ||
        !activity.hasWindowFocus() || sessions.containsKey(activity)) return;
    if (direction > 0 && cache.nextMonth != null) return;
    if (direction < 0 && cache.previousMonth != null) return;
    try {
      GridLayout target = grid(activity);
      if (target == null || target.getWidth() < 32 || target.getHeight() < 32 ||
          !cache.key.equals(key(activity, target))) return;
      Bitmap rendered = neighbor(activity, target, direction);
      // The key is rechecked because the render could have coincided with a change in selection,
      // month or theme; a stale bitmap is recycled rather than stored.
      if (caches.get(activity) != cache || !cache.key.equals(key(activity, target))) {
        recycle(rendered);
        return;
      }
      if (direction > 0) cache.nextMonth = rendered;
      else cache.previousMonth = rendered;
      if (direction > 0) {
        cache.second = () -> warm(activity, cache, -1);
        activity.getWindow().getDecorView().postDelayed(cache.second, SECOND_PREVIEW_DELAY_MS);
      }
    } catch (Exception e) {
      Log.w("IXTEVIK_MONTH_DRAG", "Neighbor preview unavailable", e);
    }
  }

  /**
   * After a tap or an abandoned drag, posts one warm-up for the missing side after 250 ms, next
   * month first; warming the next month chains the previous one, so both gaps get filled.
   */
  private static void rearmAfterTapOrCancel(Activity activity) {
    Cache cache = caches.get(activity);
    if (cache == null || activity.isFinishing() || activity.isDestroyed()) return;
    if (cache.previousMonth != null && cache.nextMonth != null) return;
    removeTasks(activity, cache);
    cache.first = () -> warm(activity, cache, cache.nextMonth == null ? 1 : -1);
    activity.getWindow().getDecorView().postDelayed(cache.first, 250L);
  }

  /**
   * Cancelling the animator runs its end listener, which cleans up and re-arms warm-ups; forget
   * then removes the cache and cancels those just-posted tasks, and the second cleanup is a no-op.
   */
  static void onPause(Activity activity) {
    Session s = sessions.get(activity);
    if (s != null) {
      if (s.animator != null) s.animator.cancel();
      cleanup(activity, s);
    }
    forget(activity);
  }

  /**
   * FIT_XY stretches the bitmap to exactly the grid's size.
   */
  private static ImageView image(Activity activity, Bitmap source, int width, int height) {
    ImageView view = new ImageView(activity);
    view.setImageBitmap(source);
    view.setScaleType(ImageView.ScaleType.FIT_XY);
    view.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT));
    return view;
  }

  /**
   * Takes the neighbour from the cache when size and key still match, otherwise renders it
   * synchronously. The real grid is hidden with alpha 0 and an overlay of two images is placed
   * over it; the new image starts one width off to the side, at -width for direction 1.
   */
  private static void preview(Activity activity, Session s, int direction) throws Exception {
    s.direction = direction;
    Cache cache = caches.get(activity);
    if (cache != null) removeTasks(activity, cache);
    s.oldImage = bitmap(s.grid);
    Bitmap cached = null;
    if (cache != null && cache.width == s.width && cache.height == s.height && cache.key.equals(
        key(activity, s.grid))) {
      cached = direction > 0 ? cache.nextMonth : cache.previousMonth;
      if (cached != null && cached.isRecycled()) cached = null;
      // Clearing the slot hands the bitmap to the session, whose cleanup recycles it, so cache and
      // session never share one bitmap.
      if (direction > 0) cache.nextMonth = null;
      else cache.previousMonth = null;
    }
    s.newImage = cached != null ? cached : neighbor(activity, s.grid, direction);
    s.root = activity.findViewById(android.R.id.content);
    int[] targetLocation = new int[2], rootLocation = new int[2];
    s.grid.getLocationOnScreen(targetLocation);
    s.root.getLocationOnScreen(rootLocation);
    s.layer = new FrameLayout(activity);
    s.layer.setClipChildren(true);
    s.layer.setClipToPadding(true);
    FrameLayout.LayoutParams layerParams =
        new FrameLayout.LayoutParams(s.width, s.height, Gravity.TOP | Gravity.LEFT);
    // Subtracting the root's screen position from the grid's gives the grid's offset inside the
    // content root, so the overlay sits exactly over it.
    layerParams.leftMargin = targetLocation[0] - rootLocation[0];
    layerParams.topMargin = targetLocation[1] - rootLocation[1];
    s.oldView = image(activity, s.oldImage, s.width, s.height);
    s.newView = image(activity, s.newImage, s.width, s.height);
    s.layer.addView(s.oldView);
    s.layer.addView(s.newView);
    s.newView.setTranslationX(-direction * (float) s.width);
    s.grid.setAlpha(0f);
    s.root.addView(s.layer, layerParams);
    s.active = true;
  }

  /**
   * Clamps dx to plus or minus width and keeps the new image one width behind the old; width 1000,
   * direction 1, dx 300 puts old at 300 and new at -700.
   */
  private static void move(Session s, float dx) {
    s.dx = Math.max(-s.width, Math.min(s.width, dx));
    s.oldView.setTranslationX(s.dx);
    s.newView.setTranslationX(s.dx - s.direction * (float) s.width);
  }

  private static void cleanup(Activity activity, Session s) {
    if (s == null || s.finished) return;
    s.finished = true;
    if (s.layer != null && s.root != null) s.root.removeView(s.layer);
    if (s.grid != null) s.grid.setAlpha(1f);
    // Images are detached before recycling so neither view draws a recycled bitmap.
    if (s.oldView != null) s.oldView.setImageDrawable(null);
    if (s.newView != null) s.newView.setImageDrawable(null);
    recycle(s.oldImage);
    recycle(s.newImage);
    if (s.velocity != null) s.velocity.recycle();
    sessions.remove(activity);
  }

  /**
   * Animates dx to direction times width to commit or to 0 to snap back, once per session. After a
   * committed, uncancelled run changeMonth is invoked, and cleanup then reveals the real grid
   * already showing the new month.
   */
  private static void settle(final Activity activity, final Session s, final boolean commit) {
    if (s.settling) return;
    s.settling = true;
    float target = commit ? s.direction * (float) s.width : 0f;
    ValueAnimator animator = ValueAnimator.ofFloat(s.dx, target);
    s.animator = animator;
    animator.setDuration(
        CalendarDragPhysics.durationMs(s.dx, target, s.width));
    animator.setInterpolator(new DecelerateInterpolator(1.3f));
    animator.addUpdateListener(a -> { if (!s.finished) move(s, (Float) a.getAnimatedValue()); });
    animator.addListener(new AnimatorListenerAdapter() {
      boolean cancelled;
      boolean handled;

      @Override
      public void onAnimationCancel(Animator animation) {
        cancelled = true;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // Guards against a second end callback repeating the month change or cleanup.
        if (handled) return;
        handled = true;
        try {
          if (!cancelled && commit && !s.finished) month(activity, CalendarMonthDirection.fromDirection(s.direction));
        } catch (Exception e) {
          Log.e("IXTEVIK_MONTH_DRAG", "Month commit failed", e);
        } finally {
          // Runs in finally so the overlay is removed and the grid shown again even if changeMonth
          // throws.
          cleanup(activity, s);
          if (cancelled || !commit) rearmAfterTapOrCancel(activity);
        }
      }
    });
    animator.start();
  }

  /**
   * Returns true when the event is consumed. A down inside the grid opens a session, a mostly
   * horizontal move past the threshold starts the preview, and the up decides between commit and
   * snap-back.
   */
  public static boolean handle(final Activity activity, MotionEvent event) {
    try {
      int action = event.getActionMasked();
      Session s = sessions.get(activity);
      // While the settle animation runs, every event is swallowed so no new drag can start.
      if (s != null && s.settling) return true;
      if (action == MotionEvent.ACTION_DOWN) {
        if (s != null && s.active) return true;
        final GridLayout target = grid(activity);
        if (target == null || target.getWidth() < 32) return false;
        int[] location = new int[2];
        target.getLocationOnScreen(location);
        if (event.getRawX() < location[0] || event.getRawX() > location[0] + target.getWidth() || event.getRawY() < location[1] ||
            event.getRawY() > location[1] + target.getHeight()) return false;
        Cache cache = caches.get(activity);
        if (cache != null) removeTasks(activity, cache);
        s = new Session();
        s.x = event.getRawX();
        s.y = event.getRawY();
        s.grid = target;
        s.width = target.getWidth();
        s.height = target.getHeight();
        s.velocity = VelocityTracker.obtain();
        s.velocity.addMovement(event);
        sessions.put(activity, s);
        // Returns false so the grid still receives the down for its own tap handling.
        return false;
      }
      if (s == null) return false;
      if (s.velocity != null) s.velocity.addMovement(event);
      // A second finger or a system cancel snaps a live drag back; a session that never started a
      // preview is dropped and warm-ups re-armed.
      if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL) {
        boolean live = s.active;
        if (live) settle(activity, s, false);
        else {
          cleanup(activity, s);
          rearmAfterTapOrCancel(activity);
        }
        return live;
      }
      if (action == MotionEvent.ACTION_MOVE) {
        float dx = event.getRawX() - s.x, dy = event.getRawY() - s.y;
        // Threshold is 12 dp; at density 2 it is 24 px, so dx 30 with dy 20 starts a preview
        // because 30 > 24 and 30 > 20 times 1.2.
        float threshold = 12f * activity.getResources().getDisplayMetrics().density;
        if (!s.active && Math.abs(dx) > threshold && Math.abs(dx) > Math.abs(dy) * 1.2f &&
            s.width > 32) {
          int newDirection = CalendarMonthDirection.fromDrag(dx);
          // The grid gets ACTION_CANCEL so it abandons the press begun by the down it already saw.
          MotionEvent cancel = MotionEvent.obtain(event);
          cancel.setAction(MotionEvent.ACTION_CANCEL);
          s.grid.dispatchTouchEvent(cancel);
          cancel.recycle();
          preview(activity, s, newDirection);
        }
        if (!s.active) return false;
        // Dragging back past the start is pinned to 0; direction is fixed once the preview exists.
        if (s.direction * dx < 0) dx = 0;
        move(s, dx);
        return true;
      }
      if (action == MotionEvent.ACTION_UP) {
        if (!s.active) {
          cleanup(activity, s);
          rearmAfterTapOrCancel(activity);
          return false;
        }
        float dx = event.getRawX() - s.x;
        float vx = 0f;
        if (s.velocity != null) {
          // Units of 1000 give velocity in pixels per second, the unit shouldCommit compares
          // against.
          s.velocity.computeCurrentVelocity(1000);
          vx = s.velocity.getXVelocity();
        }
        float density = activity.getResources().getDisplayMetrics().density;
        boolean commit = CalendarDragPhysics
            .shouldCommit(dx, vx, s.width, density, s.direction);
        settle(activity, s, commit);
        return true;
      }
      return false;
    } catch (Throwable e) {
      Log.e("IXTEVIK_MONTH_DRAG", "Drag error", e);
      Session s = sessions.get(activity);
      if (s != null) {
        if (s.animator != null) s.animator.cancel();
        cleanup(activity, s);
      }
      return false;
    }
  }
}
