/*
 * Builds a work-report panel that takes the place of a cardex text view, with month and year
 * statistics, and adds a button that jumps the calendar back to today. status is the entry point:
 * it clears a retired preferences file, installs or reuses the today button, gathers counts and
 * minute totals from cardex records and holiday calculations, then fills a panel that it finds or
 * creates next to the cardex view. Many calls into the data and calendar classes go through
 * reflection, and the data helpers catch their own failures, log them and return zeros or whatever
 * they had gathered. The chosen month or year tab is remembered per activity until resetMode
 * clears it.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.data.CardexRecord;
import com.ixtevik.shiftcalendar.data.ShiftPlan;
import com.ixtevik.shiftcalendar.work.DayWorkResolver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

public final class AutoCardex {
    /**
     * TODAY and SUMMARY are view tags used to find views this class added on an earlier call, so
     * repeated calls reuse them instead of adding copies; LEGACY names a SharedPreferences file
     * that clearLegacy empties.
     */
    private static final String TODAY = "ixtevik_cardex_today", LEGACY = "ixtevik_cardex_holiday_work", SUMMARY = "ixtevik_cardex_summary";
    /**
     * Keyed weakly by activity, so an entry goes away with its activity. A missing entry reads as
     * month mode, because tabs checks Boolean.TRUE.equals.
     */
    private static final WeakHashMap<Activity, Boolean> YEAR_MODE = new WeakHashMap<>();
    private AutoCardex() {}
    /**
     * Removing the entry makes the next status call open on the month tab.
     */
    public static void resetMode(Activity activity){YEAR_MODE.remove(activity);}
    /**
     * Converts dp to pixels for this activity's screen, e.g. 38 dp at density 2.0 gives 76 px.
     */
    private static int dp(Activity activity,int v){return Math.round(v*activity.getResources().getDisplayMetrics().density);}
    /**
     * True only when the public field exists, is non-null and is not blank after trimming. A
     * missing or inaccessible field makes the lookup throw, which is treated as false.
     */
    private static boolean text(Object o,String n){try{Object v=o.getClass().getField(n).get(o);return v!=null&&!String.valueOf(v).trim().isEmpty();}catch(Exception e){return false;}}
    /**
     * Reads a public boolean field; a missing field or one of another type gives false instead of
     * an exception.
     */
    private static boolean flag(Object o,String n){try{return o.getClass().getField(n).getBoolean(o);}catch(Exception e){return false;}}

    /**
     * Counters for one date range. rest equals restDaily plus restHourly and leave equals
     * leaveDaily plus leaveHourly. The three *Minutes fields come from CardexStats and not from
     * the counters.
     */
    private static final class Period {int overtime,leave,rest,note,recordedDays,restDaily,restHourly,leaveDaily,leaveHourly,swap,overtimeMinutes,leaveMinutes,restMinutes;}
    // record modes: 1 rest, 2 leave, 3 shift swap, 4 overtime
    private static Period period(Activity activity,int y,int fm,int tm){Period r=new Period();try{Object s=OfficialHoliday.date(y,fm,1),e=OfficialHoliday.date(y,tm,1);Object end=e.getClass().getMethod("plusMonths",int.class).invoke(e,1);end=end.getClass().getMethod("plusDays",long.class).invoke(end,-1L);long from=(Long)s.getClass().getMethod("toJdn").invoke(s),to=(Long)end.getClass().getMethod("toJdn").invoke(end);Object db=OfficialHoliday.db(activity);@SuppressWarnings("unchecked") List<Object> list=(List<Object>)db.getClass().getMethod("cardexBetween",long.class,long.class).invoke(db,from,to);r.recordedDays=list.size();for(Object d:list){int m=DayWorkResolver.mode((CardexRecord)d);if(m==4)r.overtime++;if(m==2){r.leave++;if(flag(d,"leaveFullShift")||!text(d,"leaveStart")||!text(d,"leaveEnd"))r.leaveDaily++;else r.leaveHourly++;}if(m==1){r.rest++;if(flag(d,"restFullShift")||!text(d,"restStart")||!text(d,"restEnd"))r.restDaily++;else r.restHourly++;}if(m==3)r.swap++;if(text(d,"note")||text(d,"noteTime")||text(d,"noteInk"))r.note++;}
        // The method above covers the first day of month fm through the day before the first of
        // month tm+1, which is the last day of tm. It counts each record by mode, calling a leave
        // or rest record daily when its full-shift flag is set or either time is blank, and hourly
        // otherwise. Minute totals are then computed over the same record list, honouring the
        // lunch-hour preference.
        boolean excludeLunch=(Boolean)Class.forName("com.ixtevik.shiftcalendar.data.Prefs").getMethod("excludeLunchHour",Context.class).invoke(null,activity);
        Class<?> stats=Class.forName("com.ixtevik.shiftcalendar.data.CardexStats");
        Object statistic=stats.getMethod("calculate",Context.class,List.class,boolean.class).invoke(null,activity,list,excludeLunch);
        r.overtimeMinutes=stats.getField("overtimeMinutes").getInt(statistic);
        r.leaveMinutes=stats.getField("leaveMinutes").getInt(statistic);
        // Any failure is logged and r is returned as filled so far, so a later reflection error
        // can leave counts set while the minutes stay zero.
        r.restMinutes=stats.getField("restMinutes").getInt(statistic);}catch(Exception e){Log.e("IXTEVIK_CARDEX","Period stats",e);}return r;}

    /**
     * Same counting as period, but the range end is clipped to today's Tehran date. If the range
     * starts after today, an all-zero Period is returned before the database is read.
     */
    private static Period periodToDate(Activity activity,int y,int fm,int tm){Period r=new Period();try{Object s=OfficialHoliday.date(y,fm,1),e=OfficialHoliday.date(y,tm,1),today=Class.forName("com.ixtevik.shiftcalendar.core.PersianDate").getMethod("todayTehran").invoke(null);Object end=e.getClass().getMethod("plusMonths",int.class).invoke(e,1);end=end.getClass().getMethod("plusDays",long.class).invoke(end,-1L);long from=(Long)s.getClass().getMethod("toJdn").invoke(s),fullTo=(Long)end.getClass().getMethod("toJdn").invoke(end),todayJdn=(Long)today.getClass().getMethod("toJdn").invoke(today);if(from>todayJdn)return r;long to=Math.min(fullTo,todayJdn);Object db=OfficialHoliday.db(activity);
        // recordedDays is the number of records returned for the clipped range, not the number of
        // calendar days in it.
        @SuppressWarnings("unchecked") List<Object> list=(List<Object>)db.getClass().getMethod("cardexBetween",long.class,long.class).invoke(db,from,to);r.recordedDays=list.size();
        // A leave record with leaveFullShift false, leaveStart "08:00" and leaveEnd "10:00" counts
        // as hourly; if either time is blank it counts as daily, whatever the flag says.
        for(Object d:list){int m=DayWorkResolver.mode((CardexRecord)d);if(m==4)r.overtime++;if(m==2){r.leave++;if(flag(d,"leaveFullShift")||!text(d,"leaveStart")||!text(d,"leaveEnd"))r.leaveDaily++;else r.leaveHourly++;}if(m==1){r.rest++;if(flag(d,"restFullShift")||!text(d,"restStart")||!text(d,"restEnd"))r.restDaily++;else r.restHourly++;}if(m==3)r.swap++;if(text(d,"note")||text(d,"noteTime")||text(d,"noteInk"))r.note++;}
        // The lunch preference is read on every call, so the totals follow the current setting.
        boolean excludeLunch=(Boolean)Class.forName("com.ixtevik.shiftcalendar.data.Prefs").getMethod("excludeLunchHour",Context.class).invoke(null,activity);
        Class<?> stats=Class.forName("com.ixtevik.shiftcalendar.data.CardexStats");
        Object statistic=stats.getMethod("calculate",Context.class,List.class,boolean.class).invoke(null,activity,list,excludeLunch);
        r.overtimeMinutes=stats.getField("overtimeMinutes").getInt(statistic);
        r.leaveMinutes=stats.getField("leaveMinutes").getInt(statistic);
        // Failures are logged under a different message from period's, which tells the two apart
        // in the log.
        r.restMinutes=stats.getField("restMinutes").getInt(statistic);}catch(Exception e){Log.e("IXTEVIK_CARDEX","Period-to-date stats",e);}return r;}

    /**
     * Reads the stored shift for key and returns its length in minutes. It returns 0 when the
     * shift is not working, when either minute is negative, or when start equals end. Otherwise
     * both minutes are formatted to strings and measured by CardexStats.duration with the lunch
     * preference. Any reflection failure also gives 0.
     */
    private static int shiftMinutes(Activity activity,String key){try{Class<?> prefs=Class.forName("com.ixtevik.shiftcalendar.data.ShiftPreferences");Object v=prefs.getMethod("get",Context.class,String.class).invoke(null,activity,key);if(!v.getClass().getField("working").getBoolean(v))return 0;int st=v.getClass().getField("startMinute").getInt(v),en=v.getClass().getField("endMinute").getInt(v);if(st<0||en<0||st==en)return 0;String start=(String)prefs.getMethod("formatMinute",int.class).invoke(null,st),end=(String)prefs.getMethod("formatMinute",int.class).invoke(null,en);boolean excludeLunch=(Boolean)Class.forName("com.ixtevik.shiftcalendar.data.Prefs").getMethod("excludeLunchHour",Context.class).invoke(null,activity);return (Integer)Class.forName("com.ixtevik.shiftcalendar.data.CardexStats").getMethod("duration",String.class,String.class,boolean.class).invoke(null,start,end,excludeLunch);}catch(Exception e){Log.e("IXTEVIK_CARDEX","Shift duration",e);return 0;}}
    /**
     * Walks every day by Julian day number from the first of month fm to the earlier of the range
     * end and today. It skips Fridays, days that are not official holidays, and days whose
     * resolved state suppresses the shift. For each remaining day it adds the base worked minutes
     * and any overtime span. A range starting after today returns 0, and an exception returns the
     * total gathered so far.
     */
    private static int holidayMinutesToDate(Activity activity,Object plan,int y,int fm,int tm){int total=0;try{Object s=OfficialHoliday.date(y,fm,1),e=OfficialHoliday.date(y,tm,1),today=Class.forName("com.ixtevik.shiftcalendar.core.PersianDate").getMethod("todayTehran").invoke(null);Object end=e.getClass().getMethod("plusMonths",int.class).invoke(e,1);end=end.getClass().getMethod("plusDays",long.class).invoke(end,-1L);long from=(Long)s.getClass().getMethod("toJdn").invoke(s),fullTo=(Long)end.getClass().getMethod("toJdn").invoke(end),todayJdn=(Long)today.getClass().getMethod("toJdn").invoke(today),to=Math.min(fullTo,todayJdn);if(from>to)return 0;Method fromJdn=Class.forName("com.ixtevik.shiftcalendar.core.JalaliCalendar").getMethod("fromJdn",long.class);for(long j=from;j<=to;j++){Object d=fromJdn.invoke(null,j);if(OfficialHoliday.friday(d)||!OfficialHoliday.official(activity,d))continue;DayWorkResolver.State state=DayWorkResolver.resolve(activity,(PersianDate)d,(ShiftPlan)plan);if(state.shiftSuppressed)continue;if(state.hasBaseWork())total+=state.baseWorkedMinutes();if(state.hasOvertime)total+=DayWorkResolver.durationMinutes(state.overtimeStartMinute,state.overtimeEndMinute);}}catch(Exception e){Log.e("IXTEVIK_CARDEX","Holiday duration",e);}return total;}
    /**
     * Negative input is clamped to 0; 125 minutes becomes "2:05". Locale.US fixes the digits used
     * by String.format before the text is passed to OfficialHoliday.fa.
     */
    private static String clock(int minutes){int safe=Math.max(0,minutes),h=safe/60,m=safe%60;return OfficialHoliday.fa(String.format(Locale.US,"%d:%02d",h,m));}
    /**
     * Small grey right-aligned caption used under the duration headings.
     */
    private static TextView smallNote(Activity activity,String text){TextView v=new TextView(activity);v.setText(text);v.setTextSize(11.5f);v.setTextColor(0xff667585);v.setGravity(Gravity.RIGHT);v.setPadding(dp(activity,5),dp(activity,4),dp(activity,5),dp(activity,5));return v;}

    /**
     * The hours check comes first: (2,0) gives "2 روز", (0,3) gives "3 مورد ساعتی", (2,3) joins
     * both, and (0,0) gives "0 روز".
     */
    private static String absenceCount(int days,int hours){if(hours<=0)return days+" روز";if(days<=0)return hours+" مورد ساعتی";return days+" روز / "+hours+" مورد ساعتی";}


    /**
     * Returns an empty string for zero or negative input. 45 gives minutes only, 120 gives hours
     * only, and 135 gives "2 ساعت و 15 دقیقه".
     */
    private static String duration(int minutes){int h=Math.max(0,minutes)/60,m=Math.max(0,minutes)%60;if(h==0&&m==0)return "";if(h==0)return m+" دقیقه";if(m==0)return h+" ساعت";return h+" ساعت و "+m+" دقیقه";}
    /**
     * Adds the duration after the day count only when duration returned non-empty text, so zero
     * minutes shows just the days.
     */
    private static String dayDuration(int days,int minutes){String d=days+" روز",p=duration(minutes);return p.isEmpty()?d:d+" / "+p;}
    /**
     * Rounded rectangle with fill f, a 1 dp stroke of colour s and corner radius r in dp.
     */
    private static GradientDrawable bg(Activity activity,int f,int s,int r){GradientDrawable g=new GradientDrawable();g.setColor(f);g.setCornerRadius(dp(activity,r));g.setStroke(dp(activity,1),s);return g;}
    private static TextView section(Activity activity,String s){TextView v=new TextView(activity);v.setText(s);v.setTextSize(14.5f);v.setTextColor(0xff263f59);v.setTypeface(Typeface.DEFAULT,Typeface.BOLD);v.setGravity(Gravity.RIGHT);v.setPadding(dp(activity,4),dp(activity,8),dp(activity,4),dp(activity,5));return v;}
    /**
     * The label uses the stroke colour so each card's title matches its border. The value passes
     * through OfficialHoliday.fa, so callers can pass plain numbers.
     */
    private static View metric(Activity activity,String title,String value,int fill,int stroke){LinearLayout box=new LinearLayout(activity);box.setOrientation(LinearLayout.VERTICAL);box.setGravity(Gravity.RIGHT);box.setPadding(dp(activity,9),dp(activity,7),dp(activity,9),dp(activity,7));box.setBackground(bg(activity,fill,stroke,11));TextView label=new TextView(activity);label.setText(title);label.setTextSize(11.5f);label.setTextColor(stroke);label.setTypeface(Typeface.DEFAULT,Typeface.BOLD);label.setGravity(Gravity.RIGHT);TextView v=new TextView(activity);v.setText(OfficialHoliday.fa(value));v.setTextSize(13.5f);v.setTextColor(0xff24384c);v.setTypeface(Typeface.DEFAULT,Typeface.BOLD);v.setGravity(Gravity.RIGHT);v.setSingleLine(false);box.addView(label,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));box.addView(v,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));return box;}
    /**
     * Both cells get zero width and weight 1, so they split the row evenly. With RTL direction the
     * first child, named left here, is placed at the right edge.
     */
    private static void row(Activity activity,LinearLayout parent,View left,View right){LinearLayout row=new LinearLayout(activity);row.setOrientation(LinearLayout.HORIZONTAL);row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);LinearLayout.LayoutParams pl=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1f);pl.setMargins(dp(activity,3),dp(activity,3),dp(activity,3),dp(activity,3));LinearLayout.LayoutParams pr=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1f);pr.setMargins(dp(activity,3),dp(activity,3),dp(activity,3),dp(activity,3));row.addView(left,pl);row.addView(right,pr);parent.addView(row,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));}

    /**
     * An active tab is filled dark with white text; an inactive one is light with grey text. The
     * listeners in tabs repeat these colours by hand, so a change here must be made there too.
     */
    private static Button tab(Activity activity,String text,boolean active){Button button=new Button(activity);button.setAllCaps(false);button.setText(text);button.setTextSize(12.5f);button.setMinHeight(0);button.setMinimumWidth(0);button.setTextColor(active?0xffffffff:0xff506577);button.setBackground(bg(activity,active?0xff355f7b:0xffedf3f7,active?0xff355f7b:0xffcbd9e3,10));return button;}
    /**
     * Initial visibility comes from the stored mode, overriding whatever the caller set on the
     * panels. Each click stores the new mode first, so the next status call rebuilds the panel on
     * the same tab.
     */
    private static void tabs(Activity activity,LinearLayout summary,LinearLayout monthPanel,LinearLayout yearPanel){boolean year=Boolean.TRUE.equals(YEAR_MODE.get(activity));LinearLayout row=new LinearLayout(activity);row.setOrientation(LinearLayout.HORIZONTAL);row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);Button month=tab(activity,"ماه",!year),ytab=tab(activity,"سال",year);LinearLayout.LayoutParams lm=new LinearLayout.LayoutParams(0,dp(activity,38),1f);lm.setMargins(dp(activity,3),dp(activity,2),dp(activity,3),dp(activity,4));LinearLayout.LayoutParams ly=new LinearLayout.LayoutParams(0,dp(activity,38),1f);ly.setMargins(dp(activity,3),dp(activity,2),dp(activity,3),dp(activity,4));row.addView(month,lm);row.addView(ytab,ly);summary.addView(row);monthPanel.setVisibility(year?View.GONE:View.VISIBLE);yearPanel.setVisibility(year?View.VISIBLE:View.GONE);month.setOnClickListener(v->{YEAR_MODE.put(activity,false);monthPanel.setVisibility(View.VISIBLE);yearPanel.setVisibility(View.GONE);month.setTextColor(0xffffffff);month.setBackground(bg(activity,0xff355f7b,0xff355f7b,10));ytab.setTextColor(0xff506577);ytab.setBackground(bg(activity,0xffedf3f7,0xffcbd9e3,10));});
    // Mirror of the month listener: shows the year panel and swaps the styles of the two buttons.
    ytab.setOnClickListener(v->{YEAR_MODE.put(activity,true);yearPanel.setVisibility(View.VISIBLE);monthPanel.setVisibility(View.GONE);ytab.setTextColor(0xffffffff);ytab.setBackground(bg(activity,0xff355f7b,0xff355f7b,10));month.setTextColor(0xff506577);month.setBackground(bg(activity,0xffedf3f7,0xffcbd9e3,10));});}
    /**
     * Returns null when the cardex view's parent is not a LinearLayout; status then returns
     * without drawing. An existing tagged panel among the siblings is reused, the last match
     * winning. Otherwise a new one is inserted right after the cardex view, with Math.min keeping
     * the index in range. Clearing the children on every call stops rebuilt content from stacking
     * up, and the cardex view is hidden because the panel replaces it.
     */
    private static LinearLayout summary(Activity activity,TextView cardex){if(!(cardex.getParent() instanceof LinearLayout))return null;LinearLayout parent=(LinearLayout)cardex.getParent();LinearLayout panel=null;for(int i=0;i<parent.getChildCount();i++)if(SUMMARY.equals(parent.getChildAt(i).getTag()))panel=(LinearLayout)parent.getChildAt(i);if(panel==null){panel=new LinearLayout(activity);panel.setTag(SUMMARY);panel.setOrientation(LinearLayout.VERTICAL);panel.setPadding(dp(activity,7),dp(activity,5),dp(activity,7),dp(activity,7));panel.setBackground(bg(activity,0xfff8fbfd,0xffd4e0ea,13));int idx=parent.indexOfChild(cardex);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);lp.setMargins(0,dp(activity,8),0,0);parent.addView(panel,Math.min(idx+1,parent.getChildCount()),lp);}panel.removeAllViews();cardex.setVisibility(View.GONE);return panel;}

    /**
     * Clears only when the file holds something, to avoid a needless write. commit writes
     * synchronously, and a failure is only logged.
     */
    private static void clearLegacy(Activity activity){try{SharedPreferences p=activity.getSharedPreferences(LEGACY,Context.MODE_PRIVATE);if(!p.getAll().isEmpty())p.edit().clear().commit();}catch(Exception e){Log.e("IXTEVIK_CARDEX","Clear retired holiday-work data",e);}}
    /**
     * Acts only when the given view is a Button inside a LinearLayout. The tagged today button is
     * reused or created at index 1, right after the first child. The listener is set again on
     * every call. On click it writes today's date into the activity's own declared field selected,
     * tries MonthStep.reset and ignores any failure there, then calls updateSelectedButton before
     * refresh. The activity's own class must declare these members, because getDeclared* does not
     * search superclasses.
     */
    private static void installToday(Activity activity,Object view){if(!(view instanceof Button)||!(((Button)view).getParent() instanceof LinearLayout))return;LinearLayout p=(LinearLayout)((Button)view).getParent();Button today=null;for(int i=0;i<p.getChildCount();i++)if(TODAY.equals(p.getChildAt(i).getTag()))today=(Button)p.getChildAt(i);if(today==null){today=new Button(activity);today.setTag(TODAY);today.setText("⌖ امروز");today.setAllCaps(false);today.setTextSize(12);today.setTextColor(0xff087e80);today.setMinHeight(0);today.setMinimumWidth(0);GradientDrawable g=new GradientDrawable();g.setColor(0xffdff3ef);g.setCornerRadius(dp(activity,13));g.setStroke(dp(activity,1),0xff80c6ba);today.setBackground(g);p.addView(today,Math.min(1,p.getChildCount()),new LinearLayout.LayoutParams(MATCH_PARENT,dp(activity,38)));}today.setOnClickListener(v->{try{Object now=Class.forName("com.ixtevik.shiftcalendar.core.PersianDate").getMethod("todayTehran").invoke(null);Field f=activity.getClass().getDeclaredField("selected");f.setAccessible(true);f.set(activity,now);try{Class.forName("com.ixtevik.shiftcalendar.ui.MonthStep").getMethod("reset",Activity.class).invoke(null,activity);}catch(Exception ignored){}for(String m:new String[]{"updateSelectedButton","refresh"}){Method method=activity.getClass().getDeclaredMethod(m);method.setAccessible(true);method.invoke(activity);}}catch(Exception e){Log.e("IXTEVIK_CARDEX","Today action",e);}});}

    /**
     * Step order matters: the legacy file is cleared and the today button is installed before any
     * statistic. The today button is hidden when selected equals today's Tehran date and shown
     * otherwise.
     */
    public static void status(Activity activity,Object selected,TextView cardex,Object todayButton){clearLegacy(activity);installToday(activity,todayButton);try{if(todayButton instanceof Button&&((Button)todayButton).getParent() instanceof LinearLayout){LinearLayout p=(LinearLayout)((Button)todayButton).getParent();Object today=Class.forName("com.ixtevik.shiftcalendar.core.PersianDate").getMethod("todayTehran").invoke(null);for(int i=0;i<p.getChildCount();i++)if(TODAY.equals(p.getChildAt(i).getTag()))p.getChildAt(i).setVisibility(today.equals(selected)?View.GONE:View.VISIBLE);}
        // Counts use the full month and year (pm, py), while the minute totals use the ranges
        // clipped to today (todayM, todayY and the holiday minutes). The year figures from
        // OfficialHoliday.calculate are requested with month 0. The panel is fetched only after
        // all data is gathered, so a missing LinearLayout parent returns after the work is done.
        int y=OfficialHoliday.num(selected,"year"),m=OfficialHoliday.num(selected,"month");String name=String.valueOf(selected.getClass().getMethod("monthName").invoke(selected));Object plan=OfficialHoliday.active(activity);OfficialHoliday.Stats month=OfficialHoliday.calculate(activity,plan,y,m,true),year=OfficialHoliday.calculate(activity,plan,y,0,true);Period pm=period(activity,y,m,m),py=period(activity,y,1,12),todayM=periodToDate(activity,y,m,m),todayY=periodToDate(activity,y,1,12);int holidayMinutesM=holidayMinutesToDate(activity,plan,y,m,m),holidayMinutesY=holidayMinutesToDate(activity,plan,y,1,12);LinearLayout panel=summary(activity,cardex);if(panel==null)return;
        panel.addView(section(activity,"گزارش کارکرد"));
        LinearLayout monthAll=new LinearLayout(activity);monthAll.setOrientation(LinearLayout.VERTICAL);
        // This GONE is replaced at once by tabs, which sets both panels from the stored mode.
        LinearLayout yearAll=new LinearLayout(activity);yearAll.setOrientation(LinearLayout.VERTICAL);yearAll.setVisibility(View.GONE);
        // Called before either content panel is added, so the tab row sits under the heading and
        // above both panels.
        tabs(activity,panel,monthAll,yearAll);
        monthAll.addView(section(activity,name+" "+OfficialHoliday.fa(y)));
        monthAll.addView(section(activity,"مجموع مدت تا امروز"));
        monthAll.addView(smallNote(activity,"نمایش مدت به صورت دقیقه : ساعت"));
        // Duration cards show totals only up to today, in hours:minutes.
        row(activity,monthAll,metric(activity,"اضافه‌کاری",clock(todayM.overtimeMinutes),0xffe7f5ec,0xff2b7a50),metric(activity,"مرخصی",clock(todayM.leaveMinutes),0xfffff0df,0xffa95f16));
        row(activity,monthAll,metric(activity,"استراحت",clock(todayM.restMinutes),0xffe7f2fb,0xff2f6f9d),metric(activity,"تعطیل‌کاری",clock(holidayMinutesM),0xffffe9f1,0xffa14369));
        monthAll.addView(section(activity,"تعداد و روزها"));
        // Day-count cards cover the whole month, including days after today.
        row(activity,monthAll,metric(activity,"اضافه‌کاری",pm.overtime+" روز",0xffe7f5ec,0xff2b7a50),metric(activity,"مرخصی",absenceCount(pm.leaveDaily,pm.leaveHourly),0xfffff0df,0xffa95f16));
        row(activity,monthAll,metric(activity,"استراحت",absenceCount(pm.restDaily,pm.restHourly),0xffe7f2fb,0xff2f6f9d),metric(activity,"تعویض شیفت",pm.swap+" روز",0xfff0eafb,0xff74519a));
        row(activity,monthAll,metric(activity,"یادداشت",pm.note+" روز",0xffeef1f4,0xff667585),metric(activity,"روز ثبت‌شده",pm.recordedDays+" روز",0xffe5f4f3,0xff287d78));
        // Pattern-based shift counts come from OfficialHoliday.Stats for the month; the year panel
        // shows no day, evening or night rows.
        row(activity,monthAll,metric(activity,"روزکاری",month.day+" روز",0xffe7f4ec,0xff397451),metric(activity,"عصرکاری",month.evening+" روز",0xfffff5dc,0xff9a7017));
        row(activity,monthAll,metric(activity,"شب‌کاری",month.night+" روز",0xffebeafa,0xff56528d),metric(activity,"جمعه‌کاری",month.fridayWork+" روز",0xffffe8e8,0xffa94444));
        row(activity,monthAll,metric(activity,"تعطیل‌کاری",month.officialWork+" روز",0xffffe9f1,0xffa14369),metric(activity,"استراحت الگو",month.rest+" روز",0xffedf4f7,0xff577281));

        // The year panel repeats the month layout using py, todayY and the year Stats.
        yearAll.addView(section(activity,"سال "+OfficialHoliday.fa(y)));
        yearAll.addView(section(activity,"مجموع مدت تا امروز"));
        yearAll.addView(smallNote(activity,"نمایش مدت به صورت دقیقه : ساعت"));
        row(activity,yearAll,metric(activity,"اضافه‌کاری",clock(todayY.overtimeMinutes),0xffe7f5ec,0xff2b7a50),metric(activity,"مرخصی",clock(todayY.leaveMinutes),0xfffff0df,0xffa95f16));
        row(activity,yearAll,metric(activity,"استراحت",clock(todayY.restMinutes),0xffe7f2fb,0xff2f6f9d),metric(activity,"تعطیل‌کاری",clock(holidayMinutesY),0xffffe9f1,0xffa14369));
        yearAll.addView(section(activity,"تعداد و روزها"));
        row(activity,yearAll,metric(activity,"اضافه‌کاری",py.overtime+" روز",0xffe7f5ec,0xff2b7a50),metric(activity,"مرخصی",absenceCount(py.leaveDaily,py.leaveHourly),0xfffff0df,0xffa95f16));
        row(activity,yearAll,metric(activity,"استراحت",absenceCount(py.restDaily,py.restHourly),0xffe7f2fb,0xff2f6f9d),metric(activity,"تعویض شیفت",py.swap+" روز",0xfff0eafb,0xff74519a));
        row(activity,yearAll,metric(activity,"یادداشت",py.note+" روز",0xffeef1f4,0xff667585),metric(activity,"روز ثبت‌شده",py.recordedDays+" روز",0xffe5f4f3,0xff287d78));
        // Only Friday and holiday work days are shown from the year Stats.
        row(activity,yearAll,metric(activity,"جمعه‌کاری",year.fridayWork+" روز",0xffffe8e8,0xffa94444),metric(activity,"تعطیل‌کاری",year.officialWork+" روز",0xffffe9f1,0xffa14369));

        // Both panels stay attached; the tabs only switch which one is visible.
        panel.addView(monthAll,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        panel.addView(yearAll,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // The note uses the month figures only and sits below both panels, so it also shows on the
        // year tab. With both counts above zero the two sentences are joined by a newline. A
        // failure anywhere in status is caught and logged, which can leave the panel partly built.
        if(month.leaveExcluded>0||month.overlap>0){TextView warning=new TextView(activity);StringBuilder txt=new StringBuilder();if(month.leaveExcluded>0)txt.append("مرخصی یا استراحت ثبت‌شده از محاسبه کارکرد خودکار کسر شده: ").append(month.leaveExcluded).append(" روز");if(month.overlap>0){if(txt.length()>0)txt.append("\n");txt.append("جمعه‌های مناسبتی فقط جمعه‌کاری محسوب می‌شوند: ").append(month.overlap).append(" روز");}warning.setText(OfficialHoliday.fa(txt.toString()));warning.setTextSize(11.5f);warning.setTextColor(0xff6b7887);warning.setGravity(Gravity.RIGHT);warning.setPadding(dp(activity,5),dp(activity,7),dp(activity,5),dp(activity,2));panel.addView(warning);}
    }catch(Exception e){Log.e("IXTEVIK_CARDEX","Automatic cardex stats",e);}}
}
