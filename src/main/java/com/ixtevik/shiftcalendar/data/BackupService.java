/*
 * Builds one JSON document from the database tables and three further stores and writes it to a
 * content Uri, or reads such a document back and replaces all of them. writeBackup gathers
 * everything into memory before opening the file. restore parses every table section into lists
 * before touching the database, hands them to AppDatabase.replaceAll in one transaction, imports
 * the shift types, personal data and notebook in that order, and finally resyncs reminders.
 */
package com.ixtevik.shiftcalendar.data;

import android.content.Context;
import android.net.Uri;

import com.ixtevik.shiftcalendar.reminder.ReminderScheduler;
import com.ixtevik.shiftcalendar.ui.ColleagueNumbers;
import com.ixtevik.shiftcalendar.ui.NotebookActivity;
import com.ixtevik.shiftcalendar.ui.PersonalStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes and restores the backup file: one JSON document with the database tables, the shift
 * types, the planner and the notebook. Called by reflection from HubGeneral.result; both methods
 * throw on failure.
 */
public final class BackupService {

    private BackupService() {
    }

    public static void writeBackup(Context context, Uri uri) throws IOException, JSONException {
        AppDatabase db = AppDatabase.get(context);
        JSONObject root = new JSONObject();
        root.put("format", StorageIdentity.BACKUP_FORMAT);
        ShiftPlan active = db.activePlan();
        // 0 stands for no active plan; on restore, replaceAll flags only a plan with an equal id.
        root.put("activePlanId", active == null ? 0 : active.id);
        JSONArray plans = new JSONArray();
        for (ShiftPlan plan : db.plans()) {
            plans.put(new JSONObject().put("id", plan.id).put("company", plan.company).put("team", plan.team)
                    .put("pattern", plan.pattern).put("anchorJdn", plan.anchorJdn));
        }
        root.put("plans", plans);
        JSONArray cardex = new JSONArray();
        // The full long range turns the range query into a read of every work-log row.
        for (CardexRecord r : db.cardexBetween(Long.MIN_VALUE, Long.MAX_VALUE)) {
            cardex.put(new JSONObject().put("date", r.date).put("jdn", r.jdn)
                    .put("note", r.note).put("noteTime", r.noteTime).put("noteInk", r.noteInk)
                    .put("rest", r.rest).put("restFullShift", r.restFullShift).put("restStart", r.restStart).put("restEnd", r.restEnd)
                    .put("leave", r.leave).put("leaveFullShift", r.leaveFullShift).put("leaveStart", r.leaveStart).put("leaveEnd", r.leaveEnd)
                    .put("swap", r.swap).put("swapCode", r.swapCode)
                    .put("overtime", r.overtime).put("overtimeCode", r.overtimeCode).put("overtimeStart", r.overtimeStart)
                    .put("overtimeEnd", r.overtimeEnd).put("overtimeType", r.overtimeType));
        }
        root.put("cardex", cardex);
        JSONArray events = new JSONArray();
        for (UserEvent e : db.allUserEvents()) {
            events.put(new JSONObject().put("id", e.eventId).put("year", e.year).put("month", e.month).put("day", e.day)
                    .put("title", e.title).put("holiday", e.holiday));
        }
        root.put("userEvents", events);
        JSONArray colleagues = new JSONArray();
        for (Colleague c : db.colleagues()) {
            colleagues.put(new JSONObject().put("id", c.id).put("name", c.name).put("team", c.team).put("role", c.role)
                    .put("info", c.info).put("mobile1", c.mobile1).put("mobile2", c.mobile2).put("phone", c.phone)
                    .put("extraPhones", ColleagueNumbers.decode(c.extraPhonesJson)));
        }
        root.put("colleagues", colleagues);
        root.put("shiftTypes", ShiftPreferences.exportJson(context));
        root.put("personal", PersonalStore.exportJson(context));
        root.put("notebook", NotebookActivity.exportJson(context));

        // "wt" opens the file for writing and truncates it, so a shorter backup leaves no tail of
        // an older file at the same Uri.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            // A null stream becomes an IOException like other open failures.
            if (out == null) throw new IOException("Could not open the backup file");
            // toString(2) indents by two spaces; UTF-8 carries the Persian text.
            out.write(root.toString(2).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Replaces the database tables and the other stores with the file's content. A document of
     * another format is refused before anything changes.
     */
    public static void restore(Context context, Uri uri) throws IOException, JSONException {
        JSONObject root;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Could not open the backup file");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
            root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        String format = root.optString("format");
        // Both the current and the legacy format marks are accepted; any other mark, or a missing
        // one, throws before anything is written.
        if (!StorageIdentity.BACKUP_FORMAT.equals(format) && !StorageIdentity.LEGACY_BACKUP_FORMAT.equals(format)) {
            throw new IllegalArgumentException("فایل انتخاب‌شده پشتیبان این برنامه نیست");
        }

        List<ShiftPlan> plans = new ArrayList<>();
        JSONArray array = array(root, "plans");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            ShiftPlan plan = new ShiftPlan();
            // getLong throws JSONException for a missing or non-numeric id or anchor, and because
            // all sections are parsed first, such an entry aborts the restore with nothing
            // replaced.
            plan.id = o.getLong("id");
            plan.company = o.optString("company");
            plan.team = o.optString("team");
            plan.pattern = o.optString("pattern");
            plan.anchorJdn = o.getLong("anchorJdn");
            plans.add(plan);
        }
        List<CardexRecord> cardex = new ArrayList<>();
        array = array(root, "cardex");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CardexRecord r = new CardexRecord();
            r.date = o.getString("date");
            r.jdn = o.getLong("jdn");
            // Optional fields fall back to "" or false when absent, matching how AppDatabase reads
            // NULL text and flags.
            r.note = o.optString("note");
            r.noteTime = o.optString("noteTime");
            r.noteInk = o.optString("noteInk");
            r.rest = o.optBoolean("rest");
            r.restFullShift = o.optBoolean("restFullShift");
            r.restStart = o.optString("restStart");
            r.restEnd = o.optString("restEnd");
            r.leave = o.optBoolean("leave");
            r.leaveFullShift = o.optBoolean("leaveFullShift");
            r.leaveStart = o.optString("leaveStart");
            r.leaveEnd = o.optString("leaveEnd");
            r.swap = o.optBoolean("swap");
            r.swapCode = o.optString("swapCode");
            r.overtime = o.optBoolean("overtime");
            r.overtimeCode = o.optString("overtimeCode");
            r.overtimeStart = o.optString("overtimeStart");
            r.overtimeEnd = o.optString("overtimeEnd");
            r.overtimeType = o.optString("overtimeType");
            cardex.add(r);
        }
        List<UserEvent> events = new ArrayList<>();
        array = array(root, "userEvents");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            UserEvent e = new UserEvent();
            e.eventId = o.getLong("id");
            // year is optional and becomes 0 when absent, while month and day are required.
            e.year = o.optInt("year");
            e.month = o.getInt("month");
            e.day = o.getInt("day");
            e.title = o.optString("title");
            e.holiday = o.optBoolean("holiday");
            events.add(e);
        }
        List<Colleague> colleagues = new ArrayList<>();
        array = array(root, "colleagues");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Colleague c = new Colleague();
            c.id = o.getLong("id");
            c.name = o.optString("name");
            c.team = o.optString("team");
            c.role = o.optString("role");
            c.info = o.optString("info");
            c.mobile1 = o.optString("mobile1");
            c.mobile2 = o.optString("mobile2");
            c.phone = o.optString("phone");
            // ColleagueNumbers.importJson receives the raw value as opt returns it, null when
            // absent, and its result becomes the stored text.
            c.extraPhonesJson = ColleagueNumbers.importJson(o.opt("extraPhones"));
            colleagues.add(c);
        }

        // A missing activePlanId reads as 0.
        AppDatabase.get(context).replaceAll(plans, root.optLong("activePlanId"), cardex, events, colleagues);
        // These stores are imported only after the database transaction has committed; each gets
        // null when its section is missing or not of the expected JSON type.
        ShiftPreferences.importJson(context, root.optJSONObject("shiftTypes"));
        PersonalStore.importJson(context, root.optJSONObject("personal"));
        NotebookActivity.importJson(context, root.optJSONArray("notebook"));
        // replaceAll does not resync reminders, so the sync runs here once, after every store is
        // restored.
        ReminderScheduler.syncAsync(context);
    }

    /** A missing section restores as empty. */
    private static JSONArray array(JSONObject root, String name) {
        // optJSONArray also returns null for a value that is not an array, so that too restores as
        // empty.
        JSONArray array = root.optJSONArray(name);
        return array == null ? new JSONArray() : array;
    }
}
