/*
 * Compares items of the type selected by sortKind. Recently changed files, waypoints, tracks,
 * routes and licences come first, while extents, chart groups and file names sort ascending. The
 * caller must pass objects of the type its kind expects, or the casts fail with
 * ClassCastException.
 */
package app.actions;

import app.chart.cache.ChartFile;
import app.chart.cache.ChartGroup;
import app.commerce.fetch.LicenseRecord;
import app.route.Extent;
import app.track.Route;
import app.track.Track;
import app.track.Waypoint;
import java.io.File;
import java.util.Comparator;

import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.commerce.CommerceActivity;

public final class SortComparator implements Comparator {
    public final int sortKind;

    public SortComparator(int k) { sortKind = k; }

    @Override public int compare(Object o1, Object o2) {
        switch (sortKind) {
            case 0: {
                File f1 = (File) o1, f2 = (File) o2;
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                // The arguments are swapped to sort newest first. Files modified at 100 and 200
                // give compare(200, 100) = 1, so the file at 100 goes after.
                int k = Long.compare(f2.lastModified(), f1.lastModified());
                return k;
            }
            case 1: {
                Waypoint p1 = (Waypoint) o1, p2 = (Waypoint) o2;
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                // Kinds 1 and 3 order waypoints identically, newest lastUpdated first.
                int k = Long.compare(p2.lastUpdated, p1.lastUpdated);
                return k;
            }
            case 2: {
                Track t1 = (Track) o1, t2 = (Track) o2;
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                // Tracks are ordered by end time, latest first.
                int k = Long.compare(t2.endTime, t1.endTime);
                return k;
            }
            case 3: {
                Waypoint p1 = (Waypoint) o1, p2 = (Waypoint) o2;
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                int k = Long.compare(p2.lastUpdated, p1.lastUpdated);
                return k;
            }
            case 4: {
                Route r1 = (Route) o1, r2 = (Route) o2;
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                // Routes are ordered by update time, most recent first.
                int k = Long.compare(r2.updatedTime, r1.updatedTime);
                return k;
            }
            case 5: {
                File a = (File) o1, b = (File) o2;
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                // Names compare without regard to case, so "b.gpx" and "B.gpx" count as equal.
                int k = a.getName().compareToIgnoreCase(b.getName());
                return k;
            }
            case 6: {
                Extent e1 = (Extent) o1, e2 = (Extent) o2;
                // Extents sort by minY ascending. Double.compare places NaN after all other values
                // and orders -0.0 before 0.0.
                int k = Double.compare(e1.minY, e2.minY);
                return k;
            }
            case 7: {
                ChartFile f1 = (ChartFile) o1, f2 = (ChartFile) o2;
                // A null chart file counts as an empty path, so it sorts before any file with a
                // non-empty path.
                String a = f1 == null ? "" : f1.sourcePath();
                String b = f2 == null ? "" : f2.sourcePath();
                int k = a.compareToIgnoreCase(b);
                return k;
            }
            case 8: {
                ChartGroup a = (ChartGroup) o1, b = (ChartGroup) o2;
                int k = a.name.compareToIgnoreCase(b.name);
                return k;
            }
            case 9: {
                LicenseRecord l1 = (LicenseRecord) o1, l2 = (LicenseRecord) o2;
                int color = CommerceActivity.bgColor;
                // The order is reversed so the latest expiry comes first.
                int k = l2.expiry.compareTo(l1.expiry);
                return k;
            }
            case 10: {
                File a = (File) o1, b = (File) o2;
                // Unlike kind 0, this kind sorts files oldest first.
                int k = Long.compare(a.lastModified(), b.lastModified());
                return k;
            }
            case 11: {
                File f1 = (File) o1, f2 = (File) o2;
                // Kinds 11 to 17 and any other value compare names case-sensitively, so uppercase
                // letters sort before lowercase: "Z" comes before "a".
                int k = f1.getName().compareTo(f2.getName());
                return k;
            }
            case 12: {
                File f1 = (File) o1, f2 = (File) o2;
                int k = f1.getName().compareTo(f2.getName());
                return k;
            }
            case 13: {
                File f1 = (File) o1, f2 = (File) o2;
                int k = f1.getName().compareTo(f2.getName());
                return k;
            }
            case 14: {
                File f1 = (File) o1, f2 = (File) o2;
                int k = f1.getName().compareTo(f2.getName());
                return k;
            }
            case 15: {
                File f1 = (File) o1, f2 = (File) o2;
                int k = f1.getName().compareTo(f2.getName());
                return k;
            }
            case 16: {
                File a = (File) o1, b = (File) o2;
                int k = a.getName().compareTo(b.getName());
                return k;
            }
            case 17: {
                File f1 = (File) o1, f2 = (File) o2;
                int k = f1.getName().compareTo(f2.getName());
                return k;
            }
            default: {
                File f1 = (File) o1, f2 = (File) o2;
                int k = f1.getName().compareTo(f2.getName());
                return k;
            }
        }
    }
}
