/*
 * Holds one snapshot of wind samples laid out row-major over a GridBounds, with provider metadata,
 * and converts it to and from a versioned JSON form. fromJson builds the bounds first, so the
 * clamped column and row counts decide how many samples are required, then rejects the whole grid
 * on any missing or invalid sample. sampleAt maps row and column to an index in the flat array,
 * and isUsable checks that bounds, retrieval time and sample count still agree.
 */
package app.weather;

import app.actions.Helpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A row-major grid of wind samples. */
public final class WindGrid {
  public final String provider;
  public final String attribution;
  public final long retrievedAtMs;
  public final long validAtMs;
  public final GridBounds bounds;
  public final WindSample[] samples;

  public WindGrid(
      String provider,
      String attribution,
      long retrievedAtMs,
      long validAtMs,
      GridBounds bounds,
      WindSample[] samples) {
    this.provider = provider == null ? "" : provider;
    this.attribution = attribution == null ? "" : attribution;
    this.retrievedAtMs = retrievedAtMs;
    this.validAtMs = validAtMs;
    this.bounds = bounds;
    // Cloning the array keeps the caller's later writes to their array out of this grid; a null
    // array throws NullPointerException.
    this.samples = samples.clone();
  }

  public static boolean isFinite(double value) {
    return !Double.isNaN(value) && !Double.isInfinite(value);
  }

  public static WindGrid fromJson(JSONObject root) {
    // Only version 1 is accepted; an absent version reads as 0 and is rejected.
    if (root == null || root.optInt("version", 0) != 1) return null;
    GridBounds bounds = new GridBounds(
        root.optDouble("min_x", Double.NaN),
        root.optDouble("min_y", Double.NaN),
        root.optDouble("max_x", Double.NaN),
        root.optDouble("max_y", Double.NaN),
        root.optInt("columns", 0),
        root.optInt("rows", 0));
    JSONArray raw = root.optJSONArray("samples");
    // The count is checked against the clamped counts, so JSON with columns 10 and rows 3 needs 8
    // * 3 = 24 samples.
    if (!bounds.isValid() || raw == null
        || raw.length() != bounds.columns * bounds.rows) return null;
    WindSample[] samples = new WindSample[raw.length()];
    for (int i = 0; i < samples.length; i++) {
      JSONObject item = raw.optJSONObject(i);
      if (item == null) return null;
      WindSample sample = new WindSample(
          item.optDouble("speed_ms", Double.NaN),
          item.optDouble("gust_ms", Double.NaN),
          item.optDouble("from_deg", Double.NaN));
      // One invalid sample, such as a negative speed or missing direction, rejects the whole grid.
      if (!sample.isValid()) return null;
      samples[i] = sample;
    }
    return new WindGrid(
        root.optString("provider", ""),
        root.optString("attribution", ""),
        root.optLong("retrieved_at_ms", 0L),
        root.optLong("valid_at_ms", 0L),
        bounds,
        samples);
  }

  /**
   * When one input is NaN or infinite, the other is returned unchanged; when both are, second is
   * returned.
   */
  public static double interpolate(double first, double second, double progress) {
    if (!isFinite(first)) return second;
    if (!isFinite(second)) return first;
    return Helpers.lerp(second, first, progress, first);
  }

  /**
   * fromJson reads a missing retrieved_at_ms as 0, which makes the grid unusable here.
   */
  public boolean isUsable() {
    return bounds.isValid()
        && retrievedAtMs > 0L
        && samples.length == bounds.columns * bounds.rows;
  }

  /**
   * Row-major index: in a 4-column grid, row 1, column 2 is index 1 * 4 + 2 = 6; there is no range
   * check beyond the array's own.
   */
  public WindSample sampleAt(int row, int column) {
    return samples[row * bounds.columns + column];
  }

  /**
   * Writes the same keys and version that fromJson reads.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject out = new JSONObject();
    out.put("version", 1);
    out.put("provider", provider);
    out.put("attribution", attribution);
    out.put("retrieved_at_ms", retrievedAtMs);
    out.put("valid_at_ms", validAtMs);
    out.put("min_x", bounds.minX);
    out.put("min_y", bounds.minY);
    out.put("max_x", bounds.maxX);
    out.put("max_y", bounds.maxY);
    out.put("columns", bounds.columns);
    out.put("rows", bounds.rows);
    JSONArray raw = new JSONArray();
    for (WindSample sample : samples) {
      JSONObject item = new JSONObject();
      item.put("speed_ms", sample.speed);
      item.put("gust_ms", sample.gust);
      item.put("from_deg", sample.fromDegrees);
      raw.put(item);
    }
    out.put("samples", raw);
    return out;
  }
}
