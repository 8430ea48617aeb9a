/*
 * Decides whether a released drag commits to the neighbouring month and how long the settle
 * animation lasts.
 */
package com.ixtevik.shiftcalendar.ui;

final class CalendarDragPhysics {
  private CalendarDragPhysics() {}

  /**
   * Commits only when moved toward direction, and either by at least a quarter width or by 7% with
   * a fling of 560 dp/s; width 1000, density 2, dx 100 and vx 1200 commits.
   */
  static boolean shouldCommit(
      float dx,
      float velocityX,
      int width,
      float density,
      int direction
  ) {
    return direction != 0
        && width > 0
        && dx * direction > 0f
        && (
        Math.abs(dx) >= width * .25f
            || (Math.abs(dx) >= width * .07f
            && velocityX * direction >= 560f * density)
    );
  }

  /**
   * Computes 95 plus 155 times the travelled fraction of width, clamped to 105–230 ms: half a
   * width gives 172, a full width 230.
   */
  static long durationMs(float from, float to, int width) {
    float progress = Math.min(
        1f,
        Math.abs(to - from) / Math.max(1, width)
    );
    return Math.max(105L, Math.min(230L, (long) (95f + progress * 155f)));
  }
}
