/*
 * A depth contour line with its value and a non-null label. isValid requires at least two points
 * and a finite, non-negative value.
 */
package app.route;

public final class Contour {
  public final double value;
  public final Polyline line;
  public final String label;

  public Contour(double value, Polyline line, String label) {
    this.value = value;
    this.line = line;
    this.label = label == null ? "" : label;
  }

  public final boolean isValid() {
    return line != null
        && line.pointCount() >= 2
        && value >= 0.0D
        && !Double.isNaN(value)
        && !Double.isInfinite(value);
  }
}
