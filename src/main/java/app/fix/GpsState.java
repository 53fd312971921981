/*
 * Bundles one immutable GPS snapshot from six parts (status, coordinates, wind, current and last
 * measurement, NMEA fix), a set of recent sentence types and three counters. The constructor keeps
 * the part references as passed and copies only the sentence-type set. empty() builds the fully
 * unset snapshot. isValid lets readers tell the NaN placeholders, and infinities, apart from real
 * numbers.
 */
package app.fix;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Полный неизменяемый снимок состояния GPS-источника.
 */
public final class GpsState {
    public final FixCoordinates coordinates;

    public final WindData wind;

    public final MeasurementData measurement;

    /**
     * Kept beside measurement. In empty() the two get separate objects that hold the same unset
     * values.
     */
    public final MeasurementData lastMeasurement;

    public final NmeaFix fix;

    public final FixStatus status;

    /** Неизменяемая копия переданного набора; пустой набор вместо null. */
    public final Set recentSentenceTypes;

    public final long updateCount;
    public final long errorCount;
    public final long startTime;

    public GpsState(FixStatus status, FixCoordinates coordinates, WindData wind,
                    MeasurementData measurement,
                    MeasurementData lastMeasurement,
                    NmeaFix fix,
                    Set recentSentenceTypes,
                    long updateCount, long errorCount, long startTime) {
        this.status = status;
        this.coordinates = coordinates;
        this.wind = wind;
        this.measurement = measurement;
        this.lastMeasurement = lastMeasurement;
        this.fix = fix;
        // Null and empty input both map to the shared empty set. Otherwise a LinkedHashSet copy
        // keeps the caller's iteration order, and later changes to the caller's set do not reach
        // this snapshot.
        this.recentSentenceTypes = recentSentenceTypes == null || recentSentenceTypes.isEmpty()
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet(recentSentenceTypes));
        this.updateCount = updateCount;
        this.errorCount = errorCount;
        this.startTime = startTime;
    }

    /** Создаёт пустой снимок: NaN для чисел с плавающей точкой, -1 и 0 для остальных. */
    public static GpsState empty() {
        // Builds every part with its unset markers. Doubles are NaN, satellite counts are -1,
        // times and counters are 0, and there are no sentence types.
        return new GpsState(
                new FixStatus(null, false,
                        -1, -1, Double.NaN, Double.NaN, Double.NaN,
                        Double.NaN, Double.NaN, 0L, 0L, 0L, 0L, 0L),
                new FixCoordinates(Double.NaN, Double.NaN, Double.NaN,
                        0L, 0L, 0L, 0L),
                new WindData(Double.NaN, Double.NaN,
                        Double.NaN, Double.NaN, Double.NaN,
                        0L, 0L, 0L, 0L, 0L, 0L),
                new MeasurementData(
                        Double.NaN, Double.NaN, Double.NaN,
                        Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                        0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L),
                new MeasurementData(
                        Double.NaN, Double.NaN, Double.NaN,
                        Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                        0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L),
                new NmeaFix(Double.NaN, Double.NaN, Double.NaN, "", "", 0L),
                Collections.emptySet(),
                0L, 0L, 0L);
    }

    /**
     * Returns false for NaN and for both infinities. For example, isValid(Double.NaN) is false and
     * isValid(0.0) is true, so every NaN field of empty() reads as invalid.
     */
    public static boolean isValid(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
