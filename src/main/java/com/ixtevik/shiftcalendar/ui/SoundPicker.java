/*
 * Lets the user choose a reminder sound and turns the choice into a stored string. That string is
 * `default_notification`, `default_alarm`, `silent` or a URI, and `uri` and `title` map it back.
 * Fixed choices reach the callback straight from the list dialog. The ringtone and file choices
 * start an activity for a result, park the callback in `pending`, and depend on the host activity
 * passing its `onActivityResult` to `result`. Previews are tracked per activity together with a
 * main-thread timer that stops them.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Sound picker with preview: default tones, silence, the system ringtone
 * picker or an audio file opened with a persistable read grant.
 */
public final class SoundPicker {
    public interface Callback { void selected(String value); }
    /**
     * Request codes that `result` uses to recognize its own launches. The host must not reuse them
     * for other requests.
     */
    private static final int FILE = 9231;
    private static final int RING = 9232;
    /**
     * Weak keys keep the preview maps from holding on to a finished Activity. A picker's callback
     * is kept by the activity's class, so the page recreated while the picker is open gets it.
     */
    private static final HashMap<Class<?>, Callback> pending = new HashMap<>();
    private static final WeakHashMap<Activity, Ringtone> preview = new WeakHashMap<>();
    private static final WeakHashMap<Activity, Runnable> previewStops = new WeakHashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private SoundPicker(){}

    /**
     * Cancels the scheduled auto-stop first so an old timer cannot fire later. It does nothing
     * when no preview is recorded, and errors while stopping are ignored.
     */
    public static void stopPreview(Activity a){
        Runnable stop=previewStops.remove(a); if(stop!=null)main.removeCallbacks(stop);
        Ringtone r=preview.remove(a); if(r==null)return; try{ if(r.isPlaying())r.stop(); }catch(Exception ignored){}
    }
    /** Plays the given sound once and stops it automatically after eight seconds. */
    private static void playPreview(Activity a,String value){
        // Stopping first keeps at most one preview per activity. A null URI means the value is
        // `silent`.
        stopPreview(a); Uri uri=uri(value);
        if(uri==null){Toast.makeText(a,"این گزینه بی‌صدا است",Toast.LENGTH_SHORT).show();return;}
        try{ Ringtone r=RingtoneManager.getRingtone(a,uri); if(r==null)throw new IllegalStateException("ringtone unavailable");
            // Recording the ringtone before `play` lets `stopPreview` reach it even if playback
            // fails right after.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)r.setLooping(false); preview.put(a,r); r.play();
            // The stop runnable is stored so a manual stop or a newer preview can cancel this 8000
            // ms timer.
            Runnable stop=()->stopPreview(a); previewStops.put(a,stop); main.postDelayed(stop,8000);
        }catch(Exception e){ stopPreview(a); Toast.makeText(a,"فایل صوتی در دسترس نیست",Toast.LENGTH_SHORT).show(); }
    }
    public static Uri uri(String v){
        // The order matters: `silent` is checked before the null/empty case, so only the explicit
        // value yields no sound. Null, empty or unparsable values fall back to the default
        // notification URI.
        if("default_alarm".equals(v))return Settings.System.DEFAULT_ALARM_ALERT_URI;
        if("silent".equals(v))return null;
        if(v==null||v.length()==0||"default_notification".equals(v))return Settings.System.DEFAULT_NOTIFICATION_URI;
        try{return Uri.parse(v);}catch(Exception e){return Settings.System.DEFAULT_NOTIFICATION_URI;}
    }
    /** User-facing description of a stored sound value. */
    public static String title(String v){
        if("silent".equals(v))return "بدون صدا";
        if("default_alarm".equals(v))return "زنگ پیش‌فرض هشدار گوشی";
        if(v==null||v.isEmpty()||"default_notification".equals(v))return "صدای پیش‌فرض اعلان";
        // Any other value, such as a ringtone or file URI, gets one generic label.
        return "آهنگ انتخابی گوشی / فایل شخصی";
    }
    public static void open(Activity activity,String current,Callback callback){
        String[] items={"صدای پیش‌فرض اعلان","زنگ پیش‌فرض هشدار","بی‌صدا","انتخاب از آهنگ‌ها و زنگ‌های گوشی","انتخاب فایل صوتی از حافظه","پخش نمونه انتخاب فعلی","توقف پخش نمونه"};
        new AlertDialog.Builder(activity).setTitle("آهنگ یادآوری").setAdapter(FancyDialogs.list(activity,items),(dialog,which)->{
            // Indexes follow `items`: 0–2 are fixed sounds, 3 is the ringtone picker, 4 is file
            // selection, 5 previews, 6 stops.
            if(which<3){stopPreview(activity);callback.selected(which==0?"default_notification":which==1?"default_alarm":"silent");return;}
            // The callback is stored under the activity's class before launching. A later open
            // from the same class replaces it, and a launch failure removes it again.
            if(which==5){playPreview(activity,current);return;}if(which==6){stopPreview(activity);return;}pending.put(activity.getClass(),callback);
            try{
                if(which==3){Intent i=new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_ALL);i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,true);i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,uri(current));activity.startActivityForResult(i,RING);}
                else{Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*");i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);activity.startActivityForResult(i,FILE);}
            }catch(Exception e){pending.remove(activity.getClass());Toast.makeText(activity,"انتخاب‌کننده صوتی در دستگاه در دسترس نیست",Toast.LENGTH_LONG).show();}
        }).setNegativeButton("انصراف",null).show();
    }
    public static boolean result(Activity activity,int request,int result,Intent data){
        // Returns false only for foreign request codes. Otherwise it always consumes the parked
        // callback, so a cancelled pick clears it and delivers nothing.
        if(request!=FILE&&request!=RING)return false;stopPreview(activity);Callback callback=pending.remove(activity.getClass());if(result!=Activity.RESULT_OK||data==null||callback==null)return true;
        // Taking the persistable read grant keeps a chosen file readable later. If the grant is
        // refused, nothing is delivered.
        Uri uri;if(request==FILE){uri=data.getData();if(uri!=null)try{activity.getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(SecurityException error){Toast.makeText(activity,"دسترسی دائمی به فایل داده نشد",Toast.LENGTH_LONG).show();return true;}}
        else uri=data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // A null URI, which the ringtone picker returns for its silent entry, is stored as
        // `silent`.
        callback.selected(uri==null?"silent":uri.toString());return true;
    }
}
