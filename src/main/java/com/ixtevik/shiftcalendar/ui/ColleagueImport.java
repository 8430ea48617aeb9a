/*
 * Adds a contact-picker button to a form and turns the chosen contact's phone rows into a
 * deduplicated list of number entries. attach wires the button to launch, which stores the name
 * field, receiver and picker kind in the static pending map under the activity and then starts the
 * picker. The hosting activity must forward its activity result to result, which removes that
 * entry, reads the returned content URI, fills the name field only when it is blank, and passes
 * the numbers to the receiver. Each activity holds at most one pending entry, so a new launch
 * replaces the previous one.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/** Opens the system contact picker and reads the phone numbers of the selected contact. */
public final class ColleagueImport {
    /**
     * Called only after a successful read, with a non-empty list whose numbers all have different
     * ColleagueNumbers keys.
     */
    public interface Receiver { void received(List<ColleagueNumbers.NumberEntry> entries); }

    private static final String PICK_CONTACTS =
            "android.provider.action.PICK_CONTACTS";
    private static final String REQUESTED_DATA =
            "android.provider.extra.PICK_CONTACTS_REQUESTED_DATA_FIELDS";
    /**
     * result compares incoming request codes with this value to claim the callback; for any other
     * code it returns false so the caller can handle it.
     */
    private static final int REQUEST = 3847;
    /**
     * Weak keys keep a finished activity from being held alive by an import that never completed.
     */
    private static final WeakHashMap<Activity, Fields> pending = new WeakHashMap<>();

    /**
     * Holds what launch captured; the name field is referenced weakly, and session tells result
     * whether rows must be filtered by MIME type.
     */
    private static final class Fields {
        final WeakReference<EditText> name;
        final Receiver receiver;
        final boolean session;
        Fields(EditText name, Receiver receiver, boolean session) {
            this.name = new WeakReference<>(name); this.receiver = receiver;
            this.session = session;
        }
    }

    private ColleagueImport() {}

    public static void attach(final Activity activity, LinearLayout parent,
                              final EditText name, final Receiver receiver) {
        Button button = Ui.tonalButton(activity, "انتخاب شماره از مخاطبین گوشی");
        // Index 0 places the button above every view already in parent.
        parent.addView(button, 0, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 50.0F)));
        button.setOnClickListener(v -> launch(activity, name, receiver));
    }

    private static void launch(Activity activity, EditText name, Receiver receiver) {
        // On SDK 37 or higher the session picker is tried first; older versions use ACTION_PICK on
        // the phone content URI.
        boolean session = Build.VERSION.SDK_INT >= 37;
        Intent intent;
        if (session) {
            // Session picker: the phone and name fields are requested explicitly.
            intent = new Intent(PICK_CONTACTS);
            ArrayList<String> requested = new ArrayList<>();
            requested.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            requested.add(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            intent.putStringArrayListExtra(REQUESTED_DATA, requested);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        } else {
            intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        }
        // The entry is stored before the picker starts, so it is already present when the result
        // arrives.
        pending.put(activity, new Fields(name, receiver, session));
        try { activity.startActivityForResult(intent, REQUEST); }
        catch (RuntimeException error) {
            // If the session picker cannot start, the legacy picker is tried, and the entry is
            // replaced with session false so result skips the MIME filter.
            if (session) {
                try {
                    pending.put(activity, new Fields(name, receiver, false));
                    activity.startActivityForResult(
                            new Intent(Intent.ACTION_PICK,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQUEST);
                    return;
                } catch (RuntimeException ignored) { }
            }
            // Both starts failed, so the entry is removed and a later result with this code finds
            // nothing pending.
            pending.remove(activity);
            Toast.makeText(activity, "انتخاب مخاطب در این دستگاه در دسترس نیست", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true for every result carrying this request code, including cancellations and
     * failures, to report it as consumed.
     */
    public static boolean result(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST) return false;
        // Removing the entry first means any matching result clears the pending state, whether or
        // not it succeeds.
        Fields fields = pending.remove(activity);
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null || fields == null)
            return true;
        Uri uri = data.getData();
        // Only content URIs returned by the picker are read.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return true;
        List<ColleagueNumbers.NumberEntry> imported = new ArrayList<>();
        String selectedName = "";
        // The cursor may be null; column then returns -1 and the loop guard stops reading, so the
        // result is the "nothing received" message.
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            int numberIndex = column(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameIndex = column(cursor, ContactsContract.Contacts.DISPLAY_NAME);
            int mimeIndex = column(cursor, ContactsContract.Data.MIMETYPE);
            int typeIndex = column(cursor, ContactsContract.CommonDataKinds.Phone.TYPE);
            int labelIndex = column(cursor, ContactsContract.CommonDataKinds.Phone.LABEL);
            while (cursor != null && cursor.moveToNext()) {
                // Session results can contain name rows next to phone rows; only phone rows are
                // kept, while legacy phone URIs contain only phone rows.
                if (fields.session && mimeIndex >= 0 && !ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(
                        cursor.getString(mimeIndex))) continue;
                String number = numberIndex < 0 ? "" : cursor.getString(numberIndex);
                if (number == null || number.trim().isEmpty()) continue;
                // The first row with a non-blank number and a non-null name supplies the contact
                // name.
                if (nameIndex >= 0 && selectedName.isEmpty()) {
                    String candidate = cursor.getString(nameIndex);
                    if (candidate != null) selectedName = candidate;
                }
                String label = "شماره تماس";
                if (typeIndex >= 0) {
                    int type = cursor.getInt(typeIndex);
                    String custom = labelIndex >= 0 ? cursor.getString(labelIndex) : null;
                    // getTypeLabel turns the numeric type, or the custom label for a custom type,
                    // into display text.
                    label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                            activity.getResources(), type, custom).toString();
                }
                boolean duplicate = false;
                // Comparison uses keys, so "+1 555-0100" and "+15550100" count as one number and
                // only the first is kept.
                for (ColleagueNumbers.NumberEntry existing : imported) {
                    if (ColleagueNumbers.key(existing.number).equals(ColleagueNumbers.key(number))) {
                        duplicate = true;
                    }
                }
                if (!duplicate) imported.add(new ColleagueNumbers.NumberEntry(label, number));
            }
        } catch (SecurityException denied) {
            Log.w("IXTEVIK_CONTACTS", "Picker URI access denied", denied);
            Toast.makeText(activity, "اجازه خواندن شماره انتخاب‌شده داده نشد",
                    Toast.LENGTH_LONG).show();
            return true;
        } catch (Exception failed) {
            Log.w("IXTEVIK_CONTACTS", "Selected contact import failed", failed);
            Toast.makeText(activity, "خواندن شماره انتخاب‌شده ممکن نبود", Toast.LENGTH_LONG).show();
            return true;
        }
        if (imported.isEmpty()) {
            Toast.makeText(activity, "شماره‌ای از انتخاب شما دریافت نشد", Toast.LENGTH_LONG).show();
            return true;
        }
        // The weak reference is null if the field has been collected; the numbers still reach the
        // receiver.
        EditText name = fields.name.get();
        // Preserve manual names and fill this only when the field is empty.
        if (name != null && name.getText().toString().trim().isEmpty()
                && !selectedName.trim().isEmpty()) {
            name.setText(selectedName);
        }
        fields.receiver.received(imported);
        Toast.makeText(activity, imported.size() + " شماره دریافت شد؛ برای ثبت، ذخیره را بزنید",
                Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Lets the host drop a pending import, for example when its screen closes before any result
     * arrives.
     */
    public static void cancel(Activity activity) { pending.remove(activity); }
    /**
     * Returns -1 for a null cursor or a missing column; every caller checks for a negative index
     * before reading.
     */
    private static int column(Cursor cursor, String name) {
        return cursor == null ? -1 : cursor.getColumnIndex(name);
    }
}
