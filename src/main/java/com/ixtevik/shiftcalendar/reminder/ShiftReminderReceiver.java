/*
 * Receives fired reminder alarms and shows a notification only when ReminderScheduler.isCurrent
 * still accepts the intent. It then rebuilds the whole schedule on a background thread, and
 * goAsync keeps the broadcast alive until sync finishes.
 */
package com.ixtevik.shiftcalendar.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ShiftReminderReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (intent == null || !ReminderScheduler.ACTION_FIRE.equals(intent.getAction())) return;
    if (ReminderScheduler.isCurrent(context, intent)) {
      ReminderNotifications.show(context, intent);
    }
    // Rebuild the schedule after every dispatch, even when a stale intent showed no notification.
    final BroadcastReceiver.PendingResult result = goAsync();
    new Thread(() -> {
      try {
        ReminderScheduler.sync(context);
      } finally {
        result.finish();
      }
    }, "ixtevik-shift-calendar-reminder-refresh").start();
  }
}
