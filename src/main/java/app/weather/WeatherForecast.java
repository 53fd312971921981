/*
 * Holds a point forecast made of provider metadata and an ordered list of HourlyForecast entries,
 * and converts it to and from JSON. toJson leaves out every non-finite double, and fromJson reads
 * a missing number back as NaN, so unknown values survive a round trip as absent keys. fromJson
 * keeps only hourly entries with a positive timeMs and returns null when none remain, so a parsed
 * forecast always has at least one hour. hourAt picks the entry for a given time by scanning the
 * list in order.
 */
package app.weather;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A point forecast with hourly entries. */
public final class WeatherForecast {
  public final String provider;
  public final String attribution;
  public final double latitude;
  public final double longitude;
  public final long retrievedAtMs;
  /** Model update time reported by the provider; 0 means unknown. */
  public final long modelUpdatedAtMs;
  /** Time after which this forecast counts as expired. */
  public final long expiresAtMs;
  public final String lastModified;
  /**
   * Raw List holding HourlyForecast entries; each loop over it casts items to HourlyForecast.
   */
  public final List hourly;

  public WeatherForecast(
      String provider,
      String attribution,
      double latitude,
      double longitude,
      long retrievedAtMs,
      long modelUpdatedAtMs,
      long expiresAtMs,
      String lastModified,
      List hourly) {
    this.provider = provider == null ? "" : provider;
    this.attribution = attribution == null ? "" : attribution;
    this.latitude = latitude;
    this.longitude = longitude;
    this.retrievedAtMs = retrievedAtMs;
    this.modelUpdatedAtMs = modelUpdatedAtMs;
    this.expiresAtMs = expiresAtMs;
    this.lastModified = lastModified == null ? "" : lastModified;
    // Copying before wrapping means later changes to the caller's list do not reach this forecast,
    // and the wrapper rejects changes made through this field.
    this.hourly =
        Collections.unmodifiableList(hourly == null ? new ArrayList() : new ArrayList(hourly));
  }

  /** Returns the first hour at or after timeMs, else the last known hour, else the first entry. */
  public HourlyForecast hourAt(long timeMs) {
    // An empty list has no fallback entry, so null is returned.
    if (hourly.isEmpty()) {
      return null;
    }
    HourlyForecast previous = null;
    for (Object item : hourly) {
      HourlyForecast hour = (HourlyForecast) item;
      // Null entries are skipped here and in toJson, but they are kept in the list.
      if (hour == null) {
        continue;
      }
      if (hour.timeMs >= timeMs) {
        return hour;
      }
      previous = hour;
    }
    // With hours at 10, 20 and 30, timeMs 25 returns 30 and timeMs 35 returns 30 as the last hour;
    // if every entry is null, get(0) yields null.
    return previous != null ? previous : (HourlyForecast) hourly.get(0);
  }

  /**
   * Field names here match the keys fromJson reads; latitude, longitude and the hourly doubles are
   * written only when finite.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject out = new JSONObject();
    out.put("provider", provider);
    out.put("attribution", attribution);
    putFiniteDouble(out, "latitude", latitude);
    putFiniteDouble(out, "longitude", longitude);
    out.put("retrievedAtMs", retrievedAtMs);
    out.put("modelUpdatedAtMs", modelUpdatedAtMs);
    out.put("expiresAtMs", expiresAtMs);
    out.put("lastModified", lastModified);
    JSONArray hours = new JSONArray();
    for (Object item : hourly) {
      HourlyForecast hour = (HourlyForecast) item;
      if (hour == null) {
        continue;
      }
      JSONObject entry = new JSONObject();
      entry.put("timeMs", hour.timeMs);
      putFiniteDouble(entry, "temperatureCelsius", hour.temperatureCelsius);
      putFiniteDouble(entry, "humidityPercent", hour.humidityPercent);
      putFiniteDouble(entry, "pressureHpa", hour.pressureHpa);
      putFiniteDouble(entry, "precipitationMm", hour.precipitationMm);
      putFiniteDouble(entry, "precipitationProbabilityPercent", hour.precipitationProbabilityPercent);
      putFiniteDouble(entry, "windSpeedMetersPerSecond", hour.windSpeedMetersPerSecond);
      putFiniteDouble(entry, "windGustMetersPerSecond", hour.windGustMetersPerSecond);
      putFiniteDouble(entry, "windFromDegrees", hour.windFromDegrees);
      entry.put("symbolCode", hour.symbolCode);
      hours.put(entry);
    }
    out.put("hourly", hours);
    return out;
  }

  /**
   * Skips NaN and both infinities, so the key is absent rather than written as a non-finite
   * number.
   */
  public static void putFiniteDouble(JSONObject entry, String key, double value)
      throws JSONException {
    if (!Double.isNaN(value) && !Double.isInfinite(value)) {
      entry.put(key, value);
    }
  }

  /**
   * Returns null when root is null or when no hourly entry parses; missing top-level strings
   * become empty, missing coordinates NaN and missing times 0.
   */
  public static WeatherForecast fromJson(JSONObject root) {
    if (root == null) return null;
    JSONArray hours = root.optJSONArray("hourly");
    ArrayList parsed = new ArrayList();
    if (hours != null) {
      for (int i = 0; i < hours.length(); i++) {
        JSONObject entry = hours.optJSONObject(i);
        // An entry that is not an object, or whose timeMs is missing, zero or negative, is dropped
        // instead of failing the whole parse.
        HourlyForecast hour = entry != null && entry.optLong("timeMs", 0L) > 0L
            ? new HourlyForecast(
                entry.optLong("timeMs", 0L),
                optDoubleOrNaN(entry, "temperatureCelsius"),
                optDoubleOrNaN(entry, "humidityPercent"),
                optDoubleOrNaN(entry, "pressureHpa"),
                optDoubleOrNaN(entry, "precipitationMm"),
                optDoubleOrNaN(entry, "precipitationProbabilityPercent"),
                optDoubleOrNaN(entry, "windSpeedMetersPerSecond"),
                optDoubleOrNaN(entry, "windGustMetersPerSecond"),
                optDoubleOrNaN(entry, "windFromDegrees"),
                entry.optString("symbolCode", "")) : null;
        if (hour != null) parsed.add(hour);
      }
    }
    // A forecast without hours is treated as unparseable.
    if (parsed.isEmpty()) return null;
    return new WeatherForecast(
        root.optString("provider", ""),
        root.optString("attribution", ""),
        root.optDouble("latitude", Double.NaN),
        root.optDouble("longitude", Double.NaN),
        root.optLong("retrievedAtMs", 0L),
        root.optLong("modelUpdatedAtMs", 0L),
        root.optLong("expiresAtMs", 0L),
        root.optString("lastModified", ""),
        parsed);
  }

  /**
   * Checks has(key) first so an absent key maps to NaN; a present value that is not numeric also
   * falls back to NaN through optDouble.
   */
  public static double optDoubleOrNaN(JSONObject object, String key) {
    return object.has(key) ? object.optDouble(key, Double.NaN) : Double.NaN;
  }
}
