/*
 * Holds one immutable group of receiver fix values: the last position, an active flag, satellite
 * counts, dilution and error estimates, altitude, speed and course, plus the time each was set.
 * The constructor copies its fourteen arguments straight into final fields with no checks, and
 * GpsState.empty builds the unset form with NaN doubles, -1 counts and 0 times.
 */
package app.fix;

import app.geo.LatLng;

/** Неизменяемая группа состояния приёмника и точности решения. */
public final class FixStatus {
    /** Последняя распознанная позиция или null. */
    public final LatLng source;

    public final boolean active;

    /** -1, пока значение не известно. */
    public final int satellitesUsed;

    /** -1, пока значение не известно. */
    public final int satellitesInView;

    public final double hdop;
    public final double horizontalError;
    public final double altitude;
    public final double speed;
    public final double course;

    /**
     * Each time field is stored as given; in the empty snapshot all of them are 0.
     */
    public final long speedTime;
    public final long courseTime;
    public final long satellitesUsedTime;
    public final long satellitesInViewTime;
    public final long positionTime;

    /**
     * Nothing is validated here, so a null source or NaN values are kept exactly as passed.
     */
    public FixStatus(LatLng source, boolean active,
                     int satellitesUsed, int satellitesInView,
                     double hdop, double horizontalError, double altitude,
                     double speed, double course,
                     long speedTime, long courseTime,
                     long satellitesUsedTime, long satellitesInViewTime, long positionTime) {
        this.source = source;
        this.active = active;
        this.satellitesUsed = satellitesUsed;
        this.satellitesInView = satellitesInView;
        this.hdop = hdop;
        this.horizontalError = horizontalError;
        this.altitude = altitude;
        this.speed = speed;
        this.course = course;
        this.speedTime = speedTime;
        this.courseTime = courseTime;
        this.satellitesUsedTime = satellitesUsedTime;
        this.satellitesInViewTime = satellitesInViewTime;
        this.positionTime = positionTime;
    }
}
