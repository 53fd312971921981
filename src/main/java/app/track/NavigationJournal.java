/*
 * Keeps the chart's navigation state: the live journal of recorded location fixes, saved
 * waypoints, tracks and routes with their visibility sets, a route being drawn or followed, a
 * measurement line and a distance alarm. Fixes arrive through appendJournalPoint, which thins them
 * and checks the alarm. It also calls rollJournal, which at each day change saves the journal as a
 * track through addTrack and empties it through resetJournal, and it moves route guidance forward
 * with advanceTurn. When host is set, each point is appended to the journal file under its lock
 * before it enters memory, and the file must match journalPoints before it is saved or reset;
 * without a host all of this stays in memory. After loading or restoring, rebuildIndexes or
 * replaceNavigation brings the fields back in line with the lists.
 */
package app.track;

import app.actions.ActionRunnable3;
import app.actions.Helpers;
import app.actions.SourceHolder;
import app.actions.TrackWriter;
import app.chart.TrackJournal;
import app.diagnostics.DiagnosticsLog;
import app.geo.LatLng;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class NavigationJournal {
    /**
     * Thinning limits for appendJournalPoint. A fix is stored only if it is the first one, at
     * least 10 000 ms after the last stored point, or at least 3 m from it.
     */
    private static final long POINT_INTERVAL = 10_000L;
    private static final double POINT_DISTANCE = 3.0;

    /**
     * Values of mode. setMode accepts only 0..3, and describeAction decides from the mode what a
     * map tap does. clearRoute, clearMeasure and completeNavigation fall back to MODE_NORMAL only
     * from their own mode.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_WAYPOINT = 1;
    private static final int MODE_MEASURE = 2;
    private static final int MODE_ROUTE = 3;

    /**
     * Values of turnPhase. advanceTurn sets TURN_MANEUVER when it moves to a later target and
     * TURN_FINISH on arriving at the last point. resetTurn and updateTurnTarget return it to
     * TURN_NONE.
     */
    private static final int TURN_NONE = 0;
    private static final int TURN_MANEUVER = 1;
    private static final int TURN_FINISH = 2;

    /**
     * When null, every journal operation works on memory only. When set, its holder is cast to
     * NavigationStore, and the journal file there is written and checked against journalPoints.
     */
    public SourceHolder host;

    public boolean recording = true;
    public long revision;
    public long nextWaypointId = 1L;
    public long trackSeq = 1L;
    public long routeSeq = 1L;
    public long selectedId;
    /**
     * Live recorded track. A point whose isPaused is true starts a new segment, and distance is
     * never summed across such a point. appendJournalPoint caps it near 20 000 entries.
     */
    public final ArrayList<TrackPoint> journalPoints = new ArrayList<>();
    /**
     * Read-only view of journalPoints; addTrack treats both this view and the list itself as the
     * live journal.
     */
    public final List<TrackPoint> journalPointsView = Collections.unmodifiableList(journalPoints);
    public final ArrayList<Waypoint> waypoints = new ArrayList<>();
    public final ArrayList<Track> tracks = new ArrayList<>();
    public final ArrayList<Route> routes = new ArrayList<>();
    public final ArrayList<LatLng> measurePoints = new ArrayList<>();
    public final ArrayList<LatLng> routePoints = new ArrayList<>();
    /**
     * Holds the ids of hidden waypoints, the reverse of trackIds and routeIds. isWaypointVisible
     * returns true when an id is absent, so new waypoints are removed from this set to show them.
     */
    public final HashSet<Long> waypointIds = new HashSet<>();
    /**
     * Ids of visible tracks and routes, matched against Track.startTime and Route.createdTime.
     */
    public final HashSet<Long> trackIds = new HashSet<>();
    public final HashSet<Long> routeIds = new HashSet<>();
    /**
     * Highest count seen per trimmed name; only recordNameCount fills it.
     */
    public final HashMap<String, Integer> nameCounts = new HashMap<>();
    /**
     * Centre for the distance alarm in appendJournalPoint; radiusFor picks the allowed radius
     * around it.
     */
    public LatLng referencePoint;
    public float defaultRadius = 50.0f;
    public boolean bearingMode;
    /**
     * Both angles are degrees that setSector clamps to 0..360. radiusFor takes the span as
     * (sectorWidth - sectorStart) mod 360, so the defaults 45 and 180 give a 135 degree sector.
     */
    public float sectorStart = 45.0f;
    public float sectorWidth = 180.0f;

    public boolean tracksEnabled = true;
    public boolean routesEnabled = true;
    public int mode = MODE_NORMAL;
    public int waypointSeq = 1;
    /**
     * After setSector, innerRadius is at most outerRadius, and clampRadius keeps both within
     * 10..5000.
     */
    public float innerRadius = 20.0f;
    public float outerRadius = 40.0f;

    public boolean autoEnabled;
    public boolean alarmEnabled = true;

    /**
     * While navigating, currentIndex is the route index of the point being steered to and
     * lastSnapped is the start of the leg being followed. turn holds what
     * GeoUtils.computeSegmentStats gave for them. With anchored set, index 0 is the start and is
     * never a target.
     */
    public boolean navigating;
    public boolean loop;
    public Decryptor turn = Decryptor.EMPTY;
    public int turnPhase = TURN_NONE;
    public int currentIndex = -1;
    /**
     * lastTime is when the current route was begun, and zero means unset. rollJournal archives a
     * route that is not being navigated once this falls on an earlier calendar day.
     */
    public long lastTime;
    /**
     * Set when a point could not be stored or recording resumed; the next stored point then starts
     * a new segment.
     */
    public boolean journalDirty;
    public LatLng lastSnapped;
    public boolean anchored;
    public boolean routeReversible;

    /**
     * pendingIndex stays -1 unless it names a leg start in 0..size-2;
     * activateVerifiedRecoveredRoute, replaceNavigation and rebuildIndexes enforce this. Every
     * route edit clears pendingPoint, pendingIndex, pendingFlag and routeClosed together.
     */
    public LatLng pendingPoint;
    public int pendingIndex = -1;
    public boolean pendingFlag;
    public boolean routeClosed;
    /**
     * keepFirst pins measurePoints[0] to the latest route start passed to appendJournalPoint and
     * protects it from the 32-point cap in describeAction.
     */
    public boolean keepFirst;
    /**
     * startPoint is the origin for routeLength while navigating and for updateTurnTarget after
     * route edits. It is set from the first route point of an anchored route and from routeStart
     * fixes.
     */
    public LatLng startPoint;

    /**
     * Sum of the legs between journal points within segments. rebuildIndexes recomputes it and
     * resetJournal zeroes it.
     */
    public double totalDistance;
    /**
     * The distance alarm in appendJournalPoint latches this to true; no method here sets it back
     * to false, apart from copy.
     */
    public boolean offRoute;

    /**
     * Read only by hasTarget, which needs both fields set.
     */
    public boolean overlayEnabled;
    public LatLng overlayPoint;

    /**
     * Java's % keeps the sign of the dividend, so -30 stays -30 and is then shifted to 330, while
     * 720 gives 0. NaN stays NaN.
     */
    public static double normalizeDegrees(double degrees) {
        double value = degrees % 360.0;
        return value < 0.0 ? value + 360.0 : value;
    }

    /**
     * Returns a new list without null points or points with non-finite coordinates. The first kept
     * point, and every point that follows a dropped one, is marked as a segment start;
     * already-paused points keep their flag. For [A, null, B, C] the result is [A paused, B
     * paused, C].
     */
    public static ArrayList<TrackPoint> sanitizePoints(List<TrackPoint> points) {
        ArrayList<TrackPoint> result = new ArrayList<>();
        if (points != null) {
            // after a skipped point the next kept point starts a new segment
            boolean startSegment = true;
            for (TrackPoint point : points) {
                if (point == null) {
                    startSegment = true;
                    continue;
                }
                LatLng position = point.position;
                if (position == null || !Double.isFinite(position.lat) || !Double.isFinite(position.lng)) {
                    startSegment = true;
                    continue;
                }
                boolean segment = startSegment || point.isPaused;
                // A new TrackPoint is made only when the flag must change, so unchanged points
                // remain the same objects.
                if (point.isPaused != segment) {
                    point = new TrackPoint(point.position, point.time, point.speed, segment);
                }
                result.add(point);
                startSegment = false;
            }
        }
        return result;
    }

    /**
     * Trims, then removes underscores from the end, trimming again after each one, so "  Buoy_ _ "
     * becomes "Buoy". Null gives "".
     */
    public static String stripTrailingUnderscores(String name) {
        String result = name == null ? "" : name.trim();
        while (result.endsWith("_")) {
            result = result.substring(0, result.length() - 1).trim();
        }
        return result;
    }

    /**
     * Maps a free-form icon name to one of the names listed in the switch. Exact matches, which
     * are case-sensitive, are returned unchanged. Otherwise the lowercased text is searched for
     * keywords in a fixed order, and the first hit wins. The order matters: "flatfish" reaches
     * Flounder before the plain "fish" test, and "red pin" gives "Circle, Red". Anything
     * unmatched, null included, gives "Waypoint".
     */
    public static String normalizeIconName(String name) {
        if (name != null) {
            switch (name) {
                case "Waypoint":
                case "Circle, Red":
                case "Circle, Yellow":
                case "Flag, Blue":
                case "Flag, Red":
                case "Flag, Yellow":
                case "Star":
                case "Anchor":
                case "Danger Area":
                case "Fishing Area":
                case "Boat":
                case "Marina":
                case "Gas Station":
                case "Residence":
                case "Diving Area":
                case "Shipwreck":
                case "Man Overboard":
                case "Lighthouse":
                case "Repair":
                case "Target":
                case "Flounder":
                case "Crab":
                case "Squid":
                    return name;
                default:
                    break;
            }
        }
        // Locale.US keeps the lowercasing independent of the device language.
        String key = name == null ? "" : name.trim().toLowerCase(Locale.US);
        if (key.contains("flag")) {
            if (key.contains("red")) {
                return "Flag, Red";
            }
            if (key.contains("yellow")) {
                return "Flag, Yellow";
            }
            return "Flag, Blue";
        }
        if (key.contains("circle") || key.contains("pin")) {
            if (key.contains("red")) {
                return "Circle, Red";
            }
            if (key.contains("yellow")) {
                return "Circle, Yellow";
            }
            return "Waypoint";
        }
        if (key.contains("anchor")) {
            return "Anchor";
        }
        if (key.contains("danger") || key.contains("hazard")) {
            return "Danger Area";
        }
        // Some keywords are written as Unicode escapes and are matched the same way as the ASCII
        // ones.
        if (key.contains("flounder") || key.contains("flatfish")
                || key.contains("\u043a\u0430\u043c\u0431\u0430\u043b")) {
            return "Flounder";
        }
        if (key.contains("fish")) {
            return "Fishing Area";
        }
        if (key.contains("crab") || key.contains("\u043a\u0440\u0430\u0431")) {
            return "Crab";
        }
        if (key.contains("squid") || key.contains("calamari")
                || key.contains("\u043a\u0430\u043b\u044c\u043c\u0430\u0440")) {
            return "Squid";
        }
        if (key.contains("boat") || key.contains("vessel")) {
            return "Boat";
        }
        if (key.contains("marina") || key.contains("harbor")) {
            return "Marina";
        }
        if (key.contains("fuel") || key.contains("gas")) {
            return "Gas Station";
        }
        if (key.contains("home") || key.contains("residence")) {
            return "Residence";
        }
        if (key.contains("div")) {
            return "Diving Area";
        }
        if (key.contains("wreck")) {
            return "Shipwreck";
        }
        if (key.contains("overboard") || key.equals("mob")) {
            return "Man Overboard";
        }
        if (key.contains("light")) {
            return "Lighthouse";
        }
        if (key.contains("repair") || key.contains("service")) {
            return "Repair";
        }
        if (key.contains("target") || key.contains("destination")) {
            return "Target";
        }
        if (key.contains("star")) {
            return "Star";
        }
        return "Waypoint";
    }

    /**
     * Sums the distances between consecutive points, so an empty or one-point list gives 0.
     */
    public static double pathLength(List<LatLng> points) {
        double total = 0.0;
        LatLng previous = null;
        for (LatLng point : points) {
            if (previous != null) {
                total = LatLng.distance(previous, point) + total;
            }
            previous = point;
        }
        return total;
    }

    /**
     * Limits a radius to 10..5000, and NaN or infinity gives the minimum. For example, 2 gives 10,
     * 800 stays 800 and 9000 gives 5000.
     */
    public static float clampRadius(float value) {
        if (!Float.isFinite(value)) {
            return 10.0f;
        }
        return Math.max(10.0f, Math.min(5000.0f, value));
    }

    /**
     * All-or-nothing check, so callers can reject a request before changing any state. It returns
     * a new list only if the input has between minimum and 256 points and every point is valid;
     * otherwise it returns null. A negative minimum always gives null.
     */
    public static ArrayList<LatLng> validatedCopy(List<LatLng> points, int minimum) {
        if (points != null && minimum >= 0 && points.size() >= minimum && points.size() <= 256) {
            ArrayList<LatLng> copy = new ArrayList<>(points.size());
            for (LatLng point : points) {
                if (!isValidPoint(point)) {
                    return null;
                }
                copy.add(point);
            }
            return copy;
        }
        return null;
    }

    public static boolean isValidPoint(LatLng point) {
        return point != null && Double.isFinite(point.lat) && Double.isFinite(point.lng);
    }

    /**
     * Compares era, year and day of year in the default time zone, so the answer depends on the
     * device zone. Two times 10 minutes apart across local midnight count as different days.
     */
    public static boolean isSameDay(long first, long second) {
        Calendar firstDay = Calendar.getInstance();
        firstDay.setTimeInMillis(first);
        Calendar secondDay = Calendar.getInstance();
        secondDay.setTimeInMillis(second);
        return firstDay.get(Calendar.ERA) == secondDay.get(Calendar.ERA)
                && firstDay.get(Calendar.YEAR) == secondDay.get(Calendar.YEAR)
                && firstDay.get(Calendar.DAY_OF_YEAR) == secondDay.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Copies every field except host, which stays null, so the copy's journal methods take the
     * in-memory paths. The collections are new, but the points, waypoints, tracks and routes in
     * them are shared with this object. The copy's journalPointsView views the copy's own list.
     */
    public final NavigationJournal copy() {
        NavigationJournal copy = new NavigationJournal();
        copy.journalPoints.addAll(journalPoints);
        copy.waypoints.addAll(waypoints);
        copy.tracks.addAll(tracks);
        copy.routes.addAll(routes);
        copy.measurePoints.addAll(measurePoints);
        copy.routePoints.addAll(routePoints);
        copy.waypointIds.addAll(waypointIds);
        copy.trackIds.addAll(trackIds);
        copy.routeIds.addAll(routeIds);
        copy.nameCounts.putAll(nameCounts);
        copy.recording = recording;
        copy.tracksEnabled = tracksEnabled;
        copy.routesEnabled = routesEnabled;
        copy.mode = mode;
        copy.nextWaypointId = nextWaypointId;
        copy.waypointSeq = waypointSeq;
        copy.trackSeq = trackSeq;
        copy.routeSeq = routeSeq;
        copy.referencePoint = referencePoint;
        copy.defaultRadius = defaultRadius;
        copy.bearingMode = bearingMode;
        copy.innerRadius = innerRadius;
        copy.outerRadius = outerRadius;
        copy.sectorStart = sectorStart;
        copy.sectorWidth = sectorWidth;
        copy.autoEnabled = autoEnabled;
        copy.alarmEnabled = alarmEnabled;
        copy.offRoute = offRoute;
        copy.totalDistance = totalDistance;
        copy.lastTime = lastTime;
        copy.loop = loop;
        copy.anchored = anchored;
        copy.navigating = navigating;
        copy.currentIndex = currentIndex;
        copy.lastSnapped = lastSnapped;
        copy.turn = turn;
        copy.turnPhase = turnPhase;
        copy.revision = revision;
        copy.routeReversible = routeReversible;
        copy.pendingPoint = pendingPoint;
        copy.pendingIndex = pendingIndex;
        copy.pendingFlag = pendingFlag;
        copy.routeClosed = routeClosed;
        copy.keepFirst = keepFirst;
        copy.startPoint = startPoint;
        copy.journalDirty = journalDirty;
        copy.overlayEnabled = overlayEnabled;
        copy.overlayPoint = overlayPoint;
        copy.selectedId = selectedId;
        return copy;
    }

    /**
     * Builds a default name from the stripped base and the current waypointSeq, without advancing
     * it. A base that is empty after stripping gives just the number, so "" with waypointSeq 7
     * gives "7". Uniqueness is not checked here.
     */
    public final String uniqueName(String base) {
        String prefix = stripTrailingUnderscores(base);
        if (prefix.length() == 0) {
            return Integer.toString(waypointSeq);
        }
        return Helpers.newBuilder(prefix, "_").append(waypointSeq).toString();
    }

    /**
     * Keeps the largest count per trimmed name, so a smaller count never replaces a larger one.
     * Names that are empty or longer than 32 characters, and counts below 1, are ignored.
     */
    public final void recordNameCount(int count, String name) {
        String key = name == null ? "" : name.trim();
        if (key.length() != 0 && key.length() <= 32 && count > 0) {
            Integer existing = nameCounts.get(key);
            if (existing == null || count > existing.intValue()) {
                nameCounts.put(key, count);
            }
        }
    }

    /**
     * Removes the most recently added route point. In loop mode describeAction inserts new points
     * at index 1, right after the fixed start, so that index is removed, and the start plus one
     * other point always remain. Any removal clears pending and closed state and, while
     * navigating, restarts guidance from startPoint. Returns false when nothing could be removed.
     */
    public final boolean undoRoutePoint() {
        if (loop) {
            if (routePoints.size() > 2) {
                routePoints.remove(1);
                pendingPoint = null;
                pendingIndex = -1;
                pendingFlag = false;
                routeClosed = false;
                if (navigating) {
                    updateTurnTarget(startPoint);
                }
                return true;
            }
        } else if (!routePoints.isEmpty()) {
            routePoints.remove(routePoints.size() - 1);
            pendingPoint = null;
            pendingIndex = -1;
            pendingFlag = false;
            routeClosed = false;
            if (navigating) {
                updateTurnTarget(startPoint);
            }
            // An emptied route has no start time any more, so rollJournal will not archive it.
            if (routePoints.isEmpty()) {
                lastTime = 0L;
                routeReversible = false;
            }
            return true;
        }
        return false;
    }

    /**
     * Removes the first route whose createdTime equals id, together with its visibility entry; an
     * unknown id changes nothing.
     */
    public final void removeRoute(long id) {
        for (int index = 0; index < routes.size(); index++) {
            if (routes.get(index).createdTime == id) {
                routes.remove(index);
                routeIds.remove(id);
                return;
            }
        }
    }

    /**
     * Removes the first track with this startTime and its entry in trackIds; nothing happens when
     * none matches.
     */
    public final void removeTrack(long startedAt) {
        for (int index = 0; index < tracks.size(); index++) {
            if (tracks.get(index).startTime == startedAt) {
                tracks.remove(index);
                trackIds.remove(startedAt);
                return;
            }
        }
    }

    /**
     * Also clears the selection when it pointed at the removed waypoint. The id is dropped from
     * the hidden set so that a later waypoint with the same id is not hidden.
     */
    public final void removeWaypoint(long id) {
        for (int index = 0; index < waypoints.size(); index++) {
            if (waypoints.get(index).timestamp == id) {
                waypoints.remove(index);
                waypointIds.remove(id);
                if (selectedId == id) {
                    selectedId = 0L;
                }
                return;
            }
        }
    }

    /**
     * Installs a route recovered from storage after checking it has 2..256 valid points and a
     * finite pending point, if there is one. On failure nothing is changed. Navigation is left off
     * with the turn cleared, and reversibility is kept only for anchored routes. An out-of-range
     * recovered index becomes -1: with 4 points only 0..2 survive. The method then switches to
     * normal mode with routes shown and stamps lastTime with the current time.
     */
    public final boolean activateVerifiedRecoveredRoute(
            ArrayList<LatLng> points,
            boolean isAnchored,
            boolean isReversible,
            LatLng recoveredPendingPoint,
            int recoveredIndex,
            boolean recoveredPendingFlag,
            boolean isClosed
    ) {
        ArrayList<LatLng> copy = validatedCopy(points, 2);
        if (copy == null) {
            return false;
        }
        if (recoveredPendingPoint != null
                && (!Double.isFinite(recoveredPendingPoint.lat)
                || !Double.isFinite(recoveredPendingPoint.lng))) {
            return false;
        }
        routePoints.clear();
        routePoints.addAll(copy);
        loop = false;
        anchored = isAnchored;
        navigating = false;
        resetTurn();
        routeReversible = isReversible && isAnchored && copy.size() >= 2;
        pendingPoint = recoveredPendingPoint;
        pendingIndex = recoveredIndex < 0 || recoveredIndex >= copy.size() - 1 ? -1 : recoveredIndex;
        pendingFlag = recoveredPendingFlag;
        routeClosed = isClosed;
        routesEnabled = true;
        mode = MODE_NORMAL;
        lastTime = System.currentTimeMillis();
        // For an unanchored route, startPoint keeps its earlier value.
        if (isAnchored) {
            startPoint = copy.get(0);
        }
        return true;
    }

    /**
     * Drops the target and turn figures without touching navigating; callers that stop navigation
     * clear that flag themselves.
     */
    public final void resetTurn() {
        currentIndex = -1;
        lastSnapped = null;
        turn = Decryptor.EMPTY;
        turnPhase = TURN_NONE;
    }

    /**
     * Replaces the route with the given points, which may be empty. clearRoute first resets loop,
     * anchoring, navigation and pending state. lastTime becomes 0 for an empty route; otherwise it
     * is startedAt, or now when startedAt is not positive.
     */
    public final boolean resumeRoute(List<LatLng> points, long startedAt) {
        ArrayList<LatLng> copy = validatedCopy(points, 0);
        if (copy == null) {
            return false;
        }
        clearRoute();
        routePoints.addAll(copy);
        lastTime = copy.isEmpty()
                ? 0L
                : startedAt > 0L ? startedAt : System.currentTimeMillis();
        return true;
    }

    /**
     * Applies saved navigation flags, clamping each to the route already in routePoints, so
     * routePoints must be filled first. Loop needs 2 points, anchoring needs one, reversibility
     * needs an anchored route of 2, and navigation needs a point past the anchored start. An
     * out-of-range current index becomes the first target: an anchored 3-point route given index 0
     * resumes at 1. The turn is cleared and must be recomputed by advanceTurn or updateTurnTarget.
     */
    public final void replaceNavigation(
            boolean loopState,
            boolean anchoredState,
            boolean navigatingState,
            boolean reversibleState,
            LatLng pendingPointState,
            int pendingIndexState,
            boolean pendingFlagState,
            int currentIndexState,
            LatLng snappedState
    ) {
        loop = loopState && routePoints.size() >= 2;
        anchored = anchoredState && !routePoints.isEmpty();
        routeReversible = reversibleState && anchored && routePoints.size() >= 2;
        pendingPoint = pendingPointState;
        pendingIndex = pendingIndexState < 0 || pendingIndexState >= routePoints.size() - 1 ? -1 : pendingIndexState;
        pendingFlag = pendingFlagState;
        int first = anchored ? 1 : 0;
        navigating = navigatingState && first < routePoints.size();
        int index = currentIndexState;
        if (!navigating || index < first || index >= routePoints.size()) {
            index = navigating ? first : -1;
        }
        currentIndex = index;
        lastSnapped = navigating ? snappedState : null;
        turn = Decryptor.EMPTY;
        turnPhase = TURN_NONE;
    }

    /**
     * Adds a point to memory only, bypassing the file, the thinning rules and totalDistance. It is
     * ignored for a null position or once 20 000 points are held. The first point, or one with
     * forceHeader, starts a segment.
     */
    public final void addJournalPoint(LatLng position, long timestamp, float accuracyMeters, boolean forceHeader) {
        if (position != null && journalPoints.size() < 20_000) {
            journalPoints.add(new TrackPoint(position, timestamp, accuracyMeters,
                    journalPoints.isEmpty() || forceHeader));
        }
    }

    /**
     * Restores a saved waypoint, keeping its id unless the id is below 1 or already used; in that
     * case a fresh id is taken, and if none is left the waypoint is dropped. nextWaypointId moves
     * past the kept id so later allocations do not collide. The name is stored as given without a
     * uniqueness check, and waypointSeq is unchanged.
     */
    public final void restoreWaypoint(long id, String name, LatLng position, String icon, long time) {
        if (position == null) {
            return;
        }
        if (id < 1L || hasWaypoint(id)) {
            id = nextWaypointId();
            if (id <= 0L) {
                return;
            }
        }
        waypoints.add(new Waypoint(id, name, position, icon, time > 0L ? time : System.currentTimeMillis()));
        if (id < Long.MAX_VALUE) {
            nextWaypointId = Math.max(nextWaypointId, id + 1L);
        }
    }

    /**
     * While navigating, returns the remaining distance: from startPoint to the current target,
     * then along the later legs. For points A, B and C with currentIndex 1, that is d(startPoint,
     * B) + d(B, C). An invalid index gives 0. Otherwise the result is the whole route length.
     */
    public final double routeLength() {
        if (isNavigating() && startPoint != null) {
            int first = anchored ? 1 : 0;
            if (currentIndex < first || currentIndex >= routePoints.size()) {
                return 0.0;
            }
            double total = LatLng.distance(startPoint, routePoints.get(currentIndex));
            for (int index = currentIndex + 1; index < routePoints.size(); index++) {
                total += LatLng.distance(routePoints.get(index - 1), routePoints.get(index));
            }
            return total;
        }
        return pathLength(routePoints);
    }

    /**
     * Hides stale guidance once navigation stops or the route becomes empty.
     */
    public final Decryptor currentTurn() {
        if (isNavigating()) {
            return turn;
        }
        return Decryptor.EMPTY;
    }

    /**
     * Gives -1 rather than a stale index when not navigating.
     */
    public final int currentRouteIndex() {
        if (isNavigating()) {
            return currentIndex;
        }
        return -1;
    }

    public final boolean containsRoute(long id) {
        for (Route route : routes) {
            if (route.createdTime == id) {
                return true;
            }
        }
        return false;
    }

    public final boolean containsTrack(long startedAt) {
        for (Track track : tracks) {
            if (track.startTime == startedAt) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unknown values fall back to normal mode instead of being stored.
     */
    public final void setMode(int value) {
        mode = value < 0 || value > 3 ? MODE_NORMAL : value;
    }

    /**
     * Shows or hides every saved route at once by rebuilding routeIds from the route list.
     */
    public final void setRoutesVisible(boolean visible) {
        routesEnabled = visible;
        routeIds.clear();
        if (visible) {
            for (Route route : routes) {
                routeIds.add(route.createdTime);
            }
        }
    }

    public final void setTracksVisible(boolean visible) {
        tracksEnabled = visible;
        trackIds.clear();
        if (visible) {
            for (Track track : tracks) {
                trackIds.add(track.startTime);
            }
        }
    }

    /**
     * Saves a named route from 1..256 valid points, returning null when the points are rejected or
     * no id is left. A blank name becomes "Route " plus routeSeq. A name already in use, compared
     * ignoring case, gets a counter, so a third "Trip" becomes "Trip(2)". The route is not added
     * to routeIds, so a caller that wants it shown adds the id itself, as rollJournal does.
     */
    public final Route addRoute(String name, ArrayList<LatLng> points, long createdTime, boolean closed) {
        ArrayList<LatLng> copy = validatedCopy(points, 1);
        if (copy == null) {
            return null;
        }
        long id = nextRouteId();
        if (id <= 0L) {
            return null;
        }
        String requestedName = name == null || name.trim().length() == 0 ? "Route " + routeSeq : name.trim();
        String finalName = requestedName;
        int duplicate = 0;
        while (true) {
            boolean exists = false;
            for (Route route : routes) {
                // Routes whose createdTime is -1 are skipped and do not block a name.
                if (route.createdTime == -1L || !route.name.equalsIgnoreCase(finalName)) {
                    continue;
                }
                exists = true;
                break;
            }
            if (!exists) {
                break;
            }
            finalName = requestedName + "(" + ++duplicate + ")";
        }
        Route route = new Route(
                id,
                finalName,
                createdTime > 0L ? createdTime : System.currentTimeMillis(),
                copy,
                closed
        );
        routes.add(route);
        return route;
    }

    /**
     * Because waypointIds lists hidden waypoints, showAll clears it, while false hides every
     * current waypoint.
     */
    public final void syncWaypointIds(boolean showAll) {
        waypointIds.clear();
        if (!showAll) {
            for (Waypoint waypoint : waypoints) {
                waypointIds.add(waypoint.timestamp);
            }
        }
    }

    /**
     * Saves points as a track. When given the live journal and a host is set, the journal file,
     * read up to 1 000 000 records, replaces the memory copy, but only if it matches
     * journalPoints; otherwise the attempt is logged and null is returned. Null points are
     * dropped, and null is also returned for an empty result or when no id is left. Duplicate
     * names get a counter as in addRoute, and the new id is added to trackIds so the track is
     * shown.
     */
    public final Track addTrack(String name, List<TrackPoint> points, long createdTime) {
        List<TrackPoint> source = points;
        boolean fromJournal;
        if (host != null && (points == journalPoints || points == journalPointsView) && !points.isEmpty()) {
            // the journal file is the authoritative copy of the live track
            TrackingOptions report = ((NavigationStore) host.holder).journal.readTrack(1_000_000);
            if (report.enabled && report.singleShot && NavigationStore.matchesJournalReport(report, journalPoints)) {
                source = report.items;
            } else {
                DiagnosticsLog.logMessage("TRACK_JOURNAL_SNAPSHOT_FAILED");
                source = null;
            }
            if (source == null) {
                return null;
            }
            fromJournal = true;
        } else {
            fromJournal = false;
        }
        ArrayList<TrackPoint> copy = new ArrayList<>();
        if (source != null) {
            for (TrackPoint point : source) {
                if (point != null && point.position != null) {
                    copy.add(point);
                }
            }
        }
        if (copy.isEmpty()) {
            return null;
        }
        long id = nextTrackId();
        if (id <= 0L) {
            return null;
        }
        // A creation time equal to the first memory point's time is treated as the default and
        // replaced with the first time stored in the file.
        if (fromJournal && !journalPoints.isEmpty() && createdTime == journalPoints.get(0).time
                && copy.get(0).time > 0L) {
            createdTime = copy.get(0).time;
        }
        String requestedName = name == null || name.trim().length() == 0 ? "Track " + trackSeq : name.trim();
        String finalName = requestedName;
        int duplicate = 0;
        while (true) {
            boolean exists = false;
            for (Track track : tracks) {
                if (track.startTime == -1L || !track.name.equalsIgnoreCase(finalName)) {
                    continue;
                }
                exists = true;
                break;
            }
            if (!exists) {
                break;
            }
            finalName = requestedName + "(" + ++duplicate + ")";
        }
        // A non-positive creation time falls back to the time of the first stored point.
        long finalCreated = createdTime <= 0L ? copy.get(0).time : createdTime;
        Track track = new Track(id, finalName, finalCreated, copy);
        tracks.add(track);
        trackIds.add(id);
        return track;
    }

    /**
     * Clamps both radii with clampRadius and stores them in order, so passing 300 and 100 gives
     * inner 100 and outer 300. Angles are limited to 0..360, and non-finite angles become 0.
     */
    public final void setSector(
            float innerRadius,
            float outerRadius,
            float startAngle,
            float widthAngle,
            boolean useBearing
    ) {
        float first = clampRadius(innerRadius);
        float second = clampRadius(outerRadius);
        bearingMode = useBearing;
        this.innerRadius = Math.min(first, second);
        this.outerRadius = Math.max(first, second);
        sectorStart = Float.isFinite(startAngle)
                ? Math.max(0.0f, Math.min(360.0f, startAngle))
                : 0.0f;
        sectorWidth = Float.isFinite(widthAngle)
                ? Math.max(0.0f, Math.min(360.0f, widthAngle))
                : 0.0f;
    }

    /**
     * Creates a waypoint with a fresh id. A blank name becomes the current waypointSeq, and any
     * clash gets a counter through uniqueWaypointName. The id is removed from the hidden set so
     * the waypoint shows at once. waypointSeq then advances and wraps from 5000 back to 1, so
     * default numbers repeat and rely on the counter to stay unique. Returns null for a null
     * position or when no id is left.
     */
    public final Waypoint addWaypoint(String name, LatLng position, String icon, long time) {
        if (position == null) {
            return null;
        }
        long id = nextWaypointId();
        if (id <= 0L) {
            return null;
        }
        String requested = name != null && name.trim().length() != 0
                ? name.trim()
                : uniqueName("");
        Waypoint placemark = new Waypoint(
                id,
                uniqueWaypointName(requested, -1L),
                position,
                icon,
                time > 0L ? time : System.currentTimeMillis()
        );
        waypoints.add(placemark);
        waypointIds.remove(id);
        waypointSeq++;
        if (waypointSeq > 5000) {
            waypointSeq = 1;
        }
        return placemark;
    }

    /**
     * Shows a track only if it exists, while hiding always removes the id.
     */
    public final void selectTrack(long startedAt, boolean selected) {
        if (selected && containsTrack(startedAt)) {
            trackIds.add(startedAt);
            return;
        }
        trackIds.remove(startedAt);
    }

    /**
     * Returns routeSeq, skipping values already used as a route's createdTime, and advances
     * routeSeq past the result. 0 means the sequence reached Long.MAX_VALUE with that value taken;
     * callers treat values below 1 as failure.
     */
    public final long nextRouteId() {
        while (containsRoute(routeSeq)) {
            if (routeSeq == Long.MAX_VALUE) {
                return 0L;
            }
            routeSeq++;
        }
        long id = routeSeq;
        if (id < Long.MAX_VALUE) {
            routeSeq = id + 1L;
        }
        return id;
    }

    /**
     * Turning recording back on while points are held marks the journal dirty, so the next stored
     * point starts a new segment instead of joining across the pause.
     */
    public final void setJournalRecording(boolean enabled) {
        if (enabled && !recording && !journalPoints.isEmpty()) {
            journalDirty = true;
        }
        recording = enabled;
    }

    /**
     * Same allocation as nextRouteId, but checked against track startTimes.
     */
    public final long nextTrackId() {
        while (containsTrack(trackSeq)) {
            if (trackSeq == Long.MAX_VALUE) {
                return 0L;
            }
            trackSeq++;
        }
        long id = trackSeq;
        if (id < Long.MAX_VALUE) {
            trackSeq = id + 1L;
        }
        return id;
    }

    /**
     * Starts guidance straight from one point to another. The route is cleared and replaced by a
     * two-point anchored loop, and updateTurnTarget then targets index 1 from from. Returns false
     * if either end is null.
     */
    public final boolean activateSegment(LatLng from, LatLng to) {
        if (from == null || to == null) {
            return false;
        }
        clearRoute();
        routePoints.add(from);
        routePoints.add(to);
        startPoint = from;
        loop = true;
        anchored = true;
        navigating = true;
        updateTurnTarget(from);
        routesEnabled = true;
        mode = MODE_ROUTE;
        lastTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Starts at nextWaypointId, never below 1, and skips ids already held by a waypoint. Returns 0
     * when the search passes Long.MAX_VALUE. Once Long.MAX_VALUE itself is handed out, the counter
     * stays there.
     */
    public final long nextWaypointId() {
        long id;
        for (id = Math.max(1L, nextWaypointId); hasWaypoint(id); id++) {
            if (id == Long.MAX_VALUE) {
                id = 0L;
                break;
            }
        }
        if (id <= 0L) {
            return 0L;
        }
        if (id < Long.MAX_VALUE) {
            nextWaypointId = id + 1L;
            return id;
        }
        nextWaypointId = Long.MAX_VALUE;
        return id;
    }

    /**
     * Splits recording by day and runs before each new fix is stored. When the journal's day
     * differs from the day of now, the journal is saved as a track named after that day and then
     * reset. The track is shown only if the reset succeeds and is removed otherwise, so a retry
     * leaves no duplicate. Separately, a route being drawn but not navigated is saved and cleared
     * once its lastTime falls on an earlier day. A non-positive now means the current time.
     */
    public final void rollJournal(long now) {
        if (now <= 0L) {
            now = System.currentTimeMillis();
        }
        if (!journalPoints.isEmpty()) {
            long lastPointTime = ((TrackPoint) Helpers.getFromEnd(journalPoints, 1)).time;
            boolean dayChanged;
            SourceHolder source = host;
            // Without a host, the last point's local day is compared. With a host, the day stored
            // in the journal file is compared instead, and only when that file matches memory.
            if (source == null) {
                dayChanged = lastPointTime > 0L && !isSameDay(lastPointTime, now);
            } else {
                JournalHead head = ((NavigationStore) source.holder).journal.readStatus();
                dayChanged = head.valid && head.ready && head.recordCount > 0L
                        && NavigationStore.matchesJournal(head, journalPoints)
                        && head.dateStamp != TrackJournal.dateStamp(now);
            }
            if (dayChanged) {
                String label;
                SourceHolder labelSource = host;
                // The label is the journal's own day when the file is readable and matches memory;
                // otherwise it is the day of the last point.
                if (labelSource == null) {
                    label = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(lastPointTime));
                } else {
                    JournalHead head = ((NavigationStore) labelSource.holder).journal.readStatus();
                    if (head.valid && head.ready) {
                        int day = head.dateStamp;
                        if (day > 0 && NavigationStore.matchesJournal(head, journalPoints)) {
                            label = TrackJournal.formatStamp(day);
                        } else {
                            label = TrackJournal.formatStamp(TrackJournal.dateStamp(lastPointTime));
                        }
                    } else {
                        label = TrackJournal.formatStamp(TrackJournal.dateStamp(lastPointTime));
                    }
                }
                String name = Helpers.concat("Track ", label);
                Track completedTrack = journalPoints.isEmpty()
                        ? null
                        : addTrack(name, journalPoints, journalPoints.get(0).time > 0L
                        ? journalPoints.get(0).time
                        : System.currentTimeMillis());
                // resetJournal(true) writes the daily GPX file and empties the journal file and
                // memory.
                if (completedTrack != null && resetJournal(true)) {
                    trackIds.add(completedTrack.startTime);
                } else if (completedTrack != null) {
                    removeTrack(completedTrack.startTime);
                }
            }
        }
        // Only routes that are neither loops nor being navigated are archived, so active guidance
        // survives midnight.
        if (!loop && !navigating && !routePoints.isEmpty()) {
            long routeTimestamp = lastTime;
            if (routeTimestamp > 0L && !isSameDay(routeTimestamp, now)) {
                Route finished = addRouteFromRoute(
                        "Route " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(routeTimestamp)));
                if (finished != null) {
                    routeIds.add(finished.createdTime);
                }
                clearRoute();
            }
        }
    }

    /**
     * Returns defaultRadius unless bearing mode is on and a reference point exists. Otherwise it
     * takes the initial great-circle bearing from the reference to the point and returns
     * outerRadius inside the sector, innerRadius outside. With sectorStart 45 and sectorWidth 180
     * the span is 135 degrees, so a bearing of 90 gets outerRadius and 270 gets innerRadius. Equal
     * start and width values make the whole circle outer.
     */
    public final float radiusFor(LatLng point) {
        if (!bearingMode || referencePoint == null || point == null) {
            return defaultRadius;
        }
        double latA = Math.toRadians(referencePoint.lat);
        double latB = Math.toRadians(point.lat);
        double dLon = Math.toRadians(point.lng - referencePoint.lng);
        double y = Math.sin(dLon) * Math.cos(latB);
        double x = Math.cos(latA) * Math.sin(latB)
                - Math.sin(latA) * Math.cos(latB) * Math.cos(dLon);
        double bearing = normalizeDegrees(Math.toDegrees(Math.atan2(y, x)));
        double start = normalizeDegrees(sectorStart);
        double width = (normalizeDegrees(sectorWidth) - start + 360.0) % 360.0;
        if (width < 0.0001 || (normalizeDegrees(bearing) - start + 360.0) % 360.0 <= width) {
            return outerRadius;
        }
        return innerRadius;
    }

    /**
     * Stops guidance but keeps the route points, and leaves route mode for normal.
     */
    public final void completeNavigation() {
        navigating = false;
        resetTurn();
        if (mode == MODE_ROUTE) {
            mode = MODE_NORMAL;
        }
    }

    /**
     * Saves the current route under name, using lastTime as the creation time (addRoute
     * substitutes now when it is 0) and keeping the closed flag. Returns null for an empty route.
     */
    public final Route addRouteFromRoute(String name) {
        if (routePoints.isEmpty()) {
            return null;
        }
        return addRoute(name, routePoints, lastTime, routeClosed);
    }

    /**
     * Returns the trimmed name, or waypointSeq when the name is blank, and appends "(1)", "(2)"
     * and so on until no other waypoint has it, ignoring case. The waypoint with ignoredWaypointId
     * is not counted, so a rename can keep its own name. With "Buoy" and "buoy(1)" taken, the
     * result is "Buoy(2)".
     */
    public final String uniqueWaypointName(String name, long ignoredWaypointId) {
        String base = name != null && name.trim().length() != 0
                ? name.trim()
                : Integer.toString(waypointSeq);
        if (!isNameTaken(base, ignoredWaypointId)) {
            return base;
        }
        for (int index = 1; index < Integer.MAX_VALUE; index++) {
            String candidate = base + "(" + index + ")";
            if (!isNameTaken(candidate, ignoredWaypointId)) {
                return candidate;
            }
        }
        return Helpers.newBuilder(base, "(").append(System.currentTimeMillis()).append(")").toString();
    }

    /**
     * An empty journal needs no mark, since its first point starts a segment anyway.
     */
    public final void markJournalDirty() {
        if (!journalPoints.isEmpty()) {
            journalDirty = true;
        }
    }

    /**
     * Handles one location fix. It updates the route start, stores the fix in the journal while
     * recording, checks the distance alarm and, when snapToVisibleRoute is set, advances route
     * guidance. With a host, the point enters memory only after it has been appended to the
     * journal file, which keeps memory and file matched. When the write fails, the point is
     * dropped and the journal is marked dirty. Returns true when the journal, the alarm or the
     * guidance changed.
     */
    public final boolean appendJournalPoint(
            LatLng point,
            long time,
            float accuracy,
            double course,
            double speed,
            boolean routeStart,
            boolean snapToVisibleRoute
    ) {
        // A route-start fix also moves the first measurement point when keepFirst pins it.
        if (routeStart && point != null) {
            startPoint = point;
            if (keepFirst && !measurePoints.isEmpty()) {
                measurePoints.set(0, point);
            }
        }
        boolean changed = false;
        if (recording && point != null) {
            // The day roll runs first, so a fix after midnight goes into a fresh journal.
            rollJournal(time);
            TrackPoint last = journalPoints.isEmpty()
                    ? null
                    : (TrackPoint) Helpers.getFromEnd(journalPoints, 1);
            double distance = last == null ? Double.MAX_VALUE : LatLng.distance(last.position, point);
            long interval = last == null ? Long.MAX_VALUE : Math.max(0L, time - last.time);
            // With the 3 m and 10 s limits, a fix 2 m away after 4 s is skipped, while 2 m after
            // 12 s or 5 m after 1 s is stored.
            if (last == null || distance >= POINT_DISTANCE || interval >= POINT_INTERVAL) {
                boolean requestedGap = last == null || journalDirty;
                TrackPoint candidate = new TrackPoint(point, time, accuracy, requestedGap);
                // A jump that fails validAppendContinuation starts a new segment, so its distance
                // is not counted.
                boolean continuous = validAppendContinuation(last, candidate, distance, time);
                if (last != null && !continuous && !candidate.isPaused) {
                    candidate = new TrackPoint(point, time, accuracy, true);
                }
                boolean appended = true;
                SourceHolder source = host;
                if (source != null) {
                    appended = false;
                    TrackJournal journal = ((NavigationStore) source.holder).journal;
                    File journalFile = (File) journal.file;
                    if (TrackJournal.isValidRecord(candidate)) {
                        // The lock is waited for at most 5 s. If it is not acquired the point
                        // is not stored, and the journal is marked dirty below.
                        try (LockGuard lock = ((LockFile) journal.lock).acquire()) {
                            write:
                            if (lock.ownsLock && journal.probeReady()) {
                                // A missing file is first rebuilt from memory so the append below
                                // continues it.
                                if (!journalFile.isFile() && !journal.writeAll(journalPoints)) {
                                    break write;
                                }
                                // As read here, header.time is the record count, header.length the
                                // day stamp and header.point the last record. An unreadable header
                                // gets one re-probe before the append is given up.
                                IndexedPoint header = TrackJournal.readSummary(journalFile);
                                if (header == null) {
                                    journal.ready = false;
                                    if (!journal.probeReady()) {
                                        break write;
                                    }
                                    header = TrackJournal.readSummary(journalFile);
                                    if (header == null) {
                                        break write;
                                    }
                                }
                                int day = TrackJournal.dateStamp(candidate.time);
                                // An empty file stamped with another day is rewritten empty for
                                // the candidate's day. A file holding records from another day
                                // refuses the append below, leaving the split to rollJournal.
                                if (header.time == 0L && header.length != day) {
                                    if (!journal.writeEmpty(day)) {
                                        break write;
                                    }
                                    header = TrackJournal.readSummary(journalFile);
                                }
                                if (header == null || header.length != day || header.time >= 1_000_000L) {
                                    break write;
                                }
                                TrackPoint lastWritten = header.point;
                                long count = header.time;
                                if (lastWritten != null && TrackJournal.sameSnapshot(lastWritten, candidate)) {
                                    // already in the file
                                    appended = true;
                                    break write;
                                }
                                // Points that are not valid records are skipped when finding the
                                // newest memory point to compare with the file.
                                TrackPoint lastStored = null;
                                for (int index = journalPoints.size() - 1; index >= 0; index--) {
                                    TrackPoint stored = journalPoints.get(index);
                                    if (TrackJournal.isValidRecord(stored)) {
                                        lastStored = stored;
                                        break;
                                    }
                                }
                                // the file must end with the same point as memory
                                if ((lastWritten == null) != (lastStored == null)) {
                                    break write;
                                }
                                if (lastWritten != null && !TrackJournal.sameSnapshot(lastWritten, lastStored)) {
                                    break write;
                                }
                                // The file length is count * 56 + 48 bytes, so this limit of 56
                                // 000 048 allows at most 1 000 000 records.
                                long newCount = count + 1L;
                                if (newCount * 56L + 48L > 56_000_048L) {
                                    break write;
                                }
                                // The first record in a file always starts a segment, even if
                                // memory would have joined it to an earlier point.
                                TrackPoint record = count == 0L && !candidate.isPaused
                                        ? new TrackPoint(candidate.position, candidate.time, candidate.speed, true)
                                        : candidate;
                                byte[] bytes = TrackJournal.buildRecord(newCount, record);
                                long previousLength = count * 56L + 48L;
                                // Appends at the end and syncs to disk before the point is
                                // accepted into memory.
                                try (RandomAccessFile output = new RandomAccessFile(journalFile, "rw")) {
                                    output.seek(output.length());
                                    output.write(bytes);
                                    output.getFD().sync();
                                } catch (Exception writeError) {
                                    // drop a partially written record
                                    try (RandomAccessFile output = new RandomAccessFile(journalFile, "rw")) {
                                        // Truncates back to count * 56 + 48 bytes and marks the
                                        // journal not ready, so the next append probes it again.
                                        output.setLength(Math.max(0L, previousLength));
                                        output.getFD().sync();
                                    } catch (Exception ignored) {
                                    }
                                    journal.ready = false;
                                    break write;
                                }
                                appended = true;
                            }
                        }
                    }
                    if (!appended) {
                        DiagnosticsLog.logMessage("TRACK_JOURNAL_APPEND_FAILED");
                    }
                }
                if (!appended) {
                    journalDirty = true;
                } else {
                    // Distance is added only within a segment.
                    if (continuous) {
                        totalDistance += distance;
                    }
                    journalPoints.add(candidate);
                    journalDirty = false;
                    // Above 20 000 points, the oldest 4 000 are dropped from memory, leaving 16
                    // 001. The new first point is made a segment start so no leg is drawn from a
                    // removed point.
                    if (journalPoints.size() > 20_000) {
                        journalPoints.subList(0, 4_000).clear();
                        if (!journalPoints.isEmpty() && !journalPoints.get(0).isPaused) {
                            TrackPoint exactFirst = journalPoints.get(0);
                            journalPoints.set(0, new TrackPoint(
                                    exactFirst.position,
                                    exactFirst.time,
                                    exactFirst.speed,
                                    true
                            ));
                        }
                    }
                    changed = true;
                }
            }
        }
        // Latches offRoute when the fix is farther from referencePoint than the allowed radius
        // plus the fix accuracy. Accuracy 8 and radius 50 allow 58 m, and negative accuracy counts
        // as 0.
        if (autoEnabled && alarmEnabled && referencePoint != null && point != null) {
            double radius = LatLng.distance(referencePoint, point);
            float limit = radiusFor(point);
            if (radius > Math.max(0f, accuracy) + limit
                    && !offRoute) {
                offRoute = true;
                changed = true;
            }
        }
        // Because of the short-circuit, advanceTurn runs only when snapToVisibleRoute is set,
        // whether or not changed is already true.
        return snapToVisibleRoute && advanceTurn(point, time, accuracy, course, speed) || changed;
    }

    /**
     * Decides whether candidate may join last in one segment. A paused candidate, missing or
     * non-finite coordinates, a speed above 100 at either end, or a gap over 1000 m or 300 000 ms
     * breaks the segment, while unknown times allow the join. Otherwise the gap must fit 69.44 m
     * per elapsed second plus twice the higher speed. With 10 s elapsed and speeds 5 and 3, up to
     * 694.4 + 10 = 704.4 m joins.
     */
    private static boolean validAppendContinuation(TrackPoint last, TrackPoint candidate, double distance, long time) {
        if (last == null || candidate.isPaused || last.position == null
                || !Double.isFinite(last.mercatorX) || !Double.isFinite(last.mercatorY)
                || !Double.isFinite(candidate.mercatorX) || !Double.isFinite(candidate.mercatorY)) {
            return false;
        }
        if (last.speed > 100.0f || candidate.speed > 100.0f
                || !Double.isFinite(distance) || distance > 1000.0) {
            return false;
        }
        long previousTime = last.time;
        if (previousTime <= 0L || time <= 0L) {
            return true;
        }
        long elapsed = time - previousTime;
        if (elapsed > 300_000L) {
            return false;
        }
        double tolerance = Math.max(last.speed, candidate.speed) * 2.0;
        // movement faster than 250 km/h is treated as a jump
        return elapsed <= 0L
                ? distance <= tolerance + 250.0
                : distance <= elapsed / 1000.0 * 69.44444444444444 + tolerance;
    }

    /**
     * Moves the route target forward as fixes arrive: it passes targets the fix has reached, can
     * jump ahead to a later leg the fix lies on, and ends navigation at the last point. The loop
     * runs at most once per route point, and turn is recomputed afterwards. Returns true when the
     * target moved or navigation ended.
     */
    public final boolean advanceTurn(
            LatLng position,
            long time,
            float accuracy,
            double course,
            double speed
    ) {
        if (!isNavigating() || position == null) {
            return false;
        }
        int first = anchored ? 1 : 0;
        // A missing or invalid target is first reset to the first target from this fix. If even
        // that fails, navigation stops.
        if (currentIndex < first || currentIndex >= routePoints.size()) {
            updateTurnTarget(position);
        }
        if (currentIndex < first || currentIndex >= routePoints.size()) {
            navigating = false;
            resetTurn();
            return true;
        }
        if (lastSnapped == null) {
            lastSnapped = position;
        }
        boolean advanced = false;
        int maxSegments = routePoints.size();
        while (navigating && maxSegments-- > 0) {
            LatLng nextPoint = routePoints.get(currentIndex);
            LatLng previousPoint = lastSnapped;
            int bestSegment = -1;
            boolean validSegment = false;
            if (nextPoint != null) {
                double distance = LatLng.distance(position, nextPoint);
                double threshold = GeoUtils.windowForAccuracy(accuracy);
                if (Double.isFinite(distance)) {
                    // The target counts as reached when the fix lies within
                    // GeoUtils.windowForAccuracy of it.
                    if (distance <= threshold) {
                        validSegment = true;
                    } else if (previousPoint != null) {
                        double segmentLength = LatLng.distance(previousPoint, nextPoint);
                        if (Double.isFinite(segmentLength) && segmentLength >= 1.0) {
                            double confidence = GeoUtils.crossTrackDistanceAtan2(previousPoint, nextPoint, position);
                            // A fix away from the target still passes it when
                            // crossTrackDistanceAtan2 reports at least the leg length plus 1 m and
                            // the lateral offset from the leg is within the window. Legs shorter
                            // than 1 m skip this test.
                            if (Double.isFinite(confidence) && confidence >= segmentLength + 1.0) {
                                double lateral = GeoUtils.crossTrackDistance(previousPoint, nextPoint, position);
                                if (Double.isFinite(lateral) && Math.abs(lateral) <= threshold) {
                                    validSegment = true;
                                }
                            }
                        }
                    }
                    if (validSegment) {
                        // Reaching the final point finishes navigation and clears reversibility.
                        if (currentIndex >= routePoints.size() - 1) {
                            navigating = false;
                            routeReversible = false;
                            currentIndex = -1;
                            lastSnapped = nextPoint;
                            turn = Decryptor.EMPTY;
                            turnPhase = TURN_FINISH;
                            advanced = true;
                            break;
                        }
                        lastSnapped = nextPoint;
                        currentIndex++;
                        turnPhase = TURN_MANEUVER;
                        advanced = true;
                        // Continuing lets one fix pass several targets, such as after a gap
                        // between fixes.
                        continue;
                    }
                }
            }
            int segmentStart = currentIndex;
            LatLng segmentEnd;
            previousPoint = lastSnapped;
            if (previousPoint != null && segmentStart >= 0
                    && segmentStart < routePoints.size() - 1) {
                segmentEnd = routePoints.get(segmentStart);
                double threshold = GeoUtils.windowForAccuracy(accuracy);
                // The later-leg search runs only when the fix is farther than the window from the
                // current leg.
                if (!(GeoUtils.distanceToSegment(previousPoint, segmentEnd, position) <= threshold)) {
                    double bestDistance = Double.POSITIVE_INFINITY;
                    for (int routeIndex = segmentStart + 1; routeIndex < routePoints.size(); routeIndex++) {
                        LatLng start = routePoints.get(routeIndex - 1);
                        LatLng end = routePoints.get(routeIndex);
                        // Legs for which crossTrackDistanceAtan2 gives under 1 m are skipped.
                        if (GeoUtils.crossTrackDistanceAtan2(start, end, position) < 1.0) {
                            continue;
                        }
                        double distance = GeoUtils.distanceToSegment(start, end, position);
                        if (distance > threshold) {
                            continue;
                        }
                        // a later segment has to be clearly closer to win
                        if (distance + 0.5 < bestDistance) {
                            bestDistance = distance;
                            bestSegment = routeIndex;
                        }
                    }
                }
            }
            // bestSegment stays -1 when no leg qualified, which ends the loop.
            if (bestSegment <= currentIndex) {
                break;
            }
            currentIndex = bestSegment;
            // The jump targets the end of the chosen leg and snaps to its start.
            lastSnapped = routePoints.get(bestSegment - 1);
            turnPhase = TURN_MANEUVER;
            advanced = true;
        }
        // Turn figures are recomputed for every fix while navigating, even when the target did not
        // move.
        if (navigating) {
            turn = GeoUtils.computeSegmentStats(
                    routePoints,
                    first,
                    currentIndex,
                    lastSnapped,
                    position,
                    course,
                    speed,
                    time
            );
        }
        return advanced;
    }

    /**
     * Clears the route together with all navigation and pending state, and route mode falls back
     * to normal.
     */
    public final void clearRoute() {
        routePoints.clear();
        lastTime = 0L;
        loop = false;
        anchored = false;
        navigating = false;
        resetTurn();
        routeReversible = false;
        pendingPoint = null;
        pendingIndex = -1;
        pendingFlag = false;
        routeClosed = false;
        if (mode == MODE_ROUTE) {
            mode = MODE_NORMAL;
        }
    }

    /**
     * Clears the measurement and releases the pinned first point.
     */
    public final void clearMeasure() {
        measurePoints.clear();
        keepFirst = false;
        if (mode == MODE_MEASURE) {
            mode = MODE_NORMAL;
        }
    }

    /**
     * Waypoint ids are stored in the timestamp field and compared there.
     */
    public final boolean hasWaypoint(long id) {
        for (Waypoint waypoint : waypoints) {
            if (waypoint.timestamp == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the journal. Without a host, only memory is cleared. With one, the file must match
     * memory while the journal lock is held. If report.durationMillis is positive, its points are
     * first written to the GPX file for the journal's day, or to a new file when the day is
     * unknown, with an empty point list when saveGpx is false. Only then is the file emptied. Any
     * failure returns false and leaves memory as it was, so no points are lost. Success clears
     * memory, totalDistance and the dirty flag.
     */
    public final boolean resetJournal(boolean saveGpx) {
        SourceHolder source = host;
        if (source != null) {
            NavigationStore store = (NavigationStore) source.holder;
            TrackJournal journal = store.journal;
            boolean reset = false;
            try (LockGuard lock = store.lockJournal("TRACK_JOURNAL_RESET_LOCK_TIMEOUT")) {
                resetting:
                if (lock.ownsLock) {
                    TrackingOptions report = journal.readTrack(1_000_000);
                    if (!report.enabled || !report.singleShot || !NavigationStore.matchesJournalReport(report, journalPoints)) {
                        DiagnosticsLog.logMessage("TRACK_JOURNAL_RESET_REJECTED");
                        break resetting;
                    }
                    File gpxFile;
                    if (report.durationMillis > 0L) {
                        int day = report.count;
                        if (day > 0) {
                            gpxFile = store.dailyTrackFile(day);
                        } else {
                            gpxFile = store.newTrackFile("Track-");
                        }
                        List<TrackPoint> points = saveGpx ? report.items : Collections.EMPTY_LIST;
                        boolean written = store.writeGpx(gpxFile, "\u0422\u0440\u0435\u043a", false, new TrackWriter(points, 1));
                        if (written) {
                            GpxTrackFiles.deleteAuxiliaryFiles(gpxFile);
                        }
                        if (!written) {
                            DiagnosticsLog.logMessage("TRACK_JOURNAL_DAILY_GPX_FAILED");
                            break resetting;
                        }
                    } else {
                        gpxFile = null;
                    }
                    // The mirror marker is written before the journal is emptied, so the pending
                    // copy is recorded before the journal points are gone. It is deleted again if
                    // emptying fails.
                    boolean mirror = saveGpx && gpxFile != null && store.gpxTreeUri != null;
                    if (mirror && !NavigationStore.writeMirrorMarker(gpxFile)) {
                        DiagnosticsLog.logMessage("COMPLETED_TRACK_MIRROR_MARKER_FAILED");
                        break resetting;
                    }
                    reset = journal.writeAll(Collections.EMPTY_LIST);
                    if (!reset) {
                        DiagnosticsLog.logMessage("TRACK_JOURNAL_RESET_FAILED");
                        if (mirror) {
                            TrackJournal.deleteIfExists(NavigationStore.pendingMirrorFile(gpxFile));
                        }
                    } else if (saveGpx && gpxFile != null && store.gpxTreeUri != null) {
                        if (!NavigationStore.pendingMirrorFile(gpxFile).isFile()
                                && !NavigationStore.writeMirrorMarker(gpxFile)) {
                            DiagnosticsLog.logMessage("COMPLETED_TRACK_MIRROR_MARKER_FAILED");
                        }
                        try {
                            // The mirror copy is queued on the store's executor; a rejected task
                            // is only logged, and the marker stays.
                            store.executor.execute(new ActionRunnable3(store, gpxFile, 11));
                        } catch (RuntimeException queueError) {
                            DiagnosticsLog.logMessage("COMPLETED_TRACK_GPX_MIRROR_QUEUE_FAILED");
                        }
                    }
                }
            }
            if (!reset) {
                return false;
            }
        }
        journalPoints.clear();
        totalDistance = 0.0;
        journalDirty = false;
        return true;
    }

    /**
     * Compares ignoring case and skips the waypoint whose id equals ignoredWaypointId.
     */
    public final boolean isNameTaken(String name, long ignoredWaypointId) {
        for (Waypoint waypoint : waypoints) {
            if (waypoint.timestamp != ignoredWaypointId && waypoint.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Repairs state after loading. Journal points are sanitized, visibility ids of missing items
     * are dropped, and route and navigation fields are clamped much as replaceNavigation does.
     * While navigating, the turn is cleared for recomputation. totalDistance is rebuilt by summing
     * legs within segments.
     */
    public final void rebuildIndexes() {
        ArrayList<TrackPoint> sanitizedJournal = sanitizePoints(journalPoints);
        journalPoints.clear();
        journalPoints.addAll(sanitizedJournal);
        HashSet<Long> existingWaypointIds = new HashSet<>();
        for (Waypoint waypoint : waypoints) {
            existingWaypointIds.add(waypoint.timestamp);
        }
        waypointIds.retainAll(existingWaypointIds);
        HashSet<Long> existingTrackIds = new HashSet<>();
        for (Track track : tracks) {
            existingTrackIds.add(track.startTime);
        }
        trackIds.retainAll(existingTrackIds);
        HashSet<Long> existingRouteIds = new HashSet<>();
        for (Route route : routes) {
            existingRouteIds.add(route.createdTime);
        }
        routeIds.retainAll(existingRouteIds);
        if (routePoints.size() < 2 || !anchored) {
            routeReversible = false;
        }
        if (routePoints.isEmpty()) {
            pendingPoint = null;
            pendingIndex = -1;
            pendingFlag = false;
        } else if (pendingIndex >= routePoints.size() - 1) {
            pendingIndex = -1;
        }
        if (navigating) {
            int firstRouteIndex = anchored ? 1 : 0;
            if (currentIndex < firstRouteIndex || currentIndex >= routePoints.size()) {
                currentIndex = firstRouteIndex;
            }
            // Without a saved snap point, the leg start is taken as the route point before the
            // target.
            if (lastSnapped == null && currentIndex > firstRouteIndex) {
                lastSnapped = routePoints.get(currentIndex - 1);
            }
            turn = Decryptor.EMPTY;
            turnPhase = TURN_NONE;
        } else {
            resetTurn();
        }
        totalDistance = 0.0;
        TrackPoint previous = null;
        for (TrackPoint point : journalPoints) {
            if (previous != null && !point.isPaused) {
                totalDistance = LatLng.distance(previous.position, point.position) + totalDistance;
            }
            previous = point;
        }
    }

    /**
     * Applies a map tap at persistentTarget according to mode and returns a status message, or
     * null when the tap does nothing. Waypoint mode only switches back to normal and returns a
     * message. Measurement mode adds the point and keeps at most 32. Route mode adds a point, up
     * to 256, and reports the route length formatted for locale.
     */
    public final String describeAction(LatLng persistentTarget, int locale) {
        if (persistentTarget == null) {
            return null;
        }
        if (mode == MODE_WAYPOINT) {
            mode = MODE_NORMAL;
            return "\u0422\u043e\u0447\u043a\u0430 \u0441\u0442\u0430\u0432\u0438\u0442\u0441\u044f \u043f\u043e \u0442\u0435\u043a\u0443\u0449\u0435\u0439 GPS-\u043f\u043e\u0437\u0438\u0446\u0438\u0438";
        }
        if (mode == MODE_MEASURE) {
            if (measurePoints.size() >= 32) {
                // At 32 points the oldest is dropped, or the second one when keepFirst pins the
                // first.
                measurePoints.remove(keepFirst ? 1 : 0);
            }
            measurePoints.add(persistentTarget);
            return "\u0420\u0430\u0441\u0441\u0442\u043e\u044f\u043d\u0438\u0435 ".concat(app.geo.GeoUtils.formatDistance(pathLength(measurePoints), locale));
        }
        if (mode == MODE_ROUTE) {
            if (routePoints.isEmpty()) {
                // The first route point stamps lastTime and shows routes.
                lastTime = System.currentTimeMillis();
                routesEnabled = true;
            }
            if (routePoints.size() >= 256) {
                return "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d: \u043c\u0430\u043a\u0441\u0438\u043c\u0443\u043c 256 \u0442\u043e\u0447\u0435\u043a";
            }
            // In a loop the start stays first and the new point goes right after it, the index
            // undoRoutePoint removes. Guidance then restarts from startPoint.
            if (loop && routePoints.size() >= 2) {
                routePoints.add(1, persistentTarget);
                pendingPoint = null;
                pendingIndex = -1;
                pendingFlag = false;
                routeClosed = false;
                if (navigating) {
                    updateTurnTarget(startPoint);
                }
                return "\u041f\u043e\u0432\u043e\u0440\u043e\u0442 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d, \u043c\u0430\u0440\u0448\u0440\u0443\u0442 "
                        .concat(app.geo.GeoUtils.formatDistance(routeLength(), locale));
            }
            routePoints.add(persistentTarget);
            pendingPoint = null;
            pendingIndex = -1;
            pendingFlag = false;
            routeClosed = false;
            return "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 ".concat(app.geo.GeoUtils.formatDistance(routeLength(), locale));
        }
        return null;
    }

    /**
     * Works like addWaypoint, except that blank names become "Imported waypoint" and waypointSeq
     * is not advanced, so imports do not use up default numbers.
     */
    public final Waypoint importWaypoint(String name, LatLng position, String icon, long time) {
        if (position == null) {
            return null;
        }
        long id = nextWaypointId();
        if (id <= 0L) {
            return null;
        }
        String requested = name != null && name.trim().length() != 0 ? name.trim() : "Imported waypoint";
        Waypoint placemark = new Waypoint(
                id,
                uniqueWaypointName(requested, -1L),
                position,
                icon,
                time <= 0L ? System.currentTimeMillis() : time
        );
        waypoints.add(placemark);
        waypointIds.remove(id);
        return placemark;
    }

    /**
     * Bumps revision and clears the turn. When navigating with a point past the anchored start, it
     * targets that first point from position and computes the turn with course and speed passed as
     * NaN. Otherwise the target is cleared.
     */
    public final void updateTurnTarget(LatLng position) {
        revision += 1L;
        turnPhase = TURN_NONE;
        turn = Decryptor.EMPTY;
        int first = anchored ? 1 : 0;
        if (navigating && position != null && first >= 0 && first < routePoints.size()) {
            currentIndex = first;
            lastSnapped = position;
            turn = GeoUtils.computeSegmentStats(routePoints, first, first, position, position,
                    Double.NaN, Double.NaN, System.currentTimeMillis());
            return;
        }
        currentIndex = -1;
        lastSnapped = null;
    }

    public final boolean hasReference() {
        return autoEnabled && referencePoint != null;
    }

    public final boolean isLoop() {
        // A loop flag on a route with fewer than 2 points reads as false.
        return loop && routePoints.size() >= 2;
    }

    public final boolean hasTarget() {
        return overlayEnabled && overlayPoint != null;
    }

    public final boolean isNavigating() {
        // Navigation requires at least one route point, whatever the flag says.
        return navigating && !routePoints.isEmpty();
    }

    public final boolean isRouteVisible(long id) {
        return routeIds.contains(id);
    }

    public final boolean isTrackVisible(long startedAt) {
        return trackIds.contains(startedAt);
    }

    public final boolean isWaypointVisible(long id) {
        // Inverted test, because waypointIds holds the hidden waypoints.
        return !waypointIds.contains(id);
    }
}
