package app.weather;

import app.actions.Helpers;

import java.util.ArrayList;
import java.util.List;

public final class ForecastPoint {
    public final double latitude;
    public final double longitude;
    public final double radiusKm;
    public final List samples;

    public ForecastPoint(
            double latitude,
            double longitude,
            double radiusKm,
            ArrayList samples
    ) {
        this.latitude = latitude;
        this.longitude = longitude;
        // A negative radius becomes zero. NaN passes through Math.max unchanged.
        this.radiusKm = Math.max(0.0, radiusKm);
        this.samples = Helpers.unmodifiableCopy(samples);
    }
}
