/*
 * Keeps the app's data in one SQLite file reached through a single shared helper from get. Read
 * methods map cursor rows into model objects through private row mappers, giving "" for NULL text
 * and booleans for flags; write methods build ContentValues. After a successful write, the
 * single-table methods for plans, work-log rows and personal events call
 * ReminderScheduler.syncAsync, while colleague writes and replaceAll do not. replaceAll is the
 * bulk path used by the backup restore.
 */
package com.ixtevik.shiftcalendar.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtevik.shiftcalendar.reminder.ReminderScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store: work patterns (one of them active), work-log rows keyed by date,
 * personal events and colleagues. Writes that can change a shift or the work log resync the
 * reminders.
 */
public final class AppDatabase extends SQLiteOpenHelper {
    private static final int VERSION = 1;
    /**
     * Created lazily in get under the class lock and kept for the life of the process.
     */
    private static AppDatabase instance;

    /**
     * The application context, as get passes it, handed to the reminder sync after writes.
     */
    private final Context context;

    private AppDatabase(Context context) {
        super(context, StorageIdentity.DATABASE_NAME, null, VERSION);
        this.context = context;
    }

    /** One instance per process, on the application context. */
    public static synchronized AppDatabase get(Context context) {
        // Only the application context is kept, so the process-wide instance holds no caller's own
        // context.
        if (instance == null) instance = new AppDatabase(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE plans (id INTEGER PRIMARY KEY AUTOINCREMENT, company TEXT NOT NULL, team TEXT NOT NULL,"
                + " pattern TEXT NOT NULL, anchor_jdn INTEGER NOT NULL, active INTEGER NOT NULL DEFAULT 0)");
        // date is the primary key, giving one row per day; jdn sits beside it for numeric range
        // queries, served by the index below.
        db.execSQL("CREATE TABLE cardex (date TEXT PRIMARY KEY, jdn INTEGER NOT NULL, note TEXT, note_time TEXT, note_ink TEXT,"
                + " rest INTEGER NOT NULL DEFAULT 0, rest_full_shift INTEGER NOT NULL DEFAULT 0, rest_start TEXT, rest_end TEXT,"
                + " leave INTEGER NOT NULL DEFAULT 0, leave_full_shift INTEGER NOT NULL DEFAULT 0, leave_start TEXT, leave_end TEXT,"
                + " swap INTEGER NOT NULL DEFAULT 0, swap_code TEXT,"
                + " overtime INTEGER NOT NULL DEFAULT 0, overtime_code TEXT, overtime_start TEXT, overtime_end TEXT, overtime_type TEXT)");
        db.execSQL("CREATE INDEX cardex_jdn ON cardex (jdn)");
        // Personal events keep year, month and day as separate integers rather than a date key;
        // year can be 0 after restoring an entry without one, since BackupService reads it with
        // optInt.
        db.execSQL("CREATE TABLE user_events (id INTEGER PRIMARY KEY AUTOINCREMENT, year INTEGER NOT NULL, month INTEGER NOT NULL,"
                + " day INTEGER NOT NULL, title TEXT NOT NULL, holiday INTEGER NOT NULL DEFAULT 0)");
        // extra_phones holds the colleague's further numbers as one text value, which
        // BackupService passes through ColleagueNumbers.
        db.execSQL("CREATE TABLE colleagues (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, team TEXT, role TEXT,"
                + " info TEXT, extra_phones TEXT, mobile1 TEXT, mobile2 TEXT, phone TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Plans

    /** The active plan, or null when there is none. */
    public ShiftPlan activePlan() {
        // Should more than one row be flagged, the lowest id wins; activatePlan keeps a single
        // flag.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM plans WHERE active = 1 ORDER BY id LIMIT 1", null)) {
            return c.moveToFirst() ? plan(c) : null;
        }
    }

    public List<ShiftPlan> plans() {
        List<ShiftPlan> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM plans ORDER BY id", null)) {
            while (c.moveToNext()) out.add(plan(c));
        }
        return out;
    }

    /** Inserts when id is 0 or less (and sets the new id on the plan); returns the plan's id. */
    public long savePlan(ShiftPlan plan) {
        ContentValues v = new ContentValues();
        v.put("company", plan.company);
        v.put("team", plan.team);
        v.put("pattern", plan.pattern);
        v.put("anchor_jdn", plan.anchorJdn);
        SQLiteDatabase db = getWritableDatabase();
        // The active column is never written here, so a new plan starts inactive by the column
        // default and an update keeps its flag.
        if (plan.id <= 0) {
            // insertOrThrow returns the new rowid, and AUTOINCREMENT keeps it from reusing a
            // deleted plan's id.
            plan.id = db.insertOrThrow("plans", null, v);
        } else {
            db.update("plans", v, "id = ?", new String[]{String.valueOf(plan.id)});
        }
        // Resynced after every save, even one that changes only the company or team.
        ReminderScheduler.syncAsync(context);
        return plan.id;
    }

    public void deletePlan(long id) {
        // Deleting the active plan leaves none flagged, and activePlan then returns null.
        getWritableDatabase().delete("plans", "id = ?", new String[]{String.valueOf(id)});
        ReminderScheduler.syncAsync(context);
    }

    /** Makes this plan the only active one. */
    public void activatePlan(long id) {
        SQLiteDatabase db = getWritableDatabase();
        // Both updates commit together or neither does; an id with no row leaves every plan
        // inactive.
        db.beginTransaction();
        try {
            db.execSQL("UPDATE plans SET active = 0 WHERE active <> 0");
            db.execSQL("UPDATE plans SET active = 1 WHERE id = ?", new Object[]{id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        ReminderScheduler.syncAsync(context);
    }

    // Work log

    /** Rows whose jdn lies in fromJdn..toJdn, both inclusive, in date order. */
    public List<CardexRecord> cardexBetween(long fromJdn, long toJdn) {
        List<CardexRecord> out = new ArrayList<>();
        // The bounds are bound as text, but the INTEGER affinity of jdn makes SQLite compare them
        // as numbers; BackupService passes the full long range to read every row.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM cardex WHERE jdn BETWEEN ? AND ? ORDER BY jdn",
                new String[]{String.valueOf(fromJdn), String.valueOf(toJdn)})) {
            while (c.moveToNext()) out.add(cardex(c));
        }
        return out;
    }

    /** The row of this date (PersianDate.toString()), or null when none is saved. */
    public CardexRecord cardex(String date) {
        // Matching is exact on the text key, so the argument must be in the zero-padded form
        // PersianDate.toString gives.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM cardex WHERE date = ?", new String[]{date})) {
            return c.moveToFirst() ? cardex(c) : null;
        }
    }

    /** Inserts or replaces the row of record.date. */
    public void saveCardex(CardexRecord record) {
        // REPLACE deletes any row with the same date and inserts the new one, so every column
        // takes the record's value, not only the changed ones.
        getWritableDatabase().replaceOrThrow("cardex", null, values(record));
        ReminderScheduler.syncAsync(context);
    }

    /** Saves every row or none. */
    public void saveCardexBatch(List<CardexRecord> records) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (CardexRecord record : records) db.replaceOrThrow("cardex", null, values(record));
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // Any failed row rolls back the whole batch, and the exception leaves before the
            // reminder sync runs.
            throw new IllegalStateException("ثبت گروهی کارکرد انجام نشد", e);
        } finally {
            db.endTransaction();
        }
        // An empty list commits nothing but still resyncs.
        ReminderScheduler.syncAsync(context);
    }

    // Personal events

    public List<UserEvent> allUserEvents() {
        List<UserEvent> out = new ArrayList<>();
        // Ordering by month and day first puts entries for the same calendar day of different
        // years together.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM user_events ORDER BY month, day, year, id", null)) {
            while (c.moveToNext()) out.add(userEvent(c));
        }
        return out;
    }

    /**
     * Inserts when eventId is 0 or less and sets the new id. A holiday can turn a General
     * worker's day off, so reminders are resynced.
     */
    public void saveUserEvent(UserEvent event) {
        ContentValues v = new ContentValues();
        v.put("year", event.year);
        v.put("month", event.month);
        v.put("day", event.day);
        v.put("title", event.title);
        v.put("holiday", event.holiday ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        if (event.eventId <= 0) {
            // Like savePlan, sets the id on the given object so a later save of it updates instead
            // of inserting again.
            event.eventId = db.insertOrThrow("user_events", null, v);
        } else {
            db.update("user_events", v, "id = ?", new String[]{String.valueOf(event.eventId)});
        }
        ReminderScheduler.syncAsync(context);
    }

    public void deleteUserEvent(long id) {
        getWritableDatabase().delete("user_events", "id = ?", new String[]{String.valueOf(id)});
        ReminderScheduler.syncAsync(context);
    }

    // Colleagues

    public List<Colleague> colleagues() {
        List<Colleague> out = new ArrayList<>();
        // Sorted by name, with id breaking ties between equal names.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM colleagues ORDER BY name, id", null)) {
            while (c.moveToNext()) out.add(colleague(c));
        }
        return out;
    }

    /** Inserts when id is 0 or less and sets the new id. */
    public void saveColleague(Colleague colleague) {
        // Unlike the other saves, this one and deleteColleague do not resync reminders.
        ContentValues v = values(colleague);
        SQLiteDatabase db = getWritableDatabase();
        if (colleague.id <= 0) {
            colleague.id = db.insertOrThrow("colleagues", null, v);
        } else {
            db.update("colleagues", v, "id = ?", new String[]{String.valueOf(colleague.id)});
        }
    }

    public void deleteColleague(long id) {
        getWritableDatabase().delete("colleagues", "id = ?", new String[]{String.valueOf(id)});
    }

    // Backup

    /** Replaces every table with the given rows in one transaction; ids are kept. */
    void replaceAll(List<ShiftPlan> plans, long activePlanId, List<CardexRecord> cardex, List<UserEvent> events,
                    List<Colleague> colleagues) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // All rows are deleted before any insert so the kept ids cannot collide with old rows;
            // a duplicate id within the given lists makes insertOrThrow throw and the transaction
            // roll back to the old content.
            db.delete("plans", null, null);
            db.delete("cardex", null, null);
            db.delete("user_events", null, null);
            db.delete("colleagues", null, null);
            for (ShiftPlan plan : plans) {
                ContentValues v = new ContentValues();
                v.put("id", plan.id);
                v.put("company", plan.company);
                v.put("team", plan.team);
                v.put("pattern", plan.pattern);
                v.put("anchor_jdn", plan.anchorJdn);
                // Only a plan whose id equals activePlanId is flagged; an id matching no plan
                // leaves every plan inactive.
                v.put("active", plan.id == activePlanId ? 1 : 0);
                db.insertOrThrow("plans", null, v);
            }
            // Work-log rows carry their own primary key, the date, so a repeated date also aborts
            // the replacement.
            for (CardexRecord record : cardex) db.insertOrThrow("cardex", null, values(record));
            for (UserEvent event : events) {
                ContentValues v = new ContentValues();
                v.put("id", event.eventId);
                v.put("year", event.year);
                v.put("month", event.month);
                v.put("day", event.day);
                v.put("title", event.title);
                v.put("holiday", event.holiday ? 1 : 0);
                db.insertOrThrow("user_events", null, v);
            }
            for (Colleague colleague : colleagues) {
                ContentValues v = values(colleague);
                v.put("id", colleague.id);
                db.insertOrThrow("colleagues", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            // No reminder sync here; BackupService.restore runs it after the other stores are
            // imported.
            db.endTransaction();
        }
    }

    /**
     * Booleans go in as 0 or 1 to match flag; null strings are stored as SQL NULL.
     */
    private static ContentValues values(CardexRecord r) {
        ContentValues v = new ContentValues();
        v.put("date", r.date);
        v.put("jdn", r.jdn);
        v.put("note", r.note);
        v.put("note_time", r.noteTime);
        v.put("note_ink", r.noteInk);
        v.put("rest", r.rest ? 1 : 0);
        v.put("rest_full_shift", r.restFullShift ? 1 : 0);
        v.put("rest_start", r.restStart);
        v.put("rest_end", r.restEnd);
        v.put("leave", r.leave ? 1 : 0);
        v.put("leave_full_shift", r.leaveFullShift ? 1 : 0);
        v.put("leave_start", r.leaveStart);
        v.put("leave_end", r.leaveEnd);
        v.put("swap", r.swap ? 1 : 0);
        v.put("swap_code", r.swapCode);
        v.put("overtime", r.overtime ? 1 : 0);
        v.put("overtime_code", r.overtimeCode);
        v.put("overtime_start", r.overtimeStart);
        v.put("overtime_end", r.overtimeEnd);
        v.put("overtime_type", r.overtimeType);
        return v;
    }

    private static ContentValues values(Colleague colleague) {
        ContentValues v = new ContentValues();
        v.put("name", colleague.name);
        v.put("team", colleague.team);
        v.put("role", colleague.role);
        v.put("info", colleague.info);
        v.put("extra_phones", colleague.extraPhonesJson);
        v.put("mobile1", colleague.mobile1);
        v.put("mobile2", colleague.mobile2);
        v.put("phone", colleague.phone);
        return v;
    }

    private static ShiftPlan plan(Cursor c) {
        ShiftPlan plan = new ShiftPlan();
        // getColumnIndexOrThrow throws when a column is missing, so these mappers need SELECT * or
        // an equal column set.
        plan.id = c.getLong(c.getColumnIndexOrThrow("id"));
        plan.company = text(c, "company");
        plan.team = text(c, "team");
        plan.pattern = text(c, "pattern");
        plan.anchorJdn = c.getLong(c.getColumnIndexOrThrow("anchor_jdn"));
        return plan;
    }

    /**
     * Unset text columns come back as "" through text, so a record that is read and saved again
     * stores "" where NULL was.
     */
    private static CardexRecord cardex(Cursor c) {
        CardexRecord r = new CardexRecord();
        r.date = text(c, "date");
        r.jdn = c.getLong(c.getColumnIndexOrThrow("jdn"));
        r.note = text(c, "note");
        r.noteTime = text(c, "note_time");
        r.noteInk = text(c, "note_ink");
        r.rest = flag(c, "rest");
        r.restFullShift = flag(c, "rest_full_shift");
        r.restStart = text(c, "rest_start");
        r.restEnd = text(c, "rest_end");
        r.leave = flag(c, "leave");
        r.leaveFullShift = flag(c, "leave_full_shift");
        r.leaveStart = text(c, "leave_start");
        r.leaveEnd = text(c, "leave_end");
        r.swap = flag(c, "swap");
        r.swapCode = text(c, "swap_code");
        r.overtime = flag(c, "overtime");
        r.overtimeCode = text(c, "overtime_code");
        r.overtimeStart = text(c, "overtime_start");
        r.overtimeEnd = text(c, "overtime_end");
        r.overtimeType = text(c, "overtime_type");
        return r;
    }

    private static UserEvent userEvent(Cursor c) {
        UserEvent e = new UserEvent();
        e.eventId = c.getLong(c.getColumnIndexOrThrow("id"));
        e.year = c.getInt(c.getColumnIndexOrThrow("year"));
        e.month = c.getInt(c.getColumnIndexOrThrow("month"));
        e.day = c.getInt(c.getColumnIndexOrThrow("day"));
        e.title = text(c, "title");
        e.holiday = flag(c, "holiday");
        return e;
    }

    private static Colleague colleague(Cursor c) {
        Colleague colleague = new Colleague();
        colleague.id = c.getLong(c.getColumnIndexOrThrow("id"));
        colleague.name = text(c, "name");
        colleague.team = text(c, "team");
        colleague.role = text(c, "role");
        colleague.info = text(c, "info");
        colleague.extraPhonesJson = text(c, "extra_phones");
        colleague.mobile1 = text(c, "mobile1");
        colleague.mobile2 = text(c, "mobile2");
        colleague.phone = text(c, "phone");
        return colleague;
    }

    /** A NULL column reads as "". */
    private static String text(Cursor c, String column) {
        String value = c.getString(c.getColumnIndexOrThrow(column));
        // A saved null and a saved empty string read back alike.
        return value == null ? "" : value;
    }

    private static boolean flag(Cursor c, String column) {
        // Any non-zero value counts as true.
        return c.getInt(c.getColumnIndexOrThrow(column)) != 0;
    }
}
