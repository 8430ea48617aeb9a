package com.ixtevik.shiftcalendar.ui;

/** Alpha values for status glyphs, depending on whether the status is registered. */
final class StatusGlyphTone {
 static final int REGISTERED_ALPHA = 255;
 static final int UNREGISTERED_ALPHA = 90;

 private StatusGlyphTone() {}

 /**
  * Alpha on a 0–255 scale; 90 is about 35% opacity.
  */
 static int opacity(boolean registered) {
  return registered ? REGISTERED_ALPHA : UNREGISTERED_ALPHA;
 }
}
