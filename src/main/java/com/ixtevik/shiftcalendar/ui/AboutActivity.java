/*
 * Builds an About screen entirely in code, with no XML layout. The screen is a scrolling
 * right-to-left column holding one card: a gradient header with the title, the installed version
 * and the launcher icon, then titled text sections, contact link buttons and optional store
 * buttons. Small helpers create and style views and attach them to the parent passed in, so
 * onCreate only has to call them in display order. Whether the store buttons appear depends on
 * AppUpdateManager queries about the selected update source, and a review for one source is
 * confirmed in a dialog first.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtevik.shiftcalendar.R;
import com.ixtevik.shiftcalendar.update.AppUpdateManager;
import com.ixtevik.shiftcalendar.update.UpdateSource;

public final class AboutActivity extends BaseActivity {
    /**
     * Target of the project link button; the detail text shown on that button is a separate
     * literal, so changing this does not change what the user reads.
     */
    private static final String GITHUB_URL = "https://github.com/exampledev/taghvim-shift";

    /**
     * Converts dp to pixels by multiplying by the display density and rounding, e.g. 16 at density
     * 2.75 gives 44.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private TextView label(String value, int sp, int color, boolean bold) {
        TextView text = new TextView(this); text.setText(value); text.setTextSize(sp); text.setTextColor(color);
        text.setGravity(Gravity.RIGHT); text.setTextDirection(View.TEXT_DIRECTION_RTL);
        if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return text;
    }

    /**
     * Adds a vertical container with a rounded, bordered background and an 11dp bottom margin to
     * the parent, and returns it so the caller can fill it; onCreate replaces the padding set
     * here.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(16));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Ui.CARD);
        bg.setCornerRadius(dp(17)); bg.setStroke(dp(1), Ui.BORDER); card.setBackground(bg);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.setMargins(0, 0, 0, dp(11)); parent.addView(card, p); return card;
    }

    /**
     * Adds a block with a title row (a narrow coloured marker and a bold heading) and a muted
     * body. A 1dp divider then goes into the parent after the block, not inside it, so each
     * section is followed by a separator line.
     */
    private void section(LinearLayout parent, String title, String body) {
        LinearLayout block = new LinearLayout(this); block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(dp(8), dp(12), dp(8), dp(10));
        parent.addView(block, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        // With RTL direction the first child, the marker, sits at the right edge before the
        // heading.
        titleRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        View marker = new View(this);
        GradientDrawable markerBg = new GradientDrawable(); markerBg.setColor(Ui.SECONDARY);
        markerBg.setCornerRadius(dp(3)); marker.setBackground(markerBg);
        LinearLayout.LayoutParams markerParams = new LinearLayout.LayoutParams(dp(4), dp(24));
        markerParams.setMargins(0, 0, dp(10), 0); titleRow.addView(marker, markerParams);
        TextView heading = label(title, 16, Ui.TEXT, true);
        // Zero width with weight 1 lets the heading take all row width left after the marker.
        titleRow.addView(heading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        block.addView(titleRow);
        // Line spacing adds 3dp on top of a 1.12 multiplier.
        TextView text = label(body, 14, Ui.MUTED, false); text.setLineSpacing(dp(3), 1.12f);
        text.setPadding(dp(2), dp(7), dp(14), dp(3)); block.addView(text);
        View divider = new View(this); divider.setBackgroundColor(Ui.BORDER);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1));
        p.setMargins(dp(8), dp(5), dp(8), 0); parent.addView(divider, p);
    }

    /**
     * The mail flag picks ACTION_SENDTO for mailto URIs and ACTION_VIEW for web pages, and picks
     * the matching toast text. Any exception from startActivity, such as no app handling the
     * intent, is caught and shown as a long toast instead of crashing.
     */
    private void open(String url, boolean mail) {
        try { startActivity(new Intent(mail ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { Toast.makeText(this, mail ? "برنامه ایمیل در دستگاه در دسترس نیست" : "باز کردن پیوند ممکن نشد", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Adds a full-width 62dp button showing title and detail on two lines. Its content description
     * joins them with a comma so a screen reader reads one phrase. A click passes the captured url
     * and mail flag to open.
     */
    private void link(LinearLayout parent, String title, String detail, String url, boolean mail) {
        Button b = new Button(this); b.setText(title + "\n" + detail); b.setAllCaps(false);
        b.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); b.setTextDirection(View.TEXT_DIRECTION_RTL);
        b.setTextSize(13.5f); b.setTextColor(Ui.PRIMARY); b.setPadding(dp(13), 0, dp(13), 0);
        b.setMinHeight(0);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Ui.SURFACE_ALT);
        bg.setCornerRadius(dp(12)); bg.setStroke(dp(1), Ui.BORDER);
        // The tint list is cleared before the custom background is set so a theme tint is not
        // drawn over the rounded drawable.
        b.setBackgroundTintList(null); b.setBackground(bg);
        b.setContentDescription(title + "، " + detail); b.setOnClickListener(v -> open(url, mail));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, dp(62));
        p.setMargins(dp(4), dp(4), dp(4), 0); parent.addView(b, p);
    }

    /**
     * Gives store buttons the same rounded look as the link buttons but with centred single-line
     * text; the caller sets the text and click listener.
     */
    private void styleStoreAction(Button b) {
        b.setTextColor(Ui.PRIMARY); b.setTextSize(14f);
        b.setGravity(Gravity.CENTER); b.setPadding(dp(10), 0, dp(10), 0);
        b.setAllCaps(false); b.setMinHeight(0); b.setBackgroundTintList(null);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Ui.SURFACE_ALT);
        bg.setCornerRadius(dp(12)); bg.setStroke(dp(1), Ui.BORDER); b.setBackground(bg);
    }


    /**
     * Only a failed attempt produces feedback, using the message returned by AppUpdateManager.
     */
    private void openReviewNow() {
        AppUpdateManager.OpenResult result = AppUpdateManager.openReview(this);
        if (!result.opened) Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
    }

    /**
     * When the selected source is MYKET, the store page opens only from the dialog's positive
     * button; the negative button has a null listener and just dismisses. The return stops the
     * page from also opening at once. Other sources open without asking.
     */
    private void requestReview() {
        if (AppUpdateManager.selectedSource(this) == UpdateSource.MYKET) {
            new AlertDialog.Builder(this)
                    .setTitle("ثبت نظر در مایکت")
                    .setMessage("مایلید صفحه ثبت نظر و امتیاز تقویم شیفت در مایکت باز شود؟")
                    .setPositiveButton("ادامه", (dialog, which) -> openReviewNow())
                    .setNegativeButton("انصراف", null)
                    .show();
            return;
        }
        openReviewNow();
    }

    @Override protected void onCreate(Bundle state) {
        // The scroll view gets zero height with weight 1 so it fills the root's full height.
        super.onCreate(state); LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackgroundColor(Ui.SURFACE);
        // With fillViewport off, the content keeps its own height instead of being stretched to
        // the screen.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); content.setPadding(dp(13), dp(8), dp(13), dp(14));
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        // The card's padding from card() is replaced here, and elevation adds a shadow.
        LinearLayout about = card(content); about.setPadding(dp(12), dp(11), dp(12), dp(14));
        about.setElevation(dp(2)); about.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        FrameLayout header = new FrameLayout(this);
        header.setPadding(dp(16), 0, dp(16), 0);
        GradientDrawable headerBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { Ui.PRIMARY, Ui.PRIMARY_DARK });
        headerBg.setCornerRadius(dp(15)); header.setBackground(headerBg);
        LinearLayout headerText = new LinearLayout(this);
        headerText.setOrientation(LinearLayout.VERTICAL);
        headerText.setGravity(Gravity.CENTER);
        // The 72dp side padding leaves room for the 64dp logo pinned at the right, so the centred
        // text does not run under it. It is applied on both sides to keep the text centred in the
        // header.
        headerText.setPadding(dp(72), 0, dp(72), 0);
        header.addView(headerText, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        TextView title = label("تقویم شیفت", 21, 0xFFFFFFFF, true); title.setGravity(Gravity.CENTER);
        title.setMaxLines(1);
        // Autosizing exists from API 26 and shrinks the one-line title from 21 to 16 sp in 1 sp
        // steps. On older versions the title stays at 21 sp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            title.setAutoSizeTextTypeUniformWithConfiguration(16, 21, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        headerText.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // If the package lookup throws, version stays empty and the label shows only its prefix.
        String version = "";
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception ignored) {}
        TextView versionText = label("نسخه " + version, 13, 0xFFE3EFF9, false);
        versionText.setGravity(Gravity.CENTER);
        versionText.setPadding(0, dp(4), 0, 0);
        headerText.addView(versionText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("آیکن تقویم شیفت");
        header.addView(logo, new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        about.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(90)));

        // Sections are shown in the order of these calls, each followed by its divider.
        section(about, "تقویم شیفت چیست؟", "تقویم شیفت EXAMPLEDEV برای برنامه‌ریزی شیفت‌های کاری، ثبت کارکرد و مدیریت کارهای شخصی طراحی شده است. تقویم شمسی، برنامه کاری و مناسبت‌ها در یک محیط در دسترس‌اند.");
        section(about, "تقویم و مناسبت‌ها", "مشاهده تقویم ماهانه و روزانه، جابه‌جایی میان ماه‌ها، مناسبت‌ها و تعطیلات، انتخاب روز و دسترسی سریع به اطلاعات و برنامه همان روز. بانک مناسبت‌ها به‌صورت مستقل به‌روزرسانی می‌شود.");
        section(about, "شیفت‌ها و الگوهای کاری", "ساخت و ویرایش الگوهای چرخشی کار، تنظیم انواع شیفت، ساعت و رنگ هر شیفت، نمایش تقویم چهارشیفت و مشاهده برنامه کار در روزهای آینده. برای محل‌های کار مختلف می‌توانید الگوهای مجزا داشته باشید.");
        section(about, "کارکرد و ثبت وضعیت روزانه", "ثبت و مرور وضعیت روزهای کاری، استراحت، مرخصی، جابه‌جایی شیفت، اضافه‌کاری و تعطیل‌کاری، همراه با نمای کارکرد برای پیگیری سوابق کاری.");
        section(about, "کارها و برنامه‌ریزی شخصی", "ساخت و پیگیری فهرست کارها و ثبت رویدادها و برنامه‌های شخصی در کنار تقویم کاری، با امکان مراجعه و ویرایش اطلاعات ثبت‌شده.");
        section(about, "یادآوری‌ها و اعلان‌ها", "تنظیم یادآوری شیفت و رویدادهای شخصی، انتخاب صدای اعلان و مدیریت تنظیمات یادآوری. اجرای به‌موقع اعلان‌ها به مجوزها و تنظیمات دستگاه وابسته است.");
        section(about, "یادداشت و دست‌نویسی", "دفترچه یادداشت برای نوشتن متن و ثبت دست‌نویس با لمس صفحه یا قلم؛ مناسب ثبت نکته‌ها و اطلاعات روزمره.");
        section(about, "ابزارهای کاربردی", "محاسبه شیفت در بازه دلخواه، تهیه خروجی استاندارد تقویم با فرمت ICS و اشتراک خلاصه برنامه شیفت‌های ۳۰ روز آینده.");
        section(about, "تنظیمات و شخصی‌سازی", "مدیریت شیفت‌ها و الگوها، رنگ‌بندی و تنظیمات نمایش، تنظیم اعلان‌ها و انتخاب صفحه شروع برنامه بر اساس نیاز شخصی.");
        section(about, "حریم خصوصی و نسخه پشتیبان", "یادداشت‌ها و ثبت‌های شخصی در حافظه اختصاصی اپلیکیشن نگهداری می‌شوند. پشتیبان‌گیری و بازیابی از بخش تنظیمات در دسترس است. حذف داده‌های برنامه بدون نسخه پشتیبان ممکن است اطلاعات ذخیره‌شده را از بین ببرد.");
        section(about, "اعلان‌ها و دسترسی‌ها", "اجرای یادآورهای شیفت و شخصی به مجوزها و تنظیمات اعلان اندروید وابسته است.");

        // The contact section is followed by a caption and four link buttons; only the last uses
        // the mail path in open.
        section(about, "راه‌های ارتباطی EXAMPLEDEV", "راه‌های رسمی ارتباط و پیگیری اطلاعات برنامه");
        TextView contactText = label("وب‌سایت، گیت‌هاب و ایمیل پشتیبانی اپلیکیشن", 13, Ui.MUTED, false);
        contactText.setPadding(0, dp(6), 0, dp(7)); about.addView(contactText);
        link(about, "وب‌سایت رسمی", "exampledev.example", "https://exampledev.example/", false);
        link(about, "سیاست حفظ حریم خصوصی", "اطلاعات حریم خصوصی تقویم شیفت", "https://exampledev.example/apps/taghvim-shift/privacy-policy/", false);
        link(about, "GitHub پروژه", "github.com/exampledev/taghvim-shift", GITHUB_URL, false);
        link(about, "ایمیل پشتیبانی", "dev@exampledev.example", "mailto:dev@exampledev.example?subject=EXAMPLEDEV%20Taghvim%20Shift%20Support", true);

        // Review counts as available when AppUpdateManager reports support, or whenever the GALAXY
        // source is selected, even without that support.
        boolean canReview = AppUpdateManager.supportsReview(this) || AppUpdateManager.selectedSource(this) == UpdateSource.GALAXY;
        // The store block appears if either action is available, and each of its buttons is then
        // added on its own condition.
        if (canReview || AppUpdateManager.supportsDeveloperPage(this)) {
            // The store label is used in the section heading and in both button texts.
            String storeName = AppUpdateManager.activeStoreLabel(this);
            section(about, storeName, "دسترسی به صفحه برنامه و دیگر محصولات EXAMPLEDEV");
            TextView storeText = label("نظر شما به بهتر شدن تقویم شیفت کمک می‌کند.", 13, Ui.MUTED, false);
            storeText.setPadding(0, dp(6), 0, dp(7)); about.addView(storeText);
            if (canReview) {
                Button review = new Button(this);
                review.setText("ثبت نظر و امتیاز در " + storeName);
                review.setAllCaps(false);
                styleStoreAction(review);
                review.setOnClickListener(v -> requestReview());
                about.addView(review, new LinearLayout.LayoutParams(MATCH_PARENT, dp(58)));
            }
            if (AppUpdateManager.supportsDeveloperPage(this)) {
                Button devPage = new Button(this);
                devPage.setText("سایر برنامه‌های EXAMPLEDEV در " + storeName);
                devPage.setAllCaps(false);
                styleStoreAction(devPage);
                // Same flow as openReviewNow but for the developer page, with no confirmation for
                // any source.
                devPage.setOnClickListener(v -> {
                    AppUpdateManager.OpenResult result = AppUpdateManager.openDeveloperPage(this);
                    if (!result.opened) Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
                });
                about.addView(devPage, new LinearLayout.LayoutParams(MATCH_PARENT, dp(58)));
            }
        }

        TextView copyright = label("© EXAMPLEDEV", 13, Ui.MUTED, true);
        copyright.setGravity(Gravity.CENTER); copyright.setPadding(0, dp(18), 0, dp(4));
        about.addView(copyright);
        // The view tree is attached only after it is fully built.
        setContentView(root);
    }

    /**
     * Back presses go to BackDock.handleBack, and super.onBackPressed is not called.
     */
    @Override public void onBackPressed() { BackDock.handleBack(this); }
}
