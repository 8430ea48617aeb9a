/*
 * Builds a right-to-left settings screen in code, as six sections of rows. Each row either opens
 * another activity of this package by class name or runs a HubGeneral action. Two options, the
 * start screen and the lunch-hour exclusion, are written straight to the general preferences file.
 * Scroll position and theme survive the lifecycle: onCreate builds with any saved offset, and
 * onResume rebuilds when the theme key has changed and refreshes the reminder indicator. onResume
 * also jumps to the top after a fresh start or a relaunch that carries the reset extra.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtevik.shiftcalendar.data.Prefs;
import com.ixtevik.shiftcalendar.data.StorageIdentity;

/** Settings page grouping the general app options into sections. */
public final class GeneralSettingsActivity extends BaseActivity {
    /**
     * Intent flag checked in onNewIntent; when true, the next onResume scrolls the page back to
     * the top.
     */
    static final String EXTRA_RESET_SCROLL = "ixtevik_reset_settings_scroll";

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A null bundle means a fresh start rather than a recreation, so only a fresh start resets
        // the scroll; a recreated instance restores its saved offset instead.
        resetScrollOnResume = saved == null;
        buildSettingsUi(saved == null ? 0 : saved.getInt(STATE_SCROLL_Y, 0));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the relaunching intent, not the
        // first one.
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra(EXTRA_RESET_SCROLL, false)) {
            resetScrollOnResume = true;
        }
    }

    /**
     * Replaces the whole content view on every call and records the theme key it was drawn with,
     * so onResume can detect a theme change and call this again.
     */
    private void buildSettingsUi(int scrollY) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        page.setBackgroundColor(Ui.SURFACE);
        // The scroll view is kept in a field so onSaveInstanceState and the rebuild in onResume
        // can read its current offset.
        ScrollView scroll = new ScrollView(this); settingsScroll = scroll; scroll.setFillViewport(false); scroll.setClipToPadding(false);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), 0, dp(16), dp(28));
        scroll.addView(content);
        // Zero height with weight 1 makes the scroll view take all remaining height of the page.
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        addShiftSection(content); addDisplaySection(content); addCalendarSection(content);
        addWorkSection(content); addDataSection(content); addUpdateSupportSection(content);
        setContentView(page);
        renderedThemeKey = AppTheme.currentKey(this);
        // The scroll is posted because the content has no measured height before layout, and an
        // earlier scrollTo would be clamped to 0.
        if (scrollY > 0) scroll.post(() -> scroll.scrollTo(0, scrollY));
    }

    private void addShiftSection(LinearLayout c) { LinearLayout s = section(c, "شیفت و برنامه کاری");
        // String targets go through open(), which prefixes the ui package, so each name must match
        // a declared activity class there.
        action(s, "الگوهای کاری", "انتخاب، ساخت، ویرایش و حذف الگوی کاری", "SettingsActivity"); divider(s);
        action(s, "مشخصات شیفت‌ها", "عنوان، ساعت و رنگ شیفت‌های اصلی و سفارشی", "ShiftTypesActivity"); divider(s);
        reminderAction(s); divider(s);
        action(s, "همکاران", "دفترچه همکاران و ارتباط سریع", "ColleaguesActivity"); }

    private void addDisplaySection(LinearLayout c) { LinearLayout s = section(c, "نمایش و شروع برنامه");
        LinearLayout startRow = new LinearLayout(this); startRow.setOrientation(LinearLayout.VERTICAL); startRow.setPadding(dp(14), dp(10), dp(14), dp(8));
        TextView label = text("صفحه شروع برنامه", 16, Ui.TEXT, true); startRow.addView(label);
        Spinner startScreen = new Spinner(this); String[] labels={"تقویم ماهانه","همه امکانات","تقویم چهارشیفت","کارکرد","تنظیمات"}, values={"calendar","features","four_shift","cardex","settings"}; startScreen.setAdapter(FancyDialogs.spinner(this, labels));
        // labels and values are parallel arrays, so a row index means the same thing in both. An
        // unknown stored value leaves index 0 (monthly calendar), and a stored "graphic" selects
        // index 4, the settings entry. setSelection passes false, so there is no animation.
        String persistedDefault=prefs().getString("default_screen","calendar"); int selected=0; for(int i=0;i<values.length;i++) if(values[i].equals(persistedDefault)||("graphic".equals(persistedDefault)&&"settings".equals(values[i]))) selected=i; startScreen.setSelection(selected,false);
        // Writes only when the chosen value differs from the stored one, so a callback that
        // repeats the current selection causes no redundant write.
        startScreen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?> p,View v,int i,long id){if(!values[i].equals(prefs().getString("default_screen","calendar"))) prefs().edit().putString("default_screen",values[i]).apply();}@Override public void onNothingSelected(AdapterView<?> p){}});
        startRow.addView(startScreen,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(52))); s.addView(startRow); divider(s);
        action(s, "تم برنامه", "تغییر هماهنگ رنگ رابط با حفظ خوانایی", "ThemeSettingsActivity"); divider(s);
        action(s, "ویجت صفحه اصلی", "انتخاب رنگ و افزودن ویجت", "WidgetSettingsActivity"); }

    private void addCalendarSection(LinearLayout c) { LinearLayout s = section(c, "تقویم و مناسبت‌ها");
        action(s, "تنظیم دستی تاریخ قمری", "پیش‌نمایش اصلاح تاریخ؛ تغییر فقط با ذخیره اعمال می‌شود", () -> HubGeneral.openHijri(this)); divider(s);
        action(s, "مناسبت‌های شخصی", "افزودن، حذف و علامت‌گذاری روز تعطیل", () -> HubGeneral.openPersonalEvents(this)); }

    private void addWorkSection(LinearLayout c) { LinearLayout s = section(c, "محاسبه کارکرد");
        Switch lunch = new Switch(this); lunch.setText("کسر بازه ۱۲ تا ۱۳ از استراحت و مرخصی"); lunch.setTextSize(14); lunch.setMinHeight(dp(56));
        // The first matching state set wins: checked gives SECONDARY, and the empty set matches
        // every other state, giving MUTED.
        lunch.setThumbTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[0]}, new int[]{Ui.SECONDARY, Ui.MUTED}));
        lunch.setTextColor(Ui.TEXT); lunch.setPadding(dp(14), dp(8), dp(14), dp(8)); lunch.setChecked(prefs().getBoolean("exclude_lunch_hour", false));
        // Each toggle is saved at once; apply() writes to disk asynchronously.
        lunch.setOnCheckedChangeListener((v,checked) -> prefs().edit().putBoolean("exclude_lunch_hour", checked).apply());
        s.addView(lunch, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); }

    private void addDataSection(LinearLayout c) { LinearLayout s = section(c, "داده و پشتیبان‌گیری");
        action(s, "ساخت فایل پشتیبان", "ذخیره اطلاعات برنامه در یک فایل", () -> HubGeneral.createBackup(this)); divider(s);
        action(s, "بازیابی فایل پشتیبان", "بازیابی اطلاعات از فایل پس از تأیید نهایی", () -> HubGeneral.restoreBackup(this)); }

    private void addUpdateSupportSection(LinearLayout c) { LinearLayout s = section(c, "به‌روزرسانی و پشتیبانی");
        action(s, "مرکز به‌روزرسانی", "نسخه برنامه، منبع دریافت و بانک مناسبت‌ها", "UpdateCenterActivity"); divider(s);
        action(s, "درباره برنامه", "نسخه، حریم خصوصی و راه‌های ارتباطی IXTEVIK", "AboutActivity"); divider(s);
        action(s, "ارتباط با توسعه‌دهنده", "دیدگاه‌ها و پیشنهادهای خود را برای بهبود نسخه‌های آینده با ما در میان بگذارید.", this::feedback); }

    /**
     * Unlike other rows, which take their kind from SettingsFeaturesUi.kind, this row passes kind
     * 1 and is kept in a field so its active indicator can be updated after returning from the
     * reminder screen.
     */
    private void reminderAction(LinearLayout parent) { reminderRow=SettingsFeaturesUi.row(this,parent,"یادآوری شروع شیفت","زمان اعلان، مجوزها و صدای هشدار",1,()->open("ReminderSettingsActivity")); refreshReminderIndicator(); }
    private void refreshReminderIndicator(){ if(reminderRow!=null) reminderRow.active(Prefs.reminderEnabled(this)); }

    /**
     * dp rounds a scaled value: at density 2.75, dp(16) = round(44.0) = 44 px. All preference
     * reads and writes here use the private general preferences file.
     */
    private LinearLayout section(LinearLayout c,String title){return SettingsFeaturesUi.section(this,c,title);} private void divider(LinearLayout c){SettingsFeaturesUi.divider(this,c);} private void action(LinearLayout c,String t,String s,String a){action(c,t,s,()->open(a));} private void action(LinearLayout c,String t,String s,Runnable a){SettingsFeaturesUi.row(this,c,t,s,SettingsFeaturesUi.kind(t),a);} private void open(String a){startActivity(new Intent().setClassName(this,"com.ixtevik.shiftcalendar.ui."+a));} private GradientDrawable rounded(int color,float r){GradientDrawable g=new GradientDrawable();g.setColor(color);g.setCornerRadius(dp(r));return g;} private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);} private TextView text(String s,float sp,int color,boolean bold){TextView v=new TextView(this);v.setText(s);v.setTextSize(sp);v.setTextColor(color);v.setGravity(android.view.Gravity.RIGHT);if(bold)v.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return v;} private SharedPreferences prefs(){return getSharedPreferences(StorageIdentity.GENERAL_PREFS,MODE_PRIVATE);}
    /**
     * ACTION_SENDTO with a mailto URI targets only email apps. If none is installed, startActivity
     * throws, and the user gets a long toast instead.
     */
    private void feedback(){ Intent email=new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:dev@shiftcalendar.example")); email.putExtra(Intent.EXTRA_SUBJECT,"IXTEVIK Taghvim Shift — Feedback"); try{startActivity(email);}catch(Exception e){Toast.makeText(this,"برنامه ایمیل در گوشی پیدا نشد",Toast.LENGTH_LONG).show();} }
    private static final String STATE_SCROLL_Y = "settings_scroll_y";
    private SettingsFeaturesUi.Row reminderRow;
    private ScrollView settingsScroll; private String renderedThemeKey;

    /**
     * The offset is stored before super so it is part of the saved state; onCreate reads it back
     * under the same key.
     */
    @Override protected void onSaveInstanceState(Bundle out) { if (settingsScroll != null) out.putInt(STATE_SCROLL_Y, settingsScroll.getScrollY()); super.onSaveInstanceState(out); }
    /**
     * Rebuilding keeps the current scroll offset, and the reminder indicator is refreshed on every
     * resume because reminders may have been toggled on another screen.
     */
    @Override protected void onResume() { super.onResume(); if (SettingsThemeRefresh.needsRepaint(renderedThemeKey, AppTheme.currentKey(this))) buildSettingsUi(settingsScroll == null ? 0 : settingsScroll.getScrollY()); refreshReminderIndicator();
        // Scroll to the top only on a fresh start or when the reset extra was
        // delivered; otherwise the current scroll position is kept.
        if (resetScrollOnResume) { ScrollTopReset.top(this); resetScrollOnResume = false; }
    }
    /**
     * Set by onCreate on a fresh start or by onNewIntent, and cleared right after the one
     * top-reset in onResume.
     */
    private boolean resetScrollOnResume;
    /**
     * When HubGeneral reports the result as handled, the base class is not called.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { if (HubGeneral.result(this, request, result, data)) return; super.onActivityResult(request, result, data); }
}
