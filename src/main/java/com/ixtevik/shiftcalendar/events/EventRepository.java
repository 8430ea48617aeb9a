/*
 * Loads the event pack into one shared instance and answers per-day questions from it: which
 * events fall on a Jalali day, and which Hijri date the pack fixes for it. The JSON is parsed once
 * into two maps keyed by the parsed date's toString, the same string forDate and the Hijri lookups
 * build, so each read is one map lookup. reload replaces the whole Pack object in one assignment,
 * so a reader sees either the old pack or the new one, never a mix. validateCanonical runs the
 * same parser over downloaded bytes without touching the loaded pack.
 */
package com.ixtevik.shiftcalendar.events;

import android.content.Context;
import android.util.Log;

import com.ixtevik.shiftcalendar.core.Event;
import com.ixtevik.shiftcalendar.core.HijriDate;
import com.ixtevik.shiftcalendar.core.PersianDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event pack: one JSON document with the header dataVersion, coverageFrom, coverageTo (Jalali
 * years) and publishedAt, then "events" ({date "yyyy/MM/dd", title, holiday}) and an optional
 * "hijri" list ({date, year, month, day}) of authoritative Hijri dates. The downloaded pack at
 * installedFile wins; while none is installed, or it cannot be read, the bundled asset is read.
 */
public final class EventRepository {
    private static final String TAG = "IXTEVIK_EVENTS";
    private static final String ASSET = "events.json";

    /**
     * Created on the first call to get and kept for the life of the process.
     */
    private static EventRepository instance;

    /**
     * A snapshot of the header; eventCount counts entries in the events array, so two events on
     * one day count as two.
     */
    public static final class PackInfo {
        public final int dataVersion;
        public final int coverageFrom;
        public final int coverageTo;
        public final int eventCount;

        PackInfo(int dataVersion, int coverageFrom, int coverageTo, int eventCount) {
            this.dataVersion = dataVersion;
            this.coverageFrom = coverageFrom;
            this.coverageTo = coverageTo;
            this.eventCount = eventCount;
        }
    }

    /** A parsed pack, indexed by the date key once so per-day reads are map lookups. */
    private static final class Pack {
        int dataVersion;
        int coverageFrom;
        int coverageTo;
        String publishedAt;
        int eventCount;
        /**
         * Events of one day keep their order in the JSON array.
         */
        final Map<String, List<Event>> events = new HashMap<>();
        final Map<String, HijriDate> hijri = new HashMap<>();
    }

    private final Context context;
    /**
     * volatile so a pack set by reload on one thread is seen by readers on others; each read
     * method takes the field once.
     */
    private volatile Pack pack;

    private EventRepository(Context context) {
        this.context = context;
        // Loading in the constructor means pack is set before get returns. If the bundled asset
        // cannot be read this throws, and instance stays null, so the next get tries again.
        reload();
    }

    public static synchronized EventRepository get(Context context) {
        // Holding only the application context means the singleton never keeps the caller's
        // activity.
        if (instance == null) instance = new EventRepository(context.getApplicationContext());
        return instance;
    }

    public static File installedFile(Context context) {
        return new File(new File(context.getFilesDir(), "calendar"), ASSET);
    }

    /** Throws unless the bytes are a readable pack whose header equals the given values. */
    public static void validateCanonical(byte[] bytes, int version, int from, int to, String publishedAt)
            throws JSONException {
        // A malformed document throws JSONException from parse; a readable one with a different
        // header throws SecurityException. Either way the loaded pack is unchanged.
        Pack candidate = parse(bytes);
        if (candidate.dataVersion != version || candidate.coverageFrom != from
                || candidate.coverageTo != to || !candidate.publishedAt.equals(publishedAt)) {
            throw new SecurityException("سرآیند بانک داده با مشخصات اعلام‌شده یکی نیست");
        }
    }

    /**
     * synchronized so two reloads cannot interleave their reads of the file and the asset.
     */
    public synchronized void reload() {
        File installed = installedFile(context);
        if (installed.isFile()) {
            try {
                // Returning here skips the asset. RuntimeException is caught as well, so a date
                // that PersianDate.parse rejects in the installed file also falls back to the
                // bundled pack.
                pack = parse(read(new FileInputStream(installed)));
                return;
            } catch (IOException | JSONException | RuntimeException e) {
                Log.e(TAG, "Installed pack unreadable; using the bundled pack", e);
            }
        }
        try {
            pack = parse(read(context.getAssets().open(ASSET)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Bundled event pack unreadable", e);
        }
    }

    public PackInfo info() {
        // Copied to a local so all four values come from the same pack even if reload swaps it
        // meanwhile.
        Pack p = pack;
        return new PackInfo(p.dataVersion, p.coverageFrom, p.coverageTo, p.eventCount);
    }

    public List<Event> forDate(PersianDate date) {
        List<Event> list = pack.events.get(date.toString());
        // The pack's own list is returned, or an empty list when the day has no events; never
        // null.
        return list == null ? Collections.<Event>emptyList() : list;
    }

    /** The pack's Hijri date for this day, or null when the pack gives none. */
    public HijriDate resolveServerHijri(PersianDate date) {
        return pack.hijri.get(date.toString());
    }

    /**
     * The map never holds null values, so this is true exactly when resolveServerHijri returns
     * non-null.
     */
    public boolean hasAuthoritativeHijri(PersianDate date) {
        return pack.hijri.containsKey(date.toString());
    }

    private static Pack parse(byte[] bytes) throws JSONException {
        JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        Pack p = new Pack();
        p.dataVersion = root.getInt("dataVersion");
        p.coverageFrom = root.getInt("coverageFrom");
        p.coverageTo = root.getInt("coverageTo");
        p.publishedAt = root.getString("publishedAt");
        JSONArray events = root.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject item = events.getJSONObject(i);
            // parse throws on a malformed date, so a bad pack is refused as a whole.
            String key = PersianDate.parse(item.getString("date")).toString();
            List<Event> list = p.events.get(key);
            if (list == null) {
                list = new ArrayList<>();
                p.events.put(key, list);
            }
            // title is required and throws when absent; holiday defaults to false.
            list.add(new Event(item.getString("title"), item.optBoolean("holiday", false)));
        }
        p.eventCount = events.length();
        // Without a "hijri" list the map stays empty and every day falls back to the computed
        // calendar. A date listed twice keeps its later entry.
        JSONArray hijri = root.optJSONArray("hijri");
        if (hijri != null) {
            for (int i = 0; i < hijri.length(); i++) {
                JSONObject item = hijri.getJSONObject(i);
                p.hijri.put(PersianDate.parse(item.getString("date")).toString(),
                        new HijriDate(item.getInt("year"), item.getInt("month"), item.getInt("day")));
            }
        }
        return p;
    }

    /**
     * try-with-resources closes the stream whether reading succeeds or throws.
     */
    private static byte[] read(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
