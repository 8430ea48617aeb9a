package com.ixtevik.shiftcalendar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ixtevik.shiftcalendar.R;
import com.ixtevik.shiftcalendar.core.JalaliCalendar;
import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.Prefs;
import com.ixtevik.shiftcalendar.data.StorageIdentity;
import com.ixtevik.shiftcalendar.hijri.HijriResolver;
import com.ixtevik.shiftcalendar.ui.LaunchActivity;
import com.ixtevik.shiftcalendar.ui.ShiftVisuals;
import com.ixtevik.shiftcalendar.work.DayWorkResolver;

/** Home-screen widget: today's dates and today's shift, on the colour chosen on the widget page. */
public final class ShiftWidgetProvider extends AppWidgetProvider {
    private static final String COLOR = "widget_color";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) manager.updateAppWidget(id, views(context));
    }

    /** Redraws every placed widget, e.g. after the Hijri correction or the reminder switch changes. */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, ShiftWidgetProvider.class));
        for (int id : ids) manager.updateAppWidget(id, views(context));
    }

    public static int color(Context context) {
        return context.getSharedPreferences(StorageIdentity.GENERAL_PREFS, Context.MODE_PRIVATE)
                .getInt(COLOR, ShiftVisuals.COLORS[7]);
    }

    public static void setColor(Context context, int color) {
        context.getSharedPreferences(StorageIdentity.GENERAL_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(COLOR, color).apply();
        updateAll(context);
    }

    private static RemoteViews views(Context context) {
        PersianDate today = PersianDate.todayTehran();
        int color = color(context), textColor = ShiftVisuals.contrast(color);
        DayWorkResolver.State state = DayWorkResolver.resolve(context, today,
                AppDatabase.get(context).activePlan());
        String shift = state.effectiveProfile == null ? "بدون شیفت" : state.effectiveProfile.title;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_shift);
        views.setInt(R.id.widget_root, "setBackgroundColor", color);
        views.setTextViewText(R.id.widget_date, today.displayLong());
        views.setTextViewText(R.id.widget_other_dates, JalaliCalendar.toGregorian(today)
                + "  •  " + HijriResolver.resolve(context, today).displayLong());
        views.setTextViewText(R.id.widget_shift, shift);
        views.setTextViewText(R.id.widget_reminder, Prefs.reminderEnabled(context) ? "یادآوری فعال" : "یادآوری خاموش");
        for (int id : new int[]{R.id.widget_date, R.id.widget_other_dates, R.id.widget_shift, R.id.widget_reminder}) {
            views.setTextColor(id, textColor);
        }
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0,
                new Intent(context, LaunchActivity.class), PendingIntent.FLAG_IMMUTABLE));
        return views;
    }
}
