package app.track;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import app.chart.TrackJournal;
import app.geo.LatLng;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Файлы навигации в памяти приложения: журнал активного трека, GPX-файлы треков и их копия в
 * папку пользовательских данных (дерево SAF), выбранную пользователем.
 */
public final class NavigationStore {
    /** GPX and navigation-state files larger than this are not read. */
    private static final long MAX_READ_BYTES = 64L * 1024L * 1024L;

    public final Context context;
    public final TrackJournal journal;
    /** Folder of the daily and saved GPX track files. */
    public final File tracksDir;
    /** Runs the copies into the user-data folder one at a time. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Tree of the user-data folder; null while none is chosen. */
    public volatile Uri gpxTreeUri;

    public NavigationStore(Context context) {
        this.context = context.getApplicationContext();
        File root = this.context.getFilesDir();
        journal = new TrackJournal(new File(root, "track-journal.bin"),
                new LockFile(new File(root, "track-journal.lock")));
        tracksDir = new File(root, "tracks");
    }

    /** Takes the journal lock; a lock not acquired within 5 s is logged under the given event. */
    public LockGuard lockJournal(String timeoutEvent) {
        LockGuard lock = ((LockFile) journal.lock).acquire();
        if (!lock.ownsLock) {
            Log.w("MfdClean", timeoutEvent);
        }
        return lock;
    }

    /** GPX file of one journal day, given as yyyyMMdd. */
    public File dailyTrackFile(int day) {
        return new File(tracksDir, "Track-" + TrackJournal.formatStamp(day) + ".gpx");
    }

    /** A GPX file name not used yet: the prefix, the local time and a counter if needed. */
    public File newTrackFile(String prefix) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        File file = new File(tracksDir, prefix + stamp + ".gpx");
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
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            return false;
        }
        File temp = new File(parent, file.getName() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temp)) {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<gpx version=\"1.1\" creator=\"MFD Navigation\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                    + "  <metadata><name>" + escapeXml(name) + "</name><time>"
                    + formatTimestamp(System.currentTimeMillis()) + "</time></metadata>\n");
            section.writeTo(writer);
            writer.write("</gpx>\n");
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
        return !mirror || gpxTreeUri == null || mirrorToTree(file);
    }

    /** Copies the GPX file into the user-data folder under its own name. */
    public boolean mirrorToTree(File gpx) {
        Uri tree = gpxTreeUri;
        if (tree == null) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        try {
            Uri folder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
            Uri target = DocumentsContract.createDocument(resolver, folder, "application/gpx+xml", gpx.getName());
            if (target == null) {
                return false;
            }
            try (InputStream in = new FileInputStream(gpx); OutputStream out = resolver.openOutputStream(target)) {
                if (out == null) {
                    return false;
                }
                byte[] buffer = new byte[8192];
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
        for (TrackPoint point : points) {
            if (TrackJournal.isValidRecord(point)) {
                last = point;
                stored++;
            }
        }
        if (last == null || head.last == null) {
            return last == null && head.last == null;
        }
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
        int offset = file.size() - stored.size();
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
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time > 0L ? time : System.currentTimeMillis()));
    }

    public static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Writes track points as trkseg elements; a paused point closes the segment and opens the next. */
    public static void writeTrackSegments(BufferedWriter w, List points) throws IOException {
        boolean open = false;
        for (Object item : points) {
            TrackPoint point = (TrackPoint) item;
            if (point == null || point.position == null) {
                continue;
            }
            if (!open || point.isPaused) {
                if (open) {
                    w.write("  </trkseg>\n");
                }
                w.write("  <trkseg>\n");
                open = true;
            }
            w.write(String.format(Locale.US, "    <trkpt lat=\"%.8f\" lon=\"%.8f\"><time>%s</time></trkpt>\n",
                    point.position.lat, point.position.lng, formatTimestamp(point.time)));
        }
        if (open) {
            w.write("  </trkseg>\n");
        }
    }

    /** A GPX file that reads and holds at least one track point, route point or waypoint. */
    public static boolean isImportableGpx(File file) {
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
            if (file.length() > MAX_READ_BYTES) {
                return null;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            xml = builder.parse(in);
        } catch (Exception e) {
            return null;
        }
        Element root = xml.getDocumentElement();
        if (root == null || !"gpx".equals(root.getLocalName())) {
            return null;
        }
        GpxDocument document = new GpxDocument();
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
                    time = time > 0L ? time : readTime(pt);
                }
            }
            document.routes.add(new NamedRoute(childText(rte, "name"), time, points));
        }
        for (Element wpt : children(root, "wpt")) {
            LatLng position = readPosition(wpt);
            if (position != null) {
                document.waypoints.add(new PlaceMark(childText(wpt, "name"), position,
                        childText(wpt, "sym"), readTime(wpt)));
            }
        }
        return document;
    }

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
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }

    private static LatLng readPosition(Element point) {
        try {
            double lat = Double.parseDouble(point.getAttribute("lat").trim());
            double lon = Double.parseDouble(point.getAttribute("lon").trim());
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
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(text).getTime();
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }
}
