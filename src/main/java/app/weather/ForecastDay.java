package app.weather;

/** One day of a route-point forecast: temperature range, precipitation and wind. */
public final class ForecastDay {
    public final long timeMs;
    /** Local date as "yyyy-MM-dd"; a null date becomes empty. */
    public final String date;
    public final double minimumTemperatureCelsius;
    public final double maximumTemperatureCelsius;
    public final double precipitationMm;
    public final double maximumWindMetersPerSecond;
    public final double maximumGustMetersPerSecond;
    public final double dominantWindFromDegrees;

    public ForecastDay(
            long timeMs,
            String date,
            double minimumTemperatureCelsius,
            double maximumTemperatureCelsius,
            double precipitationMm,
            double maximumWindMetersPerSecond,
            double maximumGustMetersPerSecond,
            double dominantWindFromDegrees) {
        this.timeMs = timeMs;
        this.date = date == null ? "" : date;
        this.minimumTemperatureCelsius = minimumTemperatureCelsius;
        this.maximumTemperatureCelsius = maximumTemperatureCelsius;
        this.precipitationMm = precipitationMm;
        this.maximumWindMetersPerSecond = maximumWindMetersPerSecond;
        this.maximumGustMetersPerSecond = maximumGustMetersPerSecond;
        this.dominantWindFromDegrees = dominantWindFromDegrees;
    }
}
