package app.track;

/**
 * Navigation state toward the current route point, built by GeoUtils.computeSegmentStats. Indexes
 * count route points; distances are metres, bearings and angles degrees, times milliseconds.
 * EMPTY (valid false) stands for "not navigating".
 */
public final class Decryptor {
    public static final Decryptor EMPTY = new Decryptor(false, -1, 0, 0, Double.NaN, Double.NaN,
            Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1L, -1L);

    public final boolean valid;
    /** Index of the target point in the route. */
    public final int index;
    /** 1-based number of the target among the points left to sail, and their count. */
    public final int pointNumber;
    public final int pointCount;
    /** Bearing and distance to the target point. */
    public final double bearing;
    public final double distance;
    /** Distance to the target plus the rest of the route. */
    public final double targetDistance;
    /** Velocity made good toward the target, in the unit of the speed given. */
    public final double vmg;
    /** Signed cross-track offset from the current leg, positive to the right. */
    public final double crossTrack;
    /** Turn at the target onto the next leg, and that leg's bearing; NaN at the last point. */
    public final double turnAngle;
    public final double nextBearing;
    /** Time to the target; -1 when unknown. */
    public final long timeToPoint;
    /** Arrival time at the end of the route; -1 when unknown. */
    public final long etaMillis;

    public Decryptor(boolean valid, int index, int pointNumber, int pointCount, double bearing,
                     double distance, double targetDistance, double vmg, double crossTrack,
                     double turnAngle, double nextBearing, long timeToPoint, long etaMillis) {
        this.valid = valid;
        this.index = index;
        this.pointNumber = pointNumber;
        this.pointCount = pointCount;
        this.bearing = bearing;
        this.distance = distance;
        this.targetDistance = targetDistance;
        this.vmg = vmg;
        this.crossTrack = crossTrack;
        this.turnAngle = turnAngle;
        this.nextBearing = nextBearing;
        this.timeToPoint = timeToPoint;
        this.etaMillis = etaMillis;
    }
}
