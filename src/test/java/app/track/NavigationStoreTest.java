/*
 * Round-trips navigation records through NavigationStore under Robolectric. A journal is filled,
 * then saved or exported, and afterwards read back by a fresh store or restored from a backup
 * folder. Each test builds a NavigationJournal whose host is a SourceHolder over the store. The
 * backup tests pass through UserDataVault packing and extraction before restoreFromDirectory. The
 * last two tests check refusals: unreadable state loads as null, and a backup with an unknown
 * state version raises IOException while the saved state and the tracks folder stay as they were.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.actions.SourceHolder;
import app.geo.LatLng;
import app.userdata.UserDataVault;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationStoreTest {
    @Test
    public void savedJournalLoadsBackWithItsTrackPoints() {
        Context context = RuntimeEnvironment.getApplication();
        NavigationStore store = new NavigationStore(context);
        NavigationJournal journal = new NavigationJournal();
        journal.host = new SourceHolder(store, 0);
        // Cut to whole seconds (12345 ms becomes 12000), so the timestamps compared after loading
        // carry no millisecond part.
        long now = System.currentTimeMillis() / 1000L * 1000L;
        assertTrue(journal.appendJournalPoint(new LatLng(59.93, 30.30), now, 5f, Double.NaN, Double.NaN, false, false));
        Waypoint waypoint = journal.addWaypoint("Буй", new LatLng(59.94, 30.31), "Anchor", now);
        Route route = journal.addRoute("Маршрут",
                new ArrayList<>(Arrays.asList(new LatLng(59.95, 30.32), new LatLng(59.96, 30.33))), now, true);
        assertTrue(journal.activateSegment(new LatLng(59.93, 30.30), new LatLng(59.97, 30.35)));
        // A copy is saved, and loading is done by a second NavigationStore, so nothing held by
        // this instance can answer the checks below.
        assertTrue(store.saveState(journal.copy()));

        NavigationJournal loaded = new NavigationStore(context).loadState();
        assertEquals(1, loaded.journalPoints.size());
        assertEquals(waypoint.timestamp, loaded.waypoints.get(0).timestamp);
        assertEquals("Буй", loaded.waypoints.get(0).name);
        assertEquals(route.createdTime, loaded.routes.get(0).createdTime);
        assertEquals(2, loaded.routes.get(0).points.size());
        // The navigation state set by activateSegment has to survive the save, together with the
        // loop and anchored flags and a current route index of 1.
        assertTrue(loaded.isNavigating() && loaded.isLoop() && loaded.anchored);
        assertEquals(1, loaded.currentRouteIndex());
    }

    @Test
    public void unreadableStateLoadsAsNothing() throws Exception {
        NavigationStore store = new NavigationStore(RuntimeEnvironment.getApplication());
        // A lone brace is not complete JSON; the store is expected to return null for it rather
        // than throw.
        Files.write(store.stateFile.toPath(), "{".getBytes(StandardCharsets.UTF_8));
        assertNull(store.loadState());
    }

    @Test
    public void backupRecordsRestoreWhatTheWipeRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NavigationStore store = new NavigationStore(context);
        NavigationJournal journal = new NavigationJournal();
        journal.host = new SourceHolder(store, 0);
        assertTrue(journal.appendJournalPoint(new LatLng(59.93, 30.30), System.currentTimeMillis(), 5f,
                Double.NaN, Double.NaN, false, false));
        journal.addWaypoint("Буй", new LatLng(59.94, 30.31), "Anchor", 0L);
        assertTrue(store.tracksDir.mkdirs());
        Files.write(new File(store.tracksDir, "Track-1.gpx").toPath(), "<gpx/>".getBytes(StandardCharsets.UTF_8));
        File payload = new File(context.getCacheDir(), "payload.bin");
        // Export and packing are followed by checks that the store's waypoints and track files are
        // gone, so the restore below must bring them back from the payload alone.
        UserDataVault.packUserData(payload, store.exportUserData(journal));

        assertTrue(store.loadJournal().waypoints.isEmpty());
        assertEquals(0, store.tracksDir.listFiles().length);
        File restored = new File(context.getCacheDir(), "restored");
        UserDataVault.extractUserData(payload, restored);
        NavigationJournal back = store.restoreFromDirectory(restored);
        assertEquals("Буй", back.waypoints.get(0).name);
        assertEquals(1, back.journalPoints.size());
        assertTrue(new File(store.tracksDir, "Track-1.gpx").isFile());
    }

    @Test
    public void backupWithAnUnknownStateVersionLeavesTheCurrentRecords() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NavigationStore store = new NavigationStore(context);
        NavigationJournal journal = new NavigationJournal();
        journal.host = new SourceHolder(store, 0);
        journal.addWaypoint("Буй", new LatLng(59.94, 30.31), "Anchor", 0L);
        assertTrue(store.saveState(journal.copy()));
        File backup = new File(context.getCacheDir(), "backup");
        // The backup mirrors the payload layout, with a state folder and a gpx folder, but its
        // state declares version 2.
        assertTrue(new File(backup, "state").mkdirs() && new File(backup, "gpx").mkdirs());
        Files.write(new File(backup, "state/navigation-state.json").toPath(), "{\"version\":2}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(backup, "gpx/Track-1.gpx").toPath(), "<gpx/>".getBytes(StandardCharsets.UTF_8));

        // Restoring has to fail with IOException, and the next two checks show it must keep the
        // saved waypoint and copy no track file.
        assertThrows(IOException.class, () -> store.restoreFromDirectory(backup));
        assertEquals("Буй", store.loadState().waypoints.get(0).name);
        assertFalse(new File(store.tracksDir, "Track-1.gpx").exists());
    }
}
