/*
 * A point hazard with a position, a non-negative radius and a symbol. A null type becomes
 * OTHER_HARD. A null shape is parsed from the symbol for buoys and beacons and is NONE otherwise.
 */
package app.route;

public final class Hazard2 {
  public final HazardType type;
  public final BuoyShape shape;
  public final double x;
  public final double y;
  public final double radius;
  public final String symbol;

  public Hazard2(
      HazardType type, double x, double y, double radius, String symbol, BuoyShape shape) {
    this.type = type == null ? HazardType.OTHER_HARD : type;
    this.shape =
        shape == null
            ? ((this.type == HazardType.BUOY || this.type == HazardType.BEACON)
                ? BuoyShape.parse(symbol)
                : BuoyShape.NONE)
            : shape;
    this.x = x;
    this.y = y;
    // Math.max returns NaN for a NaN radius, and isValid then rejects it.
    this.radius = Math.max(0.0D, radius);
    this.symbol = symbol;
  }

  public final boolean isValid() {
    return BoundingBox.isFinite(x)
        && BoundingBox.isFinite(y)
        && BoundingBox.isFinite(radius)
        && radius >= 0.0D;
  }
}
