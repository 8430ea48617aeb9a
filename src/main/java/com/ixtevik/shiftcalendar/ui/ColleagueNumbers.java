/*
 * Converts between JSON arrays of label/number objects and NumberEntry lists, and makes the digit
 * key used to compare phone numbers. decode falls back to an empty array on bad input, so entries
 * and importJson never throw on malformed text.
 */
package com.ixtevik.shiftcalendar.ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ColleagueNumbers {
    /**
     * Both fields are trimmed, and null becomes an empty string.
     */
    public static final class NumberEntry {
        public final String label, number;
        public NumberEntry(String label, String number) {
            this.label = label == null ? "" : label.trim();
            this.number = number == null ? "" : number.trim();
        }
    }

    private ColleagueNumbers() {}

    public static JSONArray decode(String raw) {
        try { return new JSONArray(raw == null ? "[]" : raw); }
        catch (Exception ignored) { return new JSONArray(); }
    }

    /**
     * A string that is not valid JSON, and any other type, produces "[]".
     */
    public static String importJson(Object raw) {
        if (raw instanceof JSONArray) return raw.toString();
        if (raw instanceof String) return decode((String) raw).toString();
        return "[]";
    }

    /**
     * Skips items that are not objects and items with a blank number; a missing label gets the
     * default label.
     */
    public static List<NumberEntry> entries(String raw) {
        List<NumberEntry> result = new ArrayList<>();
        JSONArray array = decode(raw);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                String number = item.optString("number", "").trim();
                if (!number.isEmpty()) result.add(new NumberEntry(item.optString("label", "شماره دیگر"), number));
            }
        }
        return result;
    }

    /**
     * Null entries and entries with an empty number are left out, so a round trip through entries
     * and encode keeps only numbered items.
     */
    public static String encode(List<NumberEntry> entries) {
        JSONArray array = new JSONArray();
        for (NumberEntry entry : entries) {
            if (entry == null || entry.number.isEmpty()) continue;
            JSONObject item = new JSONObject();
            try { item.put("label", entry.label); item.put("number", entry.number); array.put(item); }
            catch (Exception ignored) { }
        }
        return array.toString();
    }

    /** Keeps digits and a leading '+', so differently formatted copies of one number compare equally. */
    public static String key(String raw) {
        // Character.digit also accepts non-ASCII decimal digits and appends their value, so " +98
        // (912) ۱۲" becomes "+9891212"; a '+' that comes after a digit is dropped.
        if (raw == null) return "";
        StringBuilder builder = new StringBuilder();
        String input = raw.trim();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            int digit = Character.digit(c, 10);
            if (digit >= 0) builder.append(digit);
            else if (c == '+' && builder.length() == 0) builder.append('+');
        }
        return builder.toString();
    }

    /**
     * A target without digits has an empty key and counts as already present, so the method
     * returns true.
     */
    public static boolean has(List<String> raw, String target) {
        String needle = key(target);
        if (needle.isEmpty()) return true;
        for (String item : raw) if (key(item).equals(needle)) return true;
        return false;
    }
}
