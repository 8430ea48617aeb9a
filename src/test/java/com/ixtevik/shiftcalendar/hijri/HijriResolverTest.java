/*
 * Checks HijriResolver.resolve. The day offset is applied to the Persian date first. If the lookup
 * knows the shifted date, its HijriDate object is returned unchanged. Otherwise the tabular
 * calendar gives the answer.
 */
package com.ixtevik.shiftcalendar.hijri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ixtevik.shiftcalendar.core.HijriDate;
import com.ixtevik.shiftcalendar.core.PersianDate;

import org.junit.Test;

public class HijriResolverTest {
    @Test
    public void offsetMovesTheDayAndLookupWins() {
        PersianDate today = new PersianDate(1403, 1, 1);
        HijriDate official = new HijriDate(1445, 9, 9);
        // The lookup knows only 1403/01/02, so it answers only when an offset of +1 moves
        // 1403/01/01 onto that day.
        HijriResolver.Lookup lookup = d -> d.equals(new PersianDate(1403, 1, 2)) ? official : null;
        assertSame(official, HijriResolver.resolve(today, 1, lookup));
        // No authoritative date: the tabular calendar, where 1403/01/01 (2024-03-20) is 1445/09/10.
        assertEquals("1445/09/10", HijriResolver.resolve(today, 0, lookup).toString());
        // An offset of −2 moves the tabular 1445/09/10 back to 1445/09/08.
        assertEquals("1445/09/08", HijriResolver.resolve(today, -2, lookup).toString());
        // 1402/12/21 is nine days before 1403/01/01 (Esfand 1402 has 29 days), so 09/10 − 9 =
        // 09/01. The next line checks a year boundary in the same way.
        assertEquals("1445/09/01", HijriResolver.resolve(new PersianDate(1402, 12, 21), 0, lookup).toString());
        assertEquals("1446/01/01", HijriResolver.resolve(new PersianDate(1403, 4, 18), 0, lookup).toString());
    }
}
