/*
 * Shows the stored colleagues as cards and lets the user call, text, add, edit or delete them.
 * refresh() rebuilds the card list from AppDatabase on every resume and after each save or delete.
 * edit() builds an add/edit dialog whose phone fields can be filled three ways: by typing, by a
 * contact pick handled through ColleagueImport, or from a VCF document. A VCF document is read on
 * a background thread, parsed by ColleagueVCard, and confirmed through chooseVCardContact and
 * confirmVCardNumbers before it reaches the form. The field currentVCardReceiver ties these
 * asynchronous results to the dialog that is open; when that dialog is dismissed the field is
 * cleared, so late results are dropped.
 */
package com.ixtevik.shiftcalendar.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtevik.shiftcalendar.data.AppDatabase;
import com.ixtevik.shiftcalendar.data.Colleague;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class ColleaguesActivity extends BaseActivity {

    /**
     * Request code for the VCF document picker. onActivityResult handles this code itself and
     * passes every other code to ColleagueImport.result, and then to super if ColleagueImport does
     * not handle it.
     */
    private static final int REQUEST_VCARD_FILE = 3850;

    private AppDatabase database;
    private LinearLayout list;
    /**
     * Receiver of the edit dialog that is currently open, or null when no dialog is open.
     * readVCard and confirmVCardNumbers compare against it by identity before delivering, so a
     * file read that finishes after its dialog closed, or after a new dialog replaced it, changes
     * nothing.
     */
    private CardReceiver currentVCardReceiver;

    /**
     * Runs the share-import path only on a fresh start (b == null), not when the activity is
     * recreated. Clearing the intent action means later reads of the same intent no longer see an
     * import request. Only content: URIs are accepted, and they open a blank add dialog that
     * immediately imports the shared file.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); database = AppDatabase.get(this); buildUi(); if (b == null && getIntent() != null && ColleagueVCardShareActivity.ACTION_IMPORT.equals(getIntent().getAction())) { Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM); getIntent().setAction(null); if (uri != null && ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) edit(null, uri); } }
    /**
     * Reloads the list every time the activity comes to the foreground, so the cards match the
     * database.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }
    /**
     * A picker result with no data URI, or a cancelled one, is ignored. A picked file is delivered
     * to whichever edit dialog is open now; if currentVCardReceiver is already null, readVCard
     * returns without reading.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { if (request == REQUEST_VCARD_FILE) { if (result == RESULT_OK && data != null && data.getData() != null) readVCard(data.getData(), currentVCardReceiver); return; } if (!ColleagueImport.result(this, request, result, data)) super.onActivityResult(request, result, data); }

    private int dp(float v) { return Ui.dp(this, v); }

    /**
     * The ScrollView gets height 0 with weight 1, so it takes all space left under the toolbar and
     * the add button, and only the card list scrolls.
     */
    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackgroundColor(Ui.SURFACE);
        root.addView(Ui.toolbar(this, "هم‌شیفت‌ها", true));
        Button add = Ui.button(this, "+  افزودن همکار"); add.setOnClickListener(v -> edit(null)); root.addView(add, Ui.margins(this, LinearLayout.LayoutParams.MATCH_PARENT, dp(50), 14, 12, 14, 6));
        ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); list.setPadding(dp(12), dp(5), dp(12), dp(24)); scroll.addView(list);
        setContentView(root);
    }

    /**
     * The guard covers a call before buildUi has created the list. Each call discards all cards
     * and rebuilds them; an empty table shows only a centred 130dp placeholder text.
     */
    private void refresh() {
        if (list == null) return; list.removeAllViews(); List<Colleague> colleagues = database.colleagues();
        if (colleagues.isEmpty()) { TextView empty = Ui.text(this, "هنوز همکاری ثبت نشده است.", 15, Ui.MUTED); empty.setGravity(Gravity.CENTER); list.addView(empty, new LinearLayout.LayoutParams(MATCH_PARENT, dp(130))); return; }
        for (Colleague colleague : colleagues) list.addView(card(colleague), Ui.margins(this, LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0,0,0,10));
    }

    /**
     * Builds one colleague card. The subtitle line is added only when team or role is non-blank.
     * The phone line shows the first number plus a count of the rest; for example, three numbers
     * show the first one followed by 2. Call and SMS are disabled when there are no numbers, and a
     * long press asks to delete the colleague.
     */
    private View card(Colleague colleague) {
        LinearLayout card = Ui.card(this); card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); card.addView(Ui.title(this, colleague.name, 18));
        String subtitle = joinNonEmpty("  •  ", colleague.team, colleague.role); if (!subtitle.isEmpty()) card.addView(Ui.text(this, subtitle, 14, Ui.MUTED));
        List<ColleagueNumbers.NumberEntry> phones = numbers(colleague); if (!phones.isEmpty()) { TextView phoneText = Ui.text(this, phones.get(0).number + (phones.size() > 1 ? "   •   " + (phones.size()-1) + " شماره دیگر" : ""), 14, Ui.MUTED); phoneText.setMaxLines(2); card.addView(phoneText, Ui.margins(this, MATCH_PARENT, WRAP_CONTENT, 0,7,0,0)); }
        if (colleague.info != null && !colleague.info.trim().isEmpty()) { TextView info = Ui.text(this, colleague.info, 13, Ui.MUTED); info.setMaxLines(2); info.setEllipsize(TextUtils.TruncateAt.END); card.addView(info); }
        LinearLayout actions = new LinearLayout(this); actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Button call = Ui.tonalButton(this, "تماس"); call.setEnabled(!phones.isEmpty()); call.setOnClickListener(v -> chooseNumber(colleague, false));
        Button sms = Ui.tonalButton(this, "پیامک"); sms.setEnabled(!phones.isEmpty()); sms.setOnClickListener(v -> chooseNumber(colleague, true));
        Button edit = Ui.tonalButton(this, "ویرایش"); edit.setOnClickListener(v -> edit(colleague));
        actions.addView(call, actionParams()); actions.addView(sms, actionParams()); actions.addView(edit, actionParams()); card.addView(actions, Ui.margins(this, MATCH_PARENT, dp(48), 0,10,0,0));
        card.setOnLongClickListener(v -> { confirmDelete(colleague); return true; }); return card;
    }

    /**
     * Order is mobile1, mobile2, phone, then the extra numbers decoded from extraPhonesJson; blank
     * fixed fields are skipped. The fixed fields are trimmed directly, so they must be non-null
     * here.
     */
    private List<ColleagueNumbers.NumberEntry> numbers(Colleague colleague) { List<ColleagueNumbers.NumberEntry> all=new ArrayList<>(); if(!colleague.mobile1.trim().isEmpty()) all.add(new ColleagueNumbers.NumberEntry("موبایل اول",colleague.mobile1)); if(!colleague.mobile2.trim().isEmpty()) all.add(new ColleagueNumbers.NumberEntry("موبایل دوم",colleague.mobile2)); if(!colleague.phone.trim().isEmpty()) all.add(new ColleagueNumbers.NumberEntry("تلفن ثابت",colleague.phone)); all.addAll(ColleagueNumbers.entries(colleague.extraPhonesJson)); return all; }
    /**
     * One number opens straight away with no chooser. With more numbers, each list item reads
     * label • number, and the index of the tapped item selects the entry.
     */
    private void chooseNumber(Colleague colleague, boolean sms) { List<ColleagueNumbers.NumberEntry> entries=numbers(colleague); if(entries.isEmpty()) return; if(entries.size()==1) { openNumber(entries.get(0).number,sms); return; } String[] labels=new String[entries.size()]; for(int i=0;i<entries.size();i++) labels[i]=entries.get(i).label+"   •   "+entries.get(i).number; new AlertDialog.Builder(this).setCustomTitle(Ui.rtlDialogTitle(this,sms?"انتخاب شماره برای پیامک":"انتخاب شماره برای تماس")).setItems(labels,(d,w)->openNumber(entries.get(w).number,sms)).setNegativeButton("انصراف",null).show(); }
    /**
     * ACTION_DIAL only opens the dialer with the number filled in and places no call; SMS uses
     * ACTION_SENDTO with an smsto: URI. Uri.encode escapes characters such as + or # so they
     * survive in the URI. A failure to start either activity ends in a toast.
     */
    private void openNumber(String number, boolean sms) { if(number==null||number.trim().isEmpty()) return; try { String scheme=sms?"smsto:":"tel:"; startActivity(new Intent(sms?Intent.ACTION_SENDTO:Intent.ACTION_DIAL, Uri.parse(scheme+Uri.encode(number.trim())))); } catch(Exception e) { Ui.toast(this,sms?"برنامه پیامک پیدا نشد":"برنامه تماس پیدا نشد"); } }

    private void edit(Colleague existing) { edit(existing,null); }
    /**
     * When editing, the passed Colleague object itself is changed on save; adding starts from a
     * new Colleague. autoImportUri, when given, is read into the form after the dialog is shown.
     */
    private void edit(Colleague existingColleague, Uri autoImportUri) {
        Colleague colleague = existingColleague == null ? new Colleague() : existingColleague;
        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(false); LinearLayout form=new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); form.setPadding(dp(15),dp(8),dp(15),dp(17)); scroll.addView(form);
        section(form,"اطلاعات همکار"); EditText name=field(form,"نام و نام خانوادگی",colleague.name); EditText team=field(form,"گروه یا شیفت (اختیاری)",colleague.team); EditText role=field(form,"سمت (اختیاری)",colleague.role);
        // The hint text depends on the device API level; either way it is added just above the
        // number fields.
        section(form,"شماره‌های تماس"); TextView hint=Ui.text(this, Build.VERSION.SDK_INT >= 37 ? "شماره‌های مخاطب انتخاب‌شده وارد می‌شوند؛ دسترسی کلی به دفترچه مخاطبین لازم نیست." : "در این نسخه اندروید، هر بار یک شماره انتخاب می‌شود. برای افزودن بقیه، انتخاب را تکرار کنید؛ مجوز مخاطبین لازم نیست.",12.5f,Ui.MUTED); hint.setLineSpacing(dp(2),1.05f); form.addView(hint,Ui.margins(this,MATCH_PARENT,WRAP_CONTENT,0,2,0,7));
        // numbersBox holds the three fixed phone fields, then extraBox for the custom rows, then
        // the add button. extraRows must stay in step with the rows shown in extraBox, because
        // saving and de-duplication read only that list.
        LinearLayout numbersBox=new LinearLayout(this); numbersBox.setOrientation(LinearLayout.VERTICAL); numbersBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); form.addView(numbersBox); EditText mobile1=phoneField(numbersBox,"موبایل اول",colleague.mobile1); EditText mobile2=phoneField(numbersBox,"موبایل دوم",colleague.mobile2); EditText phone=phoneField(numbersBox,"تلفن ثابت",colleague.phone); LinearLayout extraBox=new LinearLayout(this); extraBox.setOrientation(LinearLayout.VERTICAL); extraBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); numbersBox.addView(extraBox); List<PhoneRow> extraRows=new ArrayList<>(); for(ColleagueNumbers.NumberEntry entry:ColleagueNumbers.entries(colleague.extraPhonesJson)) addPhoneRow(extraBox,extraRows,entry.label,entry.number); Button addPhone=Ui.tonalButton(this,"+  افزودن شماره دلخواه"); numbersBox.addView(addPhone,Ui.margins(this,MATCH_PARENT,dp(48),0,6,0,5)); addPhone.setOnClickListener(v->addPhoneRow(extraBox,extraRows,"شماره دیگر",""));
        // Picked numbers fill the empty fixed fields first, then go to extra rows.
        ColleagueImport.Receiver singleReceiver=contact->{ List<String> existingNumbers=new ArrayList<>(); for(EditText f:new EditText[]{mobile1,mobile2,phone}) existingNumbers.add(text(f)); for(PhoneRow r:extraRows) existingNumbers.add(text(r.number)); for(ColleagueNumbers.NumberEntry entry:contact){ if(ColleagueNumbers.has(existingNumbers,entry.number)) continue; if(text(mobile1).isEmpty()) mobile1.setText(entry.number); else if(text(mobile2).isEmpty()) mobile2.setText(entry.number); else if(text(phone).isEmpty()) phone.setText(entry.number); else addPhoneRow(extraBox,extraRows,entry.label,entry.number); existingNumbers.add(entry.number); } };
        // ColleagueImport adds its contact-pick controls to numbersBox and reports picked numbers
        // to singleReceiver; it is also given the name field.
        ColleagueImport.attach(this,numbersBox,name,singleReceiver); Button vcard=Ui.tonalButton(this,"واردکردن چند شماره از فایل مخاطب (VCF)"); form.addView(vcard,Ui.margins(this,MATCH_PARENT,dp(52),0,7,0,3)); form.addView(Ui.text(this,"برای واردکردن همه شماره‌ها، فایل VCF را انتخاب کنید یا از برنامه مخاطبین به IXTEVIK بفرستید؛ بدون اجازه دسترسی به دفترچه تلفن.",12.5f,Ui.MUTED),Ui.margins(this,MATCH_PARENT,WRAP_CONTENT,0,3,0,8));
        // Unlike singleReceiver, this receiver puts every new number in an extra row and fills the
        // name only when it is blank. Each added number joins existingNumbers, so repeats inside
        // the same card are skipped as well. For example, a card with three numbers, one of them
        // already in mobile1, adds two rows and reports 2.
        CardReceiver vcardReceiver=card->{ if(text(name).isEmpty()&&!card.name.isEmpty()) name.setText(card.name); List<String> existingNumbers=new ArrayList<>(); for(EditText f:new EditText[]{mobile1,mobile2,phone}) existingNumbers.add(text(f)); for(PhoneRow r:extraRows) existingNumbers.add(text(r.number)); int added=0; for(ColleagueNumbers.NumberEntry entry:card.numbers){ if(ColleagueNumbers.has(existingNumbers,entry.number)) continue; addPhoneRow(extraBox,extraRows,entry.label,entry.number); existingNumbers.add(entry.number); added++; } Ui.toast(this,added+" شماره جدید به فرم افزوده شد؛ برای ثبت، ذخیره کنید"); };
        // Must be set before the dialog is shown and before readVCard below, because both the
        // auto-import and later picker results look up this field.
        currentVCardReceiver=vcardReceiver;
        vcard.setOnClickListener(v->openVCardPicker());
        section(form,"یادداشت (اختیاری)"); EditText info=field(form,"توضیحات درباره همکار",colleague.info); info.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); info.setSingleLine(false); info.setGravity(Gravity.TOP|Gravity.RIGHT); info.setMinLines(3); info.setMinHeight(dp(96));
        // The save and delete buttons get null listeners here and real ones in the show listener,
        // so a failed name check can leave the dialog open instead of letting it close by itself.
        // The delete button exists only when editing.
        AlertDialog dialog=new AlertDialog.Builder(this).setCustomTitle(Ui.rtlDialogTitle(this,existingColleague==null?"افزودن همکار":"ویرایش همکار")).setView(scroll).setPositiveButton("ذخیره",null).setNegativeButton("انصراف",null).setNeutralButton(existingColleague==null?null:"حذف",null).create();
        // Any way the dialog closes cancels a pending ColleagueImport pick and detaches the VCF
        // receiver.
        dialog.setOnDismissListener(d->{ ColleagueImport.cancel(this); currentVCardReceiver=null; });
        // Saving requires a trimmed non-empty name. Extra rows with a blank number are dropped,
        // but an empty label is kept. After a successful save the dialog closes and the list is
        // rebuilt. A RuntimeException from encoding or saving is logged and shown as a toast, and
        // the dialog stays open. The delete button closes this dialog before asking for
        // confirmation.
        dialog.setOnShowListener(d->{ dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ String n=text(name); if(n.isEmpty()) { name.setError("نام همکار الزامی است"); name.requestFocus(); return; } List<ColleagueNumbers.NumberEntry> extras=new ArrayList<>(); for(PhoneRow row:extraRows) if(!text(row.number).isEmpty()) extras.add(new ColleagueNumbers.NumberEntry(text(row.label),text(row.number))); try { colleague.name=n; colleague.team=text(team); colleague.role=text(role); colleague.mobile1=text(mobile1); colleague.mobile2=text(mobile2); colleague.phone=text(phone); colleague.info=text(info); colleague.extraPhonesJson=ColleagueNumbers.encode(extras); database.saveColleague(colleague); dialog.dismiss(); refresh(); } catch(RuntimeException e) { Log.e("IXTEVIK_COLLEAGUES","Could not save colleague",e); Ui.toast(this,"ذخیره همکار انجام نشد"); } }); if(existingColleague!=null) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->{ dialog.dismiss(); confirmDelete(colleague); }); });
        dialog.show();
        // Runs after show(), so parsed numbers land in a form that is already visible, using the
        // receiver assigned just above.
        if (autoImportUri != null) readVCard(autoImportUri, currentVCardReceiver);
    }

    /**
     * The wildcard type plus EXTRA_MIME_TYPES restricts the document picker to the listed vCard
     * types. Generic octet-stream is included, so files reported as plain binary can still be
     * chosen.
     */
    private void openVCardPicker() {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType("*/*");
        picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/x-vcard","text/vcard","text/directory","application/vcard","application/x-vcard","application/octet-stream"});
        picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If no activity can handle the picker intent, a toast is shown instead.
        try { startActivityForResult(picker, REQUEST_VCARD_FILE); }
        catch (RuntimeException e) { Ui.toast(this, "فایل‌گزین این گوشی در دسترس نیست"); }
    }

    // Reads the picked document off the UI thread, refusing files over 2 MB.
    private void readVCard(Uri uri, CardReceiver receiver) {
        // Nothing is read without a receiver, and only content: URIs are opened.
        if (receiver == null || uri == null || !ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) return;
        // Reading and parsing run on a named background thread; only the UI calls go back through
        // runOnUiThread.
        new Thread(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IllegalArgumentException("No document");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // The running total is checked before each chunk is written, so an oversized
                    // file fails early instead of being buffered completely. A file exactly at
                    // MAX_BYTES passes; one byte more throws.
                    if (output.size() + read > ColleagueVCard.MAX_BYTES) throw new IllegalArgumentException("File exceeds safe import limit");
                    output.write(buffer, 0, read);
                }
                List<ColleagueVCard.Contact> contacts = ColleagueVCard.parse(output.toByteArray());
                // Results are dropped if the activity is finishing or the dialog that asked has
                // been replaced or dismissed.
                runOnUiThread(() -> { if (!isFinishing() && currentVCardReceiver == receiver) chooseVCardContact(contacts, receiver); });
            } catch (Exception e) {
                Log.w("IXTEVIK_VCARD", "User-selected VCF import failed", e);
                runOnUiThread(() -> { if (!isFinishing() && currentVCardReceiver == receiver) Ui.toast(this,"این فایل VCF قابل خواندن نیست یا شماره‌ای ندارد"); });
            }
        }, "IxtevikSelectedVCardReader").start();
    }

    /**
     * A single contact goes straight to number selection. With several contacts, each list item
     * shows the name and its number count, and the tapped index picks the contact.
     */
    private void chooseVCardContact(List<ColleagueVCard.Contact> contacts, CardReceiver receiver) {
        if (contacts.size() == 1) { confirmVCardNumbers(contacts.get(0), receiver); return; }
        String[] labels = new String[contacts.size()];
        for (int i=0;i<contacts.size();i++) { ColleagueVCard.Contact c=contacts.get(i); labels[i]=c.name+"   •   "+c.numbers.size()+" شماره"; }
        new AlertDialog.Builder(this).setCustomTitle(Ui.rtlDialogTitle(this,"انتخاب یک مخاطب از فایل"))
            .setItems(labels,(d,w)->confirmVCardNumbers(contacts.get(w),receiver)).setNegativeButton("انصراف",null).show();
    }

    /**
     * Every number starts checked, and the multi-choice callback keeps the checked array current.
     * On confirm the receiver is checked again, because the edit dialog may have closed while this
     * dialog was open. The receiver gets a new Contact holding only the selected numbers; an empty
     * selection ends in a toast.
     */
    private void confirmVCardNumbers(ColleagueVCard.Contact contact, CardReceiver receiver) {
        List<ColleagueNumbers.NumberEntry> entries = contact.numbers;
        String[] labels = new String[entries.size()];
        boolean[] checked = new boolean[entries.size()];
        for (int i=0;i<entries.size();i++) { ColleagueNumbers.NumberEntry e=entries.get(i); labels[i]=e.label+"   •   "+e.number; checked[i]=true; }
        new AlertDialog.Builder(this).setCustomTitle(Ui.rtlDialogTitle(this,"شماره‌های "+contact.name))
            .setMultiChoiceItems(labels,checked,(d,w,c)->checked[w]=c)
            .setPositiveButton("افزودن شماره‌های انتخاب‌شده",(d,w)->{ if (currentVCardReceiver != receiver) return; List<ColleagueNumbers.NumberEntry> selected=new ArrayList<>(); for(int i=0;i<entries.size();i++) if(checked[i]) selected.add(entries.get(i)); if(selected.isEmpty()) { Ui.toast(this,"شماره‌ای انتخاب نشده است"); return; } receiver.accept(new ColleagueVCard.Contact(contact.name,selected)); })
            .setNegativeButton("انصراف",null).show();
    }
    /**
     * Section heading with space above and below.
     */
    private void section(LinearLayout parent,String value){TextView t=Ui.title(this,value,16);t.setPadding(0,dp(14),0,dp(7));parent.addView(t);}
    /**
     * Every field has a fixed height of 51dp, and a null value is shown as empty text.
     */
    private EditText field(LinearLayout parent,String hint,String value){EditText input=Ui.input(this,hint);input.setText(value==null?"":value);parent.addView(input,Ui.margins(this,MATCH_PARENT,dp(51),0,4,0,5));return input;}
    /**
     * Number fields use the phone keyboard and left-to-right text, so digits keep their order
     * inside the right-to-left form, while the text stays right-aligned.
     */
    private EditText phoneField(LinearLayout parent,String hint,String value){EditText input=field(parent,hint,value);input.setInputType(InputType.TYPE_CLASS_PHONE);input.setTextDirection(View.TEXT_DIRECTION_LTR);input.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);return input;}
    /**
     * Each row is added both to sink and to the view. Its remove button takes it out of both, so
     * after removal the row's values are no longer saved or used for de-duplication.
     */
    private void addPhoneRow(LinearLayout parent,List<PhoneRow> sink,String label,String number){LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);card.setPadding(dp(9),dp(7),dp(9),dp(7));card.setBackground(Ui.roundedStroke(Ui.SURFACE_ALT,Ui.BORDER,12,this));EditText labelInput=field(card,"عنوان شماره (مثلاً محل کار)",label);EditText numberInput=phoneField(card,"شماره تماس",number);Button remove=Ui.tonalButton(this,"حذف این شماره");remove.setTextColor(0xFFC84A54);card.addView(remove,new LinearLayout.LayoutParams(MATCH_PARENT,dp(41)));PhoneRow row=new PhoneRow(card,labelInput,numberInput);sink.add(row);parent.addView(card,Ui.margins(this,MATCH_PARENT,WRAP_CONTENT,0,4,0,7));remove.setOnClickListener(v->{sink.remove(row);parent.removeView(card);});}
    /**
     * Deletes by id only after confirmation, then rebuilds the list.
     */
    private void confirmDelete(Colleague colleague){new AlertDialog.Builder(this).setCustomTitle(Ui.rtlDialogTitle(this,"حذف همکار")).setMessage("«"+colleague.name+"» از فهرست حذف شود؟").setPositiveButton("حذف",(d,w)->{database.deleteColleague(colleague.id);refresh();}).setNegativeButton("انصراف",null).show();}
    /**
     * Weight 1 with width 0 gives the three card action buttons equal widths.
     */
    private LinearLayout.LayoutParams actionParams(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(44),1);p.setMargins(dp(2),0,dp(2),0);return p;}
    /**
     * Every form value is read trimmed, so whitespace-only input counts as empty everywhere.
     */
    private static String text(EditText input){return input.getText().toString().trim();}
    /**
     * Skips null and blank values and trims the rest. For example, a separator with "A", null and
     * " B " gives "A", the separator, then "B", and all-blank input gives "".
     */
    private static String joinNonEmpty(String separator,String... values){StringBuilder out=new StringBuilder();for(String value:values){if(value==null||value.trim().isEmpty())continue;if(out.length()>0)out.append(separator);out.append(value.trim());}return out.toString();}
    /**
     * Takes one contact's chosen numbers and merges them into the open form.
     */
    private interface CardReceiver { void accept(ColleagueVCard.Contact contact); }
    /**
     * Keeps a custom row's container and its two inputs together, so saving can read the label and
     * number as a pair.
     */
    private static final class PhoneRow{final LinearLayout root;final EditText label,number;PhoneRow(LinearLayout root,EditText label,EditText number){this.root=root;this.label=label;this.number=number;}}
}
