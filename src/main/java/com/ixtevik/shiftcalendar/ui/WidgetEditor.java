package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixtevik.shiftcalendar.widget.ShiftWidgetProvider;

/** Widget page content: the widget colour and a button that asks the launcher to place the widget. */
public final class WidgetEditor {
    private WidgetEditor() {}

    public static void build(Activity activity, LinearLayout page) {
        LinearLayout card = Ui.card(activity);
        card.addView(Ui.title(activity, "رنگ ویجت", 17));
        card.addView(Ui.text(activity, "ویجت تاریخ امروز و شیفت امروز را با این رنگ نشان می‌دهد.", 13, Ui.MUTED));
        Button color = Ui.button(activity, "");
        ShiftVisuals.selection(color, ShiftWidgetProvider.color(activity));
        color.setOnClickListener(v -> ShiftVisuals.choose(activity, ShiftVisuals.COLORS,
                ShiftWidgetProvider.color(activity), chosen -> {
                    ShiftWidgetProvider.setColor(activity, chosen);
                    ShiftVisuals.selection(color, chosen);
                }));
        card.addView(color, Ui.margins(activity, MATCH_PARENT, Ui.dp(activity, 52), 0, 10, 0, 0));
        Button add = Ui.button(activity, "افزودن ویجت به صفحه اصلی");
        add.setOnClickListener(v -> {
            AppWidgetManager manager = AppWidgetManager.getInstance(activity);
            // Pinning from the app needs API 26 and a launcher that supports it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isRequestPinAppWidgetSupported()) {
                manager.requestPinAppWidget(new ComponentName(activity, ShiftWidgetProvider.class), null, null);
            } else {
                Ui.toast(activity, "صفحه اصلی را لمس و نگه دارید و ویجت تقویم شیفت را اضافه کنید");
            }
        });
        card.addView(add, Ui.margins(activity, MATCH_PARENT, Ui.dp(activity, 52), 0, 10, 0, 0));
        page.addView(card);
    }
}
