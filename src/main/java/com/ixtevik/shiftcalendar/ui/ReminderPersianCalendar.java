/*
 * Shows a modal date picker over a Jalali month grid and passes the confirmed PersianDate to a
 * Result callback. The show method builds every view once. It keeps the chosen day and the
 * displayed month in one-element arrays that its click lambdas can reassign. Every change goes
 * through a single render runnable that rebuilds the month label, the selection line and the whole
 * day grid. The previous, next, today and year controls and the day cells all change that shared
 * state and rerun render; only the confirm button reports a result, and it also closes the dialog.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.core.JalaliCalendar;
import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.core.PersianDigits;

final class ReminderPersianCalendar {
    /**
     * Called only from the confirm button; cancelling closes the dialog without calling it.
     */
    interface Result { void selected(PersianDate date); }
    private static final String[] WEEK=new String[]{"ش","ی","د","س","چ","پ","ج"};

    private ReminderPersianCalendar(){}

    /**
     * initial must be non-null because it seeds both the selection and the first month shown.
     */
    static void show(Activity activity, PersianDate initial, Result result){
        PersianDate[] selected=new PersianDate[]{initial};
        // visible always holds day 1 of a month, since every later assignment goes through
        // firstOfMonth or builds day 1 directly, so its dayOfWeek gives the weekday on which the
        // month starts.
        PersianDate[] visible=new PersianDate[]{initial.firstOfMonth()};
        AlertDialog dialog=new AlertDialog.Builder(activity).create();

        LinearLayout root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(p(activity,15),p(activity,15),p(activity,15),p(activity,12));
        root.setBackground(Ui.roundedStroke(Ui.CARD,Ui.BORDER,19,activity));
        root.addView(Ui.title(activity,"انتخاب تاریخ شمسی",19));
        TextView sub=Ui.text(activity,"روز موردنظر را از تقویم انتخاب کنید.",12,Ui.MUTED);
        root.addView(sub,Ui.margins(activity,MATCH_PARENT,WRAP_CONTENT,0,4,0,10));

        LinearLayout nav=new LinearLayout(activity); nav.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); nav.setGravity(Gravity.CENTER_VERTICAL);
        TextView prev=action(activity,"❯",40); TextView month=Ui.title(activity,"",17); month.setGravity(Gravity.CENTER);
        month.setContentDescription("انتخاب سال"); month.setClickable(true); TextView next=action(activity,"❮",40);
        nav.addView(prev,new LinearLayout.LayoutParams(p(activity,42),p(activity,44)));
        nav.addView(month,new LinearLayout.LayoutParams(0,p(activity,44),1f));
        nav.addView(next,new LinearLayout.LayoutParams(p(activity,42),p(activity,44)));
        root.addView(nav);

        LinearLayout grid=new LinearLayout(activity); grid.setOrientation(LinearLayout.VERTICAL); grid.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.addView(grid);

        TextView selectedText=Ui.text(activity,"",13,Ui.SECONDARY); selectedText.setGravity(Gravity.CENTER);
        root.addView(selectedText,Ui.margins(activity,MATCH_PARENT,p(activity,37),0,8,0,7));

        LinearLayout bottom=new LinearLayout(activity); bottom.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView confirm=action(activity,"تأیید تاریخ",52); confirm.setTextColor(android.graphics.Color.WHITE);
        confirm.setBackground(Ui.roundedStroke(Ui.PRIMARY,Ui.PRIMARY,11,activity));
        TextView cancel=action(activity,"انصراف",52); TextView today=action(activity,"امروز",52);
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,p(activity,47),1.6f);
        LinearLayout.LayoutParams ccp=new LinearLayout.LayoutParams(0,p(activity,47),1f); ccp.setMargins(p(activity,5),0,0,0);
        LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,p(activity,47),.75f); tp.setMargins(p(activity,5),0,0,0);
        bottom.addView(confirm,cp); bottom.addView(cancel,ccp); bottom.addView(today,tp);
        root.addView(bottom);

        // Rebuilds the header, the selected-date line and the day grid of the visible month
        Runnable[] render=new Runnable[1];
        // The runnable is held in an array so the day-cell listeners it creates can call render[0]
        // again, because a lambda cannot refer to itself while it is being defined.
        render[0]=()->{
            PersianDate v=visible[0]; month.setText(PersianDigits.of(v.monthName()+"  "+v.year));
            selectedText.setText(PersianDigits.of("تاریخ انتخاب‌شده: "+selected[0].day+" "+selected[0].monthName()+" "+selected[0].year));
            grid.removeAllViews();
            LinearLayout header=new LinearLayout(activity); header.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            for(String w:WEEK){ TextView t=Ui.text(activity,w,12.5f,Ui.MUTED); t.setGravity(Gravity.CENTER); header.addView(t,new LinearLayout.LayoutParams(0,p(activity,28),1f)); }
            grid.addView(header);
            // offset is the number of blank cells before day 1, and cells rounds offset plus total
            // up to whole weeks: for offset 3 and a 31-day month, (3+31+6)/7 = 5, so there are 35
            // cells in five rows.
            int offset=v.dayOfWeek(); int total=JalaliCalendar.daysInMonth(v.year,v.month); int cells=((offset+total+6)/7)*7;
            // Today's date is read again on each render, so the highlight follows the date
            // whenever the grid is rebuilt.
            PersianDate todayDate=PersianDate.todayTehran();
            for(int row=0;row<cells;row+=7){
                LinearLayout line=new LinearLayout(activity); line.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                for(int col=0;col<7;col++){
                    // Maps a cell to its day number: with offset 3 the first row yields -2, -1 and
                    // 0 (blank) and then 1 to 4, and positions past total are blank as well.
                    int day=row+col-offset+1; boolean inside=day>=1&&day<=total;
                    TextView cell=Ui.text(activity,inside?PersianDigits.of(day):"",15,Ui.TEXT); cell.setGravity(Gravity.CENTER);
                    boolean isSelected=inside&&selected[0].year==v.year&&selected[0].month==v.month&&selected[0].day==day;
                    boolean isToday=inside&&todayDate.year==v.year&&todayDate.month==v.month&&todayDate.day==day;
                    cell.setTypeface(Typeface.DEFAULT,isSelected?Typeface.BOLD:Typeface.NORMAL);
                    // The selection style takes precedence over the today highlight when both fall
                    // on the same cell.
                    if(isSelected){cell.setTextColor(android.graphics.Color.WHITE);cell.setBackground(Ui.roundedStroke(Ui.PRIMARY,Ui.PRIMARY,12,activity));}
                    else if(isToday){cell.setTextColor(Ui.SECONDARY);cell.setBackground(Ui.roundedStroke(Ui.SURFACE_ALT,Ui.BORDER,12,activity));}
                    else cell.setBackground(Ui.rounded(Ui.CARD,11,activity));
                    if(inside){
                        cell.setClickable(true);cell.setFocusable(true);cell.setContentDescription(PersianDigits.of(day+" "+v.monthName()+" "+v.year));
                        // The listener captures this render's v and day; render discards the whole
                        // grid each time, so only listeners for the visible month remain.
                        cell.setOnClickListener(x->{selected[0]=new PersianDate(v.year,v.month,day);render[0].run();});
                    }
                    line.addView(cell,new LinearLayout.LayoutParams(0,p(activity,43),1f));
                }
                grid.addView(line,Ui.margins(activity,MATCH_PARENT,WRAP_CONTENT,0,2,0,0));
            }
        };
        // Moves the view one month back without changing the selection, so the selected day may
        // lie outside the month shown, though the selection line still names it.
        prev.setOnClickListener(v->{visible[0]=visible[0].plusMonths(-1).firstOfMonth();render[0].run();});
        next.setOnClickListener(v->{visible[0]=visible[0].plusMonths(1).firstOfMonth();render[0].run();});
        // Selects the current Tehran date and also jumps the grid to its month.
        today.setOnClickListener(v->{selected[0]=PersianDate.todayTehran();visible[0]=selected[0].firstOfMonth();render[0].run();});
        month.setOnClickListener(v->{
            EditText year=Ui.input(activity,"سال شمسی"); year.setText(String.valueOf(visible[0].year)); year.setInputType(InputType.TYPE_CLASS_NUMBER);
            LinearLayout body=new LinearLayout(activity); body.setPadding(p(activity,19),p(activity,12),p(activity,19),p(activity,4));
            body.addView(year,new LinearLayout.LayoutParams(MATCH_PARENT,p(activity,53)));
            AlertDialog yearDialog=new AlertDialog.Builder(activity).setTitle("انتخاب سال شمسی").setView(body).setNegativeButton("انصراف",null).setPositiveButton("تأیید",null).create();
            // The positive button's listener is replaced once the dialog is shown, because
            // getButton returns it only after that point. An invalid year then leaves the dialog
            // open with an error instead of closing it.
            yearDialog.setOnShowListener(d->yearDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(c->{
                // Persian digits are mapped to ASCII before parsing. A year outside 1200 to 1700
                // is raised as a NumberFormatException so it shares the catch. For example, "۱۴۰۳"
                // shows month one day 1 of 1403 in the current month slot, while "900" sets the
                // error. Any other exception from building the date or rendering also lands in the
                // catch and keeps the dialog open.
                try{int value=Integer.parseInt(year.getText().toString().replace('۰','0').replace('۱','1').replace('۲','2').replace('۳','3').replace('۴','4').replace('۵','5').replace('۶','6').replace('۷','7').replace('۸','8').replace('۹','9')); if(value<1200||value>1700)throw new NumberFormatException(); visible[0]=new PersianDate(value,visible[0].month,1); render[0].run(); yearDialog.dismiss();}catch(Exception ex){year.setError("سال معتبر بین ۱۲۰۰ تا ۱۷۰۰ وارد کنید");}
            }));
            yearDialog.show();
        });
        // The callback receives the day selected at that moment and runs before the dialog closes.
        confirm.setOnClickListener(v->{result.selected(selected[0]);dialog.dismiss();});
        cancel.setOnClickListener(v->dialog.dismiss());
        // The first render fills the month label, selection line and grid before the dialog
        // appears.
        render[0].run();
        dialog.setView(root); dialog.show();
        // A transparent window background lets the root's rounded card form the visible edge. The
        // width is the screen width less 22dp, capped at 390dp.
        Window w=dialog.getWindow(); if(w!=null){w.setBackgroundDrawableResource(android.R.color.transparent); w.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels-p(activity,22),p(activity,390)),WindowManager.LayoutParams.WRAP_CONTENT); w.setGravity(Gravity.CENTER);}
    }
    /**
     * Builds a bold, centred, clickable and focusable text view styled as a button with the
     * stroked alternate-surface background.
     */
    private static TextView action(Activity a,String text,int h){TextView x=Ui.text(a,text,14.5f,Ui.TEXT);x.setGravity(Gravity.CENTER);x.setTypeface(Typeface.DEFAULT,Typeface.BOLD);x.setBackground(Ui.roundedStroke(Ui.SURFACE_ALT,Ui.BORDER,10,a));x.setClickable(true);x.setFocusable(true);return x;}
    private static int p(Activity a,int dp){return Ui.dp(a,dp);}
}
