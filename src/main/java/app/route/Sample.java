/*
 * A single depth sounding at an easting and northing. isValid requires finite coordinates and a
 * finite, non-negative depth.
 */
package app.route;

public final class Sample {
  public final double depth;
  public final double easting;
  public final double northing;

  public Sample(double depth, double easting, double northing) {
    this.depth = depth;
    this.easting = easting;
    this.northing = northing;
  }

  public final boolean isValid() {
    return depth >= 0.0D
        && BoundingBox.isFinite(depth)
        && BoundingBox.isFinite(easting)
        && BoundingBox.isFinite(northing);
  }
}
