/*
 * Keeps the app's navigation data in app storage and converts it between formats. The navigation
 * state is turned into JSON and swapped in through a synced temp file, its track points are read
 * back from the track journal, and tracks are written to and read from GPX. loadState joins the
 * saved JSON with the journal's records. exportUserData, loadJournal and restoreFromDirectory list
 * the files for a backup, clear them and put extracted ones back, taking the journal lock around
 * each copy of the journal file. Finished GPX files can also be copied into a user-chosen
 * storage-access-framework folder; a marker file beside each one stays until its copy succeeds.
 * saveState, loadState, syncMirror, loadJournal and restoreFromDirectory are synchronized on the
 * store, and the static helpers keep no state.
 */
package app.track;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import app.actions.TrackFileFilter;
import app.chart.TrackJournal;
import app.geo.LatLng;
import app.userdata.ArchiveEntry;
import app.userdata.UserDataVault;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.XMLConstants;

/**
 * Файлы навигации в памяти приложения: журнал активного трека, GPX-файлы треков и их копия в
 * папку пользовательских данных (дерево SAF), выбранную пользователем.
 */
public final class NavigationStore {
    /** GPX and navigation-state files larger than this are not read. */
    private static final long MAX_READ_BYTES = 64L * 1024L * 1024L;

    /**
     * The application context, so the store does not keep a shorter-lived context such as an
     * activity.
     */
    public final Context context;
    /**
     * Track journal kept in the app files folder. Its file and lock are reached through
     * journal.file and journal.lock, which this class casts to File and LockFile.
     */
    public final TrackJournal journal;
    /** Folder of the daily and saved GPX track files. */
    public final File tracksDir;
    /** Runs the copies into the user-data folder one at a time. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Tree of the user-data folder; null while none is chosen. */
    public volatile Uri gpxTreeUri;
    /** The journal's waypoints, tracks, routes, route state and settings (the track points live in the journal file). */
    public final File stateFile;

    /**
     * Builds fixed paths under the app files folder: the journal file and its lock file, the
     * tracks folder and the state file. Nothing here reads the files.
     */
    public NavigationStore(Context context) {
        this.context = context.getApplicationContext();
        File root = this.context.getFilesDir();
        journal = new TrackJournal(new File(root, "track-journal.bin"),
                new LockFile(new File(root, "track-journal.lock")));
        tracksDir = new File(root, "tracks");
        stateFile = new File(root, "navigation-state.json");
    }

    /** Writes the journal's state through a synced temp file; false leaves the previous state in place. */
    public synchronized boolean saveState(NavigationJournal state) {
        // Writing beside the target and replacing it afterwards means a crash during the write
        // cannot leave a half-written state file in place.
        File temp = TrackJournal.tempFile(stateFile);
        try (FileOutputStream stream = new FileOutputStream(temp)) {
            stream.write(stateToJson(state).toString().getBytes(StandardCharsets.UTF_8));
            // Flushing and then syncing the descriptor puts the bytes on disk before the rename,
            // so a power loss cannot leave a renamed but empty file.
            stream.flush();
            stream.getFD().sync();
        } catch (IOException | JSONException | RuntimeException e) {
            // A failed write drops its partial temp file so it is not left next to the state file.
            TrackJournal.deleteIfExists(temp);
            Log.w("MfdClean", "NAVIGATION_STATE_SAVE_FAILED");
            return false;
        }
        // The replace step is the only point where the previous state is given up. If it fails,
        // the old file stays and the temp copy is removed.
        if (!TrackJournal.replaceFile(temp, stateFile)) {
            TrackJournal.deleteIfExists(temp);
            return false;
        }
        return true;
    }

    /**
     * The saved journal with the track points of the journal file, or null when nothing is saved
     * or the state cannot be read (a valid .tmp or .bak copy is put back first).
     */
    public synchronized NavigationJournal loadState() {
        // Recovery runs before anything is read, so a state file that is missing or oversized at
        // this point means there is nothing usable to load.
        if (!GeoUtils.recoverWithBackups(stateFile, new TrackFileFilter(10)) || !stateFile.isFile()
                || stateFile.length() > MAX_READ_BYTES) {
            return null;
        }
        NavigationJournal state = new NavigationJournal();
        try {
            // The whole file is read as UTF-8 and parsed in one step. A malformed track point or a
            // wrong version throws here, and the load gives null rather than a partly filled
            // journal.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
            stateFromJson(json, state);
        } catch (IOException | JSONException | RuntimeException e) {
            Log.w("MfdClean", "NAVIGATION_STATE_LOAD_FAILED");
            return null;
        }
        // The track points are not in the JSON. They come from the journal file and are added only
        // when the read reports itself enabled, so a failed journal read still returns the rest of
        // the state.
        TrackingOptions report = journal.readTrack(20_000);
        if (report.enabled) {
            for (Object item : report.items) {
                state.journalPoints.add((TrackPoint) item);
            }
        }
        // Indexes are rebuilt after the journal points are added so they cover both the JSON data
        // and the journal points.
        state.rebuildIndexes();
        return state;
    }

    /** Copies every finished GPX file still marked as due into the user-data folder; true when none is left due. */
    public synchronized boolean syncMirror() {
        // With no folder chosen nothing can be copied, and the markers are left for a later call.
        if (gpxTreeUri == null) {
            return true;
        }
        File[] markers = tracksDir.listFiles();
        boolean ok = true;
        // listFiles gives null when the folder is missing or unreadable, which is treated as an
        // empty folder.
        for (File marker : markers == null ? new File[0] : markers) {
            String name = marker.getName();
            if (!name.endsWith(".mirror-pending")) {
                continue;
            }
            // Removing the suffix gives the GPX name. For example, a marker
            // "Track-x.gpx.mirror-pending" points at "Track-x.gpx".
            File gpx = new File(tracksDir, name.substring(0, name.length() - ".mirror-pending".length()));
            // A marker whose GPX file is gone is removed because there is nothing left to copy. A
            // failed copy keeps its marker so the next call tries again and makes the result
            // false.
            if (!gpx.isFile() || mirrorToTree(gpx)) {
                TrackJournal.deleteIfExists(marker);
            } else {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * The records of the encrypted backup: the saved state, a snapshot of the track journal
     * and the GPX files. The state is saved first; the journal is copied under its lock.
     */
    public ArrayList<ArchiveEntry> exportUserData(NavigationJournal state) throws IOException {
        // A copy of the journal is saved, so the file in the backup matches the state at call time
        // even if the caller keeps changing its own object.
        if (!saveState(state.copy())) {
            throw new IOException("Navigation state was not saved");
        }
        ArrayList<ArchiveEntry> records = new ArrayList<>();
        records.add(new ArchiveEntry(stateFile, "state/navigation-state.json"));
        // The snapshot sits in the cache folder. loadJournal deletes it once the backup has been
        // taken.
        File snapshot = new File(context.getCacheDir(), "active-track.journal");
        // The guard is closed by try-with-resources on every path. When the lock was not taken,
        // the copy is skipped and the backup has no journal record.
        try (LockGuard lock = lockJournal("USER_DATA_JOURNAL_LOCK_TIMEOUT")) {
            File source = (File) journal.file;
            if (lock.ownsLock && source.isFile()) {
                Files.copy(source.toPath(), snapshot.toPath(), StandardCopyOption.REPLACE_EXISTING);
                records.add(new ArchiveEntry(snapshot, "state/active-track.journal"));
            }
        }
        File[] files = tracksDir.listFiles();
        // A missing or unreadable tracks folder gives no GPX records. Only entries that are files
        // and whose record name passes the vault's check are listed.
        for (File file : files == null ? new File[0] : files) {
            String name = "gpx/" + file.getName();
            if (file.isFile() && UserDataVault.isValidRecordName(name)) {
                records.add(new ArchiveEntry(file, name));
            }
        }
        return records;
    }

    /**
     * After the backup is written the originals are deleted: the GPX files, the track journal and
     * the saved state. Returns the empty journal that takes their place.
     */
    public synchronized NavigationJournal loadJournal() throws IOException {
        // Files go first, then the journal, then the state. An exception stops the sequence, and
        // the later items keep their current contents.
        File[] files = tracksDir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            TrackJournal.deleteIfExists(file);
            // Checking existence after the delete turns a silent failure into an exception, so the
            // caller never gets an empty journal while old GPX files remain.
            if (file.exists()) {
                throw new IOException("GPX file was not deleted");
            }
        }
        TrackJournal.deleteIfExists(new File(context.getCacheDir(), "active-track.journal"));
        // Clearing is done by writing an empty point list through the journal. A false result
        // aborts before the state is reset.
        if (!journal.writeIfEnabled(Collections.<TrackPoint>emptyList())) {
            throw new IOException("Track journal was not cleared");
        }
        NavigationJournal empty = new NavigationJournal();
        // An empty NavigationJournal is saved as the new state, and that same object is returned,
        // so memory and disk start out identical.
        if (!saveState(empty)) {
            throw new IOException("Navigation state was not reset");
        }
        return empty;
    }

    /**
     * Puts the records extracted from a backup in place of the current ones (the state, the track
     * journal and the GPX files) and returns the restored journal.
     */
    public synchronized NavigationJournal restoreFromDirectory(File directory) throws IOException {
        File state = new File(new File(directory, "state"), "navigation-state.json");
        // The extracted state is checked before anything current is touched. A missing, oversized
        // or non-JSON file fails here.
        if (!isValidNavigationState(state)) {
            throw new IOException("Navigation state is invalid");
        }
        try {
            // A full parse into a throwaway journal catches a wrong version or malformed entries
            // before any file is replaced. The parsed result is discarded because loadState reads
            // the file again at the end.
            stateFromJson(new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8)),
                    new NavigationJournal());
        } catch (JSONException | RuntimeException e) {
            throw new IOException("Navigation state is invalid");
        }
        File track = new File(new File(directory, "state"), "active-track.journal");
        // A backup without a journal record leaves the current journal file alone. One that is
        // present must pass the journal check first.
        if (track.isFile()) {
            if (!TrackJournal.isValidJournal(track)) {
                throw new IOException("Track journal is invalid");
            }
            try (LockGuard lock = lockJournal("USER_DATA_JOURNAL_LOCK_TIMEOUT")) {
                File target = (File) journal.file;
                File temp = TrackJournal.tempFile(target);
                Files.copy(track.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The swap is made only while the lock is held. Otherwise the temp copy is removed
                // and the restore stops with the state file still unchanged.
                if (!lock.ownsLock || !TrackJournal.replaceFile(temp, target)) {
                    TrackJournal.deleteIfExists(temp);
                    throw new IOException("Track journal was not restored");
                }
                // The journal's ready flag is cleared after its file has been replaced under it.
                journal.ready = false;
            }
        }
        File[] gpxFiles = new File(directory, "gpx").listFiles();
        // The tracks folder is created only when there are GPX files to restore.
        if (gpxFiles != null && gpxFiles.length > 0 && !tracksDir.isDirectory() && !tracksDir.mkdirs()) {
            throw new IOException("Cannot create the tracks folder");
        }
        // Restored files replace current ones of the same name. GPX files not in the backup stay
        // as they are.
        for (File gpx : gpxFiles == null ? new File[0] : gpxFiles) {
            Files.copy(gpx.toPath(), new File(tracksDir, gpx.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // The state file is swapped in last through a temp copy, so an earlier failure leaves the
        // old state in place.
        File temp = TrackJournal.tempFile(stateFile);
        Files.copy(state.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (!TrackJournal.replaceFile(temp, stateFile)) {
            TrackJournal.deleteIfExists(temp);
            throw new IOException("Navigation state was not restored");
        }
        // Reloading through loadState returns the restored JSON together with the restored
        // journal's track points, exactly as a normal start would.
        NavigationJournal restored = loadState();
        if (restored == null) {
            throw new IOException("Navigation state is unreadable");
        }
        return restored;
    }

    private static JSONArray pointToJson(LatLng point) throws JSONException {
        // A null point gives null, and org.json's put with a null value stores no key, so absent
        // points are simply missing from the JSON.
        return point == null ? null : new JSONArray().put(point.lat).put(point.lng);
    }

    private static LatLng pointFromJson(JSONArray json) {
        // Arrays with fewer than two entries are rejected. optDouble gives NaN for non-numeric
        // entries, and the pair is then left to isValidPoint.
        if (json == null || json.length() < 2) {
            return null;
        }
        LatLng point = new LatLng(json.optDouble(0), json.optDouble(1));
        return NavigationJournal.isValidPoint(point) ? point : null;
    }

    private static JSONArray pointsToJson(List<LatLng> points) throws JSONException {
        JSONArray json = new JSONArray();
        for (LatLng point : points) {
            // Null points are skipped, so the JSON can be shorter than the list it came from.
            if (point != null) {
                json.put(pointToJson(point));
            }
        }
        return json;
    }

    /**
     * Entries that are not arrays or do not give a valid point are dropped rather than failing the
     * whole list.
     */
    private static ArrayList<LatLng> pointsFromJson(JSONArray json) {
        ArrayList<LatLng> points = new ArrayList<>();
        for (int index = 0; json != null && index < json.length(); index++) {
            LatLng point = pointFromJson(json.optJSONArray(index));
            if (point != null) {
                points.add(point);
            }
        }
        return points;
    }

    private static JSONArray idsToJson(Set<Long> ids) {
        JSONArray json = new JSONArray();
        for (Long id : ids) {
            json.put(id.longValue());
        }
        return json;
    }

    /**
     * optLong gives 0 for entries that are not numbers. Adding to a Set merges duplicate ids.
     */
    private static void idsFromJson(JSONArray json, Set<Long> ids) {
        for (int index = 0; json != null && index < json.length(); index++) {
            ids.add(json.optLong(index));
        }
    }

    /**
     * Serialises the journal as version 1, the only version stateFromJson accepts. Track points
     * are kept in the journal file and are not written here.
     */
    public static JSONObject stateToJson(NavigationJournal state) throws JSONException {
        JSONObject json = new JSONObject();
        // Any change to the layout below must be matched in stateFromJson, which rejects every
        // version other than 1.
        json.put("version", 1);
        json.put("recording", state.recording).put("tracksEnabled", state.tracksEnabled)
                .put("routesEnabled", state.routesEnabled).put("mode", state.mode)
                .put("nextWaypointId", state.nextWaypointId).put("waypointSeq", state.waypointSeq)
                .put("trackSeq", state.trackSeq).put("routeSeq", state.routeSeq).put("selectedId", state.selectedId);
        json.put("anchor", new JSONObject().put("point", pointToJson(state.referencePoint))
                .put("radius", state.defaultRadius).put("bearingMode", state.bearingMode)
                .put("innerRadius", state.innerRadius).put("outerRadius", state.outerRadius)
                .put("sectorStart", state.sectorStart).put("sectorWidth", state.sectorWidth)
                .put("enabled", state.autoEnabled).put("alarm", state.alarmEnabled).put("offRoute", state.offRoute));
        json.put("route", new JSONObject().put("points", pointsToJson(state.routePoints))
                .put("time", state.lastTime).put("loop", state.loop).put("anchored", state.anchored)
                .put("navigating", state.navigating).put("currentIndex", state.currentIndex)
                .put("snapped", pointToJson(state.lastSnapped)).put("reversible", state.routeReversible)
                .put("pendingPoint", pointToJson(state.pendingPoint)).put("pendingIndex", state.pendingIndex)
                .put("pendingFlag", state.pendingFlag).put("closed", state.routeClosed)
                .put("start", pointToJson(state.startPoint)));
        json.put("measure", new JSONObject().put("points", pointsToJson(state.measurePoints))
                .put("keepFirst", state.keepFirst));
        // The overlay point is written only while the overlay is enabled. On load, its presence
        // alone turns the overlay back on.
        json.put("mob", pointToJson(state.overlayEnabled ? state.overlayPoint : null));
        JSONArray waypoints = new JSONArray();
        for (Waypoint waypoint : state.waypoints) {
            // Field-to-key pairs: the waypoint's timestamp is stored as "id", its description as
            // "icon" and lastUpdated as "time". restoreWaypoint receives them back in that order.
            waypoints.put(new JSONObject().put("id", waypoint.timestamp).put("name", waypoint.name)
                    .put("position", pointToJson(waypoint.position)).put("icon", waypoint.description)
                    .put("time", waypoint.lastUpdated));
        }
        json.put("waypoints", waypoints);
        JSONArray tracks = new JSONArray();
        for (Track track : state.tracks) {
            JSONArray points = new JSONArray();
            for (TrackPoint point : track.points) {
                // Each point is a positional array of latitude, longitude, time, speed and 1 or 0
                // for the paused flag. stateFromJson reads the same indexes.
                points.put(new JSONArray().put(point.position.lat).put(point.position.lng)
                        .put(point.time).put(point.speed).put(point.isPaused ? 1 : 0));
            }
            // A track's start time serves as its id. stateFromJson requires it to be positive and
            // unique.
            tracks.put(new JSONObject().put("id", track.startTime).put("name", track.name)
                    .put("end", track.endTime).put("points", points));
        }
        json.put("tracks", tracks);
        JSONArray routes = new JSONArray();
        for (Route route : state.routes) {
            routes.put(new JSONObject().put("id", route.createdTime).put("name", route.name)
                    .put("updated", route.updatedTime).put("closed", route.isClosed)
                    .put("points", pointsToJson(route.points)));
        }
        json.put("routes", routes);
        // The three id sets are written under the key names hiddenWaypoints, shownTracks and
        // shownRoutes, and stateFromJson reads them back from the same keys.
        json.put("hiddenWaypoints", idsToJson(state.waypointIds)).put("shownTracks", idsToJson(state.trackIds))
                .put("shownRoutes", idsToJson(state.routeIds));
        JSONObject names = new JSONObject();
        for (Map.Entry<String, Integer> entry : state.nameCounts.entrySet()) {
            names.put(entry.getKey(), entry.getValue().intValue());
        }
        json.put("nameCounts", names);
        return json;
    }

    /**
     * Fills the given, normally fresh, journal from version-1 JSON. Missing keys fall back to
     * defaults, and invalid points, tracks and routes are dropped. A missing version, a track
     * point without numeric coordinates, or a waypoint or track entry that is not an object throws
     * JSONException.
     */
    public static void stateFromJson(JSONObject json, NavigationJournal state) throws JSONException {
        // getInt throws when "version" is missing or not a number, so an unversioned file is
        // rejected like one with an unknown version.
        if (json.getInt("version") != 1) {
            throw new JSONException("Unknown navigation state version");
        }
        state.recording = json.optBoolean("recording", true);
        state.tracksEnabled = json.optBoolean("tracksEnabled", true);
        state.routesEnabled = json.optBoolean("routesEnabled", true);
        state.setMode(json.optInt("mode"));
        // Counters are kept at least 1. For example, a stored 0 or a negative value gives 1.
        state.nextWaypointId = Math.max(1L, json.optLong("nextWaypointId", 1L));
        // waypointSeq is clamped to 1..5000. For example, 0 becomes 1 and 9000 becomes 5000.
        state.waypointSeq = Math.max(1, Math.min(5000, json.optInt("waypointSeq", 1)));
        state.trackSeq = Math.max(1L, json.optLong("trackSeq", 1L));
        state.routeSeq = Math.max(1L, json.optLong("routeSeq", 1L));
        state.selectedId = json.optLong("selectedId");
        JSONObject anchor = json.optJSONObject("anchor");
        if (anchor != null) {
            state.referencePoint = pointFromJson(anchor.optJSONArray("point"));
            state.defaultRadius = NavigationJournal.clampRadius((float) anchor.optDouble("radius", 50.0));
            state.setSector((float) anchor.optDouble("innerRadius", 20.0), (float) anchor.optDouble("outerRadius", 40.0),
                    (float) anchor.optDouble("sectorStart", 45.0), (float) anchor.optDouble("sectorWidth", 180.0),
                    anchor.optBoolean("bearingMode"));
            // Automatic mode is restored only with a reference point to use. A saved true without
            // a point becomes false.
            state.autoEnabled = anchor.optBoolean("enabled") && state.referencePoint != null;
            state.alarmEnabled = anchor.optBoolean("alarm", true);
            state.offRoute = anchor.optBoolean("offRoute");
        }
        JSONObject route = json.optJSONObject("route");
        if (route != null) {
            // The route points and time are restored first. The navigation flags, pending point
            // and indexes are applied afterwards through replaceNavigation.
            state.resumeRoute(pointsFromJson(route.optJSONArray("points")), route.optLong("time"));
            state.routeClosed = route.optBoolean("closed");
            state.startPoint = pointFromJson(route.optJSONArray("start"));
            state.replaceNavigation(route.optBoolean("loop"), route.optBoolean("anchored"), route.optBoolean("navigating"),
                    route.optBoolean("reversible"), pointFromJson(route.optJSONArray("pendingPoint")),
                    route.optInt("pendingIndex", -1), route.optBoolean("pendingFlag"), route.optInt("currentIndex", -1),
                    pointFromJson(route.optJSONArray("snapped")));
        }
        JSONObject measure = json.optJSONObject("measure");
        if (measure != null) {
            state.measurePoints.addAll(pointsFromJson(measure.optJSONArray("points")));
            // keepFirst is kept only when some measure points survived validation.
            state.keepFirst = measure.optBoolean("keepFirst") && !state.measurePoints.isEmpty();
        }
        state.overlayPoint = pointFromJson(json.optJSONArray("mob"));
        state.overlayEnabled = state.overlayPoint != null;
        JSONArray waypoints = json.optJSONArray("waypoints");
        for (int index = 0; waypoints != null && index < waypoints.length(); index++) {
            // getJSONObject throws for an entry that is not an object, which fails the whole read.
            JSONObject waypoint = waypoints.getJSONObject(index);
            state.restoreWaypoint(waypoint.optLong("id"), waypoint.optString("name"),
                    pointFromJson(waypoint.optJSONArray("position")), waypoint.optString("icon"), waypoint.optLong("time"));
        }
        JSONArray tracks = json.optJSONArray("tracks");
        for (int index = 0; tracks != null && index < tracks.length(); index++) {
            JSONObject track = tracks.getJSONObject(index);
            JSONArray points = track.optJSONArray("points");
            ArrayList<TrackPoint> trackPoints = new ArrayList<>();
            for (int at = 0; points != null && at < points.length(); at++) {
                JSONArray point = points.getJSONArray(at);
                // getDouble throws on a missing or non-numeric coordinate and fails the whole
                // read, while a parsed but invalid position only drops that point.
                LatLng position = new LatLng(point.getDouble(0), point.getDouble(1));
                if (NavigationJournal.isValidPoint(position)) {
                    trackPoints.add(new TrackPoint(position, point.optLong(2), (float) point.optDouble(3), point.optInt(4) != 0));
                }
            }
            long id = track.optLong("id");
            // Tracks with no valid points, a non-positive id or an id already loaded are skipped,
            // so the first of two duplicate ids wins.
            if (!trackPoints.isEmpty() && id > 0L && !state.containsTrack(id)) {
                state.tracks.add(new Track(id, track.optString("name"), track.optLong("end"), trackPoints));
                // trackSeq is kept above every loaded id. For example, id 42 raises it to at least
                // 43. At Long.MAX_VALUE the id is used as is, because adding one would overflow.
                state.trackSeq = Math.max(state.trackSeq, id < Long.MAX_VALUE ? id + 1L : id);
            }
        }
        JSONArray routes = json.optJSONArray("routes");
        for (int index = 0; routes != null && index < routes.length(); index++) {
            JSONObject route2 = routes.getJSONObject(index);
            ArrayList<LatLng> points = pointsFromJson(route2.optJSONArray("points"));
            long id = route2.optLong("id");
            // Routes follow the same rule as tracks: they need points and a positive id that is
            // not already present.
            if (!points.isEmpty() && id > 0L && !state.containsRoute(id)) {
                state.routes.add(new Route(id, route2.optString("name"), route2.optLong("updated"), points,
                        route2.optBoolean("closed")));
            }
        }
        // The id sets are added to whatever the journal already holds, not replaced.
        idsFromJson(json.optJSONArray("hiddenWaypoints"), state.waypointIds);
        idsFromJson(json.optJSONArray("shownTracks"), state.trackIds);
        idsFromJson(json.optJSONArray("shownRoutes"), state.routeIds);
        JSONObject names = json.optJSONObject("nameCounts");
        if (names != null) {
            // Each key of nameCounts is a name and its value a count, passed to recordNameCount
            // with the count first.
            for (Iterator<String> keys = names.keys(); keys.hasNext(); ) {
                String key = keys.next();
                state.recordNameCount(names.optInt(key), key);
            }
        }
    }

    /** Takes the journal lock; a lock not acquired within 5 s is logged under the given event. */
    public LockGuard lockJournal(String timeoutEvent) {
        // The guard is returned even when the lock was not taken. Callers must check ownsLock and
        // close the guard themselves.
        LockGuard lock = ((LockFile) journal.lock).acquire();
        if (!lock.ownsLock) {
            Log.w("MfdClean", timeoutEvent);
        }
        return lock;
    }

    /** A GPX file of one journal day (yyyyMMdd) not used yet: each saved track keeps its own. */
    public File dailyTrackFile(int day) {
        // The first candidate has no counter, and then -2, -3 and so on follow. For example, with
        // the plain name and "-2" taken, the result ends in "-3.gpx".
        String name = "Track-" + TrackJournal.formatStamp(day);
        File file = new File(tracksDir, name + ".gpx");
        for (int index = 2; file.exists(); index++) {
            file = new File(tracksDir, name + "-" + index + ".gpx");
        }
        return file;
    }

    /** The GPX files named for one journal day (yyyyMMdd), none when the folder cannot be read. */
    public File[] dailyTrackFiles(int day) {
        String name = "Track-" + TrackJournal.formatStamp(day);
        // The prefix match also catches the numbered files made by dailyTrackFile for the same
        // day. A null listing, from a missing or unreadable folder, becomes an empty array.
        File[] files = tracksDir.listFiles((dir, file) -> file.startsWith(name) && file.endsWith(".gpx"));
        return files == null ? new File[0] : files;
    }

    /** A GPX file name not used yet: the prefix, the local time and a counter if needed. */
    public File newTrackFile(String prefix) {
        // The stamp uses the device's local time zone. Locale.US keeps the digits ASCII whatever
        // the device language.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        File file = new File(tracksDir, prefix + stamp + ".gpx");
        // The counter starts at 1 here, unlike dailyTrackFile, so a clash within the same second
        // gives "...-1.gpx".
        for (int index = 1; file.exists(); index++) {
            file = new File(tracksDir, prefix + stamp + "-" + index + ".gpx");
        }
        return file;
    }

    /**
     * Writes a GPX 1.1 document with the given name and section into a temp file, syncs it and
     * swaps it in. With mirror set the finished file is also copied into the user-data folder.
     * Returns false and leaves the old file in place on any failure.
     */
    public boolean writeGpx(File file, String name, boolean mirror, GpxSection section) {
        File parent = file.getParentFile();
        // isDirectory is checked again after a failed mkdirs, because another thread may have
        // created the folder in the meantime.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            return false;
        }
        // The temp file sits in the same folder as the target, so the final replace stays within
        // one folder.
        File temp = new File(parent, file.getName() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temp)) {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
            // The name is XML-escaped so characters such as "<" or "&" cannot break the document.
            // The metadata time is the time of writing, not the track's time.
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<gpx version=\"1.1\" creator=\"MFD Navigation\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                    + "  <metadata><name>" + escapeXml(name) + "</name><time>"
                    + formatTimestamp(System.currentTimeMillis()) + "</time></metadata>\n");
            // The section writes its own elements between the metadata and the closing gpx tag.
            section.writeTo(writer);
            writer.write("</gpx>\n");
            // The writer must be flushed before the sync, or characters still buffered in it would
            // not reach the file descriptor.
            writer.flush();
            stream.getFD().sync();
        } catch (IOException | RuntimeException e) {
            TrackJournal.deleteIfExists(temp);
            return false;
        }
        if (!TrackJournal.replaceFile(temp, file)) {
            TrackJournal.deleteIfExists(temp);
            return false;
        }
        // This point is reached only once the new file is in place. With mirror set and a folder
        // chosen, the result is that of the copy.
        return !mirror || gpxTreeUri == null || mirrorToTree(file);
    }

    /** Copies the GPX file into the user-data folder under its own name. */
    public boolean mirrorToTree(File gpx) {
        // The volatile field is read once, so a concurrent change cannot swap folders between the
        // null check and the use.
        Uri tree = gpxTreeUri;
        if (tree == null) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        try {
            // The tree URI is turned into the document URI of the tree's root, which
            // createDocument needs as the parent.
            Uri folder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
            Uri target = DocumentsContract.createDocument(resolver, folder, "application/gpx+xml", gpx.getName());
            if (target == null) {
                return false;
            }
            try (InputStream in = new FileInputStream(gpx); OutputStream out = resolver.openOutputStream(target)) {
                // openOutputStream can return null, and that counts as a failed copy.
                if (out == null) {
                    return false;
                }
                byte[] buffer = new byte[8192];
                // The copy runs in 8 KB chunks until read returns -1 at the end of the file.
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Marker beside a finished GPX file whose copy into the user-data folder is still due. */
    public static File pendingMirrorFile(File gpx) {
        return new File(gpx.getParentFile(), gpx.getName() + ".mirror-pending");
    }

    /**
     * Creates the pending marker for a GPX file. An existing marker counts as success, so calling
     * it twice is harmless. Only an I/O failure or a refused creation gives false.
     */
    public static boolean writeMirrorMarker(File gpx) {
        try {
            File marker = pendingMirrorFile(gpx);
            return marker.isFile() || marker.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when the journal head matches the points in memory: the newest stored point is the
     * journal's last record, and memory holds no more stored points than the journal.
     */
    public static boolean matchesJournal(JournalHead head, ArrayList<TrackPoint> points) {
        TrackPoint last = null;
        long stored = 0L;
        // Only records the journal would store are counted. The last of them is compared with the
        // journal's last record.
        for (TrackPoint point : points) {
            if (TrackJournal.isValidRecord(point)) {
                last = point;
                stored++;
            }
        }
        // When either side has no stored point, the two match only when both are empty.
        if (last == null || head.last == null) {
            return last == null && head.last == null;
        }
        // For example, 3 stored points in memory against a head with 5 records and the same last
        // record match. 6 points against 5 records do not.
        return stored <= head.recordCount && TrackJournal.sameSnapshot(last, head.last);
    }

    /**
     * True when the stored points in memory are the tail of the journal read into the report.
     * Memory may have dropped its oldest points, and its first point may then carry a segment
     * flag the file does not, so the flag is not compared.
     */
    public static boolean matchesJournalReport(TrackingOptions report, ArrayList<TrackPoint> points) {
        ArrayList<TrackPoint> stored = new ArrayList<>();
        for (TrackPoint point : points) {
            if (TrackJournal.isValidRecord(point)) {
                stored.add(point);
            }
        }
        List file = report.items;
        // The offset aligns memory's points with the end of the file list. For example, 5 file
        // records and 3 stored points compare memory 0..2 with file 2..4.
        int offset = file.size() - stored.size();
        // Memory holding more stored points than the file can never be a tail. An empty memory
        // list gives offset equal to the file size and matches.
        if (offset < 0) {
            return false;
        }
        for (int index = 0; index < stored.size(); index++) {
            if (!TrackJournal.sameSnapshot(stored.get(index), (TrackPoint) file.get(offset + index))) {
                return false;
            }
        }
        return true;
    }

    /** GPX time: UTC with milliseconds; a time of zero or less is stamped with the current time. */
    public static String formatTimestamp(long time) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // trailing Z is a literal, valid because the zone is set to UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time > 0L ? time : System.currentTimeMillis()));
    }

    /**
     * Escapes the five XML special characters for use in text and attribute values. Null gives an
     * empty string.
     */
    public static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        // "&" is replaced first. Otherwise the "&" inside "&lt;" would be escaped again, and "a<b"
        // would come out as "a&amp;lt;b" instead of "a&lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Writes track points as trkseg elements; a paused point closes the segment and opens the next. */
    public static void writeTrackSegments(BufferedWriter w, List points) throws IOException {
        boolean open = false;
        for (Object item : points) {
            TrackPoint point = (TrackPoint) item;
            // Points without a position are skipped and neither open nor close a segment.
            if (point == null || point.position == null) {
                continue;
            }
            // For example, A, B (paused), C gives one segment holding A and a second holding B and
            // C. readGpx marks each segment's first point paused, so the split survives a round
            // trip.
            if (!open || point.isPaused) {
                if (open) {
                    w.write("  </trkseg>\n");
                }
                w.write("  <trkseg>\n");
                open = true;
            }
            // Locale.US fixes the decimal point. Eight decimals keep the stored position at
            // sub-millimetre resolution.
            w.write(String.format(Locale.US, "    <trkpt lat=\"%.8f\" lon=\"%.8f\"><time>%s</time></trkpt>\n",
                    point.position.lat, point.position.lng, formatTimestamp(point.time)));
        }
        if (open) {
            w.write("  </trkseg>\n");
        }
    }

    /** A GPX file that reads and holds at least one track point, route point or waypoint. */
    public static boolean isImportableGpx(File file) {
        // An unreadable or non-GPX file is not importable. Otherwise one non-empty track or route,
        // or a single waypoint, is enough.
        GpxDocument document = readGpx(file);
        if (document == null) {
            return false;
        }
        for (NamedTrack track : document.tracks) {
            if (!track.items.isEmpty()) {
                return true;
            }
        }
        for (NamedRoute route : document.routes) {
            if (!route.items.isEmpty()) {
                return true;
            }
        }
        return !document.waypoints.isEmpty();
    }

    /** A saved navigation state: a JSON object. */
    public static boolean isValidNavigationState(File file) {
        // Only the size and the JSON syntax are checked here. A missing file makes readAllBytes
        // throw and gives false.
        try {
            if (file.length() > MAX_READ_BYTES) {
                return false;
            }
            new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the tracks, routes and waypoints of a GPX file. Points without valid coordinates are
     * skipped; the first point of each trkseg is marked paused, as a segment start. Returns null when the file
     * cannot be read or is not GPX.
     */
    public static GpxDocument readGpx(File file) {
        Document xml;
        try (InputStream in = new FileInputStream(file)) {
            // The size is checked before parsing so a very large file is never loaded into a DOM.
            if (file.length() > MAX_READ_BYTES) {
                return null;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes getLocalName return plain element names, so "gpx", "trk"
            // and the others match with or without a namespace.
            factory.setNamespaceAware(true);
            // External entities and external DTDs are switched off so the parser does not fetch
            // outside content while reading a GPX file.
            trySetFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
            trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
            trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            trySetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            xml = builder.parse(in);
        } catch (Exception e) {
            return null;
        }
        Element root = xml.getDocumentElement();
        // The root must be named gpx, but its namespace is not checked, so both GPX 1.0 and 1.1
        // files pass.
        if (root == null || !"gpx".equals(root.getLocalName())) {
            return null;
        }
        GpxDocument document = new GpxDocument();
        // Points from all segments of one track are joined into one list, with each segment's
        // first valid point flagged paused. A track's time is its first point's time, or 0 when it
        // has no points. Empty tracks are still added.
        for (Element trk : children(root, "trk")) {
            ArrayList<TrackPoint> points = new ArrayList<>();
            for (Element seg : children(trk, "trkseg")) {
                boolean first = true;
                for (Element pt : children(seg, "trkpt")) {
                    LatLng position = readPosition(pt);
                    if (position != null) {
                        points.add(new TrackPoint(position, readTime(pt), 0f, first));
                        first = false;
                    }
                }
            }
            document.tracks.add(new NamedTrack(childText(trk, "name"),
                    points.isEmpty() ? 0L : points.get(0).time, points));
        }
        for (Element rte : children(root, "rte")) {
            ArrayList<LatLng> points = new ArrayList<>();
            long time = 0L;
            for (Element pt : children(rte, "rtept")) {
                LatLng position = readPosition(pt);
                if (position != null) {
                    points.add(position);
                    // A route takes the first non-zero time found among its valid points. Later
                    // times are ignored.
                    time = time > 0L ? time : readTime(pt);
                }
            }
            document.routes.add(new NamedRoute(childText(rte, "name"), time, points));
        }
        // Waypoints without a valid position are skipped. The sym child supplies the third
        // PlaceMark value.
        for (Element wpt : children(root, "wpt")) {
            LatLng position = readPosition(wpt);
            if (position != null) {
                document.waypoints.add(new PlaceMark(childText(wpt, "name"), position,
                        childText(wpt, "sym"), readTime(wpt)));
            }
        }
        return document;
    }

    /**
     * Features the parser does not support are ignored, so parsing still runs with whatever
     * protection the platform parser allows.
     */
    private static void trySetFeature(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException | RuntimeException ignored) {
        }
    }

    /**
     * Only direct children are matched, unlike getElementsByTagName. This keeps, for example, a
     * name inside a nested element from being read as the track's name.
     */
    private static List<Element> children(Element parent, String name) {
        ArrayList<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int index = 0; index < nodes.getLength(); index++) {
            Node node = nodes.item(index);
            if (node instanceof Element && name.equals(node.getLocalName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static String childText(Element parent, String name) {
        List<Element> found = children(parent, name);
        // Takes the trimmed text of the first matching child, or an empty string when there is
        // none.
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }

    private static LatLng readPosition(Element point) {
        try {
            // A missing attribute reads as an empty string. parseDouble then throws, and the point
            // counts as invalid.
            double lat = Double.parseDouble(point.getAttribute("lat").trim());
            double lon = Double.parseDouble(point.getAttribute("lon").trim());
            // parseDouble accepts "NaN" and "Infinity", so finiteness is checked together with the
            // ±90 and ±180 limits.
            if (!Double.isFinite(lat) || !Double.isFinite(lon) || Math.abs(lat) > 90.0 || Math.abs(lon) > 180.0) {
                return null;
            }
            return new LatLng(lat, lon);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The point's time element in milliseconds, or 0 when absent or unreadable. */
    private static long readTime(Element point) {
        String text = childText(point, "time");
        // The pattern with milliseconds is tried first, then the one with whole seconds. X accepts
        // either Z or a numeric offset.
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The first pattern that parses wins. An empty or missing time fails both patterns
                // and gives 0.
                return format.parse(text).getTime();
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }
}
