/*
 * Holds one wind sample as speed, gust and the direction the wind blows from, normalized into [0,
 * 360); eastward and northward turn it into a vector pointing downwind.
 */
package app.weather;

public final class WindSample {
  public final double speed;
  public final double gust;
  public final double fromDegrees;

  public WindSample(double speed, double gust, double fromDegrees) {
    this.speed = speed;
    // A missing gust falls back to speed.
    this.gust = WindGrid.isFinite(gust) ? gust : speed;
    double normalized = Double.NaN;
    if (WindGrid.isFinite(fromDegrees)) {
      normalized = fromDegrees % 360.0;
      // Java's % keeps the sign, so -90 gives -90, shifted to 270.
      if (normalized < 0.0) normalized += 360.0;
    }
    this.fromDegrees = normalized;
  }

  /** Eastward component of the wind vector. */
  public double eastward() {
    // Wind from 90 degrees (east) gives -speed, blowing westward.
    return -speed * Math.sin(Math.toRadians(fromDegrees));
  }

  /** Northward component of the wind vector. */
  public double northward() {
    return -speed * Math.cos(Math.toRadians(fromDegrees));
  }

  public boolean isValid() {
    return WindGrid.isFinite(speed)
        && speed >= 0.0
        && WindGrid.isFinite(gust)
        && gust >= 0.0
        && WindGrid.isFinite(fromDegrees);
  }
}
