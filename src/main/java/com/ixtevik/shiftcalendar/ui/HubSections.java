/*
 * Rebuilds the features hub screen as one personal-planning section whose rows start other
 * activities. hub removes a leading non-scroll child of the root, finds the scroll content, clears
 * it and refills it right-to-left with a titled section of three rows separated by dividers. Each
 * row starts its activity by class name with the EXTRA_FEATURES_CHILD flag set; the reminders row
 * starts PlannerActivity with mode "event".
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class HubSections {

    private HubSections() {
    }

    /**
     * Activities are named by string, so a wrong class name fails only when the row is tapped.
     */
    private static void open(Activity activity, String className) {
        Intent intent = new Intent().setClassName(activity, "com.ixtevik.shiftcalendar.ui." + className);
        intent.putExtra(BackDock.EXTRA_FEATURES_CHILD, true);
        activity.startActivity(intent);
    }

    private static void planner(Activity activity, String mode) {
        Intent intent = new Intent().setClassName(activity, "com.ixtevik.shiftcalendar.ui.PlannerActivity");
        intent.putExtra("mode", mode);
        intent.putExtra(BackDock.EXTRA_FEATURES_CHILD, true);
        activity.startActivity(intent);
    }

    public static void hub(Activity activity, LinearLayout root) {
        // Only the child at index 0 is checked, so at most one leading view is removed.
        if (root.getChildCount() > 0 && !(root.getChildAt(0) instanceof ScrollView)) root.removeViewAt(0);
        ScrollView scroll = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ScrollView) {
                scroll = (ScrollView) root.getChildAt(i);
                break;
            }
        }
        // Without a ScrollView whose first child is a LinearLayout, nothing more is built.
        if (scroll == null || scroll.getChildCount() == 0 || !(scroll.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout content = (LinearLayout) scroll.getChildAt(0);
        // Clears earlier content so calling hub again doesn't stack duplicate sections.
        content.removeAllViews();
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        content.setPadding(SettingsFeaturesUi.dp(activity, 16f), 0, SettingsFeaturesUi.dp(activity, 16f),
                SettingsFeaturesUi.dp(activity, 28f));

        LinearLayout card = SettingsFeaturesUi.section(activity, content, "برنامه‌ریزی شخصی");
        SettingsFeaturesUi.row(activity, card, "کارهای روزانه", "ثبت کارها و علامت‌زدن موارد انجام‌شده", 0, () -> open(activity, "TodoListActivity"));
        SettingsFeaturesUi.divider(activity, card);
        SettingsFeaturesUi.row(activity, card, "یادآوری‌ها", "موعدهای شخصی با تاریخ، ساعت و صدای دلخواه", 1, () -> planner(activity, "event"));
        SettingsFeaturesUi.divider(activity, card);
        SettingsFeaturesUi.row(activity, card, "دفترچه یادداشت", "نوشتن، دست‌نویسی و مدیریت یادداشت‌ها", 2, () -> open(activity, "NotebookActivity"));
    }
}
