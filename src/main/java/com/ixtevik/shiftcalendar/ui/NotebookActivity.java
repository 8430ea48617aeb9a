/*
 * Builds a notebook screen in code with two modes: a filtered, sorted list of note cards, and an
 * editor with a title, body, paper colour and a drawing surface. Switching modes rebuilds the
 * whole content view. All notes live as one JSON array string in private shared preferences. Every
 * read reloads that string and every change writes back a rebuilt array, so storage is the only
 * state shared between the two modes. The `editing` field holds the open note's id and is null in
 * list mode; back handling, the dirty check and saving all test it. The nested Ink view records
 * strokes as normalized points, which are saved with the note.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.ixtevik.shiftcalendar.core.PersianDigits;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as BackDock's local back handler: onDockBack reports whether the editor consumed the back
 * action.
 */
public final class NotebookActivity extends Activity implements BackDock.LocalBackHandler {

    /**
     * The whole note collection is stored as a single string under this preferences file and key.
     */
    private static final String STORE = "ixtevik_private_notebook";
    private static final String KEY = "items";

    private LinearLayout base;
    private LinearLayout list;
    private EditText search;
    private Button bulkButton;
    private Button selectButton;
    /**
     * These survive showList rebuilds because showList reads them to label its buttons and decide
     * whether cards get checkboxes.
     */
    private boolean selectionMode;
    private boolean pinnedOnly;
    /**
     * Holds the ids of checked cards; a set, so re-checking the same card after a re-render never
     * counts it twice.
     */
    private final HashSet<String> selected = new HashSet<>();
    /**
     * Id of the note open in the editor, or null while the list shows. For a new note it is a
     * fresh random UUID, which becomes a stored id only when persist runs.
     */
    private String editing;
    private EditText title;
    private EditText body;
    private Ink ink;

    /**
     * Snapshot of the note's values taken when the editor opens; dirty() compares the live editor
     * state against it to decide whether closing needs a confirmation.
     */
    private String initialTitle = "";
    private String initialBody = "";
    private boolean initialPinned;
    private boolean initialPrivate;
    private int initialColor;
    private String initialInk = "[]";
    /**
     * Live editor state, changed by the pin button, privacy checkbox and palette and written only
     * by persist. The default colour equals the first palette swatch and addCard's fallback.
     */
    private boolean notePinned;
    private boolean notePrivate;
    private int noteColor = 0xFFFFF7D6;

    /**
     * Converts dp to whole pixels with rounding, e.g. 48dp at density 2.75 gives 132px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Rounded rectangle with the radius given in dp; a stroke of 0 means no border, any other
     * value draws a 1dp border in that colour.
     */
    private GradientDrawable bg(int fill, float radius, int stroke) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radius));
        if (stroke != 0) d.setStroke(dp(1), stroke); return d;
    }
    /**
     * Right-aligned, vertically centred label suited to the right-to-left layout used throughout.
     */
    private TextView text(String value, float sp, int color, boolean bold) {
        TextView v = new TextView(this); v.setText(value); v.setTextSize(sp); v.setTextColor(color);
        v.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return v;
    }
    private Button button(String value) {
        Button b = new Button(this); b.setText(value); b.setAllCaps(false); b.setTextSize(14f);
        b.setTextColor(Ui.TEXT); b.setBackground(bg(Ui.CARD, 13, Ui.BORDER)); return b;
    }
    /**
     * A missing key yields "[]", and unparsable JSON yields an empty array instead of throwing, so
     * a corrupt store shows an empty list rather than crashing.
     */
    private static JSONArray items(Context c) {
        try { return new JSONArray(c.getSharedPreferences(STORE, MODE_PRIVATE).getString(KEY, "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }
    /**
     * apply() updates the in-memory preferences at once and persists in the background, so an
     * items() call right after a write sees the new array.
     */
    private static void write(Context c, JSONArray value) {
        c.getSharedPreferences(STORE, MODE_PRIVATE).edit().putString(KEY, value.toString()).apply();
    }
    public static JSONArray exportJson(Context context) { return items(context); }
    /**
     * Import replaces every stored note. Entries that are not objects or have no non-empty id are
     * dropped, because delete, replace and selection all match by id. A null argument leaves
     * storage untouched; an empty array clears it.
     */
    public static void importJson(Context context, JSONArray incoming) {
        if (incoming == null) return;
        JSONArray clean = new JSONArray();
        for (int i = 0; i < incoming.length(); i++) {
            JSONObject item = incoming.optJSONObject(i);
            if (item != null && !item.optString("id", "").isEmpty()) clean.put(item);
        }
        write(context, clean);
    }

    /**
     * The theme is applied before the list is built. On API 33 and later, back gestures go through
     * the dispatcher to handleNotebookBack; older versions reach it through onBackPressed.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); AppTheme.apply(this); showList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        this::handleNotebookBack);
    }

    /**
     * Each call installs a brand-new root, discarding the previous mode's views; callers then
     * append their rows to base. The subtitle appears only when editing is null, so showEditor
     * must set editing before calling this.
     */
    private void shell(String heading) {
        base = new LinearLayout(this); base.setOrientation(LinearLayout.VERTICAL); base.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        base.setBackgroundColor(Ui.SURFACE);
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.VERTICAL); top.setPadding(dp(15), dp(10), dp(15), dp(9));
        top.setBackground(bg(Ui.SURFACE_ALT, 16, 0)); top.addView(text(heading, 21f, Ui.PRIMARY, true));
        if (editing == null) top.addView(text("یادداشت‌های متنی و دست‌نویس، با جست‌وجو، سنجاق و رنگ‌بندی", 12.5f, Ui.MUTED, false));
        // BackDock is installed again on every rebuild because the previous root it was attached
        // to is gone.
        base.addView(top); setContentView(base); BackDock.install(this, base);
    }

    /**
     * Nulling the editor references makes dirty() and persist() no-ops and tells back handling
     * that the list is showing. The filter and selection toggles also call this to rebuild with
     * new labels.
     */
    private void showList() {
        editing = null; title = null; body = null; ink = null; shell("دفترچه یادداشت");
        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        actions.setPadding(dp(10), dp(8), dp(10), dp(4));
        // The same button adds a note normally and deletes the selection in selection mode.
        bulkButton = button(selectionMode ? "حذف انتخاب‌شده" : "＋ یادداشت");
        bulkButton.setOnClickListener(v -> { if (selectionMode) bulkDelete(); else showEditor(null); });
        actions.addView(bulkButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button filterButton = button(pinnedOnly ? "همه" : "سنجاق‌شده");
        filterButton.setOnClickListener(v -> { pinnedOnly = !pinnedOnly; showList(); });
        actions.addView(filterButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        selectButton = button(selectionMode ? "لغو انتخاب" : "انتخاب گروهی");
        // The selection is cleared both when entering and when leaving selection mode.
        selectButton.setOnClickListener(v -> { selectionMode = !selectionMode; selected.clear(); showList(); });
        actions.addView(selectButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        base.addView(actions);
        search = new EditText(this); search.setSingleLine(true); search.setHint("جست‌وجو..."); search.setTextSize(14f);
        search.setBackground(bg(Ui.CARD, 13, Ui.BORDER)); search.setPadding(dp(12), 0, dp(12), 0);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        sp.setMargins(dp(10),0,dp(10),dp(5)); base.addView(search,sp);
        // The scroll area takes weight 1, so it fills whatever height remains below the actions
        // row and the search box.
        ScrollView s = new ScrollView(this); s.setFillViewport(false);
        s.setVerticalScrollBarEnabled(true); s.setScrollbarFadingEnabled(false);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(12), dp(6), dp(12), dp(24));
        s.addView(list); base.addView(s, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Every keystroke reruns renderList, which reloads and refilters from storage.
        search.addTextChangedListener(new android.text.TextWatcher() { public void beforeTextChanged(CharSequence a,int b,int c,int d){} public void onTextChanged(CharSequence a,int b,int c,int d){renderList();} public void afterTextChanged(android.text.Editable e){}});
        // Runs after renderList so the first button's label and enabled state match the current
        // selection, e.g. disabled when nothing is checked yet.
        renderList(); updateBulkState();
    }

    /**
     * Outside selection mode the button always stays enabled for adding. In selection mode the
     * label carries the count, e.g. three checked cards give "(3)", and the button is disabled at
     * zero.
     */
    private void updateBulkState() {
        if (bulkButton == null) return;
        if (!selectionMode) {
            bulkButton.setEnabled(true);
            return;
        }
        bulkButton.setText(selected.isEmpty() ? "حذف انتخاب‌شده"
                : "حذف انتخاب‌شده (" + selected.size() + ")");
        bulkButton.setEnabled(!selected.isEmpty());
    }

    /**
     * After confirmation, keeps every stored note whose id is not selected, then leaves selection
     * mode and redraws.
     */
    private void bulkDelete() {
        if (selected.isEmpty()) return;
        new AlertDialog.Builder(this).setTitle("حذف گروهی")
                .setMessage(selected.size() + " یادداشت انتخاب‌شده حذف شوند؟")
                .setNegativeButton("انصراف", null).setPositiveButton("حذف", (d,w) -> {
            JSONArray source = items(this), next = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                if (item != null && !selected.contains(item.optString("id"))) next.put(item);
            }
            write(this, next); selected.clear(); selectionMode = false; showList();
        }).show();
    }

    /**
     * Reloads storage on each call. The query is trimmed and lower-cased with the root locale,
     * then matched as a substring of "title body". The pinned-only filter is applied before the
     * text match.
     */
    private void renderList() {
        if(list==null) return; list.removeAllViews(); JSONArray a=items(this); ArrayList<JSONObject> filtered=new ArrayList<>();
        String q=search==null?"":search.getText().toString().trim().toLowerCase(Locale.ROOT);
        for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i); if(o==null) continue; if(pinnedOnly&&!o.optBoolean("pinned",false)) continue; if(!q.isEmpty()&&!((o.optString("title")+" "+o.optString("body")).toLowerCase(Locale.ROOT).contains(q))) continue; filtered.add(o);}
        // Pinned notes come first, then newest by the updated time. E.g. a pinned note at 100
        // precedes an unpinned one at 200, which precedes one at 150. A missing updated reads as 0
        // and sorts last.
        Collections.sort(filtered,(x,y)->{int p=Boolean.compare(y.optBoolean("pinned"),x.optBoolean("pinned")); if(p!=0) return p; return Long.compare(y.optLong("updated"),x.optLong("updated"));});
        // The count is of the filtered notes, not of everything stored.
        TextView count=text("تعداد یادداشت‌ها: "+filtered.size(),13f,Ui.MUTED,true); count.setPadding(dp(4),dp(3),dp(4),dp(8)); list.addView(count);
        if(filtered.isEmpty()){TextView empty=text("چیزی برای نمایش نیست.",14f,0xFF718194,false); empty.setGravity(Gravity.CENTER); empty.setPadding(0,dp(35),0,0); list.addView(empty); return;}
        // The number shown is the 1-based position in this sorted view, not a stable identifier.
        for(int i=0;i<filtered.size();i++) addCard(filtered.get(i),i+1);
    }
    /**
     * Pinned cards get a 3dp green border and a badge; others get a 1dp grey border. A missing
     * colour falls back to the default paper colour.
     */
    private void addCard(JSONObject o,int number){boolean pinned=o.optBoolean("pinned",false); int fill=o.optInt("color",0xFFFFF7D6); LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(dp(13),dp(10),dp(13),dp(10)); GradientDrawable background=bg(fill,16,0); background.setStroke(dp(pinned?3:1),pinned?0xFF087649:0xFFD9E2E8); row.setBackground(background); if(pinned){TextView badge=text("📌  سنجاق‌شده",13f,0xFF086845,true); badge.setPadding(dp(8),dp(5),dp(8),dp(7)); badge.setBackground(bg(0xFFC8E7D7,9f,0xFF087649)); row.addView(badge,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));}
        // The checkbox starts from the selected set, so ticks survive re-renders while typing a
        // search. Title and preview pass through NotebookPrivacy with the note's private flag, and
        // private notes also get a marker prefix. The preview row is omitted when the returned
        // preview is empty.
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); String id=o.optString("id",""); if (selectionMode) { CheckBox cb = new CheckBox(this); cb.setChecked(selected.contains(id)); cb.setScaleX(1.15f); cb.setScaleY(1.15f); cb.setOnCheckedChangeListener((b, checked) -> { if (checked) selected.add(id); else selected.remove(id); updateBulkState(); }); top.addView(cb, new LinearLayout.LayoutParams(dp(50), dp(50))); } boolean privateNote=o.optBoolean("private",false); String shownTitle=NotebookPrivacy.listTitle(o.optString("title",""),privateNote); TextView name=text(number+".  "+(privateNote?"◈  ":"")+shownTitle,17f,pinned?0xFF075C40:Ui.TEXT,true); top.addView(name,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); row.addView(top); long updated=o.optLong("updated"); TextView meta=text("آخرین ویرایش: "+formatTime(updated),13f,pinned?0xFF087649:0xFF748292,false); meta.setTextDirection(View.TEXT_DIRECTION_RTL); meta.setPadding(0,dp(3),0,dp(4)); row.addView(meta,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); String preview=NotebookPrivacy.listPreview(o.optString("body",""),privateNote); if(!preview.isEmpty()){TextView p=text(preview,13f,0xFF56697D,false); p.setMaxLines(3); p.setEllipsize(TextUtils.TruncateAt.END); p.setPadding(0,dp(4),0,dp(7)); row.addView(p);}
        LinearLayout buttons=new LinearLayout(this); buttons.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Each listener captures this card's object as parsed at render time.
        Button edit=button("ویرایش"); edit.setOnClickListener(v->showEditor(o)); buttons.addView(edit,new LinearLayout.LayoutParams(0,dp(42),1));
        Button pin=button(o.optBoolean("pinned",false)?"برداشتن سنجاق":"سنجاق"); pin.setOnClickListener(v->togglePin(o)); buttons.addView(pin,new LinearLayout.LayoutParams(0,dp(42),1));
        Button delete=button("حذف"); delete.setOnClickListener(v->delete(o)); buttons.addView(delete,new LinearLayout.LayoutParams(0,dp(42),1)); row.addView(buttons);
        LinearLayout.LayoutParams card=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); card.setMargins(0,0,0,dp(10)); list.addView(row,card);}
    /**
     * Returns empty for 0 or negative times, such as a missing updated value. Otherwise it joins
     * the Jalali date from PlannerDateTime in the default zone with a 24-hour HH:mm time, both
     * passed through PersianDigits; Locale.US keeps the formatter on ASCII digits before
     * conversion.
     */
    private String formatTime(long value){if(value<=0) return ""; return PersianDigits.of(PlannerDateTime.jalali(value, TimeZone.getDefault()).toString())+"  "+PersianDigits.of(new SimpleDateFormat("HH:mm",Locale.US).format(new Date(value)));}
    /**
     * Flips the flag and refreshes updated, so the note re-sorts by the new time. If a put throws,
     * nothing is written and the list is not rebuilt.
     */
    private void togglePin(JSONObject o){try{o.put("pinned",!o.optBoolean("pinned",false)); o.put("updated",System.currentTimeMillis()); replace(o); showList();}catch(Exception ignored){}}
    /**
     * After confirmation, removes every stored note whose id equals the target's and redraws the
     * list.
     */
    private void delete(JSONObject target){new AlertDialog.Builder(this).setMessage("این یادداشت حذف شود؟").setNegativeButton("انصراف",null).setPositiveButton("حذف",(d,x)->{JSONArray a=items(this),b=new JSONArray(); for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i); if(o!=null&&!target.optString("id").equals(o.optString("id"))) b.put(o);} write(this,b); showList();}).show();}
    /**
     * Removes any entry with the same id, then appends the target. An id that is not yet stored
     * simply inserts it, which is how persist saves new notes. Storage order does not matter
     * because renderList sorts.
     */
    private void replace(JSONObject target){JSONArray a=items(this),b=new JSONArray(); for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i); if(o!=null&&!target.optString("id").equals(o.optString("id"))) b.put(o);} b.put(target); write(this,b);}

    /**
     * Picks the id and takes the initial snapshot before any view is built, so dirty() starts from
     * the stored values. A stored note lacking an id gets a new random id here. Save's click
     * listener is attached at the end of the method, once all fields it reads exist. The large
     * bottom padding keeps the last controls scrollable above the dock.
     */
    private void showEditor(JSONObject source){editing=source==null?UUID.randomUUID().toString():source.optString("id",UUID.randomUUID().toString());notePinned=source!=null&&source.optBoolean("pinned",false);noteColor=source==null?0xFFFFF7D6:source.optInt("color",0xFFFFF7D6);initialTitle=source==null?"":source.optString("title","");initialBody=source==null?"":source.optString("body","");initialPinned=notePinned;notePrivate=source!=null&&source.optBoolean("private",false);initialPrivate=notePrivate;initialColor=noteColor;initialInk=source==null||source.optJSONArray("ink")==null?"[]":source.optJSONArray("ink").toString();shell(source==null?"یادداشت جدید":"ویرایش یادداشت");LinearLayout header=new LinearLayout(this);header.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);header.setPadding(dp(10),dp(6),dp(10),dp(4));Button save=button("✓ ذخیره");header.addView(save,new LinearLayout.LayoutParams(0,dp(48),1));Button cancel=button("✕ لغو");cancel.setOnClickListener(v->requestCloseEditor());header.addView(cancel,new LinearLayout.LayoutParams(0,dp(48),1));Button pin=button(notePinned?"📌 سنجاق‌شده":"📌 سنجاق");pin.setOnClickListener(v->{notePinned=!notePinned;pin.setText(notePinned?"📌 سنجاق‌شده":"📌 سنجاق");});header.addView(pin,new LinearLayout.LayoutParams(0,dp(48),1));base.addView(header);CheckBox privateSwitch=new CheckBox(this);privateSwitch.setText("یادداشت خصوصی؛ عنوان و متن در فهرست پنهان باشد");privateSwitch.setTextColor(Ui.TEXT);privateSwitch.setTextSize(14f);privateSwitch.setChecked(notePrivate);privateSwitch.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);privateSwitch.setOnCheckedChangeListener((v,checked)->notePrivate=checked);LinearLayout.LayoutParams ps=new LinearLayout.LayoutParams(MATCH_PARENT,dp(48));ps.setMargins(dp(13),0,dp(13),dp(4));base.addView(privateSwitch,ps);ScrollView s=new ScrollView(this);s.setVerticalScrollBarEnabled(true);s.setScrollbarFadingEnabled(false);s.setFillViewport(false);LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(12),dp(6),dp(12),dp(110));s.addView(box);base.addView(s,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // The title card is handed to the palette so a swatch tap recolours it immediately.
        LinearLayout titleCard=new LinearLayout(this);titleCard.setOrientation(LinearLayout.VERTICAL);titleCard.setPadding(dp(12),dp(10),dp(12),dp(10));titleCard.setBackground(bg(noteColor,17,0xFFD9E2E8));box.addView(titleCard);
        title=new EditText(this); title.setSingleLine(true); title.setHint("عنوان یادداشت — الزامی");title.setTextSize(19f); title.setTypeface(Typeface.DEFAULT,Typeface.BOLD); title.setText(source==null?"":source.optString("title")); titleCard.addView(title);
        // While the body is touched, the enclosing ScrollView is asked not to intercept if the
        // body itself can scroll either way; the request is lifted on up or cancel. Returning
        // false lets the EditText still handle the touch for cursor and selection.
        body=new EditText(this); body.setHint("اینجا بنویسید..."); body.setGravity(Gravity.TOP|Gravity.RIGHT); body.setTextSize(16f); body.setText(source==null?"":source.optString("body"));body.setVerticalScrollBarEnabled(true);body.setMovementMethod(new ScrollingMovementMethod());body.setOnTouchListener((v,e)->{v.getParent().requestDisallowInterceptTouchEvent(body.canScrollVertically(-1)||body.canScrollVertically(1));if(e.getActionMasked()==MotionEvent.ACTION_UP||e.getActionMasked()==MotionEvent.ACTION_CANCEL)v.getParent().requestDisallowInterceptTouchEvent(false);return false;});
        titleCard.addView(body,new LinearLayout.LayoutParams(MATCH_PARENT,dp(270)));
        TextView colorTitle=text("رنگ برگه",13f,Ui.MUTED,true);colorTitle.setPadding(0,dp(8),0,dp(4));box.addView(colorTitle);box.addView(notePalette(titleCard));
        // Ink gets a fixed 760dp height with 26dp side margins. Because points are stored relative
        // to the view's size, changing these dimensions stretches existing drawings.
        TextView inkTitle=text("دست‌نویس و طراحی",14f,Ui.TEXT,true);inkTitle.setPadding(0,dp(12),0,dp(5));box.addView(inkTitle);LinearLayout tools=new LinearLayout(this);tools.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);box.addView(tools);Button pen=button("✎ قلم");Button eraser=button("پاک‌کن");Button undo=button("↶ واگرد");Button clear=button("پاک‌کردن");Button[] bs={pen,eraser,undo,clear};for(Button x:bs)tools.addView(x,new LinearLayout.LayoutParams(0,dp(46),1));ink=new Ink(this);ink.load(source==null?null:source.optJSONArray("ink"));LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(760));cp.setMargins(dp(26),0,dp(26),0);box.addView(ink,cp);
        // Undo and clear are enabled only while hasStrokes is true; Ink calls this after a stroke
        // starts or ends, after undo and clear, and on cancel.
        Runnable syncInkState=()->{boolean hasInk=ink.hasStrokes();undo.setEnabled(hasInk);clear.setEnabled(hasInk);};ink.setChangeListener(syncInkState);syncInkState.run();
        // Pen width is clamped to 1..12, and width or colour changes switch back from the eraser.
        // Save needs a non-blank trimmed title; otherwise it marks the field, focuses it, shows a
        // toast and stays in the editor. A valid save persists and returns to the list.
        LinearLayout options=new LinearLayout(this);options.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);box.addView(options);Button penColor=button("رنگ قلم");penColor.setOnClickListener(v->penColorPalette());options.addView(penColor,new LinearLayout.LayoutParams(0,dp(44),1));Button smaller=button("قلم باریک‌تر");smaller.setOnClickListener(v->ink.setWidth(Math.max(1,ink.penWidth-1)));options.addView(smaller,new LinearLayout.LayoutParams(0,dp(44),1));Button larger=button("قلم ضخیم‌تر");larger.setOnClickListener(v->ink.setWidth(Math.min(12,ink.penWidth+1)));options.addView(larger,new LinearLayout.LayoutParams(0,dp(44),1));pen.setOnClickListener(v->ink.erase=false);eraser.setOnClickListener(v->ink.erase=true);undo.setOnClickListener(v->ink.undo());clear.setOnClickListener(v->new AlertDialog.Builder(this).setMessage("دست‌نوشته این یادداشت پاک شود؟").setNegativeButton("انصراف",null).setPositiveButton("پاک‌کردن",(d,w)->ink.clear()).show());save.setEnabled(true);save.setOnClickListener(v->{if(title.getText().toString().trim().isEmpty()){title.setError("برای ذخیره، یک عنوان برای یادداشت وارد کنید");title.requestFocus();Toast.makeText(this,"عنوان یادداشت الزامی است",Toast.LENGTH_LONG).show();return;}persist();showList();});}

    /**
     * Eight fixed paper colours; only an exact match with noteColor gets the tick, so a stored
     * colour outside this set shows none. A tap updates noteColor and the card background and
     * moves the tick; nothing is stored until persist.
     */
    private View notePalette(LinearLayout target){int[] values={0xFFFFF7D6,0xFFFFE8E8,0xFFFFEDF6,0xFFEEE8FF,0xFFE8F1FF,0xFFE6F8F4,0xFFEDF7DF,0xFFF3F4F6};LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER);row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);TextView[] marks=new TextView[values.length];for(int i=0;i<values.length;i++){int value=values[i],index=i;TextView swatch=new TextView(this);marks[i]=swatch;swatch.setText(value==noteColor?"✓":"");swatch.setTextSize(20f);swatch.setGravity(Gravity.CENTER);swatch.setTextColor(0xFF203A63);swatch.setBackground(bg(value,12f,0xFFD5DDE5));swatch.setOnClickListener(v->{noteColor=value;target.setBackground(bg(value,17,0xFFD9E2E8));for(int m=0;m<marks.length;m++)marks[m].setText(m==index?"✓":"");});LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(42),dp(42));p.setMargins(dp(3),0,dp(3),0);row.addView(swatch,p);}return row;}

    /**
     * Shows eight pen colours in a four-column grid. The one-element array lets click handlers,
     * created before the dialog exists, dismiss it. Picking a colour also leaves eraser mode.
     */
    private void penColorPalette(){int[] colors={0xFF17665C,0xFF203A63,0xFF111827,0xFF2563EB,0xFF7C3AED,0xFFDC2626,0xFFEA580C,0xFF059669};GridLayout grid=new GridLayout(this);grid.setColumnCount(4);grid.setPadding(dp(12),dp(10),dp(12),dp(10));AlertDialog[] dialog=new AlertDialog[1];for(int i=0;i<colors.length;i++){int color=colors[i];Button b=new Button(this);b.setText(ink.penColor==color?"✓":"");b.setTextSize(22f);b.setTextColor(Color.WHITE);b.setBackground(bg(color,13f,0xFFD5DDE5));b.setOnClickListener(v->{ink.setColor(color);dialog[0].dismiss();});GridLayout.LayoutParams p=new GridLayout.LayoutParams();p.width=dp(64);p.height=dp(54);p.setMargins(dp(5),dp(5),dp(5),dp(5));grid.addView(b,p);}dialog[0]=new AlertDialog.Builder(this).setView(grid).setNegativeButton("بستن",null).create();dialog[0].show();}
    /**
     * Does nothing unless the editor views exist and the trimmed title is non-blank. A fresh
     * object is built each time, so only these eight keys are stored, with trimmed text and the
     * current time. Failures show a toast instead of returning to a half-saved state.
     */
    private void persist(){if(editing==null||title==null||body==null||ink==null) return; String t=title.getText().toString().trim(), b=body.getText().toString().trim(); JSONArray pages=ink.dump(); if(t.isEmpty())return; try{JSONObject o=new JSONObject(); o.put("id",editing); o.put("title",t); o.put("body",b); o.put("ink",pages); o.put("updated",System.currentTimeMillis()); o.put("pinned",notePinned); o.put("private",notePrivate); o.put("color",noteColor); replace(o);}catch(Exception ignored){Toast.makeText(this,"ذخیره یادداشت انجام نشد",Toast.LENGTH_LONG).show();}}
    @Override protected void onResume() { super.onResume(); BackDock.refresh(this); ScrollTopReset.top(this); }

    /**
     * Compares untrimmed text while persist trims, so edits to surrounding whitespace alone still
     * count as changes. Ink is compared by the JSON string of its strokes.
     */
    private boolean dirty() {
        return editing != null && title != null && body != null && ink != null && (
                !initialTitle.equals(title.getText().toString())
                        || !initialBody.equals(body.getText().toString())
                        || initialPinned != notePinned || initialPrivate != notePrivate
                        || initialColor != noteColor
                        || !initialInk.equals(ink.dump().toString()));
    }

    /**
     * Unchanged notes close at once. Otherwise a three-way dialog offers staying, discarding, or
     * saving; saving applies the same title check as the Save button.
     */
    private void requestCloseEditor() {
        if (editing == null) { showList(); return; }
        if (!dirty()) { showList(); return; }
        new AlertDialog.Builder(this).setTitle("تغییرات ذخیره نشده")
                .setMessage("این یادداشت تغییر کرده است. می‌خواهید قبل از بازگشت ذخیره شود؟")
                .setNegativeButton("انصراف", null)
                .setNeutralButton("بدون ذخیره", (d, w) -> showList())
                .setPositiveButton("ذخیره و بازگشت", (d, w) -> {
                    if (title.getText().toString().trim().isEmpty()) {
                        title.setError("برای ذخیره، یک عنوان برای یادداشت وارد کنید");
                        title.requestFocus();
                        Toast.makeText(this, "عنوان یادداشت الزامی است", Toast.LENGTH_LONG).show();
                        return;
                    }
                    persist(); showList();
                }).show();
    }
    /**
     * Returns false in list mode so BackDock handles back itself; in the editor it starts the
     * close flow and reports the event consumed.
     */
    @Override public boolean onDockBack() {
        if (editing == null) return false;
        requestCloseEditor(); return true;
    }
    /**
     * Shared target for gesture and legacy back: the editor close flow when a note is open,
     * BackDock otherwise.
     */
    private void handleNotebookBack() {
        if (editing != null) requestCloseEditor();
        else BackDock.handleBack(this);
    }
    @Override public void onBackPressed() { handleNotebookBack(); }

    // Strokes are stored as [color, width, [[x, y], ...]] with coordinates normalized to 0..1.
    private static final class Ink extends View {
        /**
         * Pen width is in dp and scaled when drawn. While erase is set, strokes are recorded as
         * white with width 24. current holds the in-progress stroke's points, which are not part
         * of paths until the finger lifts.
         */
        int penColor=0xFF17665C, penWidth=3; boolean erase; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); private JSONArray paths=new JSONArray(); private JSONArray current;
        private Runnable changeListener;
        /**
         * The white background lets white eraser strokes blend in; round caps and joins give
         * smooth lines and dots.
         */
        Ink(Context c){super(c);setBackgroundColor(Color.WHITE);paint.setStyle(Paint.Style.STROKE);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);}
        private void changed() {
            if (changeListener != null) changeListener.run();
        }
        /**
         * An in-progress pen stroke counts, so undo and clear enable as soon as drawing starts; an
         * in-progress eraser stroke does not.
         */
        boolean hasStrokes() { return paths.length() > 0 || current != null && !erase; }
        void setChangeListener(Runnable r) { changeListener = r; }
        /**
         * dump hands back the live paths array itself, and load keeps the given array; null loads
         * an empty canvas.
         */
        void setColor(int c){penColor=c;erase=false;} void setWidth(int w){penWidth=w;erase=false;} JSONArray dump(){return paths;} void load(JSONArray a){paths=a==null?new JSONArray():a;invalidate();}
        /**
         * Undo rebuilds paths without its last element; on an empty canvas the loop never runs and
         * it stays empty.
         */
        void clear(){paths=new JSONArray();invalidate();changed();} void undo(){JSONArray n=new JSONArray();for(int i=0;i<paths.length()-1;i++)n.put(paths.opt(i));paths=n;invalidate();changed();}
        /**
         * Divides by the view's size and clamps to 0..1; Math.max(1, …) avoids division by zero
         * before layout. E.g. x=540 on a 1080px-wide view stores 0.5. Each stroke keeps at most
         * 2500 points; later points are dropped.
         */
        private void point(JSONArray stroke,float x,float y){try{if(stroke.length()>=2500)return;JSONArray p=new JSONArray();p.put(Math.max(0f,Math.min(1f,x/Math.max(1,getWidth()))));p.put(Math.max(0f,Math.min(1f,y/Math.max(1,getHeight()))));stroke.put(p);}catch(Exception ignored){}}
        /**
         * Down stops the ScrollView from stealing the gesture and starts a new stroke. Move adds
         * batched historical points so fast strokes stay smooth. Up commits [colour, width,
         * points] only below 500 strokes, and never for an eraser stroke on an empty canvas.
         * Cancel discards the in-progress stroke.
         */
        @Override public boolean onTouchEvent(MotionEvent e){float x=e.getX(),y=e.getY();switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:getParent().requestDisallowInterceptTouchEvent(true);current=new JSONArray();point(current,x,y);invalidate();if(!erase)changed();return true;case MotionEvent.ACTION_MOVE:if(current!=null){for(int i=0;i<e.getHistorySize();i++)point(current,e.getHistoricalX(i),e.getHistoricalY(i));point(current,x,y);invalidate();}return true;case MotionEvent.ACTION_UP:if(current!=null){point(current,x,y);if(paths.length()<500&&!(erase&&paths.length()<=0)){JSONArray p=new JSONArray();p.put(erase?Color.WHITE:penColor);p.put(erase?24:penWidth);p.put(current);paths.put(p);changed();}current=null;invalidate();}getParent().requestDisallowInterceptTouchEvent(false);performClick();return true;case MotionEvent.ACTION_CANCEL:current=null;changed();getParent().requestDisallowInterceptTouchEvent(false);invalidate();return true;default:return true;}}
        /**
         * Overridden so the performClick call in onTouchEvent keeps click and accessibility
         * handling consistent with touch handling.
         */
        @Override public boolean performClick(){super.performClick();return true;}
        /**
         * Committed strokes are drawn first, then the in-progress stroke, styled exactly as it
         * will be stored on lift.
         */
        @Override protected void onDraw(Canvas c){super.onDraw(c);for(int i=0;i<paths.length();i++)draw(c,paths.optJSONArray(i));if(current!=null){JSONArray s=new JSONArray();s.put(erase?Color.WHITE:penColor);s.put(erase?24:penWidth);s.put(current);draw(c,s);}}
        /**
         * Scales stored fractions back to the current view size and multiplies width by density.
         * The first point moves then draws to a spot offset by 0.1px, so a single tap still
         * renders as a round dot. A missing colour falls back to the pen colour and a missing
         * width to 3.
         */
        private void draw(Canvas c,JSONArray s){if(s==null)return;JSONArray pts=s.optJSONArray(2);if(pts==null||pts.length()==0)return;paint.setColor(s.optInt(0,penColor));paint.setStrokeWidth(s.optInt(1,3)*getResources().getDisplayMetrics().density);Path p=new Path();for(int i=0;i<pts.length();i++){JSONArray pt=pts.optJSONArray(i);if(pt==null)continue;float x=(float)pt.optDouble(0)*getWidth(),y=(float)pt.optDouble(1)*getHeight();if(i==0){p.moveTo(x,y);x+=.1f;y+=.1f;}p.lineTo(x,y);}c.drawPath(p,paint);}
    }
}
