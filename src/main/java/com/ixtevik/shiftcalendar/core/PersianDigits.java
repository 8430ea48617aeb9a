/*
 * Turns each ASCII digit in a value's String.valueOf text into the Persian digit at the same
 * offset from U+06F0, so null becomes the text "null" and a slash stays a slash.
 */
package com.ixtevik.shiftcalendar.core;

/** ASCII digits to Persian digits (U+06F0..U+06F9); other characters pass unchanged. */
public final class PersianDigits {
    private PersianDigits() {
    }

    public static String of(Object value) {
        String raw = String.valueOf(value);
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            out.append(ch >= '0' && ch <= '9' ? (char) (0x06f0 + ch - '0') : ch);
        }
        return out.toString();
    }
}
