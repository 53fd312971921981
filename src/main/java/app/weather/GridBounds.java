/*
 * Holds a forecast grid's extent and its column and row counts, normalizing them on construction:
 * inputs on each axis are reordered so the smaller becomes the minimum, X is clamped to the
 * Mercator X values of longitude -180 and 180, Y to a fixed range, and the counts to 2..8. isValid
 * then rejects NaN, infinite or zero-width extents.
 */
package app.weather;

import app.geo.GeoUtils;

/** Axis-aligned bounds for a forecast grid. */
public final class GridBounds {
  public static final double MIN_LONGITUDE_X = GeoUtils.lngToMercatorX(-180.0);
  public static final double MAX_LONGITUDE_X = GeoUtils.lngToMercatorX(180.0);

  public final double minX;
  public final double minY;
  public final double maxX;
  public final double maxY;
  public final int columns;
  public final int rows;

  public GridBounds(
      double minX, double minY, double maxX, double maxY, int columns, int rows) {
    // Swapped inputs are reordered, e.g. minX=5, maxX=2 gives minX=2, maxX=5; a NaN input stays
    // NaN through Math.min and Math.max, which isValid catches.
    this.minX = Math.max(MIN_LONGITUDE_X, Math.min(minX, maxX));
    this.minY = Math.max(-3.0139579668291993E07, Math.min(minY, maxY));
    this.maxX = Math.min(MAX_LONGITUDE_X, Math.max(minX, maxX));
    this.maxY = Math.min(3.0139579668291993E07, Math.max(minY, maxY));
    // For example, a count of 0 becomes 2 and a count of 20 becomes 8.
    this.columns = Math.max(2, Math.min(8, columns));
    this.rows = Math.max(2, Math.min(8, rows));
  }

  public static boolean isFinite(double value) {
    return !Double.isNaN(value) && !Double.isInfinite(value);
  }

  public boolean isValid() {
    return isFinite(minX)
        && isFinite(minY)
        && isFinite(maxX)
        && isFinite(maxY)
        && maxX > minX
        && maxY > minY;
  }
}
