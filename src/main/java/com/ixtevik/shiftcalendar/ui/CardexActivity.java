/*
 * Shows one Jalali month as a scrollable table of day rows, followed by a panel of month totals.
 * Each row holds the day's resolved shift status and five tappable cells for note, swap, leave,
 * rest and overtime. refresh() is the single rebuild path: it reads the active plan, the month's
 * cardex records and the user events from AppDatabase, builds every row, counts modes and premium
 * days, and then picks one scroll action. The fields selected and pickedDateFocus and the three
 * scroll flags are set by onCreate, onNewIntent, the toolbar buttons and the date picker before
 * refresh runs; refresh and the pre-draw listener clear the flags once they are used. Edits go
 * through CardexEditor, WorkNoteActivity or the bulk-leave dialog, and each path ends in another
 * refresh.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.ixtevik.shiftcalendar.core.Event;
import com.ixtevik.shiftcalendar.core.JalaliCalendar;
import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.core.PersianDigits;
import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.CardexRecord;
import com.ixtevik.shiftcalendar.data.CardexStats;
import com.ixtevik.shiftcalendar.data.ShiftPlan;
import com.ixtevik.shiftcalendar.data.ShiftPreferences;
import com.ixtevik.shiftcalendar.data.UserEvent;
import com.ixtevik.shiftcalendar.events.EventRepository;
import com.ixtevik.shiftcalendar.work.DayWorkResolver;
import com.ixtevik.shiftcalendar.work.PremiumWorkPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds its whole layout in code, with no XML, and rebuilds the day rows from the database on
 * every refresh.
 */
public final class CardexActivity extends BaseActivity {
    /**
     * Stroke colour shared by the plain grid cells, the status cells, the header icon boxes and
     * saved action cells.
     */
    private static final int GRID=0xFFD9E2E8;
    /**
     * Each BG_ value fills both the status cell and the saved action cell for its mode; the FG_
     * values colour the matching status text and summary captions.
     */
    private static final int BG_SWAP=0xFFEEE7FF;
    private static final int FG_SWAP=0xFF6845A8;
    private static final int BG_REST=0xFFE6F1FF;
    private static final int FG_REST=0xFF376EA8;
    private static final int BG_LEAVE=0xFFFFEADC;
    private static final int FG_LEAVE=0xFFA85421;
    private static final int BG_OT=0xFFE3F6EA;
    private static final int FG_OT=0xFF24724A;
    private static final int BG_NOTE=0xFFFFF2CF;
    private static final int FG_NOTE=0xFF8A5A00;

    private static final int BG_EMPTY=0xFFF4F7F9;

    private AppDatabase database;
    /**
     * Month being shown; only its year and month drive the grid, but the full date is saved in
     * onSaveInstanceState and parsed back in onCreate.
     */
    private PersianDate selected=PersianDate.todayTehran();
    /**
     * rows holds one view per day plus monthStatsPanel at the end; monthSummary sits inside that
     * panel and is cleared and refilled by renderWorkStats.
     */
    private LinearLayout rows,monthSummary,monthStatsPanel;
    private TextView monthTitle;
    private ScrollView scroll;
    private Button todayButton;
    /**
     * Row built for today in the latest refresh, or null when the shown month does not contain
     * today; updateTodayButtonState reads it to test visibility.
     */
    private View todayRowView;
    /**
     * One-shot request for a smooth scroll to today's row; refresh sets it false once it acts on
     * it.
     */
    private boolean autoScrollToToday=true;
    /** Keeps the first paint anchored on the real current row.  No smooth animation is allowed on open. */
    private boolean initialTodayPositionPending=true;
    /**
     * One-shot request to smooth-scroll to the picked row, set only by the date picker callback.
     */
    private boolean scrollToPickedDate;
    /**
     * Date that gets the focus ring in dayRow; unlike scrollToPickedDate it stays set across
     * refreshes until moveMonth or goToday clears it.
     */
    private PersianDate pickedDateFocus;

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        database=AppDatabase.get(this);
        String date=getIntent().getStringExtra("date");
        // The instant pre-draw jump applies only to a fresh start with no date extra. A restored
        // instance or an explicit date leaves it false, though autoScrollToToday can still
        // smooth-scroll when today falls in the shown month.
        initialTodayPositionPending=b==null&&(date==null||date.trim().isEmpty());
        // An unparsable date extra is ignored, and selected stays at today.
        if(date!=null)try{selected=PersianDate.parse(date);}catch(RuntimeException ignored){}
        // Saved state runs after the intent extra, so it wins; a bad saved string leaves the
        // earlier value in place.
        if(b!=null)try{selected=PersianDate.parse(b.getString("selected",selected.toString()));}catch(RuntimeException ignored){}
        // Only the views are created here; the rows are filled by the refresh in onResume.
        buildUi();
    }

    @Override protected void onResume(){
        super.onResume();
        PageReturn.reset(this);
        // Rebuilding on every resume picks up changes made in WorkNoteActivity or in any other
        // screen this one started.
        refresh();
    }

    @Override protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls see the new extras.
        setIntent(intent);
        String date=intent==null?null:intent.getStringExtra("date");
        if(date!=null&&!date.trim().isEmpty()){
            try{
                selected=PersianDate.parse(date);
                // Smooth scroll to today is requested only when the jumped date lies in today's
                // year and month; for any other month no scroll happens. No refresh is called here
                // because onResume follows and rebuilds the rows.
                autoScrollToToday=selected.year==PersianDate.todayTehran().year&&selected.month==PersianDate.todayTehran().month;
            }catch(RuntimeException ignored){
                // A bad date falls back to today with the scroll request on.
                selected=PersianDate.todayTehran();
                autoScrollToToday=true;
            }
        } else {
            selected=PersianDate.todayTehran();
            // With no date extra this resets MonthStep, just as goToday and the date picker do.
            MonthStep.reset(this);
            autoScrollToToday=true;
        }
    }

    @Override protected void onSaveInstanceState(Bundle out){
        // Stored as toString() so that PersianDate.parse in onCreate can read it back.
        out.putString("selected",selected.toString());
        super.onSaveInstanceState(out);
    }

    private void buildUi(){
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.SURFACE);

        LinearLayout bar=new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER); bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); bar.setPadding(Ui.dp(this,6),Ui.dp(this,3),Ui.dp(this,6),Ui.dp(this,3)); bar.setBackground(Ui.roundedStroke(Ui.SURFACE_ALT,Ui.BORDER,10,this));

        // In the RTL bar this "next month" button sits on the left side.
        Button next=Ui.tonalButton(this,"ماه بعد"); next.setTextSize(11.5f); next.setOnClickListener(v->moveMonth(1));
        todayButton=Ui.tonalButton(this,"امروز");
        todayButton.setTextSize(11.5f);
        todayButton.setVisibility(View.VISIBLE);
        todayButton.setEnabled(true);
        todayButton.setOnClickListener(v->goToday());
        monthTitle=Ui.title(this,"",16); monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setBackground(Ui.roundedStroke(Ui.CARD,Ui.BORDER,10,this));
        // Tapping the month title opens the picker. The chosen date becomes both the month and the
        // focus target, and both today-scroll flags are turned off so that only the picked-row
        // scroll runs.
        monthTitle.setOnClickListener(v->PersianDatePicker.show(this,selected,jumped->{
            selected=jumped;
            pickedDateFocus=jumped;
            scrollToPickedDate=true;
            initialTodayPositionPending=false;
            autoScrollToToday=false;
            MonthStep.reset(this);
            refresh();
        }));
        // The "previous month" button; it steps by -1 through the same moveMonth path.
        Button prev=Ui.tonalButton(this,"ماه قبل"); prev.setTextSize(11.5f); prev.setOnClickListener(v->moveMonth(-1));
        // Opens the bulk daily-leave dialog for the shown month.
        Button vacation=Ui.tonalButton(this,"مرخصی گروهی"); vacation.setTextSize(10.5f); vacation.setOnClickListener(v->showBulkDailyLeave());

        /*
         * Two fixed-width side groups keep the month label on a stable center
         * axis in the RTL toolbar.
         */
        LinearLayout pageNav=new LinearLayout(this);
        // pageNav is 130dp wide and holds children of 72 + 58 = 130dp; rightNav is 158dp and holds
        // 86 + 72 = 158dp. Each group fits its children exactly, and monthTitle takes the weighted
        // width left between them.
        pageNav.setOrientation(LinearLayout.HORIZONTAL);
        pageNav.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        pageNav.setGravity(Gravity.CENTER);
        pageNav.addView(prev,new LinearLayout.LayoutParams(Ui.dp(this,72),Ui.dp(this,40)));
        pageNav.addView(todayButton,new LinearLayout.LayoutParams(Ui.dp(this,58),Ui.dp(this,40)));
        LinearLayout rightNav=new LinearLayout(this);
        rightNav.setOrientation(LinearLayout.HORIZONTAL);
        rightNav.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        rightNav.setGravity(Gravity.CENTER);
        rightNav.addView(vacation,new LinearLayout.LayoutParams(Ui.dp(this,86),Ui.dp(this,40)));
        rightNav.addView(next,new LinearLayout.LayoutParams(Ui.dp(this,72),Ui.dp(this,40)));
        bar.addView(pageNav,new LinearLayout.LayoutParams(Ui.dp(this,130),Ui.dp(this,40)));
        LinearLayout.LayoutParams monthParams=new LinearLayout.LayoutParams(0,Ui.dp(this,40),1f);
        monthParams.setMargins(Ui.dp(this,3),0,Ui.dp(this,3),0);
        bar.addView(monthTitle,monthParams);
        bar.addView(rightNav,new LinearLayout.LayoutParams(Ui.dp(this,158),Ui.dp(this,40)));
        root.addView(bar,Ui.margins(this,MATCH_PARENT,Ui.dp(this,46),6,3,6,3));
        // The panel is built here but never added to root; refresh re-parents it to the end of
        // rows on every rebuild.
        monthStatsPanel=new LinearLayout(this); monthStatsPanel.setOrientation(LinearLayout.VERTICAL); monthStatsPanel.setVisibility(View.VISIBLE); monthStatsPanel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        monthStatsPanel.setPadding(Ui.dp(this,7),Ui.dp(this,7),Ui.dp(this,7),Ui.dp(this,7));
        monthStatsPanel.setBackground(Ui.roundedStroke(Ui.CARD,Ui.BORDER,16,this));
        monthSummary=new LinearLayout(this); monthSummary.setOrientation(LinearLayout.VERTICAL); monthSummary.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        monthStatsPanel.addView(monthSummary,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));

        // Header weights 1.30, 1.35 and five times 0.80 match the weights of the date, status and
        // action cells in dayRow, so the header columns line up with the row columns.
        LinearLayout header=new LinearLayout(this); header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER); header.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); header.setPadding(Ui.dp(this,6),Ui.dp(this,2),Ui.dp(this,6),Ui.dp(this,2)); header.setBackgroundColor(0xFFE8F0F2);
        header.addView(headerTextCell("روز",1.30f));
        header.addView(headerTextCell("وضعیت",1.35f));
        header.addView(headerIconCell("یادداشت",WorkStatusGlyph.NOTE,0.80f));
        header.addView(headerIconCell("تعویض",WorkStatusGlyph.SWAP,0.80f));
        header.addView(headerIconCell("مرخصی",WorkStatusGlyph.LEAVE,0.80f));
        header.addView(headerIconCell("استراحت",WorkStatusGlyph.REST,0.80f));
        header.addView(headerIconCell("اضافه‌کار",WorkStatusGlyph.OVERTIME,0.80f));
        root.addView(header,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,50)));

        // The extra bottom padding on rows leaves room below the stats panel; fillViewport
        // stretches rows when the content is shorter than the screen.
        scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.setScrollbarFadingEnabled(false); rows=new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); rows.setPadding(Ui.dp(this,6),Ui.dp(this,4),Ui.dp(this,6),Ui.dp(this,18)); scroll.addView(rows);
        // Every scroll change recomputes the look of the today button, because today's row may
        // have left or re-entered the viewport.
        scroll.setOnScrollChangeListener((v,x,y,oldX,oldY)->updateTodayButtonState());
        // A zero height with weight 1 makes the scroll view take all the height left under the bar
        // and the header.
        root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        setContentView(root);
    }

    /**
     * Restyles the today button according to whether today's row is on screen. The button always
     * stays visible and enabled; only its emphasis changes.
     */
    private void updateTodayButtonState(){
        if(todayButton==null)return;
        PersianDate today=PersianDate.todayTehran();
        boolean currentMonth=selected.year==today.year&&selected.month==today.month;
        /*
         * Treat the grid as a live viewport.  After the user scrolls far enough,
         * the current day may remain in the loaded data but no longer be visible.
         * In that state the button is promoted to a clear return affordance
         * instead of looking like an inert status label.
         */
        boolean todayVisible=false;
        // The check runs only when the shown month is today's month, the row exists and both views
        // have been laid out with a nonzero height. In every other case todayVisible stays false
        // and the button takes the prominent style.
        if(currentMonth&&todayRowView!=null&&scroll!=null&&scroll.getHeight()>0&&todayRowView.getHeight()>0){
            int[] s=new int[2],r=new int[2];
            scroll.getLocationOnScreen(s);
            todayRowView.getLocationOnScreen(r);
            // Screen coordinates are used so the test holds for any amount of scroll. For example,
            // a viewport from 200 to 1200 px and a row spanning 1190 to 1262 px overlap, because
            // 1262 > 200 and 1190 < 1200, so even a partly shown row counts as visible.
            int top=s[1],bottom=top+scroll.getHeight(),rowTop=r[1],rowBottom=rowTop+todayRowView.getHeight();
            todayVisible=rowBottom>top&&rowTop<bottom;
        }
        boolean visibleAsCurrent=todayVisible;
        // Cancels any running animation and forces full opacity so that the button never stays
        // half-faded.
        todayButton.animate().cancel();
        todayButton.setVisibility(View.VISIBLE);
        todayButton.setEnabled(true);
        todayButton.setAlpha(1f);
        // A visible today row gives a plain, flat button. An off-screen row gives bold white text
        // on the secondary colour with 4dp elevation.
        todayButton.setTypeface(android.graphics.Typeface.DEFAULT,visibleAsCurrent?android.graphics.Typeface.NORMAL:android.graphics.Typeface.BOLD);
        todayButton.setTextColor(visibleAsCurrent?Ui.PRIMARY:Color.WHITE);
        // The tint is cleared so that the rounded drawable's own colours show through.
        todayButton.setBackgroundTintList(null);
        todayButton.setBackground(Ui.roundedStroke(visibleAsCurrent?Ui.SURFACE_ALT:Ui.SECONDARY,visibleAsCurrent?Ui.BORDER:Ui.PRIMARY_DARK,14,this));
        todayButton.setElevation(Ui.dp(this,visibleAsCurrent?0:4));
        todayButton.setContentDescription(visibleAsCurrent?"امروز؛ برای بازگشت به ردیف امروز لمس کنید":"امروز خارج از محدوده نمایش است؛ برای بازگشت به امروز لمس کنید");
    }

    /**
     * Scrolls to the target row after layout but before the frame is drawn, so the screen opens
     * already positioned on that row.
     */
    private void positionTodayBeforeFirstDraw(final View target){
        if(scroll==null||target==null)return;
        ViewTreeObserver vto=scroll.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
            @Override public boolean onPreDraw(){
                ViewTreeObserver observer=scroll.getViewTreeObserver();
                // The listener removes itself so it runs once. It re-fetches the observer because
                // a stored observer can stop being alive.
                if(observer.isAlive())observer.removeOnPreDrawListener(this);
                // The scroll leaves an 8dp gap above the row, clamped at 0. A row at 500px with
                // 8dp equal to 24px scrolls to 476, while a first row near the top stays at 0.
                scroll.scrollTo(0,Math.max(0,target.getTop()-Ui.dp(CardexActivity.this,8)));
                // Both flags are cleared so that later refreshes do not jump back to today.
                initialTodayPositionPending=false;
                autoScrollToToday=false;
                // Posted so the visibility test measures the scroll position after the jump has
                // taken effect.
                scroll.post(CardexActivity.this::updateTodayButtonState);
                // Returning true lets this frame draw.
                return true;
            }
        });
    }

    /**
     * Steps the shown month through MonthStep. It clears the picked focus and all scroll requests,
     * so the new month gets no automatic scroll and refresh only updates the button state.
     */
    private void moveMonth(int delta){
        selected=(PersianDate)MonthStep.next(this,selected,delta);
        pickedDateFocus=null;
        scrollToPickedDate=false;
        autoScrollToToday=false;
        refresh();
    }

    /**
     * Returns to today's month and requests a smooth scroll to today's row, dropping any
     * picked-date focus.
     */
    private void goToday(){ selected=PersianDate.todayTehran(); pickedDateFocus=null; scrollToPickedDate=false; MonthStep.reset(this); autoScrollToToday=true; refresh(); }

    private void refresh(){
        // Guards against a call before buildUi has created the views.
        if(rows==null)return;
        rows.removeAllViews(); monthTitle.setText(PersianDigits.of(selected.monthName()+" "+selected.year));
        // The range covers the first day through first + (n-1) in JDN, both ends inclusive; a
        // 31-day month reads first.plusDays(30) as its last day.
        PersianDate first=selected.firstOfMonth(); PersianDate today=PersianDate.todayTehran(); int n=JalaliCalendar.daysInMonth(selected.year,selected.month);
        ShiftPlan plan=database.activePlan();
        List<CardexRecord> monthRecords=database.cardexBetween(first.toJdn(),first.plusDays(n-1).toJdn());
        // Records are indexed by their date string, which matches the day.toString() lookup below.
        // Null records and null dates are skipped, and when two records share a date the later one
        // wins.
        Map<String,CardexRecord> byDate=new HashMap<>();
        for(CardexRecord r:monthRecords){
            if(r!=null&&r.date!=null)byDate.put(r.date,r);
        }
        List<UserEvent> userEvents=database.allUserEvents();
        // Counters for the summary. todayRowView is reset so that a month without today leaves it
        // null.
        View pickedRow=null; todayRowView=null; View targetToday=null; int notes=0,swaps=0,leaves=0,rests=0,ot=0,fridayWork=0,holidayWork=0;
        for(int i=0;i<n;i++){
            PersianDate day=first.plusDays(i);
            CardexRecord r=byDate.get(day.toString());
            // A note is counted separately from the mode, so one day can add to both notes and one
            // mode counter. Modes 1–4 count as rest, leave, swap and overtime.
            int mode=DayWorkResolver.mode(r); if(hasNote(r))notes++; if(mode==3)swaps++; if(mode==2)leaves++; if(mode==1)rests++; if(mode==4)ot++;
            // Without an active plan, st is null and statusCell shows the "not set" label.
            DayWorkResolver.State st=plan==null?null:DayWorkResolver.resolve(this,day,plan,r);
            boolean friday=day.dayOfWeek()==6;
            // Each row is 72dp tall with a 4dp gap below it; Friday and holiday flags only change
            // its colours and labels.
            boolean holiday=officialHoliday(day,userEvents); View row=dayRow(day,r,st,friday,holiday); rows.addView(row,Ui.margins(this,MATCH_PARENT,Ui.dp(this,72),0,0,0,4));
            if(day.equals(today)){todayRowView=row;targetToday=row;}
            if(pickedDateFocus!=null&&day.equals(pickedDateFocus))pickedRow=row;
            // Friday is checked first, so a Friday that is also a holiday counts once, as Friday
            // work.
            if(PremiumWorkPolicy.scheduledPremiumDayEligible(st)){if(friday)fridayWork++;else if(holiday)holidayWork++;}
        }
        /* Summary durations come from the saved day records. */
        CardexStats cardexStats=CardexStats.calculate(this,monthRecords,false);
        // The swap, Friday and holiday counts come from the row loop, while the three durations
        // come from cardexStats.
        renderWorkStats(notes,swaps,leaves,rests,ot,cardexStats,fridayWork,holidayWork);
        // addView fails if the panel still has a parent. rows.removeAllViews already detaches it,
        // and this guard covers any other parent, so the panel always ends up last in rows.
        if(monthStatsPanel.getParent()instanceof ViewGroup)((ViewGroup)monthStatsPanel.getParent()).removeView(monthStatsPanel);rows.addView(monthStatsPanel,Ui.margins(this,MATCH_PARENT,WRAP_CONTENT,0,10,0,8));
        // Priority order: picked date first, then the instant jump to today, then the smooth
        // scroll to today, and otherwise only a button update. Smooth scrolls are posted so that
        // row positions exist, and the button is rechecked 260ms later. Each flag is cleared only
        // in its own branch, so a flag whose target row is absent stays set.
        if(scrollToPickedDate&&pickedRow!=null&&scroll!=null){final View target=pickedRow;scroll.post(()->{scroll.smoothScrollTo(0,Math.max(0,target.getTop()-Ui.dp(this,8)));scroll.postDelayed(this::updateTodayButtonState,260);});scrollToPickedDate=false;} else if(initialTodayPositionPending&&targetToday!=null&&scroll!=null){
            /* Jump to today before the first frame instead of animating. */
            positionTodayBeforeFirstDraw(targetToday);
        } else if(autoScrollToToday&&targetToday!=null&&scroll!=null){final View target=targetToday;scroll.post(()->{scroll.smoothScrollTo(0,Math.max(0,target.getTop()-Ui.dp(this,8)));scroll.postDelayed(this::updateTodayButtonState,260);});autoScrollToToday=false;} else if(scroll!=null)scroll.post(this::updateTodayButtonState);
    }

    /**
     * Counts a day as a holiday when any event marked holiday, from the repository or the user's
     * own list, covers it and its title is not "جمعه". This way a weekly Friday entry does not
     * turn a day into an extra holiday.
     */
    private boolean officialHoliday(PersianDate date,List<UserEvent> userEvents){
        for(Event e:EventRepository.get(this).forDate(date)) if(e.holiday&&e.title!=null&&!"جمعه".equals(e.title.trim()))return true;
        // User events match on month and day; a year of 0 repeats the event every year, and any
        // other year must match exactly.
        for(UserEvent e:userEvents) if(e.holiday&&e.month==date.month&&e.day==date.day&&(e.year==0||e.year==date.year)&&e.title!=null&&!"جمعه".equals(e.title.trim()))return true;
        return false;
    }

    /**
     * Fills two rows. The first holds overtime, leave and rest durations formatted as clock
     * values; the second holds counts for Friday work, holiday work and shift swaps.
     */
    private void renderWorkStats(int notes,int swaps,int leaves,int rests,int ot,CardexStats stats,int fridays,int holidays){
        if(monthSummary==null)return;monthSummary.removeAllViews();
        monthSummary.addView(statsTripleRow(statLabel("اضافه‌کاری",PersianDigits.of(CardexSummaryPresentation.clockDuration(stats.grossOvertimeMinutes))),FG_OT,statLabel("مرخصی",PersianDigits.of(CardexSummaryPresentation.clockDuration(stats.leaveMinutes))),0xFF007C91,statLabel("استراحت",PersianDigits.of(CardexSummaryPresentation.clockDuration(stats.restMinutes))),0xFF176AB0));
        monthSummary.addView(statsTripleRow(statLabel("جمعه‌کاری",PersianDigits.of(CardexSummaryPresentation.numberOnly(fridays))),0xFFC62828,statLabel("تعطیل‌کاری",PersianDigits.of(CardexSummaryPresentation.numberOnly(holidays))),0xFFC62828,statLabel("تعویض شیفت",PersianDigits.of(CardexSummaryPresentation.numberOnly(swaps))),FG_SWAP));
    }
    // Clock durations are wrapped in left-to-right marks so the colon stays in
    // place inside the Persian RTL layout.
    private String statLabel(String label,String value){return label+": "+(value.matches("[0-9۰-۹]+:[0-9۰-۹]{2}")?"\u200e"+value+"\u200e":value);}

    /**
     * Under RTL the first argument lands in the rightmost cell; the three cells share the width
     * equally.
     */
    private View statsTripleRow(String right,int rColor,String middle,int mColor,String left,int lColor){LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.HORIZONTAL);r.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);r.setGravity(Gravity.CENTER_VERTICAL);r.addView(statsTripleCell(right,rColor),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));r.addView(statsTripleCell(middle,mColor),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));r.addView(statsTripleCell(left,lColor),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));return r;}
    private View statsTripleCell(String s,int c){int i=s.indexOf(':');String t=i>0?s.substring(0,i):s,v=i>0?s.substring(i+1).trim():"";LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);box.setGravity(Gravity.CENTER);box.setPadding(Ui.dp(this,2),Ui.dp(this,7),Ui.dp(this,2),Ui.dp(this,7));TextView top=Ui.text(this,t,12.5f,c);top.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);top.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);top.setTextDirection(View.TEXT_DIRECTION_RTL);top.setGravity(Gravity.CENTER);top.setSingleLine(true);top.setIncludeFontPadding(false);
        // Auto-size the Persian caption so long labels fit on one line.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(top,11,14,1,TypedValue.COMPLEX_UNIT_SP);
        box.addView(top,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        TextView bottom=Ui.text(this,v,22,Ui.TEXT);
        bottom.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
        bottom.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);
        // The value is forced left-to-right so that digits and the clock colon read in order.
        bottom.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        bottom.setTextDirection(View.TEXT_DIRECTION_LTR);
        bottom.setGravity(Gravity.CENTER);
        bottom.setSingleLine(true);
        bottom.setIncludeFontPadding(false);
        box.addView(bottom,Ui.margins(this,MATCH_PARENT,WRAP_CONTENT,0,4,0,0));
        // Combines caption and value into one accessible label for the whole box.
        box.setContentDescription(t+": "+v);return box;}

    /**
     * Background used only for today's row: a three-stop horizontal gradient with a 3dp stroke and
     * rounded corners.
     */
    private GradientDrawable todayRowBackground(){GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xFFFFEDB5,0xFFFFF8DC,0xFFFFF0BF});d.setCornerRadius(Ui.dp(this,12));d.setStroke(Ui.dp(this,3),0xFFFFA000);return d;}
    /**
     * Row colours prefer Friday over holiday. Today's row replaces that background with the
     * gradient and gains 4dp of elevation.
     */
    private View dayRow(PersianDate d,CardexRecord r,DayWorkResolver.State st,boolean fri,boolean holiday){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER);row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);row.setPadding(Ui.dp(this,1),Ui.dp(this,1),Ui.dp(this,1),Ui.dp(this,1));boolean today=d.equals(PersianDate.todayTehran());int mode=DayWorkResolver.mode(r);int rowBg=fri?0xFFFFEEF1:holiday?0xFFFFF5DF:0xFFFFFFFF;int rowStroke=fri?0xFFE39AA4:holiday?0xFFDDB56A:0xFFE2E9EE;row.setBackground(today?todayRowBackground():Ui.roundedStroke(rowBg,rowStroke,12,this));if(today)row.setElevation(Ui.dp(this,4));
    /* A clear, visual focus ring guarantees that the selected jump target is identifiable even before the smooth-scroll animation reaches it. */
    if(pickedDateFocus!=null&&d.equals(pickedDateFocus)){GradientDrawable focus=new GradientDrawable();focus.setColor(0x24000000|(Ui.SECONDARY&0xFFFFFF));focus.setCornerRadius(Ui.dp(this,12));focus.setStroke(Ui.dp(this,3),Ui.SECONDARY);row.setForeground(focus);row.setElevation(Ui.dp(this,6));row.setContentDescription("روز انتخاب‌شده "+d.displayLong());}
    // The date cell shows weekday, day number and an optional third line. "Today" wins over
    // "holiday", and the holiday line is shown only on non-Friday days.
    String sub=today?"امروز":(holiday&&!fri?"تعطیل":"");String date=d.weekdayName()+"\n"+PersianDigits.of(String.valueOf(d.day))+(sub.isEmpty()?"":"\n"+sub);int dateColor=fri||holiday?0xFFC84A54:Ui.TEXT;int dateBg=today?0xFFFFE9A6:(fri?0xFFFFE4E8:(holiday?0xFFFFEFD0:0xFFFFFFFF));TextView dateCell=cell(date,11.5f,dateColor,dateBg,1.30f,true);
        /* The current day gets its own gold date cell on top of the row highlight. */
        if(today){
            dateCell.setBackground(Ui.roundedStroke(0xFFFFE9A6,0xFFFFA000,10,this));
            dateCell.setTextColor(0xFF6B4A00);
            dateCell.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);
        }
        dateCell.setContentDescription("روز "+d.displayLong()+"؛ برای ثبت یا ویرایش لمس کنید");
        // The date and status cells open the editor with -100, rather than one of the modes 1–4
        // that the action cells pass.
        dateCell.setOnClickListener(v->edit(d,-100));row.addView(dateCell);
        View status=statusCell(st,mode);status.setOnClickListener(v->edit(d,-100));row.addView(status);
        // The note cell starts WorkNoteActivity instead of the cardex editor.
        row.addView(actionCell(WorkStatusGlyph.NOTE,"یادداشت",hasNote(r),BG_NOTE,FG_NOTE,0.80f,v->openNote(d)));
        // Each action cell is highlighted when the day's saved mode matches its own, and it opens
        // the editor with that mode.
        row.addView(actionCell(WorkStatusGlyph.SWAP,"تعویض شیفت",mode==3,BG_SWAP,FG_SWAP,0.80f,v->edit(d,3)));
        row.addView(actionCell(WorkStatusGlyph.LEAVE,"مرخصی",mode==2,BG_LEAVE,FG_LEAVE,0.80f,v->edit(d,2)));
        row.addView(actionCell(WorkStatusGlyph.REST,"استراحت",mode==1,BG_REST,FG_REST,0.80f,v->edit(d,1)));
        row.addView(actionCell(WorkStatusGlyph.OVERTIME,"اضافه‌کاری",mode==4,BG_OT,FG_OT,0.80f,v->edit(d,4)));return row;}

    /**
     * An unsaved cell gets a translucent fill and stroke, while a saved one uses the mode's
     * background. The 44dp glyph is pinned to the right edge.
     */
    private View actionCell(int kind,String label,boolean saved,int iconBackground,int activeColor,float weight,View.OnClickListener listener){
        FrameLayout cell=new FrameLayout(this);
        int fill=saved?iconBackground:0x44F4F7F9;
        cell.setBackground(Ui.roundedStroke(fill,saved?GRID:0x55D9E2E8,9,this));
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,MATCH_PARENT,weight);params.setMargins(Ui.dp(this,1),0,Ui.dp(this,1),0);cell.setLayoutParams(params);
        WorkStatusGlyph icon=new WorkStatusGlyph(this,kind,0xFFC9D0D6,saved);
        FrameLayout.LayoutParams iconParams=new FrameLayout.LayoutParams(Ui.dp(this,44),Ui.dp(this,44),Gravity.RIGHT|Gravity.CENTER_VERTICAL);iconParams.rightMargin=Ui.dp(this,3);cell.addView(icon,iconParams);
        cell.setContentDescription(saved?label+" ثبت شده؛ برای مشاهده یا ویرایش لمس کنید":label+"؛ برای ثبت لمس کنید");cell.setOnClickListener(listener);return cell;
    }

    /**
     * Header text may wrap onto two lines.
     */
    private View headerTextCell(String label,float weight){TextView cell=cell(label,10.0f,0xFF29434E,0xFFE8F0F2,weight,true);cell.setMaxLines(2);return cell;}
    /**
     * Header column with a small bold label above a 27dp glyph, sized by the same weight as the
     * action cells below it.
     */
    private View headerIconCell(String label,int kind,float weight){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setGravity(Gravity.CENTER);box.setBackground(Ui.roundedStroke(0xFFE8F0F2,GRID,9,this));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,MATCH_PARENT,weight);params.setMargins(Ui.dp(this,1),0,Ui.dp(this,1),0);box.setLayoutParams(params);TextView text=new TextView(this);text.setText(label);text.setTextSize(8.4f);text.setTextColor(0xFF29434E);text.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);text.setGravity(Gravity.CENTER);text.setIncludeFontPadding(false);box.addView(text,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,18)));box.addView(new WorkStatusGlyph(this,kind,0xFF87939C,true),new LinearLayout.LayoutParams(Ui.dp(this,27),Ui.dp(this,27)));box.setContentDescription(label);return box;}

    /**
     * Shared TextView factory. Width comes from the weight (zero base width) and height fills the
     * row; every cell gets the GRID stroke.
     */
    private TextView cell(String label,float size,int color,int fill,float weight,boolean bold){TextView c=new TextView(this);c.setText(label);c.setTextSize(size);c.setTextColor(color);c.setGravity(Gravity.CENTER);c.setTextDirection(View.TEXT_DIRECTION_RTL);c.setIncludeFontPadding(false);c.setPadding(Ui.dp(this,2),Ui.dp(this,3),Ui.dp(this,2),Ui.dp(this,3));c.setBackground(Ui.roundedStroke(fill,GRID,9,this));if(bold)c.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,MATCH_PARENT,weight);lp.setMargins(Ui.dp(this,1),0,Ui.dp(this,1),0);c.setLayoutParams(lp);return c;}

    /**
     * Branch order decides the label. Overtime is shown only when mode is 4 and the state reports
     * overtime; otherwise mode 4 falls through to the effective-profile line.
     */
    private View statusCell(DayWorkResolver.State st,int mode){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setGravity(Gravity.CENTER);box.setPadding(Ui.dp(this,2),Ui.dp(this,3),Ui.dp(this,2),Ui.dp(this,3));box.setBackground(Ui.roundedStroke(statusBackground(mode),GRID,9,this));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,MATCH_PARENT,1.35f);lp.setMargins(Ui.dp(this,1),0,Ui.dp(this,1),0);box.setLayoutParams(lp);
        if(st==null){box.addView(statusLine("تعیین نشده",0xFFEEF2F4,0xFF65727B));box.setContentDescription("تعیین نشده");return box;}
        if(mode==4&&st.hasOvertime){
            // With a working base shift, the two lines are ordered by overtimeBeforePattern.
            // Otherwise the base title always comes first.
            if(st.baseProfile!=null&&st.baseProfile.working){
                TextView base=statusLine(st.baseProfile.title,0xFFE3F2FF,0xFF24628C);
                TextView extra=statusLine("اضافه‌کار: "+st.overtimeTitle()+"  "+ShiftPreferences.formatMinute(st.overtimeStartMinute)+"–"+ShiftPreferences.formatMinute(st.overtimeEndMinute),0xFFE2F7E9,FG_OT);
                if(overtimeBeforePattern(st)){box.addView(extra);box.addView(base);}else{box.addView(base);box.addView(extra);}
            }else{box.addView(statusLine(safeTitle(st.baseProfile),0xFFE3F2FF,0xFF24628C));box.addView(statusLine("اضافه‌کار: "+st.overtimeTitle()+"  "+ShiftPreferences.formatMinute(st.overtimeStartMinute)+"–"+ShiftPreferences.formatMinute(st.overtimeEndMinute),0xFFE2F7E9,FG_OT));}
        }else if(mode==3){
            box.addView(statusLine(safeTitle(st.baseProfile),0xFFE3F2FF,0xFF24628C));
            // A swap the resolver did not apply is labelled invalid instead of showing an
            // effective shift.
            box.addView(statusLine(st.swapApplied?"تعویض: "+safeTitle(st.effectiveProfile):"تعویض نامعتبر",BG_SWAP,FG_SWAP));
        }
        else if(mode==2){box.addView(statusLine(safeTitle(st.baseProfile),0xFFE3F2FF,0xFF24628C));
            // Hourly absences use the compact two-line style so that the time range fits under the
            // title.
            boolean hourly=st.isHourlyAbsence();
            String leaveText=hourly?"مرخصی ساعتی\n"+ShiftPreferences.formatMinute(st.absenceStartMinute())+"–"+ShiftPreferences.formatMinute(st.absenceEndMinute()):"مرخصی روزانه";
            box.addView(hourly?statusLineCompact(leaveText,BG_LEAVE,FG_LEAVE):statusLine(leaveText,BG_LEAVE,FG_LEAVE));}
        else if(mode==1){box.addView(statusLine(safeTitle(st.baseProfile),0xFFE3F2FF,0xFF24628C));
            boolean hourly=st.isHourlyAbsence();
            String restText=hourly?"استراحت ساعتی\n"+ShiftPreferences.formatMinute(st.absenceStartMinute())+"–"+ShiftPreferences.formatMinute(st.absenceEndMinute()):"استراحت روزانه";
            box.addView(hourly?statusLineCompact(restText,BG_REST,FG_REST):statusLine(restText,BG_REST,FG_REST));}
        else box.addView(statusLine(safeTitle(st.effectiveProfile),0xFFE3F2FF,0xFF24628C));
        // The spoken description follows the same branches through statusDescription.
        box.setContentDescription(statusDescription(st,mode)+"؛ برای مشاهده یا ویرایش لمس کنید");return box;}

    /**
     * Single line ended with an ellipsis; a zero height with weight 1 splits the status box evenly
     * between its lines.
     */
    private TextView statusLine(String label,int background,int color){TextView t=Ui.text(this,label,9.2f,color);t.setGravity(Gravity.CENTER);t.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);t.setSingleLine(true);t.setEllipsize(TextUtils.TruncateAt.END);t.setIncludeFontPadding(false);t.setPadding(Ui.dp(this,3),Ui.dp(this,2),Ui.dp(this,3),Ui.dp(this,2));t.setBackground(Ui.roundedStroke(background,0x22000000,7,this));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,0,1);lp.setMargins(0,Ui.dp(this,1),0,Ui.dp(this,1));t.setLayoutParams(lp);return t;}
    /**
     * Smaller text with up to two lines, used for hourly leave and rest.
     */
    private TextView statusLineCompact(String label,int background,int color){TextView t=Ui.text(this,label,7.8f,color);t.setGravity(Gravity.CENTER);t.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);t.setSingleLine(false);t.setMaxLines(2);t.setIncludeFontPadding(false);t.setPadding(Ui.dp(this,2),0,Ui.dp(this,2),0);t.setBackground(Ui.roundedStroke(background,0x22000000,7,this));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,0,1);lp.setMargins(0,Ui.dp(this,1),0,Ui.dp(this,1));t.setLayoutParams(lp);return t;}
    /**
     * Null, missing or blank titles show the "no shift" label.
     */
    private String safeTitle(ShiftPreferences.Profile p){return p==null||p.title==null||p.title.trim().isEmpty()?"بدون شیفت":p.title;}

    /**
     * Mirrors statusCell's branches but joins the parts with commas and words for screen readers.
     */
    private String statusDescription(DayWorkResolver.State st,int mode){
        if(st==null)return "تعیین نشده";
        if(mode==4&&st.hasOvertime){
            String base=safeTitle(st.baseProfile),extra="اضافه‌کاری "+st.overtimeTitle();
            if(st.baseProfile!=null&&st.baseProfile.working)return overtimeBeforePattern(st)?extra+"، سپس "+base:base+"، سپس "+extra;
            return base+"، "+extra;
        }
        if(mode==3)return safeTitle(st.baseProfile)+"، "+(st.swapApplied?"تعویض به "+safeTitle(st.effectiveProfile):"تعویض نامعتبر");
        if(mode==2)return safeTitle(st.baseProfile)+"، "+st.absenceTitle()+(st.isHourlyAbsence()?" "+ShiftPreferences.formatMinute(st.absenceStartMinute())+" تا "+ShiftPreferences.formatMinute(st.absenceEndMinute()):"");
        if(mode==1)return safeTitle(st.baseProfile)+"، "+st.absenceTitle()+(st.isHourlyAbsence()?" "+ShiftPreferences.formatMinute(st.absenceStartMinute())+" تا "+ShiftPreferences.formatMinute(st.absenceEndMinute()):"");
        return safeTitle(st.effectiveProfile);
    }

    /**
     * Ranks the core shift codes N < D < E. Overtime N with base D gives 0 < 1, so overtime is
     * listed first. If either code is outside N, D and E, the start epochs in Asia/Tehran are
     * compared instead.
     */
    private boolean overtimeBeforePattern(DayWorkResolver.State st){int extra=coreShiftRank(st.overtimeProfile==null?"":st.overtimeProfile.code),base=coreShiftRank(st.baseProfile==null?"":st.baseProfile.code);if(extra>=0&&base>=0)return extra<base;return st.overtimeStartEpoch(this,TimeZone.getTimeZone("Asia/Tehran"))<st.shiftStartEpoch(this,TimeZone.getTimeZone("Asia/Tehran"));}
    private int coreShiftRank(String code){if("N".equals(code))return 0;if("D".equals(code))return 1;if("E".equals(code))return 2;return -1;}

    /**
     * Modes outside 1–4 get a neutral background.
     */
    private int statusBackground(int mode){if(mode==3)return BG_SWAP;if(mode==2)return BG_LEAVE;if(mode==1)return BG_REST;if(mode==4)return BG_OT;return 0xFFEDF6F5;}
    /**
     * A note exists when any of the text, time or ink fields is non-blank.
     */
    private boolean hasNote(CardexRecord r){return r!=null&&(!blank(r.note)||!blank(r.noteTime)||!blank(r.noteInk));}
    private boolean blank(String s){return s==null||s.trim().isEmpty();}

    /**
     * Dialog for checking or unchecking full-day leave across the shown month; it needs an active
     * plan to know each day's base shift.
     */
    private void showBulkDailyLeave(){
        ShiftPlan plan=database.activePlan();
        if(plan==null){Ui.toast(this,"الگوی کاری فعال پیدا نشد");return;}
        // This local scroll view shadows the field and lives only inside the dialog.
        ScrollView scroll=new ScrollView(this);
        scroll.setFillViewport(false);
        LinearLayout root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(Ui.dp(this,16),Ui.dp(this,10),Ui.dp(this,16),Ui.dp(this,12));
        scroll.addView(root);
        TextView hint=Ui.text(this,"روزهای مرخصی را تیک بزنید؛ برداشتن تیک، مرخصی روزانه ثبت‌شده را لغو می‌کند.",12.5f,Ui.MUTED);
        hint.setGravity(Gravity.RIGHT);
        root.addView(hint,Ui.margins(this,MATCH_PARENT,WRAP_CONTENT,0,0,0,8));
        LinearLayout bulkButtons=new LinearLayout(this);
        bulkButtons.setOrientation(LinearLayout.HORIZONTAL);bulkButtons.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Button selectAll=Ui.tonalButton(this,"همه");Button clearAll=Ui.tonalButton(this,"هیچ‌کدام");
        bulkButtons.addView(selectAll,new LinearLayout.LayoutParams(0,Ui.dp(this,40),1f));
        bulkButtons.addView(clearAll,new LinearLayout.LayoutParams(0,Ui.dp(this,40),1f));
        root.addView(bulkButtons,Ui.margins(this,MATCH_PARENT,Ui.dp(this,40),0,0,0,8));
        List<PersianDate> dates=new ArrayList<>();
        List<CheckBox> boxes=new ArrayList<>();
        List<Boolean> initial=new ArrayList<>();
        PersianDate first=selected.firstOfMonth();
        int days=JalaliCalendar.daysInMonth(selected.year,selected.month);
        for(int i=0;i<days;i++){
            PersianDate date=first.plusDays(i);
            ShiftPreferences.Profile profile=DayWorkResolver.baseProfile(this,date,plan);
            CardexRecord record=database.cardex(date.toString());
            int mode=DayWorkResolver.mode(record);
            boolean working=DayWorkResolver.validWork(profile);
            boolean fullLeave=working&&mode==2&&record!=null&&record.leaveFullShift;
            // A box is editable only on a working base shift that is either free of entries (mode
            // 0) or already on full-day leave. Rest days and days with other entries appear
            // disabled with a suffix.
            boolean editable=working&&(mode==0||fullLeave);
            CheckBox box=new CheckBox(this);
            // The already-full-leave case is checked before the generic leave branch, so both
            // branches produce the same "daily leave" label.
            String leaveSuffix=!working?"  •  استراحت الگو":
                    (fullLeave?"  •  مرخصی روزانه":
                    (mode==2&&record!=null?(record.leaveFullShift?"  •  مرخصی روزانه":"  •  مرخصی ساعتی"):
                    (mode==1&&record!=null?(record.restFullShift?"  •  استراحت روزانه":"  •  استراحت ساعتی"):
                    (mode==3?"  •  تعویض شیفت":(mode==4?"  •  اضافه‌کاری":"")))));
            box.setText(PersianDigits.of(date.weekdayName()+"  "+date.day+" "+date.monthName()+"  —  "+(profile==null?"":profile.title)+leaveSuffix));
            box.setTextSize(13.5f);box.setTextColor(editable?Ui.TEXT:0xFF9AA4AD);box.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
            // The initial tick reflects existing full-day leave; initial keeps that value so that
            // apply can detect changes.
            box.setEnabled(editable);box.setChecked(fullLeave);
            box.setPadding(Ui.dp(this,8),Ui.dp(this,4),Ui.dp(this,8),Ui.dp(this,4));
            box.setBackground(Ui.roundedStroke(editable?0xFFFFFBF7:0xFFF4F6F7,editable?0xFFFFC79F:0xFFDFE5E9,10,this));
            root.addView(box,Ui.margins(this,MATCH_PARENT,Ui.dp(this,46),0,2,0,3));
            // dates, boxes and initial are parallel lists over editable days only, sharing one
            // index.
            if(editable){dates.add(date);boxes.add(box);initial.add(fullLeave);}
        }
        // "All" and "None" touch only editable boxes, because only those are kept in the list.
        selectAll.setOnClickListener(v->{for(CheckBox box:boxes)box.setChecked(true);});
        clearAll.setOnClickListener(v->{for(CheckBox box:boxes)box.setChecked(false);});
        // With no editable day the dialog is never shown; a toast explains why instead.
        if(dates.isEmpty()){Ui.toast(this,"در این ماه روز قابل ویرایشی برای مرخصی گروهی وجود ندارد");return;}
        // The positive button gets a null listener here and is wired in the show listener instead,
        // so an empty or failed apply leaves the dialog open.
        AlertDialog dialog=new AlertDialog.Builder(this).setCustomTitle(Ui.rtlDialogTitle(this,"مرخصی گروهی — "+selected.monthName()+" "+PersianDigits.of(String.valueOf(selected.year)))).setView(scroll).setPositiveButton("اعمال تغییرات",null).setNegativeButton("انصراف",null).create();
        dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            List<CardexRecord> changes=new ArrayList<>();
            for(int i=0;i<dates.size();i++){
                boolean checked=boxes.get(i).isChecked();
                // Unchanged boxes are skipped, so only toggled days are written.
                if(checked==initial.get(i))continue;
                PersianDate date=dates.get(i);
                // The record and profile are read again at apply time. Days that have changed
                // since the dialog opened are skipped when they no longer qualify.
                CardexRecord old=database.cardex(date.toString());
                ShiftPreferences.Profile profile=DayWorkResolver.baseProfile(this,date,plan);
                if(!DayWorkResolver.validWork(profile))continue;
                int mode=DayWorkResolver.mode(old);
                boolean currentlyFull=mode==2&&old!=null&&old.leaveFullShift;
                // Ticking is refused when the day now carries some other entry. Unticking is
                // refused unless the day is still on full-day leave.
                if(checked&&mode!=0&&!currentlyFull)continue;
                if(!checked&&!currentlyFull)continue;
                // Starts from a copy or a new record with date and JDN set, then applies
                // clearOperational(). An unticked day is saved in that cleared state; a ticked day
                // then gets full-shift leave from the profile's start minute to its end minute.
                CardexRecord edited=old==null?new CardexRecord():old.copy();edited.date=date.toString();edited.jdn=date.toJdn();edited.clearOperational();
                if(checked){
                    edited.leave=true;edited.leaveFullShift=true;edited.leaveStart=ShiftPreferences.formatMinute(profile.startMinute);edited.leaveEnd=ShiftPreferences.formatMinute(profile.endMinute);
                }
                changes.add(edited);
            }
            if(changes.isEmpty()){Ui.toast(this,"تغییری برای اعمال وجود ندارد");return;}
            // All changes go in one batch. On failure the exception message, or a fallback text,
            // is shown and the dialog stays open.
            try{database.saveCardexBatch(changes);}catch(RuntimeException e){Ui.toast(this,e.getMessage()==null?"ثبت گروهی مرخصی انجام نشد":e.getMessage());return;}
            // The scroll request is turned off so that the rebuild does not jump to today; the
            // toast reports how many days changed.
            dialog.dismiss();autoScrollToToday=false;refresh();Ui.toast(this,PersianDigits.of(changes.size()+" تغییر اعمال شد"));
        }));
        dialog.show();
    }


    /**
     * Passes the day as its string form under the "date" extra; the onResume refresh shows any
     * saved note.
     */
    private void openNote(PersianDate day){Intent note=new Intent(this,WorkNoteActivity.class);note.putExtra("date",day.toString());startActivity(note);}

    /**
     * refresh is handed to the editor as its callback, so the grid rebuilds after an edit;
     * highlightMode picks which entry kind the editor focuses.
     */
    private void edit(PersianDate day,int highlightMode){CardexEditor.show(this,day,this::refresh,highlightMode);}

    private LinearLayout.LayoutParams navSideParams(){
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,Ui.dp(this,44),.85f);
        p.setMargins(Ui.dp(this,2),0,Ui.dp(this,2),0);
        return p;
    }
    private LinearLayout.LayoutParams navCenterParams(){
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,Ui.dp(this,44),1.3f);
        p.setMargins(Ui.dp(this,2),0,Ui.dp(this,2),0);
        return p;
    }

}
