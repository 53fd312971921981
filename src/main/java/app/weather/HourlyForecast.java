package app.weather;

/** One hour of a point forecast. Unknown values are NaN; a null symbol code becomes empty. */
public final class HourlyForecast {
    public final long timeMs;
    public final double temperatureCelsius;
    public final double humidityPercent;
    public final double pressureHpa;
    public final double precipitationMm;
    public final double precipitationProbabilityPercent;
    public final double windSpeedMetersPerSecond;
    public final double windGustMetersPerSecond;
    public final double windFromDegrees;
    public final String symbolCode;

    public HourlyForecast(
            long timeMs,
            double temperatureCelsius,
            double humidityPercent,
            double pressureHpa,
            double precipitationMm,
            double precipitationProbabilityPercent,
            double windSpeedMetersPerSecond,
            double windGustMetersPerSecond,
            double windFromDegrees,
            String symbolCode) {
        this.timeMs = timeMs;
        this.temperatureCelsius = temperatureCelsius;
        this.humidityPercent = humidityPercent;
        this.pressureHpa = pressureHpa;
        this.precipitationMm = precipitationMm;
        this.precipitationProbabilityPercent = precipitationProbabilityPercent;
        this.windSpeedMetersPerSecond = windSpeedMetersPerSecond;
        this.windGustMetersPerSecond = windGustMetersPerSecond;
        this.windFromDegrees = windFromDegrees;
        this.symbolCode = symbolCode == null ? "" : symbolCode;
    }
}
