/*
 * onCreate builds a form with fields for company, team and pattern and a button for the start
 * date; the picker updates the start field, and showStart copies it onto the button. save reads
 * these fields, rejects empty names or unknown codes with a toast, stores the plan and makes it
 * active, marks onboarding complete, then starts LaunchActivity and finishes without animations.
 * The back handler closes the task instead of returning to a page behind.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.core.PersianDate;
import com.ixtevik.shiftcalendar.core.ShiftEngine;
import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.Prefs;
import com.ixtevik.shiftcalendar.data.ShiftPlan;

import java.util.ArrayList;
import java.util.List;

/**
 * First launch: creates the first work pattern, makes it active, ends onboarding and hands over
 * to LaunchActivity, which then opens the start screen.
 */
public final class FirstRunActivity extends BaseActivity implements BackDock.LocalBackHandler {
    private EditText company, team, pattern;
    private Button startButton;
    /** The day on which the pattern's first code falls. */
    private PersianDate start = PersianDate.todayTehran();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.SURFACE);
        root.addView(Ui.toolbar(this, "شروع کار با تقویم شیفت", false));
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        content.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 24));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        LinearLayout card = Ui.card(this);
        card.addView(Ui.eyebrow(this, "الگوی کاری اول"));
        card.addView(Ui.title(this, "برنامه شیفت خود را بسازید", 18), Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 4, 0, 6));
        card.addView(Ui.text(this, "نام شرکت و گروه، ترتیب شیفت‌ها و روزی را که این ترتیب از آن شروع می‌شود وارد کنید. بعداً از تنظیمات می‌توانید الگوها را تغییر دهید.", 13.5f, Ui.MUTED));
        company = field(card, "نام شرکت", "مثلاً پالایشگاه");
        team = field(card, "نام گروه", "مثلاً A");
        pattern = field(card, "ترتیب شیفت‌ها", "D,D,E,E,N,N,O,O");
        // The field starts with an eight-day sample pattern that the user can edit instead of
        // typing from nothing.
        pattern.setText("D,D,E,E,N,N,O,O");
        // Left-to-right direction keeps the Latin codes and commas in typed order inside the
        // right-to-left layout.
        pattern.setTextDirection(View.TEXT_DIRECTION_LTR);
        card.addView(Ui.text(this, "D روزکار، E عصرکار، N شبکار، O استراحت؛ کدهای مجاز: " + TextUtils.join("، ", ShiftExtras.visibleCodes(this)) + "؛ با ویرگول جدا کنید.", 12.5f, Ui.MUTED), Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 4, 0, 0));
        card.addView(label("روز شروع ترتیب"), Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 12, 0, 4));
        startButton = Ui.tonalButton(this, "");
        startButton.setOnClickListener(v -> PersianDatePicker.show(this, start, picked -> { start = picked; showStart(); }));
        card.addView(startButton, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 48)));
        // This must run after startButton is created, because showStart writes the date onto it.
        showStart();
        content.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        Button save = Ui.button(this, "ذخیره و شروع");
        save.setOnClickListener(v -> save());
        content.addView(save, Ui.margins(this, MATCH_PARENT, Ui.dp(this, 52), 0, 16, 0, 0));
        setContentView(root);
    }

    /** Onboarding has no page behind it: back leaves the app, as from the launcher. */
    @Override public boolean onDockBack() {
        // finishAffinity closes this activity and the activities below it in the task; returning
        // true marks back as handled.
        finishAffinity();
        return true;
    }

    private TextView label(String text) {
        TextView view = Ui.title(this, text, 14.5f);
        view.setGravity(Gravity.RIGHT);
        return view;
    }

    private EditText field(LinearLayout card, String title, String hint) {
        card.addView(label(title), Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0, 12, 0, 4));
        EditText input = Ui.input(this, hint);
        input.setSingleLine(true);
        card.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 50)));
        return input;
    }

    private void showStart() {
        startButton.setText(start.displayLong());
    }

    private void save() {
        String companyName = company.getText().toString().trim();
        String teamName = team.getText().toString().trim();
        // Either name left empty stops the save with a toast, and the form stays as it is.
        if (companyName.isEmpty() || teamName.isEmpty()) { Ui.toast(this, "نام شرکت و گروه را وارد کنید"); return; }
        // Codes are stored normalized; an unknown code or an empty slot rejects the pattern.
        List<String> known = ShiftExtras.visibleCodes(this);
        List<String> codes = new ArrayList<>();
        // A limit of -1 keeps trailing empty strings, so "D,O," gives three tokens instead of two,
        // and the empty last slot is checked like any other code.
        for (String token : pattern.getText().toString().split(",", -1)) {
            String code = ShiftEngine.normalize(token);
            if (!known.contains(code)) { Ui.toast(this, "ترتیب شیفت‌ها فقط می‌تواند این کدها را داشته باشد: " + TextUtils.join("، ", known)); return; }
            codes.add(code);
        }
        ShiftPlan plan = new ShiftPlan();
        plan.company = companyName;
        plan.team = teamName;
        // The stored pattern is rebuilt from the normalized codes joined with commas.
        plan.pattern = TextUtils.join(",", codes);
        plan.anchorJdn = start.toJdn();
        AppDatabase database = AppDatabase.get(this);
        // savePlan returns the new row id, which is then activated; the onboarding flag is set
        // only after the plan is saved and active.
        long id = database.savePlan(plan);
        database.activatePlan(id);
        // Set before LaunchActivity starts, so the handover finds onboarding already complete.
        Prefs.setOnboardingComplete(this, true);
        Intent launch = new Intent(this, LaunchActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(launch);
        finish();
        // Turning off the closing animation after finish matches the no-animation flag on the
        // launch intent, so the handover shows no transition.
        overridePendingTransition(0, 0);
    }
}
