/*
 * Unit tests pin the Jalali calendar core: conversion to and from Julian day numbers and Gregorian
 * dates, month lengths, day and month arithmetic, weekday indexes, strict parsing with Persian
 * digit output, and the token lookup of ShiftEngine's comma-separated rotation. Every test builds
 * its values directly and compares them with fixed expectations, so the tests share no state and
 * can run in any order.
 */
package com.ixtevik.shiftcalendar.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CoreCalendarTest {
    @Test
    public void convertsKnownDates() {
        PersianDate nowruz = new PersianDate(1403, 1, 1);
        // 1403/01/01 and JDN 2460390 anchor both directions of the day-number conversion, and the
        // Gregorian date prints zero-padded as yyyy/MM/dd.
        assertEquals(2460390L, nowruz.toJdn());
        assertEquals(nowruz, JalaliCalendar.fromJdn(2460390L));
        assertEquals("2024/03/20", JalaliCalendar.toGregorian(nowruz).toString());
        assertEquals(new PersianDate(1404, 1, 1), JalaliCalendar.fromGregorian(2025, 3, 21));
        // Far-apart years check that the leap rule holds across the range and not only near the
        // anchor.
        assertEquals(new PersianDate(1375, 1, 1), JalaliCalendar.fromGregorian(1996, 3, 20));
        assertEquals(new PersianDate(1300, 1, 1), JalaliCalendar.fromGregorian(1921, 3, 21));
        // Every year of the supported range starts on March 19..22 and follows the previous one.
        for (int y = 1200; y <= 1700; y++) {
            PersianDate first = new PersianDate(y, 1, 1);
            GregorianDate g = JalaliCalendar.toGregorian(first);
            assertTrue(y + " " + g, g.month == 3 && g.day >= 19 && g.day <= 22);
            assertEquals(first, JalaliCalendar.fromJdn(first.toJdn()));
            // The last day of the previous year plus one must land on 1/1, so daysInMonth's leap
            // rule has to agree with the JDN conversion. For y = 1200 this also reads Esfand of
            // 1199.
            assertEquals(first, new PersianDate(y - 1, 12, JalaliCalendar.daysInMonth(y - 1, 12)).plusDays(1));
        }
    }

    @Test
    public void monthLengthsAndLeapYears() {
        // The first six months have 31 days and the next five have 30. Esfand has 30 days in the
        // leap years 1403 and 1395 and 29 in 1394.
        assertEquals(31, JalaliCalendar.daysInMonth(1402, 6));
        assertEquals(30, JalaliCalendar.daysInMonth(1402, 7));
        assertEquals(30, JalaliCalendar.daysInMonth(1403, 12));
        assertEquals(30, JalaliCalendar.daysInMonth(1395, 12));
        assertEquals(29, JalaliCalendar.daysInMonth(1394, 12));
    }

    @Test
    public void arithmetic() {
        // plusMonths clamps the day to the target month: 6/31 plus one month gives 7/30.
        // 1403/12/30 plus 12 gives 1404/12/29, because Esfand of 1404 has only 29 days.
        assertEquals(new PersianDate(1403, 7, 30), new PersianDate(1403, 6, 31).plusMonths(1));
        assertEquals(new PersianDate(1404, 12, 29), new PersianDate(1403, 12, 30).plusMonths(12));
        assertEquals(new PersianDate(1402, 12, 15), new PersianDate(1403, 1, 15).plusMonths(-1));
        assertEquals(new PersianDate(1404, 1, 1), new PersianDate(1403, 12, 30).plusDays(1));
        assertEquals(new PersianDate(1402, 12, 29), new PersianDate(1403, 1, 1).plusDays(-1L));
        assertEquals(new PersianDate(1403, 1, 1), new PersianDate(1402, 1, 1).plusDays(365));
        // Weekday indexes run from 0 to 6 and wrap: 1/1 is 4, 1/3 is 6 and 1/4 is 0.
        assertEquals(4, new PersianDate(1403, 1, 1).dayOfWeek());
        assertEquals(6, new PersianDate(1403, 1, 3).dayOfWeek());
        assertEquals("جمعه", new PersianDate(1403, 1, 3).weekdayName());
        assertEquals(0, new PersianDate(1403, 1, 4).dayOfWeek());
    }

    @Test
    public void parseAndDigits() {
        PersianDate d = new PersianDate(1403, 2, 9);
        assertEquals("1403/02/09", d.toString());
        assertEquals(d, PersianDate.parse(d.toString()));
        // parse accepts only the zero-padded slash form with a real month and day. 1403/07/31
        // fails because month 7 has 30 days, and any RuntimeException, including one for null,
        // counts as a rejection.
        for (String bad : new String[]{null, "1403/2/9", "1403-02-09", "1403/13/01", "1403/07/31"}) {
            try {
                PersianDate.parse(bad);
                fail(bad);
            } catch (RuntimeException expected) {
            }
        }
        // Only ASCII digits are replaced; spaces, slashes, letters and '-' pass through unchanged.
        assertEquals("۱۴۰۳/۰۲/۰۹ a-", PersianDigits.of("1403/02/09 a-"));
        assertEquals("۲۵", PersianDigits.of(25));
        assertFalse(d.compareTo(new PersianDate(1403, 2, 10)) >= 0);
    }

    @Test
    public void shiftTokens() {
        // Tokens are trimmed and upper-cased, so " n " is read as N. The index is (day − anchor)
        // with a floor modulo 4: 100→0 D, 102→2 N, 99→−1→3 O, 93→−7→1 E.
        String pattern = "D,E, n ,O";
        assertEquals("D", ShiftEngine.tokenFor(100, 100, pattern));
        assertEquals("N", ShiftEngine.tokenFor(102, 100, pattern));
        assertEquals("O", ShiftEngine.tokenFor(99, 100, pattern));
        assertEquals("E", ShiftEngine.tokenFor(93, 100, pattern));
        assertEquals("شبکار", ShiftEngine.label(" n"));
        assertEquals("سفارشی 5", ShiftEngine.label("c5"));
        // normalize maps null to an empty string instead of throwing.
        assertEquals("", ShiftEngine.normalize(null));
    }
}
