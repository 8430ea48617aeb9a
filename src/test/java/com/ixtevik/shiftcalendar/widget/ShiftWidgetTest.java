/*
 * Checks that a placed widget takes the colour picked on WidgetSettingsActivity and shows today's
 * Persian date. It registers a widget through Robolectric's AppWidgetManager shadow and clicks
 * through the colour button, the grid dialog and its confirm button. It then reads the views last
 * applied to that widget id, finding the button and grid with two recursive view-tree searches.
 */
package com.ixtevik.shiftcalendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixtevik.shiftcalendar.R;
import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.ui.ShiftVisuals;
import com.ixtevik.shiftcalendar.ui.WidgetSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShiftWidgetTest {
    @Test
    public void placedWidgetShowsTodayInTheColourChosenOnTheWidgetPage() {
        Context context = RuntimeEnvironment.getApplication();
        int id = shadowOf(AppWidgetManager.getInstance(context))
                .createWidget(ShiftWidgetProvider.class, R.layout.widget_shift);

        WidgetSettingsActivity page = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
        // The button is matched by its exact label, dot and spaces included; if the label changes,
        // find returns null and this call throws a NullPointerException.
        find(page.getWindow().getDecorView(), "●  رنگ انتخاب‌شده").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        GridLayout grid = grid(dialog.getWindow().getDecorView());
        // Index 2 must line up with ShiftVisuals.COLORS[2] in the assertion below, so the grid's
        // children must keep that order.
        grid.getChildAt(2).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm click queued on the main thread, so the widget update has
        // landed before its views are read.
        ShadowLooper.idleMainLooper();

        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
        assertEquals(ShiftVisuals.COLORS[2], ((ColorDrawable) widget.findViewById(R.id.widget_root).getBackground()).getColor());
        String date = ((TextView) widget.findViewById(R.id.widget_date)).getText().toString();
        // contains lets the view hold more text than the long date; the date string doubles as the
        // failure message.
        assertTrue(date, date.contains(PersianDate.todayTehran().displayLong()));
    }

    /**
     * Depth-first in child order, root first: returns the first Button whose text equals the given
     * text, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Same walk as find, returning the first GridLayout met.
     */
    private static GridLayout grid(View view) {
        if (view instanceof GridLayout) return (GridLayout) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridLayout found = grid(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
