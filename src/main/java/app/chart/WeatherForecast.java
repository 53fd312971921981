/*
 * Serves two roles. In the first, it is a forecast with provider, attribution, retrieval time and
 * ForecastPoints, read from JSON by fromJson and written back by toJson. In the second, the
 * FileHandle constructor turns it into a byte reader. value pulls bytes through a ChartCursor when
 * one exists and otherwise straight from a RandomAccessFile, and originalRoutePointCount counts
 * the bytes consumed. The fields are typed Object, and each role casts them to the types it
 * expects. Methods of one role should therefore be used only on instances built by that role's
 * constructor.
 */
package app.chart;

import app.actions.Helpers;
import license.ChartCursor;
import license.ChartSource;
import app.weather.ForecastDay;
import app.weather.ForecastPoint;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherForecast implements Valued {
    public final String provider;
    public final Object source;
    public final Object points;
    public final long retrievedAtMs;
    /**
     * This field is not final, because value() increments it once per byte read.
     */
    public int originalRoutePointCount;

    public WeatherForecast(String provider,
                            String source,
                            long retrievedAtMs,
                            int readCount,
                            ArrayList points) {
        this.provider = provider == null ? "" : provider;
        this.source = source == null ? "" : source;
        this.retrievedAtMs = retrievedAtMs;
        // A negative count is stored as 0.
        originalRoutePointCount = Math.max(0, readCount);
        this.points = Helpers.unmodifiableCopy(points);
    }

    // Byte-reader form: source holds the file, points the optional buffered reader.
    public WeatherForecast(FileHandle owner) {
        // In reader form, provider becomes a fixed label used as the prefix of error messages, and
        // retrievedAtMs holds owner.length.
        source = owner.file;
        ChartSource data = owner.closeable;
        // When owner.closeable is null, points stays null and value() reads directly from source.
        points = data == null ? null : new ChartCursor(data, "PC 2967DA0 type4 descriptor");
        retrievedAtMs = owner.length;
        provider = "PC 2967DA0 type4 descriptor";
    }

    /**
     * NaN and infinite values are skipped, because org.json rejects non-finite numbers. The key is
     * therefore absent, and optDoubleOrNaN reads an absent key back as NaN, so the round trip
     * preserves the value.
     */
    public static void putFiniteDouble(JSONObject object, String key, double value) throws JSONException {
        if (!Double.isNaN(value) && !Double.isInfinite(value)) {
            object.put(key, value);
        }
    }

    /**
     * A missing key gives NaN, and so does a present value that cannot be read as a number.
     */
    public static double optDoubleOrNaN(JSONObject object, String key) {
        return object.has(key) ? object.optDouble(key, Double.NaN) : Double.NaN;
    }

    /**
     * A null object returns null. Entries that are not objects are skipped, and null days are
     * skipped too. If no point survives, the result is null rather than an empty forecast.
     * Example: a single point whose days array holds only a string yields no day, so the point is
     * dropped and null is returned.
     */
    public static WeatherForecast fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        JSONArray rawPoints = object.optJSONArray("points");
        ArrayList points = new ArrayList();
        if (rawPoints != null) {
            for (int i = 0; i < rawPoints.length(); i++) {
                JSONObject rawPoint = rawPoints.optJSONObject(i);
                ForecastPoint point = null;
                if (rawPoint != null) {
                    JSONArray rawDays = rawPoint.optJSONArray("days");
                    ArrayList days = new ArrayList();
                    if (rawDays != null) {
                        for (int j = 0; j < rawDays.length(); j++) {
                            JSONObject rawDay = rawDays.optJSONObject(j);
                            // Missing day fields fall back to timeMs 0, an empty date and NaN for
                            // each measurement.
                            ForecastDay day = rawDay == null ? null : new ForecastDay(
                                    rawDay.optLong("timeMs", 0L),
                                    rawDay.optString("date", ""),
                                    optDoubleOrNaN(rawDay, "minimumTemperatureCelsius"),
                                    optDoubleOrNaN(rawDay, "maximumTemperatureCelsius"),
                                    optDoubleOrNaN(rawDay, "precipitationMm"),
                                    optDoubleOrNaN(rawDay, "maximumWindMetersPerSecond"),
                                    optDoubleOrNaN(rawDay, "maximumGustMetersPerSecond"),
                                    optDoubleOrNaN(rawDay, "dominantWindFromDegrees"));
                            if (day != null) {
                                days.add(day);
                            }
                        }
                    }
                    // Points without any forecast day are dropped.
                    if (!days.isEmpty()) {
                        // A missing latitude or longitude becomes NaN, and a missing distance
                        // becomes 0.0.
                        point = new ForecastPoint(
                                rawPoint.optDouble("latitude", Double.NaN),
                                rawPoint.optDouble("longitude", Double.NaN),
                                rawPoint.optDouble("distanceFromStartMeters", 0.0d),
                                days);
                    }
                }
                if (point != null) {
                    points.add(point);
                }
            }
        }
        // The JSON "attribution" value becomes the source field, and toJson writes it back under
        // the same key.
        return points.isEmpty() ? null : new WeatherForecast(
                object.optString("provider", ""),
                object.optString("attribution", ""),
                object.optLong("retrievedAtMs", 0L),
                object.optInt("originalRoutePointCount", 0),
                points);
    }

    @Override
    public int value() {
        // Reads one byte from the cursor if there is one, and otherwise from the file. Each
        // successful read raises the byte count by one.
        try {
            ChartCursor reader = (ChartCursor) points;
            int value;
            if (reader == null) {
                value = ((RandomAccessFile) source).read();
            } else {
                value = reader.readUnsignedByte();
            }
            // A negative value marks end of file, and it becomes an IllegalStateException prefixed
            // with provider.
            if (value < 0) {
                throw new IllegalStateException(provider + " read past file");
            }
            originalRoutePointCount++;
            // The result is masked to the range 0..255.
            return value & 0xFF;
        } catch (IOException ex) {
            throw new IllegalStateException(provider + " read failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * Assembles a little-endian int: the first byte read becomes the lowest. Java evaluates the
     * operands left to right, which fixes the read order. Example: bytes 0x78 0x56 0x34 0x12 give
     * 0x12345678. A fourth byte of 0x80 or above yields a negative int. Each call consumes four
     * bytes and adds 4 to the count.
     */
    public int readIntLittleEndian() {
        return value()
                | (value() << 8)
                | (value() << 16)
                | (value() << 24);
    }

    /**
     * Casts source to String and points to List. Null points and null days are skipped. Non-finite
     * coordinates and measurements are omitted through putFiniteDouble. distanceFromStartMeters
     * goes through a plain put, so it must be finite.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("provider", provider);
        object.put("attribution", (String) source);
        object.put("retrievedAtMs", retrievedAtMs);
        object.put("originalRoutePointCount", originalRoutePointCount);
        JSONArray rawPoints = new JSONArray();
        for (java.util.Iterator pointIts = ((List) points).iterator(); pointIts.hasNext(); ) {
            ForecastPoint point = (ForecastPoint) pointIts.next();
            if (point == null) {
                continue;
            }
            JSONObject rawPoint = new JSONObject();
            putFiniteDouble(rawPoint, "latitude", point.latitude);
            putFiniteDouble(rawPoint, "longitude", point.longitude);
            rawPoint.put("distanceFromStartMeters", point.distanceFromStartMeters);
            JSONArray rawDays = new JSONArray();
            for (java.util.Iterator dayIts = point.days.iterator(); dayIts.hasNext(); ) {
                ForecastDay day = (ForecastDay) dayIts.next();
                if (day == null) {
                    continue;
                }
                JSONObject rawDay = new JSONObject();
                rawDay.put("timeMs", day.timeMs);
                rawDay.put("date", day.date);
                putFiniteDouble(rawDay, "minimumTemperatureCelsius", day.minimumTemperatureCelsius);
                putFiniteDouble(rawDay, "maximumTemperatureCelsius", day.maximumTemperatureCelsius);
                putFiniteDouble(rawDay, "precipitationMm", day.precipitationMm);
                putFiniteDouble(rawDay, "maximumWindMetersPerSecond", day.maximumWindMetersPerSecond);
                putFiniteDouble(rawDay, "maximumGustMetersPerSecond", day.maximumGustMetersPerSecond);
                putFiniteDouble(rawDay, "dominantWindFromDegrees", day.dominantWindFromDegrees);
                rawDays.put(rawDay);
            }
            rawPoint.put("days", rawDays);
            rawPoints.put(rawPoint);
        }
        object.put("points", rawPoints);
        return object;
    }
}
