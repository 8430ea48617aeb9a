/*
 * A first pass runs at once and a second, one-shot pass runs before the next frame, after any
 * layout that precedes it.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/*
 * Scrolls the first scroll container under the content view to the top, and again just before the next draw.
 */
public final class CalendarEntryReset {
  private CalendarEntryReset() {
  }

  /**
   * Depth-first, checking each view before its children, so a ScrollView nested in an earlier
   * sibling wins over a later shallower one.
   */
  private static ScrollView find(View view) {
    if (view instanceof ScrollView) return (ScrollView) view;
    if (!(view instanceof ViewGroup)) return null;
    ViewGroup group = (ViewGroup) view;
    for (int index = 0; index < group.getChildCount(); index++) {
      ScrollView found = find(group.getChildAt(index));
      if (found != null) return found;
    }
    return null;
  }

  public static void top(Activity activity) {
    final ScrollView scroll = find(
        activity.findViewById(android.R.id.content)
    );
    if (scroll == null) return;
    scroll.scrollTo(0, 0);
    ViewTreeObserver.OnPreDrawListener listener =
        new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            ViewTreeObserver observer =
                scroll.getViewTreeObserver();
            // Removing through a dead observer would throw, so removal is skipped then.
            if (observer.isAlive()) {
              // Removing first makes the listener fire only for the next draw.
              observer.removeOnPreDrawListener(this);
            }
            scroll.scrollTo(0, 0);
            scroll.fullScroll(View.FOCUS_UP);
            // Returning true lets that frame draw normally.
            return true;
          }
        };
    scroll.getViewTreeObserver()
        .addOnPreDrawListener(listener);
  }
}
