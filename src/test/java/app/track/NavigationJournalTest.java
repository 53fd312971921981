/*
 * Appends three points, 20 s apart, to a navigation journal backed by the app's store. It then
 * resets the journal, which empties it and saves the track as a GPX file. Reading that file back
 * must give the same positions, times and track name. A second test checks that a .gpx file
 * holding HTML, and a GPX file with an empty track, are both refused for import.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.actions.SourceHolder;
import app.geo.LatLng;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationJournalTest {
    private static final LatLng[] POINTS = {
            new LatLng(59.93, 30.30), new LatLng(59.9305, 30.301), new LatLng(59.931, 30.302)};

    @Test
    public void recordedTrackIsWrittenAsGpxAndReadsBack() throws Exception {
        NavigationStore store = new NavigationStore(RuntimeEnvironment.getApplication());
        NavigationJournal journal = new NavigationJournal();
        journal.host = new SourceHolder(store, 0);
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.JUNE, 1, 10, 0, 0);
        // Calendar.set leaves the current milliseconds in place; dividing and multiplying by 1000
        // clears them, so the start is a whole second.
        long start = day.getTimeInMillis() / 1000L * 1000L;
        for (int i = 0; i < POINTS.length; i++) {
            assertTrue(journal.appendJournalPoint(POINTS[i], start + i * 20_000L, 5f, Double.NaN, Double.NaN, false, false));
        }
        assertEquals(3L, store.journal.readStatus().recordCount);

        // resetJournal(true) empties both the in-memory points and the stored records, and leaves
        // a GPX file in tracksDir.
        assertTrue(journal.resetJournal(true));
        assertTrue(journal.journalPoints.isEmpty());
        assertEquals(0L, store.journal.readStatus().recordCount);
        // Takes the first file named Track-*.gpx. If there is none, indexing the empty array
        // throws and fails the test.
        File gpx = store.tracksDir.listFiles((dir, name) -> name.startsWith("Track-") && name.endsWith(".gpx"))[0];
        assertTrue(NavigationStore.isImportableGpx(gpx));
        NamedTrack track = NavigationStore.readGpx(gpx).tracks.get(0);
        assertEquals("Активный трек", track.name);
        assertEquals(3, track.items.size());
        for (int i = 0; i < POINTS.length; i++) {
            TrackPoint point = track.items.get(i);
            assertEquals(POINTS[i].lat, point.position.lat, 1e-8);
            assertEquals(POINTS[i].lng, point.position.lng, 1e-8);
            assertEquals(start + i * 20_000L, point.time);
        }
        // The track's timestamp equals its first point's time.
        assertEquals(start, track.timestamp);
    }

    @Test
    public void filesThatAreNotGpxAreNotImported() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File text = new File(dir, "notes.gpx");
        // The extension alone is not enough; content that is not GPX is refused.
        Files.write(text.toPath(), "<html><body/></html>".getBytes(StandardCharsets.UTF_8));
        assertFalse(NavigationStore.isImportableGpx(text));
        File empty = new File(dir, "empty.gpx");
        // The GPX namespace alone is not enough either; a track with no points is refused.
        Files.write(empty.toPath(), "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><trk/></gpx>".getBytes(StandardCharsets.UTF_8));
        assertFalse(NavigationStore.isImportableGpx(empty));
    }
}
