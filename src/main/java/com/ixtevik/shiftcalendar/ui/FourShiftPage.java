/*
 * Adds a today shortcut to the shift month screen and wires per-render work. afterRender runs
 * ShiftMonth's footer and then its picker. The private helpers reach into the activity by
 * reflection: ensureToday finds or adds a tagged button beside the monthTitle view. The button's
 * click either scrolls the table's ScrollView to the row for today's day, or first switches the
 * activity to today's month and re-renders. status, run after layout and on each scroll, hides the
 * button once today's row is already near that scroll target.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class FourShiftPage {
    /**
     * Keys are weakly held, so an entry never keeps a finished activity alive; clear removes one
     * activity's entry straight away.
     */
    private static final WeakHashMap<Activity, Boolean> initial = new WeakHashMap<Activity, Boolean>();
    private FourShiftPage() {}
    public static void clear(Activity a){ initial.remove(a); }
    /**
     * Converts dp to pixels with rounding: at density 2.75, 85 dp gives round(233.75) = 234 px.
     */
    private static int dp(Activity a,int v){ return Math.round(v*a.getResources().getDisplayMetrics().density); }

    public static void afterRender(Activity a, Object month, LinearLayout table){
        ShiftMonth.footer(a, month, table);
        ShiftMonth.picker(a);
    }

    /**
     * Exceptions from the reflective lookup or call go to the caller, and each caller catches and
     * logs them.
     */
    private static Object today() throws Exception { Class<?> p=Class.forName("com.ixtevik.shiftcalendar.core.PersianDate"); return p.getMethod("todayTehran").invoke(null); }
    /**
     * Only the public int fields year and month are compared, so any day of the same month counts
     * as a match.
     */
    private static boolean currentMonth(Object shown, Object t) throws Exception {
        return shown.getClass().getField("year").getInt(shown)==t.getClass().getField("year").getInt(t) &&
               shown.getClass().getField("month").getInt(shown)==t.getClass().getField("month").getInt(t);
    }

    private static void scrollToday(final Activity a,final LinearLayout table,Object shown){
        try{
            Object t=today();
            if(!currentMonth(shown,t)) return;
            final int day=t.getClass().getField("day").getInt(t);
            // The table child at index day is taken as that day's row, so index 0 is never a day
            // and day must be below the child count; scrolling only works when the table's direct
            // parent is a ScrollView.
            if(day>=1&&day<table.getChildCount()&&table.getParent() instanceof ScrollView){
                final ScrollView sv=(ScrollView)table.getParent();
                // Posted so it runs after layout, when getTop is valid; the 85 dp offset leaves
                // space above the row, and clamping at 0 stops a negative scroll for early rows.
                table.post(new Runnable(){public void run(){ sv.smoothScrollTo(0,Math.max(0,table.getChildAt(day).getTop()-dp(a,85))); }});
            }
        }catch(Exception e){ Log.e("IXTEVIK_FOUR","Scroll today",e); }
    }

    private static void status(Activity a,Object shown,LinearLayout table,Button btn){
        try{
            Object t=today();
            if(!currentMonth(shown,t)){ btn.setVisibility(View.VISIBLE); return; }
            int day=t.getClass().getField("day").getInt(t);
            if(day<1||day>=table.getChildCount()){ btn.setVisibility(View.VISIBLE); return; }
            ViewParent parent=table.getParent();
            if(!(parent instanceof ScrollView)) return;
            ScrollView sv=(ScrollView)parent;
            // Distance that scrollToday would still have to move. At density 2 the offset is 170
            // px: row top 1000 and scrollY 700 give 130, within the 220 px limit, so the button
            // hides.
            int target=table.getChildAt(day).getTop()-sv.getScrollY()-dp(a,85);
            // INVISIBLE rather than GONE keeps the button's space, so the header row does not
            // shift while scrolling.
            btn.setVisibility(Math.abs(target)<=dp(a,110)?View.INVISIBLE:View.VISIBLE);
        }catch(Exception e){ Log.e("IXTEVIK_FOUR","Today visibility",e); }
    }

    private static void ensureToday(final Activity a,final Object shown,final LinearLayout table){
        try{
            // getDeclaredField only looks at the activity's exact runtime class, not its
            // superclasses.
            Field f=a.getClass().getDeclaredField("monthTitle"); f.setAccessible(true);
            View title=(View)f.get(a); if(!(title.getParent() instanceof LinearLayout)) return;
            LinearLayout row=(LinearLayout)title.getParent(); Button btn=null;
            // The tag lets repeated calls reuse the button added earlier instead of adding a
            // second one.
            for(int i=0;i<row.getChildCount();i++) if("ixtevik_four_today".equals(row.getChildAt(i).getTag())) btn=(Button)row.getChildAt(i);
            if(btn==null){
                btn=new Button(a); btn.setTag("ixtevik_four_today"); btn.setText("⌖ امروز"); btn.setAllCaps(false); btn.setTextSize(12); btn.setMinHeight(0); btn.setMinimumWidth(0); btn.setTextColor(Ui.SECONDARY);
                GradientDrawable gd=new GradientDrawable(); gd.setColor(Ui.SURFACE_ALT); gd.setCornerRadius(dp(a,13)); gd.setStroke(dp(a,1),Ui.SECONDARY); btn.setBackground(gd);
                // Runs before the new button is added, so only the row's existing buttons are
                // narrowed to 70 dp.
                for(int i=0;i<row.getChildCount();i++) if(row.getChildAt(i) instanceof Button){ LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)row.getChildAt(i).getLayoutParams(); lp.width=dp(a,70); row.getChildAt(i).setLayoutParams(lp); }
                row.addView(btn,row.indexOfChild(title)+1,new LinearLayout.LayoutParams(dp(a,73),dp(a,36)));
            }
            // The listener is set again on every call, so it uses this call's shown month and
            // table.
            btn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
                try{
                    Object t=today();
                    if(!currentMonth(shown,t)){
                        Object first=t.getClass().getMethod("firstOfMonth").invoke(t);
                        // Sets the activity's month to the first of today's month and re-renders.
                        // The table is then read from the activity again, not taken from the
                        // captured reference.
                        Field m=a.getClass().getDeclaredField("month"); m.setAccessible(true); m.set(a,first);
                        Method render=a.getClass().getDeclaredMethod("render"); render.setAccessible(true); render.invoke(a);
                        Field tf=a.getClass().getDeclaredField("table"); tf.setAccessible(true); scrollToday(a,(LinearLayout)tf.get(a),first);
                    } else scrollToday(a,table,shown);
                }catch(Exception e){ Log.e("IXTEVIK_FOUR","Today action",e); }
            }});
            if(table.getParent() instanceof ScrollView){
                // This replaces any scroll listener already on the ScrollView.
                final Button b=btn; ((ScrollView)table.getParent()).setOnScrollChangeListener(new View.OnScrollChangeListener(){ public void onScrollChange(View v,int x,int y,int ox,int oy){ status(a,shown,table,b); }});
            }
            // Sets the first visibility only after layout, once row positions are known.
            final Button b=btn; table.post(new Runnable(){public void run(){ status(a,shown,table,b); }});
        }catch(Exception e){ Log.e("IXTEVIK_FOUR","Today button",e); }
    }
}
