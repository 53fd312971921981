package app.fix;

import app.geo.LatLng;

/** Неизменяемая группа состояния приёмника и точности решения. */
public final class FixStatus {
    /** Последняя распознанная позиция или null. */
    public final LatLng source;

    public final boolean active;

    /** -1, пока значение не известно. */
    public final int satellites;

    /** -1, пока значение не известно. */
    public final int quality;

    /**
     * These values are NaN until known, unlike the int fields that use -1, so test them with
     * GpsState.isValid.
     */
    public final double hdop;
    public final double pdop;
    public final double vdop;
    public final double horizontalError;
    public final double altitude;

    /**
     * Each time belongs to the value of the same name, so each reading can go stale on its own;
     * empty() sets them all to 0.
     */
    public final long positionTime;
    public final long satelliteCountTime;
    public final long hdopTime;
    public final long pdopTime;
    public final long vdopTime;

    public FixStatus(LatLng source, boolean active,
                     int satellites, int quality,
                     double hdop, double pdop, double vdop,
                     double horizontalError, double altitude,
                     long positionTime, long satelliteCountTime,
                     long hdopTime, long pdopTime, long vdopTime) {
        this.source = source;
        this.active = active;
        this.satellites = satellites;
        this.quality = quality;
        this.hdop = hdop;
        this.pdop = pdop;
        this.vdop = vdop;
        this.horizontalError = horizontalError;
        this.altitude = altitude;
        this.positionTime = positionTime;
        this.satelliteCountTime = satelliteCountTime;
        this.hdopTime = hdopTime;
        this.pdopTime = pdopTime;
        this.vdopTime = vdopTime;
    }
}
