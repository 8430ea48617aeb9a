/*
 * Shows one Persian calendar month as a table with one row per day and one column per shift team
 * of the active plan's company, each cell naming that team's shift for the day. buildUi creates
 * the fixed views once, and render refills the header and day rows from the database whenever the
 * month, the focused date or the screen's resume changes. Three fields steer scrolling after each
 * render: a picked date is scrolled into view, the first showing of the current month jumps to
 * today before the first frame, and otherwise only the "today" button is refreshed. That button
 * appears only while today's row is off-screen or another month is shown.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.core.JalaliCalendar;
import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.core.PersianDigits;
import com.ixtevik.shiftcalendar.core.ShiftEngine;
import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.CardexRecord;
import com.ixtevik.shiftcalendar.data.ShiftPlan;
import com.ixtevik.shiftcalendar.data.ShiftPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FourShiftActivity extends BaseActivity {
 /**
  * Heights in dp of the fixed header row and of every day row.
  */
 private static final int HEADER_DP = 43, ROW_DP = 54;
 /**
  * month is always kept at the first day of a month, so render can build rows for days 1 to the
  * month's length from it.
  */
 private AppDatabase database; private PersianDate month = PersianDate.todayTehran().firstOfMonth();
 /**
  * scrollToSelectedDate is a one-shot request used by the next render; initialTodayPositionPending
  * is true only until the first positioning attempt.
  */
 private LinearLayout table, headerHost; private TextView monthTitle, companyTitle; private ScrollView scroll; private Button todayButton; private PersianDate selectedDateFocus; private boolean scrollToSelectedDate; private boolean initialTodayPositionPending = true;
 /**
  * A restored state turns off the jump to today, so the user's scroll is not overridden; a value
  * that fails to parse is ignored and the current month is kept.
  */
 @Override protected void onCreate(Bundle b){super.onCreate(b); database=AppDatabase.get(this); if(b!=null){initialTodayPositionPending=false; try{month=PersianDate.parse(b.getString("month",month.toString())).firstOfMonth(); String sf=b.getString("selectedDateFocus",null); if(sf!=null)selectedDateFocus=PersianDate.parse(sf);}catch(RuntimeException ignored){}} buildUi();}
 /**
  * render runs on every resume, so the grid is rebuilt from the database each time the screen
  * returns to the front.
  */
 @Override protected void onResume(){super.onResume(); ShiftMonth.reset(this); PageReturn.reset(this); render();}
 /**
  * Only the month and focused date are saved; a pending scroll request is not, so a restored
  * screen never auto-scrolls to the picked date.
  */
 @Override protected void onSaveInstanceState(Bundle out){out.putString("month",month.toString()); if(selectedDateFocus!=null)out.putString("selectedDateFocus",selectedDateFocus.toString()); super.onSaveInstanceState(out);}
 private void buildUi(){ LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.SURFACE);
  root.addView(Ui.toolbar(this,"تقویم چهارشیفت",true)); LinearLayout teamBar=new LinearLayout(this); teamBar.setOrientation(LinearLayout.HORIZONTAL); teamBar.setGravity(Gravity.CENTER_VERTICAL); teamBar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); teamBar.setPadding(Ui.dp(this,12),Ui.dp(this,5),Ui.dp(this,12),Ui.dp(this,5)); teamBar.setBackground(Ui.roundedStroke(Ui.CARD,Ui.SECONDARY,16,this)); teamBar.setElevation(Ui.dp(this,2));
  companyTitle=Ui.title(this,"",14.5f); companyTitle.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL); companyTitle.setSingleLine(true); teamBar.addView(companyTitle,new LinearLayout.LayoutParams(0,FrameLayout.LayoutParams.MATCH_PARENT,1f)); root.addView(teamBar, Ui.margins(this,FrameLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,52),10,5,10,1));
  // Changing month clears the focused date and both scroll flags, so render only refreshes the
  // today button.
  LinearLayout nav=new LinearLayout(this); nav.setOrientation(LinearLayout.HORIZONTAL); nav.setGravity(Gravity.CENTER); nav.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); nav.setBackground(Ui.roundedStroke(Ui.SURFACE_ALT,Ui.BORDER,12,this)); Button next=Ui.tonalButton(this,"ماه بعد"); next.setOnClickListener(v->{ month=month.plusMonths(1).firstOfMonth(); selectedDateFocus=null; scrollToSelectedDate=false; initialTodayPositionPending=false; render();});
  // The picker starts at today; the picked date becomes the focus and scrollToSelectedDate asks
  // the next render to scroll its row into view.
  monthTitle=Ui.title(this,"",18f); monthTitle.setGravity(Gravity.CENTER); monthTitle.setOnClickListener(v->PersianDatePicker.show(this, PersianDate.todayTehran(), picked->{month=picked.firstOfMonth(); selectedDateFocus=picked; scrollToSelectedDate=true; initialTodayPositionPending=false; render();})); Button prev=Ui.tonalButton(this,"ماه قبل"); prev.setOnClickListener(v->{month=month.plusMonths(-1).firstOfMonth(); selectedDateFocus=null; scrollToSelectedDate=false; initialTodayPositionPending=false; render();});
  todayButton=Ui.tonalButton(this,"امروز"); todayButton.setAllCaps(false); todayButton.setTextSize(12.5f); todayButton.setTextColor(Color.WHITE); todayButton.setTypeface(Typeface.DEFAULT,Typeface.BOLD); todayButton.setMinHeight(0); todayButton.setMinimumWidth(0); todayButton.setBackground(Ui.roundedStroke(Ui.SECONDARY,Ui.PRIMARY_DARK,14,this)); todayButton.setContentDescription("بازگشت به امروز"); todayButton.setOnClickListener(v->goToday());
  // The 70 dp side padding keeps the centred month title clear of the 64 dp today button overlaid
  // at the left edge; the button starts hidden and disabled until visibility is first computed.
  nav.addView(prev,new LinearLayout.LayoutParams(Ui.dp(this,72),Ui.dp(this,42))); FrameLayout centerNav=new FrameLayout(this); nav.addView(centerNav,new LinearLayout.LayoutParams(0,Ui.dp(this,44),1)); monthTitle.setPadding(Ui.dp(this,70),0,Ui.dp(this,70),0); centerNav.addView(monthTitle,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER)); FrameLayout.LayoutParams todayLp=new FrameLayout.LayoutParams(Ui.dp(this,64),Ui.dp(this,38),Gravity.LEFT|Gravity.CENTER_VERTICAL); todayLp.leftMargin=Ui.dp(this,3); todayButton.setVisibility(View.INVISIBLE); todayButton.setEnabled(false); centerNav.addView(todayButton,todayLp); nav.addView(next,new LinearLayout.LayoutParams(Ui.dp(this,72),Ui.dp(this,42))); root.addView(nav, Ui.margins(this,FrameLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,46),10,1,10,2));
  // headerHost sits outside the ScrollView, so the team header stays fixed while day rows scroll,
  // and each scroll change re-checks whether today's row is visible.
  LinearLayout gridWrap=new LinearLayout(this); gridWrap.setOrientation(LinearLayout.VERTICAL); root.addView(gridWrap,new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,0,1f)); headerHost=new LinearLayout(this); headerHost.setOrientation(LinearLayout.VERTICAL); headerHost.setPadding(Ui.dp(this,8),0,Ui.dp(this,8),0); headerHost.setBackgroundColor(Ui.SURFACE_ALT); gridWrap.addView(headerHost,new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,45))); scroll=new ScrollView(this); scroll.setFillViewport(true); gridWrap.addView(scroll, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,0,1f)); table=new LinearLayout(this); table.setOrientation(LinearLayout.VERTICAL); table.setPadding(Ui.dp(this,8),0,Ui.dp(this,8),Ui.dp(this,8)); table.setBackgroundColor(Ui.SURFACE_ALT); scroll.addView(table); scroll.setOnScrollChangeListener((v,x,y,oldX,oldY)->updateTodayButtonVisibility()); setContentView(root);} 

 /**
  * Jumps to today's row before the first frame is drawn, so the month opens at today without a
  * visible scroll from the top.
  */
 private void positionTodayBeforeFirstDraw(){
  if(!initialTodayPositionPending || scroll==null || table==null)return;
  PersianDate today=PersianDate.todayTehran();
  // When the shown month is not the current one there is nothing to position; the flag is cleared
  // and only the button is refreshed after layout.
  if(month.year!=today.year || month.month!=today.month){initialTodayPositionPending=false; table.post(this::updateTodayButtonVisibility); return;}
  // Rows are added one per day in order, so day 15 is child 14.
  int index=today.day-1;
  if(index<0 || index>=table.getChildCount()){initialTodayPositionPending=false; return;}
  final View target=table.getChildAt(index);
  // A pre-draw listener runs after layout, when target.getTop() holds the real offset, but before
  // anything is shown.
  scroll.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){@Override public boolean onPreDraw(){
   // The listener removes itself on its first call, so the jump happens once and later draws don't
   // pull the list back.
   ViewTreeObserver o=scroll.getViewTreeObserver(); if(o.isAlive())o.removeOnPreDrawListener(this);
   // The row is placed 6 dp below the viewport top, clamped at 0 for the first rows.
   int y=Math.max(0,target.getTop()-Ui.dp(FourShiftActivity.this,6)); scroll.scrollTo(0,y); initialTodayPositionPending=false;
   // Re-evaluate the today button after the one-time pre-draw scroll.
   scroll.post(FourShiftActivity.this::updateTodayButtonVisibility);
   // Returning true lets this frame draw as normal.
   return true;
  }});
 }

 /**
  * Shows the today button when another month is displayed, or when today's row lies fully outside
  * the visible scroll area.
  */
 private void updateTodayButtonVisibility(){
  if(todayButton==null)return;
  PersianDate today=PersianDate.todayTehran();
  boolean displayedMonthIsCurrent=month.year==today.year && month.month==today.month;
  boolean visible=!displayedMonthIsCurrent;
  // Starts as visible, so the button still shows if today's row index is out of range.
  if(displayedMonthIsCurrent && scroll!=null && table!=null){
   visible=true;
   int index=today.day-1;
   if(index>=0 && index<table.getChildCount()){
    View todayRow=table.getChildAt(index);
    int[] scrollXY=new int[2]; int[] rowXY=new int[2];
    scroll.getLocationOnScreen(scrollXY); todayRow.getLocationOnScreen(rowXY);
    int scrollTop=scrollXY[1], scrollBottom=scrollTop+scroll.getHeight();
    int rowTop=rowXY[1], rowBottom=rowTop+todayRow.getHeight();
    // Both positions are on-screen coordinates, so they compare directly; with the viewport at 200
    // to 1200, a row at 1250 to 1304 gives visible, while a row at 1180 to 1234 is partly shown
    // and hides the button.
    visible = rowBottom<=scrollTop || rowTop>=scrollBottom;
   }
  }
  // INVISIBLE rather than GONE keeps the button's space, so the month title does not shift.
  todayButton.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
  todayButton.setEnabled(visible);
 }

 /**
  * render must run before scrollToToday, because the scroll target is taken from the rows render
  * creates.
  */
 private void goToday(){
  month=PersianDate.todayTehran().firstOfMonth();
  selectedDateFocus=null;
  scrollToSelectedDate=false;
  render();
  scrollToToday();
 }

 private void scrollToToday(){
  if(scroll==null || table==null)return;
  PersianDate today=PersianDate.todayTehran();
  if(month.year!=today.year || month.month!=today.month)return;
  int index=today.day-1;
  if(index<0 || index>=table.getChildCount())return;
  final View target=table.getChildAt(index);
  // Posting waits for the new rows to be laid out, so getTop() is not still 0 when the smooth
  // scroll starts.
  table.post(()->scroll.smoothScrollTo(0,Math.max(0,target.getTop()-Ui.dp(this,6))));
 }

 /**
  * Teams are the plans sharing the active plan's company, sorted by team name and cut to four
  * before ShiftMonth.ensureIncluded gets the active plan. Cardex records for the month's
  * day-number range go into a map keyed by date string; null records or dates are skipped and a
  * later record for the same date replaces an earlier one. After the rows are built, a pending
  * picked-date scroll wins, then the first jump to today, and otherwise only the button is
  * refreshed. The 260 ms delay lets the smooth scroll move before visibility is re-measured, and
  * the request flag is cleared so a later render does not scroll again.
  */
 private void render(){ ShiftPlan active=(ShiftPlan)ShiftMonth.selected(this,database.activePlan()); List<ShiftPlan> shiftTeams=new ArrayList<>(); for(ShiftPlan plan:database.plans())if(plan.company.equals(active.company))shiftTeams.add(plan); Collections.sort(shiftTeams,(a,b)->a.team.compareTo(b.team)); if(shiftTeams.size()>4)shiftTeams=new ArrayList<>(shiftTeams.subList(0,4)); shiftTeams=(List<ShiftPlan>)ShiftMonth.ensureIncluded(this,shiftTeams,active); companyTitle.setText(active.company+"  •  گروه فعال: "+active.team); monthTitle.setText(PersianDigits.of(month.monthName()+" "+month.year)); headerHost.removeAllViews(); headerHost.addView(header(shiftTeams,active.id),rowParams(HEADER_DP)); table.removeAllViews(); int days=JalaliCalendar.daysInMonth(month.year,month.month); PersianDate first=month.firstOfMonth(); Map<String,CardexRecord> cardex=new HashMap<>(); for(CardexRecord r:database.cardexBetween(first.toJdn(),first.plusDays(days-1).toJdn()))if(r!=null&&r.date!=null)cardex.put(r.date,r); for(int day=1;day<=days;day++){ PersianDate date=new PersianDate(month.year,month.month,day); table.addView(dayRow(date,shiftTeams,active.id,cardex.get(date.toString())),rowParams(ROW_DP)); } FourShiftPage.afterRender(this,month,table); if(scrollToSelectedDate&&selectedDateFocus!=null&&selectedDateFocus.year==month.year&&selectedDateFocus.month==month.month&&selectedDateFocus.day>=1&&selectedDateFocus.day<=table.getChildCount()){View target=table.getChildAt(selectedDateFocus.day-1); table.post(()->{scroll.smoothScrollTo(0,Math.max(0,target.getTop()-Ui.dp(this,6))); scroll.postDelayed(this::updateTodayButtonVisibility,260);}); scrollToSelectedDate=false;} else if(initialTodayPositionPending) positionTodayBeforeFirstDraw(); else table.post(this::updateTodayButtonVisibility); }
 /**
  * The active team's header cell gets a bullet prefix, the secondary fill and white text; the
  * "day" cell uses the same rounded style so the columns line up.
  */
 private View header(List<ShiftPlan> teams,long active){LinearLayout r=row(); TextView day=cell("روز",Ui.SURFACE_ALT,Ui.TEXT,true); day.setBackground(Ui.roundedStroke(Ui.SURFACE_ALT,Ui.BORDER,9,this)); r.addView(day,dateParams()); for(ShiftPlan t:teams){ boolean selected=t.id==active; TextView c=cell(selected?"● "+t.team:t.team,selected?Ui.SECONDARY:Ui.SURFACE_ALT,selected?Color.WHITE:Ui.TEXT,true); c.setBackground(Ui.roundedStroke(selected?Ui.SECONDARY:Ui.SURFACE_ALT,selected?Ui.PRIMARY_DARK:Ui.BORDER,9,this)); c.setContentDescription((selected?"گروه فعال ":"گروه ")+t.team); r.addView(c,shiftParams());} return r;}
 /**
  * Each cell's token comes from ShiftEngine using the team's anchor day number and pattern, then
  * passes through GeneralWork.adjust for this date. The focused date gets a foreground overlay of
  * the primary colour at alpha 0x30, with a thick stroke and raised elevation, so it stands out
  * above the cell backgrounds.
  */
 private View dayRow(PersianDate date,List<ShiftPlan> teams,long active,CardexRecord record){LinearLayout r=row(); r.addView(dateCell(date),dateParams()); for(ShiftPlan t:teams){String token=ShiftEngine.tokenFor(date.toJdn(),t.anchorJdn,t.pattern); token=GeneralWork.adjust(this,date,t,token); boolean selected=t.id==active; r.addView(shiftVisualCell(t.team,token,selected),shiftParams());} r.setOnClickListener(x->CardexOpen.four(this,date)); FourShiftPolish.decorate(this,date,r); CardexMarker.four(this,date,r,record); if(selectedDateFocus!=null&&date.equals(selectedDateFocus)){GradientDrawable g=new GradientDrawable(); g.setColor((Ui.PRIMARY&0x00FFFFFF)|0x30000000); g.setCornerRadius(Ui.dp(this,12)); g.setStroke(Ui.dp(this,4),Ui.PRIMARY_DARK); r.setForeground(g); r.setElevation(Ui.dp(this,7)); r.setContentDescription("روز انتخاب\u200cشده "+date.displayLong());} return r;}
 /**
  * Days where dayOfWeek() returns 6 get red, bold text; the tags let code that finds them by tag
  * locate this cell and its text.
  */
 private View dateCell(PersianDate date){FrameLayout cell=new FrameLayout(this); cell.setTag("four_date_cell"); cell.setBackground(Ui.roundedStroke(Ui.CARD,Ui.BORDER,9,this)); TextView t=Ui.text(this,PersianDigits.of(date.day+" "+date.weekdayName()),11.7f,date.dayOfWeek()==6?0xFFC84A54:Ui.TEXT); t.setTag("four_date_text"); t.setGravity(Gravity.CENTER); t.setTypeface(Typeface.DEFAULT,date.dayOfWeek()==6?Typeface.BOLD:Typeface.NORMAL); FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT); lp.setMargins(Ui.dp(this,2),Ui.dp(this,1),Ui.dp(this,2),Ui.dp(this,1)); cell.addView(t,lp); return cell;}
 /**
  * The shift colour is muted toward the card colour, and the active team's cell gets a further 16%
  * secondary tint, a 3 dp secondary stroke and elevation instead of the thin border.
  */
 private View shiftVisualCell(String team,String token,boolean selectedTeam){ShiftPreferences.Profile profile=ShiftPreferences.get(this,token); FrameLayout cell=new FrameLayout(this); int rowColor=blendWithThemeCard(profile.color); if(selectedTeam){ int selectedTint=mix(Ui.SECONDARY,rowColor,16); GradientDrawable g=new GradientDrawable(); g.setColor(selectedTint); g.setCornerRadius(Ui.dp(this,9)); g.setStroke(Ui.dp(this,3),Ui.SECONDARY); cell.setBackground(g); cell.setElevation(Ui.dp(this,3)); } else cell.setBackground(Ui.roundedStroke(rowColor,Ui.BORDER,9,this)); TextView label=Ui.text(this,fourShiftLabel(token,profile),10.2f,Ui.TEXT); label.setGravity(Gravity.CENTER); label.setTypeface(Typeface.DEFAULT,Typeface.BOLD); label.setMaxLines(2); label.setIncludeFontPadding(false); label.setPadding(Ui.dp(this,1),Ui.dp(this,1),Ui.dp(this,1),Ui.dp(this,1)); cell.addView(label,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); cell.setContentDescription((selectedTeam?"گروه فعال "+team+"، ":"")+fourShiftLabel(token,profile)); return cell;}
 /**
  * The four codes N, D, E and O, checked after normalize, always get fixed labels; any other token
  * shows the title of its preference profile.
  */
 private String fourShiftLabel(String token,ShiftPreferences.Profile profile){String safe=ShiftEngine.normalize(token); if("N".equals(safe))return "شبکار"; if("D".equals(safe))return "روزکار"; if("E".equals(safe))return "عصرکار"; if("O".equals(safe))return "استراحت"; return profile.title;}
 private LinearLayout row(){LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER); l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); return l;}
 private TextView cell(String value,int fill,int text,boolean bold){TextView t=Ui.text(this,value,12.5f,text); t.setGravity(Gravity.CENTER); t.setBackground(Ui.rounded(fill,9,this)); t.setTypeface(Typeface.DEFAULT,bold?Typeface.BOLD:Typeface.NORMAL); return t;}
 /**
  * The date column has weight 1.72 against 1 per team, so with four teams it takes about
  * 1.72/5.72, roughly 30% of the row width.
  */
 private LinearLayout.LayoutParams dateParams(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,MATCH_PARENT,1.72f); p.setMargins(Ui.dp(this,2),Ui.dp(this,2),Ui.dp(this,2),Ui.dp(this,2)); return p;}
 private LinearLayout.LayoutParams shiftParams(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,MATCH_PARENT,1f); p.setMargins(Ui.dp(this,2),Ui.dp(this,2),Ui.dp(this,2),Ui.dp(this,2)); return p;}
 private LinearLayout.LayoutParams rowParams(int dp){return new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,dp));}
 /**
  * Mixes 42% SURFACE_ALT with CARD, then keeps only 18% of the shift colour over that, so shift
  * colours stay light behind the text.
  */
 private int blendWithThemeCard(int shiftColor){int cardTint=mix(Ui.SURFACE_ALT,Ui.CARD,42); return mix(shiftColor,cardTint,18);}
 /**
  * The percentage is clamped to 0 to 100 and each channel is mixed with integer division; a red
  * channel of 255 against 0 at 18% gives 45.
  */
 private int mix(int a,int b,int percentOfA){int c=Math.max(0,Math.min(100,percentOfA)); return Color.rgb((Color.red(a)*c+Color.red(b)*(100-c))/100,(Color.green(a)*c+Color.green(b)*(100-c))/100,(Color.blue(a)*c+Color.blue(b)*(100-c))/100);}
}
