/*
 * Reads vCard bytes into contacts that have at least one phone number. parse first joins folded
 * lines and quoted-printable soft breaks into logical lines, then walks BEGIN/END blocks
 * collecting FN, N and TEL values. Size, card-count and per-card number limits, and structural
 * errors, throw IllegalArgumentException, so no partial list is returned. The private helpers
 * produce labels, parameter values, unescaped text and quoted-printable decoding for that walk.
 */
package com.ixtevik.shiftcalendar.ui;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Bounded vCard reader that extracts contact names and phone numbers. */
public final class ColleagueVCard {
    /**
     * Compared with the raw byte length before decoding, so the limit is 2,097,152 bytes whatever
     * the text contains.
     */
    public static final int MAX_BYTES = 2 * 1024 * 1024;
    public static final int MAX_CARDS = 300;
    public static final int MAX_NUMBERS_PER_CARD = 120;

    public static final class Contact {
        public final String name;
        public final List<ColleagueNumbers.NumberEntry> numbers;
        public Contact(String name, List<ColleagueNumbers.NumberEntry> numbers) {
            // The list is copied and wrapped, so later changes to the parser's list do not reach a
            // returned contact.
            this.name = name; this.numbers = Collections.unmodifiableList(new ArrayList<>(numbers));
        }
    }

    private ColleagueVCard() {}

    public static List<Contact> parse(byte[] bytes) {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES)
            throw new IllegalArgumentException("vCard size is invalid");
        String raw = new String(bytes, StandardCharsets.UTF_8);
        // Removes a UTF-8 byte-order mark so the first line can still match BEGIN:VCARD.
        if (raw.length() > 0 && raw.charAt(0) == '\uFEFF') raw = raw.substring(1);
        // CRLF and lone CR both become LF; the -1 limit keeps trailing empty strings instead of
        // dropping them.
        String[] lines = raw.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        List<String> logicalLines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : lines) {
            boolean folded = line.startsWith(" ") || line.startsWith("\t");
            // A soft break needs the current line to end in '=' and to declare quoted-printable
            // encoding; the '=' is dropped and the next line is appended whole.
            boolean softQuotedPrintable = current.length() > 0
                    && current.charAt(current.length() - 1) == '='
                    && current.toString().toUpperCase(Locale.ROOT).contains("ENCODING=QUOTED-PRINTABLE");
            // A leading space or tab continues the current line, and only that one character is
            // removed.
            if (folded && current.length() > 0) current.append(line.substring(1));
            else if (softQuotedPrintable) {
                current.deleteCharAt(current.length() - 1);
                current.append(line);
            } else {
                // Blank lines leave current empty, so they are never added as logical lines.
                if (current.length() > 0) logicalLines.add(current.toString());
                current.setLength(0);
                current.append(line);
            }
        }
        if (current.length() > 0) logicalLines.add(current.toString());

        List<Contact> contacts = new ArrayList<>();
        List<ColleagueNumbers.NumberEntry> numbers = new ArrayList<>();
        String fullName = "";
        String structuredName = "";
        boolean inCard = false;
        for (String line : logicalLines) {
            String trimmed = line.trim();
            if ("BEGIN:VCARD".equalsIgnoreCase(trimmed)) {
                if (inCard) throw new IllegalArgumentException("Nested vCard");
                inCard = true; numbers = new ArrayList<>(); fullName = ""; structuredName = "";
                continue;
            }
            if ("END:VCARD".equalsIgnoreCase(trimmed)) {
                if (!inCard) throw new IllegalArgumentException("Unexpected end");
                // Cards without numbers are dropped without counting toward MAX_CARDS; the 301st
                // card that has numbers throws.
                if (!numbers.isEmpty()) {
                    if (contacts.size() >= MAX_CARDS) throw new IllegalArgumentException("Too many vCards");
                    // FN is preferred; N is used only when FN is empty, and the default name only
                    // when both are.
                    String name = !fullName.isEmpty() ? fullName : structuredName;
                    if (name.isEmpty()) name = "مخاطب بدون نام";
                    contacts.add(new Contact(name, numbers));
                }
                inCard = false;
                continue;
            }
            if (!inCard) continue;
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            // headers[0] is the property with any group prefix, such as "item1.TEL", which becomes
            // "TEL"; the remaining elements are parameters.
            String[] headers = line.substring(0, colon).split(";");
            String property = headers[0];
            int group = property.lastIndexOf('.');
            if (group >= 0) property = property.substring(group + 1);
            property = property.toUpperCase(Locale.ROOT);
            if (!property.equals("TEL") && !property.equals("FN") && !property.equals("N")) continue;

            String value = line.substring(colon + 1);
            // Quoted-printable is detected anywhere in the parameter text, and the CHARSET
            // parameter chooses how the decoded bytes are read.
            if (line.substring(0, colon).toUpperCase(Locale.ROOT).contains("ENCODING=QUOTED-PRINTABLE"))
                value = decodeQuotedPrintable(value, getParam(headers, "CHARSET"));
            value = unescape(value).trim();
            if (property.equals("FN")) fullName = limited(value, 160);
            else if (property.equals("N")) structuredName = limited(value.replace(';', ' ').replaceAll("\\s+", " ").trim(), 160);
            else {
                // A tel: URI is reduced to its number, so "tel:+1-555-0100?ext=2" yields
                // "+1-555-0100".
                if (value.toLowerCase(Locale.ROOT).startsWith("tel:")) value = value.substring(4);
                int query = value.indexOf('?');
                if (query >= 0) value = value.substring(0, query);
                if (value.isEmpty()) continue;
                String number = limited(value, 100);
                // Values whose key has fewer than three digits or '+' characters are skipped.
                if (ColleagueNumbers.key(number).length() < 3) continue;
                boolean duplicate = false;
                for (ColleagueNumbers.NumberEntry existing : numbers)
                    duplicate |= ColleagueNumbers.key(existing.number).equals(ColleagueNumbers.key(number));
                if (duplicate) continue;
                // The limit is checked after deduplication, so only distinct numbers count; the
                // 121st distinct number throws.
                if (numbers.size() >= MAX_NUMBERS_PER_CARD) throw new IllegalArgumentException("Too many phone entries");
                numbers.add(new ColleagueNumbers.NumberEntry(phoneLabel(headers), number));
            }
        }
        if (inCard) throw new IllegalArgumentException("Unfinished vCard");
        if (contacts.isEmpty()) throw new IllegalArgumentException("No phone numbers in vCard");
        return contacts;
    }

    /**
     * Checks run in a fixed order, so TYPE=work,cell gets the cell label; bare parameters are read
     * only when no TYPE= parameter exists.
     */
    private static String phoneLabel(String[] headers) {
        String types = getParam(headers, "TYPE").toLowerCase(Locale.ROOT);
        if (types.isEmpty()) {
            // Bare parameters such as ;CELL or ;HOME without a TYPE= name.
            for (int i = 1; i < headers.length; i++) {
                String item = headers[i].toLowerCase(Locale.ROOT);
                if (item.equals("cell") || item.equals("home") || item.equals("work")
                        || item.equals("fax")) types += item + ",";
            }
        }
        if (types.contains("cell") || types.contains("mobile")) return "موبایل";
        if (types.contains("home")) return "منزل";
        if (types.contains("work")) return "محل کار";
        if (types.contains("fax")) return "فکس";
        if (types.contains("main")) return "اصلی";
        return "شماره تماس";
    }

    /**
     * Returns the first parameter whose name matches case-insensitively, with quotes removed, so
     * ;CHARSET="UTF-8" gives UTF-8; returns an empty string when none matches.
     */
    private static String getParam(String[] headers, String wanted) {
        for (int i = 1; i < headers.length; i++) {
            String item = headers[i].trim();
            int equals = item.indexOf('=');
            if (equals > 0 && item.substring(0, equals).equalsIgnoreCase(wanted))
                return item.substring(equals + 1).replace("\"", "").trim();
        }
        return "";
    }

    /**
     * Truncates by UTF-16 char count, not by bytes.
     */
    private static String limited(String value, int maximum) {
        return value.length() <= maximum ? value : value.substring(0, maximum);
    }

    /**
     * "\n" and "\N" become newlines, and escaped commas and semicolons become literal, so "a\;b"
     * gives "a;b".
     */
    private static String unescape(String value) {
        // Escaped backslashes are set aside first, so one followed by the letter n stays a
        // backslash and an n.
        return value.replace("\\\\", "\0").replace("\\n", "\n").replace("\\N", "\n").replace("\\, ", ", ")
                .replace("\\,", ",").replace("\\;", ";").replace("\0", "\\");
    }

    /**
     * The text is encoded back to UTF-8, each "=" followed by two hex digits becomes one byte, and
     * all other bytes are copied; "=C3=A9" read as UTF-8 gives "é".
     */
    private static String decodeQuotedPrintable(String value, String charset) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] source = value.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < source.length; i++) {
            if (source[i] == '=' && i + 2 < source.length) {
                int high = Character.digit((char) source[i + 1], 16);
                int low = Character.digit((char) source[i + 2], 16);
                if (high >= 0 && low >= 0) { output.write((high << 4) | low); i += 2; continue; }
            }
            output.write(source[i]);
        }
        try {
            // An empty charset means UTF-8, and an unknown or invalid name falls back to UTF-8
            // instead of failing.
            return new String(output.toByteArray(), Charset.forName(charset.isEmpty() ? "UTF-8" : charset));
        } catch (Exception ignored) {
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
