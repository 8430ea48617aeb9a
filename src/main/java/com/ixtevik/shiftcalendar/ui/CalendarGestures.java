/*
 * Turns a completed horizontal swipe on the calendar grid into a single month navigation via
 * CalendarMotion. A per-activity Touch records where the finger went down and whether it was
 * inside the grid; only the matching finger-up is judged, and only a navigating swipe is consumed.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.GridLayout;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

public final class CalendarGestures {
  private CalendarGestures() {}

  private static final class Touch {
    boolean armed;
    float x;
    float y;
    int pointer;
  }

  private static final WeakHashMap<Activity, Touch> touches = new WeakHashMap<>();

  private static boolean inside(GridLayout grid, MotionEvent event) {
    int[] location = new int[2];
    grid.getLocationOnScreen(location);
    return event.getRawX() >= location[0] &&
        event.getRawX() <= location[0] + grid.getWidth() &&
        event.getRawY() >= location[1] &&
        event.getRawY() <= location[1] + grid.getHeight();
  }

  public static boolean gesture(Activity activity, MotionEvent event) {
    try {
      Field field = activity.getClass().getDeclaredField("calendarGrid");
      field.setAccessible(true);
      GridLayout grid = (GridLayout) field.get(activity);
      if (grid == null) return false;

      Touch touch = touches.get(activity);
      if (touch == null) {
        touch = new Touch();
        touches.put(activity, touch);
      }

      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN) {
        // Only a down inside the grid arms the touch, so swipes starting elsewhere are ignored.
        touch.armed = inside(grid, event);
        touch.x = event.getRawX();
        touch.y = event.getRawY();
        touch.pointer = event.getPointerId(0);
        return false;
      }

      // A second finger or a cancel disarms, so that gesture cannot navigate.
      if (action == MotionEvent.ACTION_CANCEL
          || action == MotionEvent.ACTION_POINTER_DOWN) {
        touch.armed = false;
        return false;
      }

      if (action != MotionEvent.ACTION_UP || !touch.armed) return false;

      // Disarming before judging allows at most one navigation per down.
      touch.armed = false;
      float dx = event.getRawX() - touch.x;
      float dy = event.getRawY() - touch.y;
      // Minimum travel is 70 dp, 210 px at density 3, and must exceed 1.35 times the vertical
      // travel.
      float minTravel =
          activity.getResources().getDisplayMetrics().density * 70f;
      if (Math.abs(dx) > minTravel && Math.abs(dx) > Math.abs(dy) * 1.35f) {
        // The grid gets ACTION_CANCEL so it drops its press instead of treating the lift as a tap
        // on a day.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        grid.dispatchTouchEvent(cancel);
        cancel.recycle();
        CalendarMotion.navigate(activity, CalendarMonthDirection.fromDrag(dx));
        return true;
      }
    } catch (Exception e) {
      Log.e("IXTEVIK_CALENDAR", "Swipe failed", e);
    }
    return false;
  }

  /**
   * Reads the activity's "selected" field, returning null on any reflection failure.
   */
  public static Object selected(Activity activity) {
    try {
      Field field = activity.getClass().getDeclaredField("selected");
      field.setAccessible(true);
      return field.get(activity);
    } catch (Exception e) {
      return null;
    }
  }
}
