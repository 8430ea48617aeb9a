/*
 * Updates the texts of the reminder hub card to match whether reminders are enabled, finding the
 * card by its title text rather than by view id. The title is searched depth-first from the
 * content view, and its siblings are then relabelled. Any runtime failure is only logged.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.data.Prefs;

public final class ReminderPolish {
    private ReminderPolish(){}

    /**
     * Returns the first TextView whose full text equals text exactly, checking a parent before its
     * children, or null if none matches.
     */
    private static TextView find(View view,String text){
        if(view instanceof TextView&&text.equals(((TextView)view).getText().toString())) return (TextView) view;
        if(view instanceof ViewGroup){ViewGroup g=(ViewGroup)view;for(int i=0;i<g.getChildCount();i++){TextView f=find(g.getChildAt(i),text); if(f!=null) return f;}}
        return null;
    }

    public static void hub(Activity activity){
        try{
            View root=activity.findViewById(android.R.id.content);
            TextView title=find(root,"یادآوری شروع شیفت");
            // Returns quietly when the title is not on screen.
            if(title==null||!(title.getParent() instanceof ViewGroup)) return;
            ViewGroup group=(ViewGroup)title.getParent(); boolean on=Prefs.reminderEnabled(activity);
            for(int i=0;i<group.getChildCount();i++){
                View child=group.getChildAt(i);
                // Button is tested first because it is itself a TextView; every other sibling
                // except the title gets the status sentence.
                if(child instanceof Button) ((Button)child).setText(on?"مدیریت یادآوری فعال":"تنظیم یادآوری");
                else if(child instanceof TextView&&child!=title) ((TextView)child).setText(on?"یادآوری فعال است؛ برای ویرایش وارد شوید.":"یادآوری غیرفعال است؛ برای فعال‌سازی وارد شوید.");
            }
        }catch(RuntimeException e){Log.e("SHIFTCAL_REMINDER","Hub status refresh failed",e);}
    }
}
