package app.fix;

/**
 * Неизменяемый снимок последнего NMEA-измерения.
 */
public final class NmeaFix {
    /**
     * No range check is made here; GpsState.empty() passes NaN for all three when nothing is
     * known.
     */
    public final double latitude;
    public final double longitude;
    public final double altitude;

    /** Никогда не null: отсутствующее значение заменяется пустой строкой. */
    public final String label;

    /** Никогда не null: отсутствующее значение заменяется пустой строкой. */
    public final String note;

    /**
     * Zero in the empty snapshot.
     */
    public final long timeMillis;

    public NmeaFix(double latitude, double longitude, double altitude,
                   String label, String note, long timeMillis) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.label = label == null ? "" : label;
        this.note = note == null ? "" : note;
        this.timeMillis = timeMillis;
    }
}
