/*
 * Immutable position estimate holding a validity flag, latitude, longitude and an age in
 * nanoseconds.
 */
package app.track;

public final class Estimate {
    public final boolean valid;
    public final double lat;
    public final double lon;
    public final long ageNanos;

    public Estimate(boolean valid, double lat, double lon, long ageNanos) {
        this.valid = valid;
        this.lat = lat;
        this.lon = lon;
        this.ageNanos = ageNanos;
    }

    /**
     * The reason is only checked and is not stored; the result always has NaN coordinates and age
     * -1.
     */
    public static Estimate invalid(int reason) {
        // Reasons 0 and 1 describe usable estimates.
        if (reason == 0 || reason == 1) {
            throw new IllegalArgumentException("An invalid estimate requires an invalid reason");
        }
        return new Estimate(false, Double.NaN, Double.NaN, -1L);
    }
}
