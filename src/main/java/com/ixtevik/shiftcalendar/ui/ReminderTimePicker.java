/*
 * Shows a modal 24-hour time picker with separate hour and minute fields and passes the validated
 * pair to a Result callback. Each field can be typed into or stepped with plus and minus buttons
 * that wrap within its range. Values are shown in Persian digits but parsed from Persian,
 * Arabic-Indic or ASCII digits. Confirming validates both values, hides the keyboard, reports the
 * time and closes the dialog, while any error keeps the dialog open.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.core.PersianDigits;

import java.util.Locale;

final class ReminderTimePicker {
    interface Result { void selected(int hour, int minute); }

    private ReminderTimePicker(){}

    /**
     * hour and minute only fill the fields at start; they are shown zero-padded and are not
     * range-checked here.
     */
    static void show(Activity activity, int hour, int minute, Result result){
        AlertDialog dialog=new AlertDialog.Builder(activity).create();
        LinearLayout root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(p(activity,18),p(activity,18),p(activity,18),p(activity,14));
        root.setBackground(Ui.roundedStroke(Ui.CARD,Ui.BORDER,19,activity));
        root.addView(Ui.title(activity,"انتخاب ساعت",20));
        TextView sub=Ui.text(activity,"ساعت ۲۴ ساعته؛ مقدار را وارد کنید یا تغییر دهید.",12.5f,Ui.MUTED);
        root.addView(sub,Ui.margins(activity,MATCH_PARENT,WRAP_CONTENT,0,5,0,14));

        // The row runs left to right inside the right-to-left dialog, so the hour stays left of
        // the colon and the minute right of it.
        LinearLayout row=new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        final EditText hourInput=input(activity,hour); final EditText minuteInput=input(activity,minute);
        // The max passed to field sets the wrap range for that field's stepper: 23 for hours and
        // 59 for minutes.
        row.addView(field(activity,"ساعت",hourInput,23),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1f));
        TextView colon=Ui.title(activity,":",27); colon.setGravity(Gravity.CENTER);
        row.addView(colon,new LinearLayout.LayoutParams(p(activity,27),p(activity,130)));
        row.addView(field(activity,"دقیقه",minuteInput,59),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1f));
        root.addView(row);

        TextView note=Ui.text(activity,"برای مثال ۰۷:۳۰ یا ۲۱:۴۵",12.5f,Ui.MUTED); note.setGravity(Gravity.CENTER);
        root.addView(note,Ui.margins(activity,MATCH_PARENT,WRAP_CONTENT,0,5,0,14));

        LinearLayout bottom=new LinearLayout(activity); bottom.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        TextView confirm=button(activity,"تأیید ساعت",true); TextView cancel=button(activity,"انصراف",false);
        bottom.addView(confirm,new LinearLayout.LayoutParams(0,p(activity,52),1f));
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,p(activity,52),1f); cp.setMargins(p(activity,7),0,0,0);
        bottom.addView(cancel,cp); root.addView(bottom);

        confirm.setOnClickListener(v->{
            try{
                // parse throws NumberFormatException on an empty or non-numeric field, and the
                // catch below puts an error on both fields.
                int h=parse(hourInput.getText().toString()); int mi=parse(minuteInput.getText().toString());
                // An out-of-range value marks only its own field and returns, leaving the dialog
                // open.
                if(h>23||h<0){hourInput.setError("ساعت باید بین ۰ تا ۲۳ باشد");return;}
                if(mi>59||mi<0){minuteInput.setError("دقیقه باید بین ۰ تا ۵۹ باشد");return;}
                InputMethodManager imm=(InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // The keyboard is hidden through the hour field's window token, which belongs to
                // the dialog window.
                if(imm!=null) imm.hideSoftInputFromWindow(hourInput.getWindowToken(),0);
                // The callback runs before the dialog closes.
                result.selected(h,mi); dialog.dismiss();
            }catch(NumberFormatException e){hourInput.setError("ساعت و دقیقه را با عدد وارد کنید");minuteInput.setError("ساعت و دقیقه را با عدد وارد کنید");}
        });
        cancel.setOnClickListener(v->dialog.dismiss());
        dialog.setView(root); dialog.show();
        // The width is the screen width less 26dp, capped at 355dp. The soft-input flags keep the
        // keyboard hidden when the dialog opens and resize the window if the keyboard appears
        // later.
        Window w=dialog.getWindow(); if(w!=null){w.setBackgroundDrawableResource(android.R.color.transparent);w.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels-p(activity,26),p(activity,355)),WindowManager.LayoutParams.WRAP_CONTENT);w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);}
        // Focusing the root means neither field starts focused.
        root.setFocusableInTouchMode(true); root.requestFocus();
    }

    /**
     * Stacks a label, the input and a plus/minus row; both buttons call change with this field's
     * max.
     */
    private static LinearLayout field(Activity a,String label,EditText input,int max){LinearLayout c=new LinearLayout(a);c.setOrientation(LinearLayout.VERTICAL);c.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);TextView t=Ui.text(a,label,13.5f,Ui.MUTED);t.setGravity(Gravity.CENTER);c.addView(t,new LinearLayout.LayoutParams(MATCH_PARENT,p(a,29)));c.addView(input,new LinearLayout.LayoutParams(MATCH_PARENT,p(a,66)));LinearLayout b=new LinearLayout(a);b.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);TextView plus=button(a,"＋",false);TextView minus=button(a,"−",false);b.addView(plus,new LinearLayout.LayoutParams(0,p(a,39),1f));LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(0,p(a,39),1f);mp.setMargins(p(a,5),0,0,0);b.addView(minus,mp);c.addView(b,Ui.margins(a,MATCH_PARENT,WRAP_CONTENT,0,5,0,0));plus.setOnClickListener(v->change(input,1,max));minus.setOnClickListener(v->change(input,-1,max));return c;}
    /**
     * Locale.US makes %02d produce ASCII digits before PersianDigits converts them, so 7 becomes
     * 07 in Persian digits. Select-all on focus lets typing replace the value.
     */
    private static EditText input(Activity a,int value){EditText i=Ui.input(a,"۰۰");i.setInputType(InputType.TYPE_CLASS_NUMBER);i.setSingleLine(true);i.setSelectAllOnFocus(true);i.setGravity(Gravity.CENTER);i.setTypeface(Typeface.DEFAULT,Typeface.BOLD);i.setTextSize(28);i.setText(PersianDigits.of(String.format(Locale.US,"%02d",value)));i.setPadding(0,0,0,0);i.setContentDescription("عدد دو رقمی زمان");return i;}
    /**
     * Unparseable text counts as 0, then the step wraps modulo max+1. With max 23, 23 plus 1 gives
     * (23+1+24)%24 = 0, and 0 minus 1 gives 23. Adding max+1 keeps the sum non-negative when
     * stepping down from 0, and the cursor is then placed at the end.
     */
    private static void change(EditText input,int delta,int max){int value=0;try{value=parse(input.getText().toString());}catch(NumberFormatException ignored){}value=(value+delta+max+1)%(max+1);input.setText(PersianDigits.of(String.format(Locale.US,"%02d",value)));input.setSelection(input.length());}
    // Converts Persian and Arabic-Indic digits to ASCII before parsing
    private static int parse(String raw){StringBuilder b=new StringBuilder();for(char c:raw.trim().toCharArray()){if(c>='۰'&&c<='۹')b.append((char)('0'+(c-'۰')));else if(c>='٠'&&c<='٩')b.append((char)('0'+(c-'٠')));else b.append(c);}return Integer.parseInt(b.toString());}
    /**
     * primary chooses white text on the primary fill; otherwise the button uses the normal text
     * colour on the alternate surface with a border.
     */
    private static TextView button(Activity a,String text,boolean primary){TextView b=Ui.text(a,text,15,primary?android.graphics.Color.WHITE:Ui.TEXT);b.setGravity(Gravity.CENTER);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);b.setBackground(Ui.roundedStroke(primary?Ui.PRIMARY:Ui.SURFACE_ALT,primary?Ui.PRIMARY:Ui.BORDER,11,a));b.setClickable(true);b.setFocusable(true);return b;}
    private static int p(Activity a,int dp){return Ui.dp(a,dp);}
}
