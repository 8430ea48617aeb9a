/*
 * Checks an incoming share intent and passes its content URI on to ColleaguesActivity under a
 * private import action. It then closes itself, so it never stays on screen. Each rejected case
 * ends in finish() without starting anything: no intent, a wrong action, an unreadable extra, or a
 * missing or non-content URI.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Entry point for a contact vCard shared to the app.
 *
 * <p>Accepts only a content URI sent with {@link Intent#ACTION_SEND} and forwards
 * it, with read permission granted, to {@link ColleaguesActivity} for import.
 */
public final class ColleagueVCardShareActivity extends Activity {
    public static final String ACTION_IMPORT = "com.ixtevik.shiftcalendar.action.IMPORT_SELECTED_VCARD";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent incoming = getIntent();
        if (incoming == null || !Intent.ACTION_SEND.equals(incoming.getAction())) {
            finish();
            return;
        }
        Uri sharedUri = null;
        try {
            // A runtime failure while reading the stream extra is handled the same way as a
            // missing stream.
            sharedUri = incoming.getParcelableExtra(Intent.EXTRA_STREAM);
        } catch (RuntimeException ignored) {
            finish();
            return;
        }
        // Only content URIs are forwarded, with the scheme compared case-insensitively.
        if (sharedUri == null || !ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(sharedUri.getScheme())) {
            finish();
            return;
        }

        Intent importIntent = new Intent(this, ColleaguesActivity.class);
        importIntent.setAction(ACTION_IMPORT);
        importIntent.putExtra(Intent.EXTRA_STREAM, sharedUri);
        importIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ClipData clip = incoming.getClipData();
        // The read grant flag covers the URIs in the intent's ClipData. The sender's clip is
        // reused, or a raw-URI clip is built around the shared URI when none came in.
        importIntent.setClipData(clip != null ? clip : ClipData.newRawUri("Selected contact vCard", sharedUri));
        startActivity(importIntent);
        finish();
    }
}
