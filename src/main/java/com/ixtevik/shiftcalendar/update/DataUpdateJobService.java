/*
 * Forwards schedule syncing unchanged to CalendarUpdateScheduler.syncSchedule.
 */
package com.ixtevik.shiftcalendar.update;

import android.content.Context;

/** Delegates scheduling to CalendarUpdateScheduler. */
public final class DataUpdateJobService {
    private DataUpdateJobService() {}

    public static void syncSchedule(Context context) {
        CalendarUpdateScheduler.syncSchedule(context);
    }
}
