/*
 * Holds one route point's coordinates, its distance from the route start and its list of days. The
 * constructor clamps a negative distance to zero and stores the days through
 * Helpers.unmodifiableCopy.
 */
package app.weather;

import app.actions.Helpers;

import java.util.ArrayList;
import java.util.List;

public final class ForecastPoint {
    public final double latitude;
    public final double longitude;
    public final double distanceFromStartMeters;
    public final List days;

    public ForecastPoint(
            double latitude,
            double longitude,
            double distanceFromStartMeters,
            ArrayList days
    ) {
        this.latitude = latitude;
        this.longitude = longitude;
        // A negative distance becomes zero. NaN passes through Math.max unchanged.
        this.distanceFromStartMeters = Math.max(0.0, distanceFromStartMeters);
        this.days = Helpers.unmodifiableCopy(days);
    }
}
