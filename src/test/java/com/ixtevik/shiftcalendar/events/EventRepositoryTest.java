/*
 * Exercises EventRepository against its bundled pack, then against a pack written to its
 * installed-file path, and tests validateCanonical on raw pack bytes. The repository is a
 * singleton held in a static field named instance. A @Before step clears that field by reflection
 * so each test gets a fresh one. The first test shows that an installed pack, once reloaded,
 * replaces the bundled data instead of adding to it. The second shows that validation refuses
 * bytes when any expected header value differs, when a date is invalid, or when the text is not
 * JSON.
 */
package com.ixtevik.shiftcalendar.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.ixtevik.shiftcalendar.core.Event;
import com.ixtevik.shiftcalendar.core.PersianDate;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventRepositoryTest {
    /**
     * A minimal pack: version 3, coverage years 1405–1406, one holiday event and one hijri entry,
     * both on 1405/09/25. The header values here are the exact ones passed to validateCanonical in
     * the second test.
     */
    private static final String PACK = "{\"dataVersion\":3,\"coverageFrom\":1405,\"coverageTo\":1406,"
            + "\"publishedAt\":\"2026-12-01\",\"events\":[{\"date\":\"1405/09/25\",\"title\":\"آزمون\",\"holiday\":true}],"
            + "\"hijri\":[{\"date\":\"1405/09/25\",\"year\":1448,\"month\":6,\"day\":5}]}";

    private final Context context = RuntimeEnvironment.getApplication();

    /** The singleton keeps the first test's application; each test here has its own. */
    @Before
    public void forgetInstance() throws Exception {
        // Nulling the static field makes the next EventRepository.get build a new instance from
        // this test's context.
        Field instance = EventRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void bundledPackServesTheOfficialHolidaysUntilAPackIsInstalled() throws Exception {
        // Before any pack is installed, the bundled data answers: 1406/01/01 has exactly one
        // holiday, the test date has none, coverage is 1405–1406, and no authoritative hijri date
        // exists.
        EventRepository repository = EventRepository.get(context);
        List<Event> nowruz = repository.forDate(new PersianDate(1406, 1, 1));
        assertEquals(1, nowruz.size());
        assertTrue(nowruz.get(0).holiday);
        assertEquals("عید نوروز", nowruz.get(0).title);
        assertTrue(repository.forDate(new PersianDate(1405, 9, 25)).isEmpty());
        assertEquals(1405, repository.info().coverageFrom);
        assertEquals(1406, repository.info().coverageTo);
        assertFalse(repository.hasAuthoritativeHijri(new PersianDate(1405, 9, 25)));

        // mkdirs is needed because a fresh application may not yet have the directory that holds
        // the installed pack.
        File installed = EventRepository.installedFile(context);
        installed.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(installed)) {
            out.write(PACK.getBytes(StandardCharsets.UTF_8));
        }
        // Without reload the repository keeps serving what it loaded at construction, and the
        // assertions below would still see the bundled pack.
        repository.reload();
        assertEquals(3, repository.info().dataVersion);
        assertEquals(1, repository.info().eventCount);
        assertEquals("آزمون", repository.forDate(new PersianDate(1405, 9, 25)).get(0).title);
        // The bundled holiday on 1406/01/01 is gone, so the installed pack replaces the bundled
        // one rather than merging with it.
        assertTrue(repository.forDate(new PersianDate(1406, 1, 1)).isEmpty());
        assertEquals(6, repository.resolveServerHijri(new PersianDate(1405, 9, 25)).month);
        // resolveServerHijri answers only for dates listed in the pack's hijri array; the next day
        // has no entry and yields null.
        assertNull(repository.resolveServerHijri(new PersianDate(1405, 9, 26)));
    }

    @Test
    public void validateCanonicalAcceptsOnlyThePackItWasTold() throws Exception {
        byte[] bytes = PACK.getBytes(StandardCharsets.UTF_8);
        // The exact header values pass. Each refused call below changes one thing: version 4,
        // start year 1404, a publishedAt one day later, an event dated in month 13, or bytes that
        // are not JSON.
        EventRepository.validateCanonical(bytes, 3, 1405, 1406, "2026-12-01");
        assertRefused(bytes, 4, 1405, 1406, "2026-12-01");
        assertRefused(bytes, 3, 1404, 1406, "2026-12-01");
        assertRefused(bytes, 3, 1405, 1406, "2026-12-02");
        assertRefused(PACK.replace("1405/09/25", "1405/13/01").getBytes(StandardCharsets.UTF_8),
                3, 1405, 1406, "2026-12-01");
        assertRefused("not json".getBytes(StandardCharsets.UTF_8), 3, 1405, 1406, "2026-12-01");
    }

    /**
     * Any exception counts as a refusal. A normal return fails the test and names the arguments
     * that were accepted.
     */
    private static void assertRefused(byte[] bytes, int version, int from, int to, String publishedAt) {
        try {
            EventRepository.validateCanonical(bytes, version, from, to, publishedAt);
        } catch (Exception expected) {
            return;
        }
        fail("accepted " + version + " " + from + " " + to + " " + publishedAt);
    }
}
