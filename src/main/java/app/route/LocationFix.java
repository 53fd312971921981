/*
 * An immutable position reading: latitude, longitude, altitude and a validity flag, stored exactly
 * as given with no range checks.
 */
package app.route;

public final class LocationFix {
    public final boolean isValid;
    public final double latitude;
    public final double longitude;
    public final double altitude;

    public LocationFix(double latitude, double longitude, double altitude, boolean isValid) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.isValid = isValid;
    }
}
