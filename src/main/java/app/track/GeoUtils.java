/*
 * Static helpers for a location tracker: spherical geometry on LatLng points (bearings, cross- and
 * along-track distances, destination points), travel-time estimates, checks that rank and age
 * Android Location fixes, recovery of a track file from sibling copies, and creation of prepared
 * alarm MediaPlayers. computeSegmentStats combines initialBearing, LatLng.distance,
 * crossTrackDistance, projectDistance and estimateTravelTime into one Decryptor. isBetterLocation
 * chains hasValidCoordinates, isAcceptableProvider, fixTimeMillis, isGoodGpsFix and providerRank
 * to decide whether a new fix replaces the held one. Degree-based methods take LatLng values, and
 * the raw-double geometry methods work in radians.
 */
package app.track;

import android.content.ContextWrapper;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;

import app.actions.Helpers;
import app.actions.TrackFileFilter;
import app.geo.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class GeoUtils {
    public static final int[] INTERVAL_STEPS = new int[]{10, 30, 60, 180, 360, 720, 1440, 1800, 3600, 0};
    /**
     * nearestAccuracyLevel scans this array in order and keeps the first closest entry, so the
     * ascending order is what makes ties resolve to the lower level.
     */
    public static final int[] ACCURACY_LEVELS = new int[]{10,25,50,100,250,500,1000};

    /**
     * Mean Earth radius in metres. It converts metre distances to angular distances and back, so
     * it must match the radius LatLng.distance uses or the asin and atan2 terms drift.
     */
    private static final double EARTH_RADIUS_M = 6_371_008.8d;
    /**
     * Largest allowed gap between the two timestamps in areTimesConsistent.
     */
    private static final long SAME_TIME_WINDOW_NANOS = 1_500_000_000L;
    /**
     * Largest allowed gap in areTimesConsistent between the reference and either timestamp.
     */
    private static final long MAX_TIME_GROSS_SPREAD_NANOS = 2_500_000_000L;
    /**
     * isFreshGpsFix rejects fixes older than 120 s on the elapsed-realtime clock.
     */
    private static final long OFFSET_FIX_MAX_AGE_MILLIS = 120_000L;
    /**
     * Ten seconds, used by isBetterLocation as the freshness limit and as the newer-by margin that
     * lets a lower-ranked provider win.
     */
    private static final long NEW_PROVIDER_DELTA_MILLIS = 10_000L;
    /**
     * One day. isFreshGpsFix allows this much gap between the fix's wall time and the wall clock,
     * in either direction.
     */
    private static final long OFFSET_FIX_FUTURE_SKEW_MILLIS = 86_400_000L;

    /**
     * offsetPoint writes only slots 2 and 3 of the caller's scratch array, so that array needs at
     * least four elements.
     */
    private static final int SCRATCH_X1 = 2;
    private static final int SCRATCH_Y1 = 3;

    /**
     * Returns the forward azimuth from a to b in degrees within [0, 360), or NaN if either point
     * is null. Example: a = (0, 0), b = (0, 1) gives y = sin 1°, x = 0, so atan2 yields 90 (due
     * east).
     */
    public static double initialBearing(LatLng a, LatLng b) {
        if (a == null || b == null) return Double.NaN;
        double lat1 = Math.toRadians(a.lat), lat2 = Math.toRadians(b.lat);
        // Wraps the longitude difference into [-180, 180] so that a pair straddling the
        // antimeridian, such as 179 and -179, is measured the short way (2°) rather than 358°.
        double deltaLng = (b.lng - a.lng) % 360d;
        if (deltaLng > 180d) deltaLng -= 360d;
        else if (deltaLng < -180d) deltaLng += 360d;
        double deltaLngRadians = Math.toRadians(deltaLng);
        double y = Math.sin(deltaLngRadians) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(deltaLngRadians);
        double brng = Math.toDegrees(Math.atan2(y, x));
        brng %= 360d;
        return brng < 0d ? brng + 360d : brng;
    }

    /**
     * Signed distance in metres from point to the great circle through from and to: positive when
     * point lies left of the from→to direction, negative to the right, because of the leading
     * minus. Null input or a segment under 1 cm gives 0, and any non-finite distance or bearing
     * gives NaN.
     */
    public static double crossTrackDistance(LatLng from, LatLng to, LatLng point) {
        if (from == null || to == null || point == null) return 0d;
        double distAB = LatLng.distance(from, to);
        if (!isFiniteDouble(distAB)) return Double.NaN;
        if (distAB < 0.01d) return 0d;
        double distAP = LatLng.distance(from, point);
        if (!isFiniteDouble(distAP)) return Double.NaN;
        double bearingAB = Math.toRadians(initialBearing(from, to));
        double bearingAP = Math.toRadians(initialBearing(from, point));
        if (!isFiniteDouble(bearingAB) || !isFiniteDouble(bearingAP)) return Double.NaN;
        double angularDistanceAP = distAP / EARTH_RADIUS_M;
        // The asin argument is clamped to [-1, 1] so rounding just past 1 cannot turn the result
        // into NaN.
        return -Math.asin(Math.max(-1d, Math.min(1d,
                Math.sin(angularDistanceAP) * Math.sin(bearingAP - bearingAB)))) * EARTH_RADIUS_M;
    }

    /**
     * Component of distanceM along referenceBearingDeg when the movement heads along
     * targetBearingDeg. For example, 10 m at bearing 60 projected onto bearing 0 gives cos 60° ×
     * 10 = 5. The result is negative when the two bearings differ by more than 90°, and NaN for
     * negative or non-finite input.
     */
    public static double projectDistance(double distanceM, double targetBearingDeg, double referenceBearingDeg) {
        if (!isNonNegativeFinite(distanceM) || !isFiniteDouble(targetBearingDeg)
                || !isFiniteDouble(referenceBearingDeg)) {
            return Double.NaN;
        }
        double angle = Math.toRadians(normalizeDegrees180(targetBearingDeg - referenceBearingDeg));
        double result = Math.cos(angle) * distanceM;
        return isFiniteDouble(result) ? result : Double.NaN;
    }

    /**
     * Estimated seconds, rounded, to cover remainingMeters, where the first alongTrackMeters use
     * the speed projected onto the target bearing when hasBearing is set and the rest uses the raw
     * speed. Example: along 100, remaining 300, speed 10, device bearing 60, target bearing 0
     * gives a projected speed of 5, so 100/5 + 200/10 = 40. Returns -1 for invalid input, for
     * remaining < along, or when the speed (raw or projected) is 0.25 m/s or less.
     */
    public static long estimateTravelTime(double alongTrackMeters, double remainingMeters, double speedMps,
                                          boolean hasBearing, double deviceBearingDeg, double targetBearingDeg) {
        if (!isNonNegativeFinite(alongTrackMeters) || !isNonNegativeFinite(remainingMeters)
                || remainingMeters < alongTrackMeters || !isNonNegativeFinite(speedMps)
                || speedMps <= 0.25d) {
            return -1L;
        }
        double effectiveSpeed = speedMps;
        if (hasBearing) {
            if (!isFiniteDouble(deviceBearingDeg) || !isFiniteDouble(targetBearingDeg)) return -1L;
            effectiveSpeed = projectDistance(speedMps, deviceBearingDeg, targetBearingDeg);
            // Projecting can give a negative or near-zero speed when the device is heading away
            // from the target, and dividing by it would give a negative or huge time, so such
            // cases return -1.
            if (!isFiniteDouble(effectiveSpeed) || effectiveSpeed <= 0.25d) return -1L;
        }
        double seconds = alongTrackMeters / effectiveSpeed
                + (remainingMeters - alongTrackMeters) / speedMps;
        if (!isNonNegativeFinite(seconds)) return -1L;
        return seconds <= 9.223372036854776E15d
                ? Math.round(seconds)
                : -1L;
    }

    /**
     * Moves the screen point (x0, y0), whose y grows downward, by the distance along the bearing.
     * Returns false and leaves scratch untouched unless distance is positive and the bearing lies
     * in [0, 360).
     */
    public static boolean offsetPoint(
            float x0, float y0, float bearingDeg, float distancePixels, float[] scratch
    ) {
        if (scratch == null || scratch.length <= SCRATCH_Y1
                || !Float.isFinite(x0) || !Float.isFinite(y0)
                || !isValidBearing(bearingDeg) || !Float.isFinite(distancePixels)
                || distancePixels <= 0f) {
            return false;
        }
        // Screen y grows downward, so bearing 0 must move up: x gains sin·d and y loses cos·d.
        // Example: bearing 90, distance 10 from (0, 0) writes (10, 0), and bearing 0 writes (0,
        // -10).
        double bearing = Math.toRadians(bearingDeg);
        scratch[SCRATCH_X1] = (float) Math.sin(bearing) * distancePixels + x0;
        scratch[SCRATCH_Y1] = y0 - (float) Math.cos(bearing) * distancePixels;
        return Float.isFinite(scratch[SCRATCH_X1]) && Float.isFinite(scratch[SCRATCH_Y1]);
    }

    /**
     * Despite its name, returns the along-track distance in metres: how far the foot of point's
     * perpendicular lies along from→to, measured from from, negative when that foot falls behind
     * from. It has the same guards as crossTrackDistance. distanceToSegment uses it to tell
     * whether the closest point is an endpoint.
     */
    public static double crossTrackDistanceAtan2(LatLng from, LatLng to, LatLng point) {
        if (from == null || to == null || point == null) return 0d;
        double distAB = LatLng.distance(from, to);
        if (!Double.isFinite(distAB)) return Double.NaN;
        if (distAB < 0.01d) return 0d;
        double distAP = LatLng.distance(from, point);
        if (!Double.isFinite(distAP)) return Double.NaN;
        double bearingAB = Math.toRadians(initialBearing(from, to));
        double bearingAP = Math.toRadians(initialBearing(from, point));
        if (!Double.isFinite(bearingAB) || !Double.isFinite(bearingAP)) {
            return Double.NaN;
        }
        double angularDistanceAP = distAP / EARTH_RADIUS_M;
        double alongTrackAngular = Math.atan2(
                Math.sin(angularDistanceAP) * Math.cos(bearingAP - bearingAB),
                Math.cos(angularDistanceAP)
        );
        return alongTrackAngular * EARTH_RADIUS_M;
    }

    /**
     * Float.MAX_VALUE stands in for a missing accuracy, so in comparisons where smaller means
     * better a fix without accuracy loses to any fix that reports one.
     */
    public static float accuracyOf(Location l) {
        return l != null && l.hasAccuracy() ? l.getAccuracy() : Float.MAX_VALUE;
    }

    /**
     * pts and origins are parallel lists that must stay the same length. A point bitwise-equal
     * (see samePoint) to the element Helpers.getFromEnd(pts, 1) returns is not appended; instead
     * the last origin is raised to the larger of the stored and the new value.
     */
    public static void addOrMergePoint(
            ArrayList<LatLng> pts, ArrayList<Integer> origins, LatLng point, int origin
    ) {
        if (!pts.isEmpty() && samePoint((LatLng) Helpers.getFromEnd(pts, 1), point)) {
            origins.set(origins.size() - 1, Math.max(((Integer) Helpers.getFromEnd(origins, 1)).intValue(), origin));
            return;
        }
        pts.add(point);
        origins.add(origin);
    }

    /**
     * Maps a fix accuracy to a window of 1.5 × accuracy, clamped to [30, 120]. For example, 10 m
     * gives 15, clamped up to 30, 50 m gives 75, and 100 m gives 150, clamped down to 120. NaN or
     * infinite accuracy counts as 0 and yields 30.
     */
    public static double windowForAccuracy(float accuracyMeters) {
        double acc = Float.isFinite(accuracyMeters) ? Math.max(0d, accuracyMeters) : 0d;
        return Math.max(30d, Math.min(120d, acc * 1.5d));
    }

    /**
     * Latitude in radians reached from lat1 after distanceRadians (metres / radius) along
     * bearingRadians. The clamp keeps asin defined when rounding pushes its argument past ±1.
     */
    public static double destinationLatitude(double lat1, double bearingRadians, double distanceRadians) {
        double sinLat = Math.sin(lat1);
        double cosLat = Math.cos(lat1);
        double sinDistance = Math.sin(distanceRadians);
        double cosDistance = Math.cos(distanceRadians);
        return Math.asin(Math.max(-1d, Math.min(1d,
                Math.cos(bearingRadians) * (cosLat * sinDistance) + cosDistance * sinLat)));
    }

    /**
     * Companion to destinationLatitude. lat2 must be that method's result for the same inputs,
     * since the atan2 denominator depends on it. The result is wrapped into [-π, π).
     */
    public static double destinationLongitude(
            double lat1, double lng1, double bearingRadians,
            double distanceRadians, double lat2
    ) {
        double sinLat = Math.sin(lat1);
        double cosLat = Math.cos(lat1);
        double sinDistance = Math.sin(distanceRadians);
        double cosDistance = Math.cos(distanceRadians);
        double sinBearing = Math.sin(bearingRadians);
        return normalizeRadians(lng1 + Math.atan2(
                cosLat * (sinBearing * sinDistance),
                cosDistance - Math.sin(lat2) * sinLat
        ));
    }

    /**
     * Central angle in radians between two points given in radians, by the haversine formula.
     * Multiply it by the Earth radius to get metres. Clamping h to [0, 1] keeps both square roots
     * real under rounding.
     */
    public static double haversineAngle(double lat1, double lng1, double lat2, double lng2) {
        double deltaLatHalf = (lat2 - lat1) * 0.5d;
        double deltaLngHalf = normalizeRadians(lng2 - lng1) * 0.5d;
        double sinDeltaLat = Math.sin(deltaLatHalf);
        double sinDeltaLng = Math.sin(deltaLngHalf);
        double h = Math.max(0d, Math.min(1d,
                sinDeltaLat * sinDeltaLat
                        + Math.cos(lat1) * Math.cos(lat2) * sinDeltaLng * sinDeltaLng));
        return 2d * Math.atan2(Math.sqrt(h), Math.sqrt(Math.max(0d, 1d - h)));
    }

    public static double bearingRadians(double lat1, double lng1, double lat2, double lng2) {
        double deltaLng = normalizeRadians(lng2 - lng1);
        double y = Math.sin(deltaLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2)
                - Math.sin(lat1) * Math.cos(lat2) * Math.cos(deltaLng);
        // When the points coincide, or a point sits on a pole, both terms are near zero and atan2
        // would return an arbitrary direction, so NaN signals "no bearing" instead.
        if (Math.abs(x) < 1e-15d && Math.abs(y) < 1e-15d) return Double.NaN;
        return Math.atan2(y, x);
    }

    /**
     * Priority 1 accepts only GPS and priority 2 only network. Any other value accepts both, plus
     * fused when allowFused is set.
     */
    public static boolean isAcceptableProvider(String provider, int priority, boolean allowFused) {
        if (priority == 1) return LocationManager.GPS_PROVIDER.equals(provider);
        if (priority == 2) return LocationManager.NETWORK_PROVIDER.equals(provider);
        return LocationManager.GPS_PROVIDER.equals(provider)
                || LocationManager.NETWORK_PROVIDER.equals(provider)
                || (allowFused && LocationManager.FUSED_PROVIDER.equals(provider));
    }

    /**
     * True only when all three values are positive, the reference is not earlier than either
     * timestamp and lies within MAX_TIME_GROSS_SPREAD_NANOS of both, and the two timestamps differ
     * by at most SAME_TIME_WINDOW_NANOS.
     */
    public static boolean areTimesConsistent(long elapsedNanos, long wallTimeMillis, long reference) {
        if (elapsedNanos <= 0L || wallTimeMillis <= 0L || reference <= 0L
                || reference < elapsedNanos || reference < wallTimeMillis) {
            return false;
        }
        if (reference - elapsedNanos > MAX_TIME_GROSS_SPREAD_NANOS
                || reference - wallTimeMillis > MAX_TIME_GROSS_SPREAD_NANOS) {
            return false;
        }
        long observedAge = elapsedNanos >= wallTimeMillis
                ? elapsedNanos - wallTimeMillis
                : wallTimeMillis - elapsedNanos;
        return observedAge <= SAME_TIME_WINDOW_NANOS;
    }

    public static boolean isWithinTimeDelta(
            long timeNanos, long elapsedRealTimeNanos,
            long timeMillis, long referenceMillis,
            long maxDeltaNanos
    ) {
        if (maxDeltaNanos < 0L) return false;
        // The nanosecond pair decides outright when both values are positive and timeNanos is not
        // behind. A negative delta falls through to the millisecond pair, which compares against
        // maxDeltaNanos converted by integer division (1_500_000_000 becomes 1500 ms).
        if (timeNanos > 0L && elapsedRealTimeNanos > 0L) {
            long delta = timeNanos - elapsedRealTimeNanos;
            if (delta >= 0L) return delta <= maxDeltaNanos;
        }
        if (timeMillis > 0L && referenceMillis > 0L) {
            long delta = timeMillis - referenceMillis;
            if (delta >= 0L && delta <= maxDeltaNanos / 1_000_000L) return true;
        }
        return false;
    }

    /**
     * Restores file from its .tmp or .bak sibling when file itself does not pass validator.
     * Returns true when none of the three exist, or when file is valid, in which case both
     * siblings are deleted. Otherwise the .tmp copy is preferred over the .bak copy. A validator
     * that throws counts as rejecting.
     */
    public static boolean recoverWithBackups(File file, TrackFileFilter validator) {
        if (file == null) return false;
        File backup = new File(file.getParentFile(), Helpers.appendFileName(file, new StringBuilder(), ".bak"));
        File temp = new File(file.getParentFile(), Helpers.appendFileName(file, new StringBuilder(), ".tmp"));
        boolean originalExists = file.exists(), backupExists = backup.exists(), tempExists = temp.exists();
        if (!originalExists && !backupExists && !tempExists) return true;
        if (file.isFile()) {
            boolean valid = false;
            try {
                valid = validator.accepts(file);
            } catch (Throwable ignored) {
            }
            if (valid) {
                deleteIfExists(temp);
                deleteIfExists(backup);
                return true;
            }
        }
        File source = null;
        if (temp.isFile()) {
            boolean valid = false;
            try {
                valid = validator.accepts(temp);
            } catch (Throwable ignored) {
            }
            if (valid) source = temp;
        }
        if (source == null && backup.isFile()) {
            boolean valid = false;
            try {
                valid = validator.accepts(backup);
            } catch (Throwable ignored) {
            }
            if (valid) source = backup;
        }
        if (source == null) return false;
        // The invalid original is renamed to .invalid rather than deleted, so it can be moved back
        // if renaming the chosen copy into place fails.
        File quarantine = new File(file.getParentFile(), Helpers.appendFileName(file, new StringBuilder(), ".invalid"));
        deleteIfExists(quarantine);
        boolean quarantined = false;
        if (file.exists()) {
            if (!file.renameTo(quarantine)) return false;
            quarantined = true;
        }
        if (!source.renameTo(file)) {
            // Best-effort rollback: the result of this rename is ignored, and false is returned
            // either way.
            if (quarantined) quarantine.renameTo(file);
            return false;
        }
        deleteIfExists(quarantine);
        // After a successful swap, whichever sibling was not the source is stale and is removed.
        if (!source.equals(temp)) deleteIfExists(temp);
        if (!source.equals(backup)) deleteIfExists(backup);
        return true;
    }

    public static void deleteIfExists(File file) {
        if (file.exists()) file.delete();
    }

    /**
     * Compares raw bits, so 0.0 and -0.0 differ while identical NaN values match. Both arguments
     * must be non-null.
     */
    public static boolean samePoint(LatLng a, LatLng b) {
        return Double.doubleToLongBits(a.lat) == Double.doubleToLongBits(b.lat)
                && Double.doubleToLongBits(a.lng) == Double.doubleToLongBits(b.lng);
    }

    /**
     * Wraps degrees into [-180, 180). Example: 190 gives -170, and 180 gives -180.
     */
    public static double normalizeLongitude(double longitudeDegrees) {
        double normalized = (longitudeDegrees + 180d) % 360d;
        if (normalized < 0d) normalized += 360d;
        return normalized - 180d;
    }

    /**
     * Radian version of normalizeLongitude, giving a result in [-π, π).
     */
    public static double normalizeRadians(double value) {
        double normalized = (value + Math.PI) % (2d * Math.PI);
        if (normalized < 0d) normalized += 2d * Math.PI;
        return normalized - Math.PI;
    }

    /**
     * Wraps into [-180, 180], keeping +180 for positive input that would land on -180 and -180 for
     * negative input. Examples: 180 and 540 give 180, -180 gives -180, and 270 gives -90.
     */
    public static double normalizeDegrees180(double degrees) {
        double result = ((degrees + 180d) % 360d);
        if (result < 0d) result += 360d;
        result -= 180d;
        return result == -180d && degrees > 0d ? 180d : result;
    }

    /**
     * Builds a Decryptor for the position snapPt on path, with v = path[snappedIndex] as the next
     * vertex and u as the previous vertex. Invalid indices or null input yield Decryptor.EMPTY.
     */
    public static Decryptor computeSegmentStats(
            ArrayList<LatLng> path, int segmentIndex, int snappedIndex, LatLng u,
            LatLng snapPt, double speed, double bearing, long fixTimeMillis
    ) {
        if (path == null || path.isEmpty() || snapPt == null || u == null
                || segmentIndex < 0 || snappedIndex < segmentIndex
                || snappedIndex >= path.size()) {
            return Decryptor.EMPTY;
        }
        LatLng v = path.get(snappedIndex);
        double brgSeg = initialBearing(snapPt, v);
        double distSegToSnap = LatLng.distance(snapPt, v);
        // Distance to v plus the length of every later leg, so this is the remaining length to the
        // last vertex of path.
        double remainingPathToStart = distSegToSnap;
        for (int i = snappedIndex + 1; i < path.size(); i++) {
            remainingPathToStart += LatLng.distance(path.get(i - 1), path.get(i));
        }
        // Signed sideways offset of snapPt from the line u→v (positive to the left).
        double prevToStart = crossTrackDistance(u, v, snapPt);
        double nextTurnAngle = Double.NaN;
        double nextBrgSeg = Double.NaN;
        if (snappedIndex + 1 < path.size()) {
            LatLng w = path.get(snappedIndex + 1);
            double nextSegLen = LatLng.distance(v, w);
            if (Double.isFinite(nextSegLen) && nextSegLen > 0.01d) {
                nextBrgSeg = initialBearing(v, w);
                double prevSegLen = LatLng.distance(u, v);
                if (Double.isFinite(prevSegLen) && prevSegLen > 0.01d) {
                    double prevBrgSeg = initialBearing(u, v);
                    // Signed turn from leg u→v to leg v→w, folded into (-180, 180]: positive turns
                    // right, negative turns left. Example: 350 then 10 gives 20. It stays NaN when
                    // there is no next vertex or either leg is under 1 cm.
                    nextTurnAngle = (nextBrgSeg - prevBrgSeg) % 360d;
                    if (nextTurnAngle < 0d) nextTurnAngle += 360d;
                    if (nextTurnAngle > 180d) nextTurnAngle -= 360d;
                }
            }
        }
        boolean bearingKnown = Double.isFinite(bearing);
        double speedorProj = projectDistance(speed, bearing, brgSeg);
        long etaMs = estimateTravelTime(distSegToSnap, distSegToSnap, speed, bearingKnown, bearing, brgSeg);
        long etaToDestMs = estimateTravelTime(
                distSegToSnap, remainingPathToStart, speed, bearingKnown, bearing, brgSeg
        );
        long etaDateAtFixMs = -1L;
        if (fixTimeMillis > 0L && etaToDestMs >= 0L) {
            // estimateTravelTime returns seconds, so they are scaled to milliseconds. The overflow
            // guard leaves etaDateAtFixMs at -1 rather than wrapping.
            long etaDeltaMs = etaToDestMs * 1000L;
            if (etaDeltaMs >= 0L && fixTimeMillis <= Long.MAX_VALUE - etaDeltaMs) {
                etaDateAtFixMs = fixTimeMillis + etaDeltaMs;
            }
        }
        return new Decryptor(
                true, snappedIndex, snappedIndex - segmentIndex + 1, path.size() - segmentIndex,
                brgSeg, distSegToSnap, remainingPathToStart, speedorProj, prevToStart,
                nextTurnAngle, nextBrgSeg, etaMs, etaDateAtFixMs
        );
    }

    /**
     * Accepts finite accuracies from 0.25 to 120 m inclusive.
     */
    public static boolean isReasonableAccuracy(float a) {
        return Float.isFinite(a) && a >= 0f && a <= 120f && a >= 0.25f;
    }

    /**
     * Uses the reported accuracy when it is finite and non-negative. Network and fused fixes
     * without one default to 50 m, and anything else, including null, gives 0.
     */
    public static float accuracyOrDefault(Location l) {
        if (l != null && l.hasAccuracy() && Float.isFinite(l.getAccuracy()) && l.getAccuracy() >= 0f) {
            return l.getAccuracy();
        }
        if (l != null && (LocationManager.NETWORK_PROVIDER.equals(l.getProvider()) || LocationManager.FUSED_PROVIDER.equals(l.getProvider()))) {
            return 50f;
        }
        return 0f;
    }

    public static boolean isValidBearing(float b) {
        return Float.isFinite(b) && b >= 0f && b < 360f;
    }

    public static boolean isNonNegativeFinite(double value) {
        return isFiniteDouble(value) && value >= 0d;
    }

    /**
     * Latitude is range-checked, but any finite longitude passes.
     */
    public static boolean isValidLatLng(double lat, double lng) {
        return isRealNumber(lat)
                && isRealNumber(lng)
                && lat >= -90d
                && lat <= 90d;
    }

    public static boolean isRealNumber(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    public static boolean isFiniteDouble(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    public static boolean hasFiniteCoords(LatLng p) {
        return p != null && Double.isFinite(p.lat) && Double.isFinite(p.lng);
    }

    // Snaps a positive value to the closest entry of ACCURACY_LEVELS (ties go to the lower one); 50 otherwise.
    public static int nearestAccuracyLevel(int meters) {
        // Zero or negative input returns 50 without scanning. Example: 40 is 15 from 25 and 10
        // from 50, so it gives 50, and 175 is 75 from both 100 and 250 and keeps 100.
        if (meters <= 0) return 50;
        int best = meters, bestDiff = Integer.MAX_VALUE;
        for (int a : ACCURACY_LEVELS) {
            int diff = Math.abs(meters - a);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = a;
            }
        }
        return best;
    }

    // Returns the level if it lies in [1..6], otherwise the default level 3.
    public static int clampLevel(int l) {
        int min = 1, max = 6;
        int safeMax = Math.max(min, max);
        return (l >= min && l <= safeMax) ? l : Math.max(min, Math.min(safeMax, 3));
    }

    // Return true if the current location should replace the existing one.
    // It must be fresh and from an acceptable provider, then fix time, provider rank and accuracy are compared.
    public static boolean isBetterLocation(
            Location current,
            Location existing,
            int priority,
            boolean acceptFusedProvider
    ) {
        if (!hasValidCoordinates(current)) return false;
        if (current == null) return false;
        // The elapsed-realtime clock is used when both values are positive because it ignores
        // wall-clock changes. The wall clock is only the fallback. Either way the fix must be at
        // most 10 s old and not in the future.
        long now = SystemClock.elapsedRealtime(), currentTime = current.getElapsedRealtimeNanos();
        long safeNow = System.currentTimeMillis(), currentTimeMillis = current.getTime();
        if (now > 0L && currentTime > 0L) {
            long currentElapsedMillis = currentTime / 1_000_000L;
            if (currentElapsedMillis > now || now - currentElapsedMillis > NEW_PROVIDER_DELTA_MILLIS) return false;
        } else if (safeNow <= 0L || currentTimeMillis <= 0L || currentTimeMillis > safeNow
                || safeNow - currentTimeMillis > NEW_PROVIDER_DELTA_MILLIS) {
            return false;
        }
        if (!isAcceptableProvider(current.getProvider(), priority, acceptFusedProvider)) return false;
        // An existing fix with unusable coordinates, or from a provider the priority no longer
        // accepts, is always replaced.
        if (!hasValidCoordinates(existing)) return true;
        if (!isAcceptableProvider(existing.getProvider(), priority, acceptFusedProvider)) return true;

        long currentFixTime = fixTimeMillis(current), existingFixTime = fixTimeMillis(existing);
        long timeDelta = currentFixTime - existingFixTime;
        final long MAX_OLDER_FIX_AGE_MILLIS = 1_500L;
        // A fix more than 1.5 s older than the held one is rejected, whatever the provider.
        if (timeDelta < -MAX_OLDER_FIX_AGE_MILLIS) return false;

        boolean isSameProvider;
        String currentProvider = current.getProvider(), existingProvider = existing.getProvider();
        if (currentProvider == null) isSameProvider = existingProvider == null;
        else isSameProvider = currentProvider.equals(existingProvider);
        if (isSameProvider) {
            if (currentFixTime > existingFixTime) return true;
            if (currentFixTime == existingFixTime) {
                // Equal times fall back to accuracy, where smaller is better and a missing value
                // counts as Float.MAX_VALUE. A tie keeps the new fix.
                float acc = accuracyOf(current), curAcc = accuracyOf(existing);
                return acc <= curAcc;
            }
            return false;
        }

        boolean isNewerGpsFix = isGoodGpsFix(current),
                isCurrentGpsFix = isGoodGpsFix(existing);
        if (isNewerGpsFix) return true;
        // A good GPS fix held for under 10 s is not displaced by a different, non-GPS provider.
        if (isCurrentGpsFix && SystemClock.elapsedRealtime() - existingFixTime < NEW_PROVIDER_DELTA_MILLIS) return false;

        int newerProviderRank = providerRank(current);
        int currentProviderRank = providerRank(existing);
        if (newerProviderRank != currentProviderRank) {
            // A higher rank wins at once. A lower rank wins only if it is more than 10 s newer.
            return newerProviderRank > currentProviderRank
                    || timeDelta > NEW_PROVIDER_DELTA_MILLIS;
        }

        if (currentFixTime > existingFixTime || currentFixTime == existingFixTime && accuracyOf(current) <= accuracyOf(existing))
            return true;
        return false;
    }

    /**
     * Non-null, finite, latitude within ±90 and longitude within ±180.
     */
    public static boolean hasValidCoordinates(Location location) {
        return location != null
                && Double.isFinite(location.getLatitude())
                && Double.isFinite(location.getLongitude())
                && Math.abs(location.getLatitude()) <= 90d
                && Math.abs(location.getLongitude()) <= 180d;
    }

    /**
     * A good GPS fix is a valid-coordinate GPS fix reporting a finite accuracy of at most 100 m.
     */
    public static boolean isGoodGpsFix(Location location) {
        return hasValidCoordinates(location)
                && LocationManager.GPS_PROVIDER.equals(location.getProvider())
                && location.hasAccuracy()
                && Float.isFinite(location.getAccuracy())
                && location.getAccuracy() >= 0f
                && location.getAccuracy() <= 100f;
    }

    /**
     * Requires a good GPS fix that is not mocked, with positive wall and elapsed timestamps, an
     * elapsed-clock age between 0 and 120 s, and a wall time within a day of now in either
     * direction.
     */
    public static boolean isFreshGpsFix(Location location) {
        if (!isGoodGpsFix(location)
                || location.isFromMockProvider()
                || location.getTime() <= 0L) {
            return false;
        }
        long fixNanos = location.getElapsedRealtimeNanos();
        if (fixNanos <= 0L) return false;
        long elapsedAgeNanos = SystemClock.elapsedRealtimeNanos() - fixNanos;
        if (elapsedAgeNanos < 0L
                || elapsedAgeNanos / 1_000_000L > OFFSET_FIX_MAX_AGE_MILLIS) {
            return false;
        }
        long wallNow = System.currentTimeMillis();
        long wallFixTime = location.getTime();
        long wallDelta = wallFixTime >= wallNow ? wallFixTime - wallNow : wallNow - wallFixTime;
        return wallDelta >= 0L && wallDelta <= OFFSET_FIX_FUTURE_SKEW_MILLIS;
    }

    public static boolean isNewerThan(long existingFixTime, long currentFixTime) {
        // Zero or negative counts as "no time": an unset existing time lets any positive current
        // time win.
        return currentFixTime > 0L && (existingFixTime <= 0L || currentFixTime > existingFixTime);
    }

    /**
     * Returns the fix time on the elapsed-realtime clock in milliseconds. Without an elapsed
     * timestamp it estimates one by subtracting the wall-clock age from
     * SystemClock.elapsedRealtime(). Null gives 0.
     */
    public static long fixTimeMillis(Location location) {
        if (location == null) return 0L;
        long elapsedNanos = location.getElapsedRealtimeNanos();
        if (elapsedNanos > 0L) return elapsedNanos / 1_000_000L;
        long ageMillis = Math.max(0L, System.currentTimeMillis() - location.getTime());
        return Math.max(0L, SystemClock.elapsedRealtime() - ageMillis);
    }

    /**
     * Good GPS ranks 4, fused 3, network 2, and GPS that fails isGoodGpsFix 1, below network. Null
     * or unknown providers rank 0.
     */
    public static int providerRank(Location location) {
        String provider = location == null ? null : location.getProvider();
        if (isGoodGpsFix(location)) return 4;
        if (LocationManager.FUSED_PROVIDER.equals(provider)) return 3;
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) return 2;
        if (LocationManager.GPS_PROVIDER.equals(provider)) return 1;
        return 0;
    }

    // Distance from point to the segment from-to; segments shorter than 1 m count as the end point.
    public static double distanceToSegment(LatLng from, LatLng to, LatLng point) {
        double length = LatLng.distance(from, to);
        if (!Double.isFinite(length) || length < 1d) return LatLng.distance(point, to);
        double along = crossTrackDistanceAtan2(from, to, point);
        // A foot behind from or past to means the nearest point of the segment is that endpoint,
        // so the straight distance is used. Only a foot inside the segment uses the perpendicular
        // distance.
        if (along <= 0d) return LatLng.distance(point, from);
        if (along >= length) return LatLng.distance(point, to);
        return Math.abs(crossTrackDistance(from, to, point));
    }

    /**
     * Returns a prepared player that plays as an alarm and holds a partial wake lock while
     * playing. The caller owns it and must release it. A null uri gives null, and any failure
     * releases the player before rethrowing.
     */
    public static MediaPlayer createPlayer(
            ContextWrapper ctx,
            Uri uri,
            boolean shouldLoop
    ) throws IOException {
        if (uri == null) return null;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            );
            mp.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
            mp.setDataSource(ctx, uri);
            mp.setLooping(shouldLoop);
            mp.prepare();
            return mp;
        } catch (IOException | RuntimeException e) {
            mp.release();
            throw e;
        }
    }

    /**
     * Same as createPlayer but reads a raw resource through its file descriptor. The offset and
     * length are passed because the resource lies inside a larger file. The descriptor is closed
     * by try-with-resources once prepare has read it, and a resource id of 0 gives null.
     */
    public static MediaPlayer createRawPlayer(
            ContextWrapper ctx,
            int raw,
            boolean shouldLoop
    ) throws IOException {
        if (raw == 0) return null;
        MediaPlayer mp = new MediaPlayer();
        try (AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(raw)) {
            if (afd == null) {
                mp.release();
                return null;
            }
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            );
            mp.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mp.setLooping(shouldLoop);
            mp.prepare();
            return mp;
        } catch (IOException | RuntimeException e) {
            mp.release();
            throw e;
        }
    }
}
