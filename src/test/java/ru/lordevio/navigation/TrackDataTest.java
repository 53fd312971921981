/*
 * Drives the main screen through its tracks and data-exchange menus with the Screens helpers, then
 * checks what lands on disk, in toasts and in the route model. Fixes fed through Screens.fix build
 * the journal. Saving turns the journal into a Track and a file under gpxStorage.tracksDir, and
 * trackFiles reads those files back to count their points. Work the screen hands to its I/O thread
 * is waited out with settle before results are checked. Folder and share steps answer the screen's
 * pickers through ShadowActivity, using the request codes the screen itself used.
 */
package ru.lordevio.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lordevio.navigation.Screens.fix;
import static ru.lordevio.navigation.Screens.latest;
import static ru.lordevio.navigation.Screens.menu;
import static ru.lordevio.navigation.Screens.press;
import static ru.lordevio.navigation.Screens.start;
import static ru.lordevio.navigation.Screens.tap;
import static ru.lordevio.navigation.Screens.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import app.track.NavigationStore;
import app.track.Track;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import ru.lordevio.navigation.navigation.BackgroundTrackService;

/** From the main menu: tracks, GPX import, export and sharing, the user-data folder, deletion, the backup. */
@RunWith(RobolectricTestRunner.class)
public class TrackDataTest {

    /**
     * One waypoint, one two-point route and one two-point track, so an import of it reports one of
     * each kind; on export the waypoint time comes back with milliseconds added.
     */
    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" "
            + "xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"43.1\" lon=\"131.9\"><time>2024-05-01T09:00:00Z</time>"
            + "<name>Буй</name></wpt><rte><name>R1</name><rtept lat=\"43.1\" lon=\"131.9\"/><rtept lat=\"43.2\" lon=\"131.95\"/>"
            + "</rte><trk><name>T1</name><trkseg><trkpt lat=\"43.1\" lon=\"131.9\"><time>2024-05-01T10:00:00Z</time></trkpt>"
            + "<trkpt lat=\"43.101\" lon=\"131.9\"><time>2024-05-01T10:01:00Z</time></trkpt></trkseg></trk></gpx>";

    /** The I/O thread's work and the results it posts back. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of a 20 ms sleep followed by a main-looper idle give background work at
        // least 400 ms, and run each result it posted as soon as it arrives.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The points of each saved track's GPX file, by file name. */
    private static java.util.TreeMap<String, Integer> trackFiles(MainActivity a) {
        java.util.TreeMap<String, Integer> out = new java.util.TreeMap<>();
        // Only names starting with "Track-" count, so other files in the folder are ignored;
        // listFiles returns null when the folder is absent, and the next line turns that into an
        // empty map.
        File[] files = a.gpxStorage.tracksDir.listFiles((dir, name) -> name.startsWith("Track-"));
        for (File file : files == null ? new File[0] : files) {
            // Counts the items of the first track in each file; the TreeMap keeps file names
            // sorted, so firstKey is the smallest name.
            out.put(file.getName(), NavigationStore.readGpx(file).tracks.get(0).items.size());
        }
        return out;
    }

    /**
     * Five fixes 0.0001° of latitude apart, about 11 m each, all with the same third argument to
     * fix.
     */
    private static void recordFiveFixes() {
        for (int i = 0; i < 5; i++) fix(43.1 + i * 0.0001, 131.9, 3);
    }

    /**
     * Saving from the tracks menu needs the confirmation dialog's positive button, and the toast
     * shows that a new recording was started.
     */
    private static void saveAndStartNew(MainActivity a) {
        menu(a, "Треки");
        tap("Сохранить и начать новый");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Запись нового трека включена", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordedTracksAreSavedEachAsItsOwnGpxListedAndDeletedWithTheirFiles() {
        MainActivity a = start();
        menu(a, "Треки");
        // After the first tap recording is off; the second tap turns it back on, as its toast
        // shows, so the fixes below are journalled.
        tap("Запись трека");
        assertFalse(a.route.recording);
        tap("Запись трека");
        assertEquals("Запись трека включена", ShadowToast.getTextOfLatestToast());
        recordFiveFixes();
        assertEquals(5, a.route.journalPointsView.size());

        // Saving empties the journal and moves its five points into one Track in route.tracks.
        saveAndStartNew(a);
        assertTrue(a.route.journalPointsView.isEmpty());
        assertEquals(1, a.route.tracks.size());
        Track track = a.route.tracks.get(0);
        assertEquals(5, track.points.size());
        // A second track of the same day gets a file of its own.
        for (int i = 0; i < 3; i++) fix(43.2 + i * 0.0001, 131.9, 3);
        saveAndStartNew(a);
        assertEquals(2, a.route.tracks.size());
        // The counts are put in a TreeSet, so the check does not depend on which file name sorts
        // first; both the 3-point file and the 5-point file must exist.
        assertEquals("[3, 5]", new java.util.TreeSet<>(trackFiles(a).values()).toString());

        menu(a, "Треки", "Список треков");
        // The list groups both tracks under an expandable row showing their count; tapping that
        // row opens it, so the saved track's name can be tapped.
        assertTrue(texts(latest()).contains("Развернуть, 2 шт."));
        tap("Треки");
        tap(track.name);
        // The five points span 4 × 0.0001° of latitude, about 44.5 m, which the track page shows
        // as 44 m.
        assertTrue(texts(latest()).contains("5 точек, 44 м"));
        tap("Удалить");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, a.route.tracks.size());
        // Deleting the track also removed its file, leaving only the second track's 3-point file.
        assertEquals("[3]", trackFiles(a).values().toString());
    }

    @Test
    public void backgroundRecordingGoesOnInTheServiceAndComesBackToTheScreen() throws Exception {
        MainActivity a = start();
        menu(a, "Треки");
        // With background recording turned on, stopping the screen starts BackgroundTrackService
        // rather than ending the recording.
        tap("Фоновая запись");
        assertEquals("Фоновая запись будет работать при сворачивании", ShadowToast.getTextOfLatestToast());
        fix(43.1, 131.9, 3);

        // Pausing and stopping the activity is what sends the start intent checked below; the
        // service is then built from that same intent.
        Screens.controller.pause().stop();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundTrackService.class.getName(), started.getComponent().getClassName());
        BackgroundTrackService service = Robolectric.buildService(BackgroundTrackService.class, started)
                .create().startCommand(0, 1).get();
        // The service's journal holds the screen's one earlier point plus these three, while the
        // screen's own journal stays at one until the service hands its points back.
        for (int i = 1; i <= 3; i++) fix(43.1 + i * 0.0001, 131.9, 3);
        assertEquals(4, service.journal.journalPointsView.size());
        assertEquals(1, a.route.journalPointsView.size());

        // Coming back to the foreground makes the screen send ACTION_STOP; Robolectric only
        // records started services, so the test delivers the intent to the service itself.
        Screens.controller.restart().start().resume();
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundTrackService.ACTION_STOP, stop.getAction());
        service.onStartCommand(stop, 0, 2);
        // The service's result reaches the screen through posted work, so settle runs before
        // checking that the screen stopped waiting and holds all four points.
        settle();
        assertFalse(a.awaitingTrackResult);
        assertEquals(4, a.route.journalPointsView.size());
    }

    @Test
    public void gpxFilesAreImportedSeveralAtOnceThenExportedIntoAFolderAndShared() throws Exception {
        MainActivity a = start();
        // A readable GPX file and a text file are picked together, so a single import covers a
        // good file and a bad one.
        File gpx = new File(a.getCacheDir(), "picked.gpx");
        Files.write(gpx.toPath(), GPX.getBytes(StandardCharsets.UTF_8));
        File other = new File(a.getCacheDir(), "notes.txt");
        Files.write(other.toPath(), "не GPX".getBytes(StandardCharsets.UTF_8));
        // The ClipData carries both file URIs, as a picker returns them when several files are
        // selected.
        android.content.ClipData picked = android.content.ClipData.newRawUri("", Uri.fromFile(gpx));
        picked.addItem(new android.content.ClipData.Item(Uri.fromFile(other)));
        ShadowActivity screen = shadowOf(a);
        menu(a, "Обмен данными");
        tap("Импорт GPX");
        ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
        assertEquals(42, picker.requestCode);
        Intent result = new Intent();
        result.setClipData(picked);
        screen.receiveResult(picker.intent, Activity.RESULT_OK, result);
        settle();
        // The GPX file yields one waypoint, one track and one route; the text file is counted as
        // one unreadable file.
        assertEquals("Импортировано: точек 1, треков 1, маршрутов 1. Не прочитано файлов: 1",
                ShadowToast.getTextOfLatestToast());

        menu(a, "Обмен данными");
        // Export asks for confirmation first, then opens the folder picker with request code 43,
        // which is answered with the URI from FolderProvider.install.
        tap("Экспорт в папку");
        press(AlertDialog.BUTTON_POSITIVE);
        picker = screen.getNextStartedActivityForResult();
        assertEquals(43, picker.requestCode);
        screen.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(FolderProvider.install()));
        settle();
        // Export writes a single file, which is read back to check the waypoint time, now with
        // milliseconds, and the track and route names.
        String[] saved = FolderProvider.directory.list();
        assertEquals(1, saved.length);
        String written = new String(Files.readAllBytes(new File(FolderProvider.directory, saved[0]).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(written.contains("<time>2024-05-01T09:00:00.000Z</time><name>Буй</name>"));
        assertTrue(written.contains("<trk><name>T1</name>") && written.contains("<rte><name>R1</name>"));

        menu(a, "Обмен данными");
        tap("Отправить всё");
        // Sharing starts a chooser whose wrapped send intent carries the file as EXTRA_STREAM
        // under the app's own share authority.
        Intent chooser = screen.getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ru.lordevio.navigation.share", shared.getAuthority());
        String sent = new String(a.getContentResolver().openInputStream(shared).readAllBytes(), StandardCharsets.UTF_8);
        // Both texts are compared from the first waypoint onwards, so anything before it in either
        // file may differ, while the waypoints, routes and tracks must match exactly.
        assertEquals(written.substring(written.indexOf("<wpt")), sent.substring(sent.indexOf("<wpt")));
    }

    @Test
    public void finishedTracksAreCopiedIntoThePickedUserDataFolder() throws Exception {
        MainActivity a = start();
        Uri tree = FolderProvider.install();
        ShadowActivity screen = shadowOf(a);
        menu(a, "Обмен данными");
        tap("Выбрать папку");
        ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
        assertEquals(55, picker.requestCode);
        // The result grants read and write access on the tree, and the screen stores the tree URI
        // under user_data_folder in the mfd_clean preferences.
        screen.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(tree.toString(), a.getSharedPreferences("mfd_clean", 0).getString("user_data_folder", null));

        recordFiveFixes();
        saveAndStartNew(a);
        settle();
        // After saving, the first file listed in the picked folder has the name of the first saved
        // track file, so the copy keeps that name.
        assertEquals(trackFiles(a).firstKey(), FolderProvider.directory.list()[0]);
    }

    @Test
    public void deleteAllEmptiesPointsTracksAndRoutes() {
        MainActivity a = start();
        // A waypoint and five journal points give the delete-all step data of two kinds to remove.
        a.route.importWaypoint("Буй", new app.geo.LatLng(43.1, 131.9), null, 0L);
        recordFiveFixes();
        menu(a, "Обмен данными");
        tap("Удалить все данные");
        press(AlertDialog.BUTTON_POSITIVE);
        // Nothing is left in the lists, and the data-exchange menu is still the latest screen.
        assertEquals(0, a.countListItems());
        assertTrue(texts(latest()).contains("Обмен данными"));
    }

    @Test
    public void theEncryptedBackupEndsAtThePremiumCheck() {
        MainActivity a = start();
        menu(a, "Обмен данными");
        tap("Шифрование и расшифровка");
        assertTrue(texts(latest()).contains("Шифрование и расшифровка данных"));
        // The encryption page opens, but its body is the premium-licence notice.
        assertTrue(texts(latest()).toString().contains("Функция доступна с премиум-лицензией"));
    }
}
