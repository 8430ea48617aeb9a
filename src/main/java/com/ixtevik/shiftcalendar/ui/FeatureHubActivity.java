/*
 * Builds a vertical root with a scroll area below, hands the root to HubSections.hub to fill, and
 * only then sets it as the content view.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Features tab (tab 5): HubSections fills the scrolling content with the personal-planning entries. */
public final class FeatureHubActivity extends BaseActivity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.SURFACE);
        // fillViewport stretches the content to at least the visible height when it is shorter
        // than the screen.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        // Zero height with weight 1 gives the scroll area all the height the root has left.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        HubSections.hub(this, root);
        setContentView(root);
    }
}
