/*
 * Carries a read-only copy of one vessel's values, built by VesselState.update on every merge and
 * collected by VesselRegistry into the published list. The constructor turns null names, callsigns
 * and destinations into empty strings and trims the rest, so readers never see null text. Numeric
 * fields keep the unknown markers they are given, such as -1 and NaN. timestamp receives
 * VesselState's positionTime, so isRecent judges the age of the last position fix, not of static
 * data.
 */
package app.ais;

import app.geo.LatLng;

/**
 * Immutable snapshot of one vessel's state.
 */
public final class VesselSnapshot {
    public final int mmsi;
    public final boolean classB;
    public final LatLng position;
    public final double speedOverGround;
    public final double courseOverGround;
    public final double heading;
    public final int navStatus;
    public final String shipName;
    public final String callSign;
    public final long imo;
    public final int shipType;
    public final String destination;
    public final double draught;
    public final int dimBow;
    public final int dimStern;
    public final int dimPort;
    public final int dimStarboard;
    public final int etaMonth;
    public final int etaDay;
    public final int etaHour;
    public final int etaMinute;
    /**
     * Time of the last position fix, or 0 when none has arrived.
     */
    public final long timestamp;

    public VesselSnapshot(int mmsi, boolean classB, LatLng position, double speedOverGround,
                   double courseOverGround, double heading, int navStatus,
                   String shipName, String callSign, long imo, int shipType,
                   String destination, double draught, int dimBow, int dimStern,
                   int dimPort, int dimStarboard, int etaMonth, int etaDay,
                   int etaHour, int etaMinute, long timestamp) {
        this.mmsi = mmsi;
        this.classB = classB;
        this.position = position;
        this.speedOverGround = speedOverGround;
        this.courseOverGround = courseOverGround;
        this.heading = heading;
        this.navStatus = navStatus;
        // Trimming removes the padding spaces that 6-bit text fields leave.
        this.shipName = shipName == null ? "" : shipName.trim();
        this.callSign = callSign == null ? "" : callSign.trim();
        this.imo = imo;
        this.shipType = shipType;
        this.destination = destination == null ? "" : destination.trim();
        this.draught = draught;
        this.dimBow = dimBow;
        this.dimStern = dimStern;
        this.dimPort = dimPort;
        this.dimStarboard = dimStarboard;
        this.etaMonth = etaMonth;
        this.etaDay = etaDay;
        this.etaHour = etaHour;
        this.etaMinute = etaMinute;
        this.timestamp = timestamp;
    }

    /** Whether the value is a finite angle in [0, 360). */
    public static boolean isValidDegrees(double degrees) {
        // NaN, infinities, negative values and 360 itself return false. For example, 359.9 returns
        // true.
        return !Double.isNaN(degrees) && !Double.isInfinite(degrees) && degrees >= 0 && degrees < 360;
    }

    /** Whether a position is known and its time lies at most maxAge before now. */
    public boolean isRecent(long now, long maxAge) {
        // For example, timestamp 200000 with now 1000000 and maxAge 900000 gives an age of 800000,
        // which is within the limit, so true. A time later than now returns false.
        return position != null && timestamp > 0 && now >= timestamp && now - timestamp <= maxAge;
    }
}
