package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Work-pattern page. It is built as the settings template (header, then a scroll view whose
 * content holds titled sections); ScreenPolish.settings keeps only the "الگوی شیفت" section and
 * has CompanyPlans fill the view after that title.
 */
public final class SettingsActivity extends BaseActivity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackgroundColor(Ui.SURFACE);
        root.addView(Ui.toolbar(this, "مدیریت الگوها", true));
        ScrollView scroll = new ScrollView(this); scroll.setClipToPadding(false);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); content.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 24));
        TextView title = Ui.title(this, "الگوی شیفت", 18); title.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 8)); content.addView(title);
        LinearLayout plans = new LinearLayout(this); plans.setOrientation(LinearLayout.VERTICAL); plans.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); content.addView(plans, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        scroll.addView(content);
        // Zero height with weight 1 lets the scroll view take the height left under the header.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        setContentView(root);
        // Runs after setContentView: CompanyPlans finds its section in the activity's window.
        ScreenPolish.settings(root);
    }
}
