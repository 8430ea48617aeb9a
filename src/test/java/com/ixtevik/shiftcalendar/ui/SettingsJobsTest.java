/*
 * Drives GeneralSettingsActivity and the pages it opens through their own views. These pages are
 * plans, shift types, personal occasions, the Hijri correction, colleagues, theme and about. After
 * each action the test checks AppDatabase, Prefs or ShiftPreferences. The helpers at the end find
 * views by exact visible text or by content description, click the nearest clickable ancestor, and
 * press positive dialog buttons. Every click is followed by a main-looper idle so posted work has
 * run before the next assertion.
 */
package com.ixtevik.shiftcalendar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.Colleague;
import com.ixtevik.shiftcalendar.data.Prefs;
import com.ixtevik.shiftcalendar.data.ShiftPlan;
import com.ixtevik.shiftcalendar.data.ShiftPreferences;
import com.ixtevik.shiftcalendar.data.UserEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The general-settings tab and the pages it opens, driven through their own views. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void generalSettingsOpensItsPagesAndKeepsTheLunchRule() {
        Activity settings = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        // Each row pairs a visible label with the activity it must start. getNextStartedActivity
        // removes that intent, so each row sees only its own.
        String[][] rows = {{"الگوهای کاری", "SettingsActivity"}, {"مشخصات شیفت‌ها", "ShiftTypesActivity"}, {"همکاران", "ColleaguesActivity"},
                {"تم برنامه", "ThemeSettingsActivity"}, {"مناسبت‌های شخصی", "PersonalEventsActivity"}, {"درباره برنامه", "AboutActivity"}};
        for (String[] row : rows) {
            click(settings, row[0]);
            assertEquals(row[0], "com.ixtevik.shiftcalendar.ui." + row[1], shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        // Backup creation and restore go through the system document picker, so the test checks
        // only the intent action.
        click(settings, "ساخت فایل پشتیبان");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(settings).getNextStartedActivity().getAction());
        click(settings, "بازیابی فایل پشتیبان");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(settings).getNextStartedActivity().getAction());
        // The test finds the switch by its label, clicks it once, and expects the preference to
        // read true afterwards.
        Switch lunch = (Switch) find(root(settings), "کسر بازه ۱۲ تا ۱۳ از استراحت و مرخصی").get(0);
        lunch.performClick();
        assertTrue(Prefs.excludeLunchHour(app));
    }

    @Test
    public void plansAreCreatedEditedActivatedAndDeleted() {
        AppDatabase db = AppDatabase.get(app);
        // A first plan is saved and made active before the page opens, so the page has a plan to
        // list and the new-plan form has a company to copy.
        ShiftPlan first = new ShiftPlan(); first.company = "پالایش"; first.team = "A"; first.pattern = "D,E,N,O"; first.anchorJdn = 2460390;
        db.activatePlan(db.savePlan(first));
        Activity page = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(find(root(page), "مدیریت الگوها").isEmpty());

        click(page, "+  ساخت الگوی جدید");
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The new-plan form is prefilled with the active plan's company in its first field; the
        // second field is the team and the third the pattern.
        List<EditText> fields = edits(form.getWindow().getDecorView());
        assertEquals("پالایش", fields.get(0).getText().toString());
        fields.get(1).setText("B");
        // x is not a known shift code. The form must stay open, and no second plan may be saved.
        fields.get(2).setText("x");
        positive(form);
        assertTrue("an unknown code is refused", form.isShowing());
        assertEquals(1, db.plans().size());
        // A lower-case, double-spaced entry plus a click on the O code button gives D,E,O, so
        // input is upper-cased and split on whitespace and the button adds O.
        fields.get(2).setText("d  e");
        click(form.getWindow().getDecorView(), ShiftPreferences.title(app, "O"));
        positive(form);
        assertEquals(2, db.plans().size());
        ShiftPlan second = db.plans().get(1);
        assertEquals("B", second.team);
        assertEquals("D,E,O", second.pattern);

        // card returns the row that holds the plan's title, so its select button activates that
        // plan.
        click(card(page, second.displayName()), "انتخاب");
        assertEquals(second.id, db.activePlan().id);

        click(card(page, second.displayName()), "ویرایش");
        form = ShadowAlertDialog.getLatestAlertDialog();
        edits(form.getWindow().getDecorView()).get(1).setText("C");
        positive(form);
        assertEquals("C", db.plans().get(1).team);

        // Deleting the active plan hands the calendar pages the remaining one; the last one stays.
        click(card(page, "پالایش • C"), "حذف");
        positive(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, db.plans().size());
        assertEquals(first.id, db.activePlan().id);
        // Deleting the only remaining plan is refused with a toast and needs no confirmation.
        click(card(page, first.displayName()), "حذف");
        assertEquals(1, db.plans().size());
        assertEquals("دست‌کم یک الگو باید باقی بماند", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shiftTypeTitleTimeAndColourAreSaved() {
        Activity page = Robolectric.buildActivity(ShiftTypesActivity.class).setup().get();
        // Shift-type rows read as title, two spaces, then the code in brackets.
        click(page, "روزکار  (D)");
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        View formView = form.getWindow().getDecorView();
        edits(formView).get(0).setText("صبح‌کار");
        // The start button shows the time in Persian digits. Its picker takes the hour and minute
        // as separate fields, so 8 and 30 become 8 × 60 + 30 = 510 minutes.
        click(formView, "شروع: ۰۷:۰۰");
        View picker = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        edits(picker).get(0).setText("8");
        edits(picker).get(1).setText("30");
        click(picker, "تأیید ساعت");
        click(formView, "●  رنگ انتخاب‌شده");
        AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
        // The colour grid is the second child of the container that holds the hint text. Its third
        // swatch is colour index 2.
        ViewGroup grid = (ViewGroup) ((ViewGroup) find(colours.getWindow().getDecorView(), "رنگ موردنظر را لمس کنید؛ سپس «تأیید» را بزنید.").get(0).getParent()).getChildAt(1);
        grid.getChildAt(2).performClick();
        positive(colours);
        positive(form);
        ShiftPreferences.Profile d = ShiftPreferences.get(app, "D");
        assertEquals("صبح‌کار", d.title);
        assertEquals(8 * 60 + 30, d.startMinute);
        assertEquals(ShiftVisuals.COLORS[2], d.color);
        assertFalse(find(root(page), "صبح‌کار  (D)").isEmpty());
    }

    @Test
    public void personalOccasionIsAddedOnceMarkedHolidayAndDeleted() {
        AppDatabase db = AppDatabase.get(app);
        Activity page = Robolectric.buildActivity(PersonalEventsActivity.class).setup().get();
        // The same title is added twice: the second attempt is refused with a toast. The one saved
        // event repeats yearly (year 0) and is not a holiday.
        for (int i = 0; i < 2; i++) {
            click(page, "+  افزودن مناسبت");
            AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
            edits(form.getWindow().getDecorView()).get(0).setText("سالگرد");
            positive(form);
        }
        assertEquals("این مناسبت قبلاً ثبت شده است", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.allUserEvents().size());
        UserEvent event = db.allUserEvents().get(0);
        assertEquals(0, event.year);
        assertFalse(event.holiday);

        // Marking the occasion as a holiday saves at once, and deleting it asks for confirmation.
        click(page, "علامت روز تعطیل");
        assertTrue(db.allUserEvents().get(0).holiday);
        click(page, "حذف");
        positive(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(db.allUserEvents().isEmpty());
    }

    @Test
    public void hijriCorrectionSavesItsOffset() {
        Activity settings = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        click(settings, "تنظیم دستی تاریخ قمری");
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // The option for offset 1 is found by its content description. Picking it does not save,
        // so the preference stays 0 until the save button is pressed.
        byDescription(dialog, HijriAdjustmentOptions.optionLabel(1)).performClick();
        assertEquals(0, Prefs.hijriManualOffset(app));
        click(dialog, "ذخیره");
        assertEquals(1, Prefs.hijriManualOffset(app));
    }

    @Test
    public void colleagueIsAddedEditedDeletedAndImportedFromASharedVCard() throws Exception {
        AppDatabase db = AppDatabase.get(app);
        Activity page = Robolectric.buildActivity(ColleaguesActivity.class).setup().get();
        click(page, "+  افزودن همکار");
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = edits(form.getWindow().getDecorView());
        // Field 0 is the name and field 3 the first mobile number.
        fields.get(0).setText("علی");
        fields.get(3).setText("09121112233");
        positive(form);
        assertEquals("09121112233", db.colleagues().get(0).mobile1);
        click(page, "ویرایش");
        form = ShadowAlertDialog.getLatestAlertDialog();
        edits(form.getWindow().getDecorView()).get(0).setText("علی رضایی");
        positive(form);
        assertEquals("علی رضایی", db.colleagues().get(0).name);
        ((View) find(root(page), "علی رضایی").get(0).getParent()).performLongClick();
        positive(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(db.colleagues().isEmpty());

        // A vCard shared from the contacts app: every number lands on the form, then in the row.
        Uri uri = Uri.parse("content://contacts.example/card.vcf");
        // Four TEL lines, with CRLF line ends and one grouped item1. prefix. Two of the numbers
        // differ only by spaces, and the saved row ends up with three entries in extraPhonesJson.
        String vcf = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Reza\r\nTEL;TYPE=CELL:0912 111 2233\r\nTEL;TYPE=HOME:021-5555-6666\r\n"
                + "item1.TEL;TYPE=WORK:+98 21 7777 8888\r\nTEL;TYPE=CELL:09121112233\r\nEND:VCARD\r\n";
        // The share page turns ACTION_SEND with a stream URI into an intent for
        // ColleaguesActivity, which is then built from that forwarded intent.
        Activity share = Robolectric.buildActivity(ColleagueVCardShareActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_STREAM, uri)).setup().get();
        Intent forwarded = shadowOf(share).getNextStartedActivity();
        ActivityController<ColleaguesActivity> importer = Robolectric.buildActivity(ColleaguesActivity.class, forwarded);
        // The stream is registered before setup because the page starts reading the URI while it
        // is being set up.
        shadowOf(importer.get().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(vcf.getBytes(StandardCharsets.UTF_8)));
        importer.setup();
        // The file is read on a worker thread; its numbers dialog opens over the form.
        for (int i = 0; i < 250 && find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "شماره‌های Reza").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The import form was shown just before the numbers dialog, so it sits second from last in
        // the shown list.
        AlertDialog importForm = (AlertDialog) shown.get(shown.size() - 2);
        positive(numbers);
        positive(importForm);
        Colleague reza = db.colleagues().get(0);
        assertEquals("Reza", reza.name);
        assertEquals(3, ColleagueNumbers.entries(reza.extraPhonesJson).size());
    }

    @Test
    public void themeChangeRepaintsTheSettingsTab() {
        ActivityController<GeneralSettingsActivity> settings =
                Robolectric.buildActivity(GeneralSettingsActivity.class).setup();
        // A reference to the old row lets the test show, after resume, that the tab rebuilt its
        // views instead of keeping them.
        View before = find(root(settings.get()), "الگوهای کاری").get(0);
        settings.pause();
        Activity themes = Robolectric.buildActivity(ThemeSettingsActivity.class).setup().get();
        click(themes, "اقیانوسی");
        assertEquals("ocean", AppTheme.currentKey(app));
        ViewGroup oceanHeader = (ViewGroup) find(root(themes), "اقیانوسی").get(0).getParent();
        // The chosen theme's header shows the selected mark in its second child.
        assertEquals("✓ انتخاب شده", ((TextView) oceanHeader.getChildAt(1)).getText().toString());
        settings.resume();
        View after = find(root(settings.get()), "الگوهای کاری").get(0);
        assertNotSame(before, after);
        View v = after;
        while (!(v instanceof ScrollView)) v = (View) v.getParent();
        View page = (View) v.getParent();
        // The page background is the parent of the ScrollView around the row, and it must use the
        // ocean palette's surface colour.
        assertEquals(AppTheme.palette("ocean").surface, ((ColorDrawable) page.getBackground()).getColor());
    }

    @Test
    public void aboutShowsTheManifestVersion() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The label must read exactly as written, with the version that comes from the manifest.
        assertFalse(find(root(about), "نسخه 1.0").isEmpty());
    }

    // ── helpers ──

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Tries the exact title first, then the same title with a "● " prefix. It returns the parent
     * of the first hit and fails with an index error if neither is found.
     */
    private static View card(Activity a, String title) {
        List<View> hits = find(root(a), title);
        if (hits.isEmpty()) hits = find(root(a), "● " + title);
        return (View) hits.get(0).getParent();
    }

    /**
     * Idles after the click so the dialog's handler and anything it posts have run.
     */
    private static void positive(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, String text) { click(root(a), text); }

    /** Clicks the first view showing the text, or its nearest clickable ancestor. */
    private static void click(View root, String text) {
        // Fails with the text if nothing matches. The walk up stops at the decor view, whose
        // parent is not a View.
        List<View> hits = find(root, text);
        assertFalse("no view shows " + text, hits.isEmpty());
        View v = hits.get(0);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The visibility check applies to each node only, so children of a hidden group are still
     * searched. Matching is exact string equality.
     */
    private static List<View> find(View root, String text) {
        List<View> out = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.equals(((TextView) root).getText().toString())) out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), text));
        return out;
    }

    /**
     * A missing description becomes the string null through valueOf. The first match in pre-order
     * is returned, or null if none.
     */
    private static View byDescription(View root, String description) {
        if (description.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View hit = byDescription(((ViewGroup) root).getChildAt(i), description);
            if (hit != null) return hit;
        }
        return null;
    }

    /**
     * Collects EditTexts in pre-order, so the list index follows the layout order that the tests
     * rely on.
     */
    private static List<EditText> edits(View root) {
        List<EditText> out = new ArrayList<>();
        if (root instanceof EditText) out.add((EditText) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(edits(((ViewGroup) root).getChildAt(i)));
        return out;
    }
}
