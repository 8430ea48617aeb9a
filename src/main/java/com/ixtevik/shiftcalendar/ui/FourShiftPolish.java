/*
 * Styles the date label of each day cell and adds a list of the month's holidays below the table.
 * Holiday titles come from EventRepository for each date, and the lookup is done by reflection. A
 * failed lookup counts as no events. decorate colors Friday and holiday dates and then, if the
 * cell is today, replaces that style with a stronger highlight on the label and the whole cell.
 * footer builds a date for each day of the month and adds one row per day that has holiday titles.
 * If no day has any, it adds a single placeholder line.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FourShiftPolish {
    private FourShiftPolish(){}
    private static int dp(Activity a,int v){ return Math.round(v*a.getResources().getDisplayMetrics().density); }

    /**
     * Any failure in loading the repository or querying the date is logged and becomes an empty
     * list, so callers treat the day as having no events.
     */
    private static List<?> events(Activity a,Object day){
        try{
            Class<?> repo=Class.forName("com.ixtevik.shiftcalendar.events.EventRepository");
            Object value=repo.getMethod("get", Context.class).invoke(null,a);
            Class<?> date=Class.forName("com.ixtevik.shiftcalendar.core.PersianDate");
            return (List<?>) repo.getMethod("forDate", date).invoke(value,day);
        }catch(Exception e){ Log.e("IXTEVIK_HOLIDAY","Events",e); return Collections.emptyList(); }
    }
    private static List<String> reasons(Activity a,Object day){
        List<String> out=new ArrayList<String>();
        for(Object e:events(a,day)){
            try{
                // Keeps only events whose holiday field is true and whose trimmed title is
                // non-blank and not the one excluded literal. An event whose fields cannot be read
                // is skipped without a log.
                if(e.getClass().getField("holiday").getBoolean(e)){
                    String title=(String)e.getClass().getField("title").get(e);
                    if(title!=null&&!title.trim().isEmpty()&&!title.trim().equals("جمعه")) out.add(title.trim());
                }
            }catch(Exception ignored){}
        }
        return out;
    }

    /**
     * The label is the cell's first child if that is a TextView. If the first child is a group, it
     * is the TextView tagged four_date_text inside it. Otherwise null is returned, and decorate
     * then leaves the cell untouched.
     */
    private static TextView dateLabel(LinearLayout cell){
        if(cell==null||cell.getChildCount()==0) return null;
        View first=cell.getChildAt(0);
        if(first instanceof TextView) return (TextView)first;
        if(first instanceof ViewGroup){
            ViewGroup g=(ViewGroup)first;
            for(int i=0;i<g.getChildCount();i++){
                View v=g.getChildAt(i);
                if(v instanceof TextView&&"four_date_text".equals(v.getTag())) return (TextView)v;
            }
        }
        return null;
    }

    public static void decorate(Activity a,Object day,LinearLayout cell){
        TextView date=dateLabel(cell); if(date==null) return;
        boolean friday=false;
        // Only a dayOfWeek result of 6 sets the friday flag; a failed call leaves it false.
        try{ friday=((Integer)day.getClass().getMethod("dayOfWeek").invoke(day))==6; }catch(Exception ignored){}
        boolean holiday=!reasons(a,day).isEmpty();
        // When a day is both, the holiday red wins over the Friday color.
        if(friday||holiday){
            date.setTextColor(Color.WHITE); date.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
            GradientDrawable gd=new GradientDrawable(); gd.setColor(holiday?0xffc43e51:Ui.SECONDARY); gd.setCornerRadius(dp(a,9)); date.setBackground(gd);
        }
        try{
            Class<?> p=Class.forName("com.ixtevik.shiftcalendar.core.PersianDate");
            Object today=p.getMethod("todayTehran").invoke(null);
            // Matching uses the equals of the object todayTehran returns. This block runs last, so
            // its background replaces the Friday or holiday one set above, and the bullet is
            // prefixed to the label text.
            if(today.equals(day)){
                GradientDrawable gd=new GradientDrawable(); gd.setColor(holiday?0xffc43e51:(friday?0xffffb300:0xffffe082)); gd.setCornerRadius(dp(a,9)); gd.setStroke(dp(a,2),0xffff8f00); date.setBackground(gd); date.setTypeface(Typeface.DEFAULT,Typeface.BOLD); date.setTextColor(holiday?Color.WHITE:0xff5d3b00); date.setText("● "+date.getText());
                // The whole cell also gets a card, padding and elevation so today stands out
                // beyond its label.
                GradientDrawable card=new GradientDrawable(); card.setColor(0xfffff4cf); card.setCornerRadius(dp(a,11)); card.setStroke(dp(a,4),0xffffa000); cell.setBackground(card); cell.setPadding(dp(a,3),dp(a,2),dp(a,3),dp(a,2)); cell.setElevation(dp(a,3));
            }
        }catch(Exception ignored){}
    }

    public static void footer(Activity a,Object month,LinearLayout table){
        if(table==null) return; int count=0;
        // If the day count cannot be found, nothing is added to the table, not even the title box.
        try{ Class<?> j=Class.forName("com.ixtevik.shiftcalendar.core.JalaliCalendar"); count=(Integer)j.getMethod("daysInMonth", int.class,int.class).invoke(null,month.getClass().getField("year").getInt(month),month.getClass().getField("month").getInt(month)); }catch(Exception e){ return; }
        LinearLayout box=new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(a,12),dp(a,11),dp(a,12),dp(a,12));
        GradientDrawable gd=new GradientDrawable(); gd.setColor(mix(0xffc43e51,Ui.CARD,10)); gd.setCornerRadius(dp(a,12)); box.setBackground(gd);
        TextView title=new TextView(a); title.setText("تعطیلات رسمی مناسبتی این ماه"); title.setTextColor(0xff982d42); title.setTextSize(16); title.setTypeface(Typeface.DEFAULT,Typeface.BOLD); title.setGravity(Gravity.RIGHT); box.addView(title);
        int rows=0;
        for(int d=1;d<=count;d++) try{
            // Each date is built through the month object's (year, month, day) constructor so
            // reasons can query it.
            Object day=month.getClass().getConstructor(int.class,int.class,int.class).newInstance(month.getClass().getField("year").getInt(month),month.getClass().getField("month").getInt(month),d);
            List<String> r=reasons(a,day); if(r.isEmpty()) continue;
            TextView t=new TextView(a); Class<?> n=Class.forName("com.ixtevik.shiftcalendar.core.PersianDigits");
            // A row reads as the day number in Persian digits, a dash, then all of that day's
            // titles joined with a separator. A row that fails is logged and skipped, and the loop
            // goes on.
            t.setText((String)n.getMethod("of", Object.class).invoke(null,d)+" — "+TextUtils.join("، ",r)); t.setTextSize(13); t.setTextColor(0xff65404b); t.setGravity(Gravity.RIGHT); t.setPadding(0,dp(a,5),0,dp(a,5)); box.addView(t); rows++;
        }catch(Exception e){ Log.e("IXTEVIK_HOLIDAY","List row",e); }
        // Added only when no day had a holiday title, so the box never appears with just its
        // heading.
        if(rows==0){ TextView t=new TextView(a); t.setText("تعطیلی رسمی مناسبتی برای این ماه ثبت نشده است."); t.setTextColor(0xff785d68); t.setGravity(Gravity.RIGHT); t.setTextSize(13); box.addView(t); }
        // The box goes after all existing rows.
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.setMargins(0,dp(a,12),0,dp(a,8)); table.addView(box,lp);
    }

    /**
     * Blends per channel by percent, clamped to 0..100, and the result is always opaque. With
     * alpha 10, a top red channel of 196 over a base channel of 255 gives (1960 + 22950) / 100 =
     * 249 by integer division.
     */
    private static int mix(int top,int base,int alpha){ int a=Math.max(0,Math.min(100,alpha)),b=100-a; return Color.rgb((Color.red(top)*a+Color.red(base)*b)/100,(Color.green(top)*a+Color.green(base)*b)/100,(Color.blue(top)*a+Color.blue(base)*b)/100); }
}
