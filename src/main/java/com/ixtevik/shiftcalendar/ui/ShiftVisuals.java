/*
 * Draws the shift-color swatches and runs a dialog for picking one of them. `choose` lays the
 * given colors out in a four-column grid of tappable chips. It keeps the pending pick in a
 * one-element array that the click handlers and the redraw closure share, and hands the pick to
 * the callback only on confirm. `contrast` and `chip` are shared by the grid and by `selection`,
 * which restyles an existing button to show a chosen color.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

public final class ShiftVisuals {
    public static final int[] COLORS = {
        0xFFD8942F,0xFFC9537A,0xFF5367C7,0xFF177E79,
        0xFF7E57C2,0xFF00897B,0xFFE65E4F,0xFF3F51B5,
        0xFF2E7D32,0xFF607080,0xFF795548,0xFF00796B,
        0xFFD8B4FE,0xFF48A6CE,0xFFF59A55,0xFF444B61
    };
    private ShiftVisuals(){}
    /**
     * Converts dp to pixels by adding .5 and truncating, so at density 2.75 a value of 13 gives
     * 35.75 + .5 = 36.25, which becomes 36.
     */
    private static int dp(Activity a,int v){return (int)(v*a.getResources().getDisplayMetrics().density+.5f);}
    /**
     * Weights the raw 0–255 channels with luminance coefficients and uses dark text above .56. For
     * example, 0xFFD8B4FE gives (45.9+128.7+18.3)/255 ≈ .76, so dark text, while 0xFF5367C7 gives
     * ≈ .41, so white.
     */
    public static int contrast(int color){double y=(.2126*Color.red(color)+.7152*Color.green(color)+.0722*Color.blue(color))/255d;return y>.56?0xFF213149:0xFFFFFFFF;}
    /**
     * A selected chip gets a 4dp dark outline and any other chip a 1dp light one, so the selection
     * stays visible whatever the fill color is.
     */
    private static GradientDrawable chip(Activity a,int color,boolean sel){GradientDrawable g=new GradientDrawable();g.setColor(color);g.setCornerRadius(dp(a,13));g.setStroke(dp(a,sel?4:1),sel?0xFF172D50:0xFFCCD7E5);return g;}
    /**
     * Expects the button's context to be an Activity because of the cast. Clearing the tint list
     * keeps a theme button tint from recoloring the chip background.
     */
    public static void selection(Button b,int color){b.setText("●  رنگ انتخاب‌شده");b.setBackground(chip((Activity)b.getContext(),color,true));b.setTextColor(contrast(color));b.setBackgroundTintList(null);}
    public interface Selection{void selected(int color);}
    public static void choose(Activity activity,int[] choices,int current,Selection callback){
        int[] chosen={current};LinearLayout root=new LinearLayout(activity);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(dp(activity,12),dp(activity,9),dp(activity,12),dp(activity,7));
        TextView info=new TextView(activity);info.setText("رنگ موردنظر را لمس کنید؛ سپس «تأیید» را بزنید.");info.setTextColor(0xFF254164);info.setGravity(Gravity.CENTER);info.setTextSize(14);root.addView(info);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        GridLayout grid=new GridLayout(activity);grid.setColumnCount(4);root.addView(grid,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        final TextView[] cells=new TextView[choices.length];
        // Redraws every cell on each call, checking each one whose color equals the pending pick.
        // If `current` is not among the choices, nothing is checked; if a color appears twice,
        // both copies are checked.
        Runnable refresh=()->{for(int i=0;i<choices.length;i++){boolean sel=choices[i]==chosen[0];cells[i].setText(sel?"✓":"");cells[i].setTextColor(contrast(choices[i]));cells[i].setTextSize(21);cells[i].setGravity(Gravity.CENTER);cells[i].setBackground(chip(activity,choices[i],sel));}};
        // Cell i goes to column i%4 and row i/4, so index 6 lands in row 1, column 2. A tap only
        // updates the pending pick and redraws the grid.
        for(int i=0;i<choices.length;i++){int idx=i;TextView t=new TextView(activity);cells[i]=t;GridLayout.LayoutParams p=new GridLayout.LayoutParams();p.width=dp(activity,58);p.height=dp(activity,53);p.columnSpec=GridLayout.spec(i%4);p.rowSpec=GridLayout.spec(i/4);p.setMargins(dp(activity,3),dp(activity,3),dp(activity,3),dp(activity,3));grid.addView(t,p);t.setOnClickListener(v->{chosen[0]=choices[idx];refresh.run();info.setText("رنگ انتخاب شد ✓");});}refresh.run();
        // The callback runs only from the positive button. Cancelling or dismissing discards the
        // pick.
        new AlertDialog.Builder(activity).setTitle("انتخاب تصویری رنگ").setView(root).setNegativeButton("انصراف",null).setPositiveButton("تأیید",(d,w)->callback.selected(chosen[0])).show();
    }

    /** Invokes a selected(int) method on the given callback object through reflection. */
    public static void open(Activity activity,int[] choices,int current,Object callback){
        choose(activity,choices,current,chosen->{
            // `getDeclaredMethod` finds only a `selected(int)` declared on the callback's own
            // class, not an inherited one. Any lookup or invocation failure is logged and not
            // rethrown, so the dialog still closes normally.
            try{Method method=callback.getClass().getDeclaredMethod("selected",Integer.TYPE);method.setAccessible(true);method.invoke(callback,chosen);}
            catch(Exception error){Log.e("IXTEVIK_Color","Callback failed",error);}
        });
    }
}
