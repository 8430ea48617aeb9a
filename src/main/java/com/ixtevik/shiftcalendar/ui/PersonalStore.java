/*
 * Persists personal planner items as one JSON array in private SharedPreferences plus a "next" id
 * counter. Methods are synchronized on the class so read-modify-write steps don't interleave
 * in-process, and saves, removals and imports keep alarms in step via PersonalAlarm.
 */
package com.ixtevik.shiftcalendar.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PersonalStore { private PersonalStore() {}
    private static final String FILE="ixtevik_personal_planner"; private static SharedPreferences p(Context c){return c.getSharedPreferences(FILE,Context.MODE_PRIVATE);}
    /**
     * Unparseable stored text yields an empty array instead of an error.
     */
    public static synchronized JSONArray all(Context c){try{return new JSONArray(p(c).getString("items","[]"));}catch(Exception e){return new JSONArray();}}
    /**
     * Returns a freshly parsed object; editing it changes nothing until passed to save.
     */
    public static synchronized JSONObject get(Context c,int id){JSONArray a=all(c);for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o!=null&&o.optInt("id")==id)return o;}return null;}
    /**
     * Title must be 1-140 chars after trimming; id 0 or less draws from "next" and is refused at
     * 500 items. The same-id entry is replaced and moved last, and "next" becomes max(id+1, next):
     * saving id 7 with next 5 leaves 8. Alarms sync only after commit succeeds.
     */
    public static synchronized int save(Context c,JSONObject o){String title=o.optString("title","").trim();if(title.length()==0||title.length()>140)throw new IllegalArgumentException("عنوان نامعتبر");JSONArray old=all(c),out=new JSONArray();int id=o.optInt("id",0);if(id<=0){id=p(c).getInt("next",1);if(id>500000)throw new IllegalStateException("ID overflow");}if(old.length()>=500&&o.optInt("id",0)<=0)throw new IllegalStateException("Too many tasks");try{o.put("id",id).put("title",title);for(int i=0;i<old.length();i++){JSONObject x=old.optJSONObject(i);if(x!=null&&x.optInt("id")!=id)out.put(x);}out.put(o);if(!p(c).edit().putString("items",out.toString()).putInt("next",Math.max(id+1,p(c).getInt("next",1))).commit())throw new IllegalStateException("Persist failed");PersonalAlarm.syncOne(c,o);return id;}catch(JSONException e){throw new IllegalStateException(e);}}
    public static synchronized void remove(Context c,int id){PersonalAlarm.cancel(c,id);JSONArray a=all(c),out=new JSONArray();for(int i=0;i<a.length();i++){JSONObject x=a.optJSONObject(i);if(x!=null&&x.optInt("id")!=id)out.put(x);}p(c).edit().putString("items",out.toString()).commit();}
    /**
     * Routes through save so the item's alarm is resynced; failures are only logged.
     */
    public static synchronized void setDone(Context c,int id,boolean done){JSONObject o=get(c,id);if(o==null)return;try{o.put("done",done);save(c,o);}catch(Exception e){Log.e("IXTEVIK_PERSONAL","Done",e);}}
    /**
     * Flags only the entry whose stored "when" still equals the fired time, so a rescheduled item
     * is not marked.
     */
    public static synchronized void markFired(Context c,int id,long when){JSONArray a=all(c);for(int i=0;i<a.length();i++){try{JSONObject o=a.getJSONObject(i);if(o.optInt("id")==id&&o.optLong("when")==when){o.put("fired",true);p(c).edit().putString("items",a.toString()).commit();return;}}catch(Exception e){}}}
    /**
     * Exports only String values from the shift-audio preferences.
     */
    public static synchronized JSONObject exportJson(Context c){JSONObject o=new JSONObject();try{o.put("items",all(c)).put("next",p(c).getInt("next",1));JSONObject a=new JSONObject();for(Map.Entry<String,?> e:c.getSharedPreferences("ixtevik_shift_audio",Context.MODE_PRIVATE).getAll().entrySet())if(e.getValue() instanceof String)a.put(e.getKey(),e.getValue());o.put("shiftAudio",a);}catch(Exception ignored){}return o;}
    /**
     * Cancels all current alarms, then keeps up to the first 500 entries with positive id and
     * non-blank title; "next" becomes max(highest kept id + 1, imported next). Audio prefs are
     * replaced only when shiftAudio is present.
     */
    public static synchronized void importJson(Context c,JSONObject r){if(r==null)return;JSONArray a=all(c);for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o!=null)PersonalAlarm.cancel(c,o.optInt("id"));}JSONArray in=r.optJSONArray("items"),out=new JSONArray();int max=0;if(in!=null)for(int i=0;i<Math.min(500,in.length());i++){JSONObject o=in.optJSONObject(i);if(o!=null&&o.optInt("id")>0&&o.optString("title").trim().length()>0&&o.optString("title").length()<=140){out.put(o);max=Math.max(max,o.optInt("id"));}}p(c).edit().putString("items",out.toString()).putInt("next",Math.max(max+1,r.optInt("next",1))).commit();JSONObject audio=r.optJSONObject("shiftAudio");if(audio!=null){SharedPreferences.Editor e=c.getSharedPreferences("ixtevik_shift_audio",Context.MODE_PRIVATE).edit().clear();Iterator<String> it=audio.keys();while(it.hasNext()){String k=it.next();e.putString(k,audio.optString(k));}e.commit();}PersonalAlarm.reschedule(c);}
}
