/*
 * Builds the theme settings screen entirely in code, with one card per key in `AppTheme.KEYS`.
 * Each card is painted with its own theme's palette, so every preview looks the same whichever
 * theme is active. `buildUi` rebuilds the whole tree from `AppTheme.currentKey` each time. A card
 * tap saves the key through `AppTheme.set` and calls `buildUi` again with the current scroll
 * offset, which `themeScroll` exposes by always pointing at the most recently built scroll view.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Theme picker showing one preview card per theme; tapping a card applies the
 * theme and rebuilds the screen at the same scroll position.
 */
public final class ThemeSettingsActivity extends BaseActivity {
 /**
  * Replaced on every rebuild, so the click handler reads the offset of the screen currently on
  * display.
  */
 private ScrollView themeScroll;
 private boolean previewWarmupScheduled;

 /**
  * Rounds to the nearest pixel, so 13.5 at density 3 gives 40.5, which rounds to 41.
  */
 private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}

 private TextView tv(String s,float size,int color,boolean bold){
  TextView v=new TextView(this);v.setText(s);v.setTextSize(size);v.setTextColor(color);
  v.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);v.setTextDirection(View.TEXT_DIRECTION_RTL);
  if(bold)v.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
  return v;
 }

 private GradientDrawable shape(int color,int stroke,int radius){
  GradientDrawable gd=new GradientDrawable();gd.setColor(color);gd.setCornerRadius(dp(radius));
  // A stroke color of 0 means no border; any other stroke is always 1dp wide.
  if(stroke!=0)gd.setStroke(dp(1),stroke);return gd;
 }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An offset of 0 means there is no scroll position to restore.
        buildUi(0);
    }

 private void buildUi(int restoreScrollY){
  LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Ui.SURFACE);

  ScrollView scroll=new ScrollView(this);themeScroll=scroll;scroll.setClipToPadding(false);
  LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);
  body.setPadding(dp(16),dp(14),dp(16),dp(28));scroll.addView(body);
  body.addView(tv("تم برنامه",22,Ui.TEXT,true));
  TextView hint=tv("هر تم با رنگ‌های هماهنگ و خوانایی کنترل‌شده طراحی شده است. تغییر تم بلافاصله روی رابط برنامه اعمال می‌شود.",13.5f,Ui.MUTED,false);hint.setLineSpacing(dp(2),1.12f);
  body.addView(hint,margins(0,5,0,12));

  String current=AppTheme.currentKey(this);
  // Cards follow the order of `AppTheme.KEYS`, and only the key equal to the stored one is drawn
  // as selected.
  for(String key:AppTheme.KEYS)body.addView(themeCard(key,key.equals(current)),margins(0,0,0,10));

  TextView note=tv("رنگ وضعیت‌های مهم مثل تعطیلی، مرخصی و اضافه‌کاری برای جلوگیری از ابهام مستقل از تم باقی می‌ماند.",12.5f,Ui.MUTED,false);note.setLineSpacing(dp(2),1.1f);
  body.addView(note,margins(4,5,4,0));

  // Zero height with weight 1 makes the scroll view fill the remaining height. `setContentView`
  // replaces any tree from an earlier build.
  root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));setContentView(root);
  // Posted to the new scroll view so the scroll runs after the content just set, not before it
  // exists.
  if(restoreScrollY>0)scroll.post(()->scroll.scrollTo(0,restoreScrollY));
 }

 private LinearLayout themeCard(String key,boolean selected){
  AppTheme.Palette p=AppTheme.palette(key);
  LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(dp(14),dp(13),dp(14),dp(13));
  // The selected card is outlined in its palette's secondary color; the others use the border
  // color.
  card.setBackground(shape(p.card,selected?p.secondary:p.border,16));
  card.setElevation(selected?dp(3):dp(1));
  card.setClickable(true);card.setFocusable(true);

  // Right-to-left order puts the theme name on the right and the state label on the left.
  LinearLayout header=new LinearLayout(this);header.setOrientation(LinearLayout.HORIZONTAL);header.setGravity(Gravity.CENTER_VERTICAL);header.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
  TextView name=tv(p.label,16,p.text,true);header.addView(name,new LinearLayout.LayoutParams(0,dp(38),1));
  TextView state=tv(selected?"✓ انتخاب شده":"انتخاب",12.5f,selected?p.secondary:p.muted,selected);state.setGravity(Gravity.CENTER);
  header.addView(state,new LinearLayout.LayoutParams(dp(92),dp(38)));card.addView(header);

  // Forced left-to-right so the swatches always run primary, secondary, accent, surfaceAlt from
  // left to right.
  LinearLayout palette=new LinearLayout(this);palette.setOrientation(LinearLayout.HORIZONTAL);palette.setGravity(Gravity.CENTER);palette.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
  int[] colors={p.primary,p.secondary,p.accent,p.surfaceAlt};
  // Zero width with weight 1 gives the four swatches equal shares of the row.
  for(int c:colors){View dot=new View(this);dot.setBackground(shape(c,0,9));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(34),1);lp.setMargins(dp(3),0,dp(3),0);palette.addView(dot,lp);}
  card.addView(palette,margins(0,3,0,8));

  LinearLayout sample=new LinearLayout(this);sample.setOrientation(LinearLayout.VERTICAL);sample.setPadding(dp(10),dp(8),dp(10),dp(8));sample.setBackground(shape(p.surface,p.border,11));
  TextView title=tv("نمونه متن اصلی",13.5f,p.text,true);TextView body=tv("متن توضیحی با کنتراست کنترل‌شده",12,p.muted,false);sample.addView(title);sample.addView(body);card.addView(sample);
  card.setContentDescription("تم "+p.label+(selected?"، انتخاب شده":""));

  card.setOnClickListener(v->{
   // Tapping the active theme does nothing, which avoids a pointless rebuild.
   if(key.equals(AppTheme.currentKey(this)))return;
   // The offset is read before `buildUi` swaps in a new scroll view.
   int y=themeScroll==null?0:themeScroll.getScrollY();
   // Saving first makes the rebuilt screen read the new key and move the check mark to this card.
   AppTheme.set(this,key);buildUi(y);
  });
  return card;
 }

 /**
  * Takes margins in dp and always fills the parent's width.
  */
 private LinearLayout.LayoutParams margins(int left,int top,int right,int bottom){
  LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);lp.setMargins(dp(left),dp(top),dp(right),dp(bottom));return lp;
 }
}
