package app.gauge;

import app.geo.LatLng;

/**
 * An immutable value holder. The constructor stores all five values as given, with no validation
 * or normalisation.
 */
public final class CoordinatePair {
  public final LatLng from;
  public final double distance;
  public final LatLng to;
  public final boolean forward;
  public final boolean closed;
  /**
   * Creates a coordinate pair with a distance and two flags.
   *
   * @param from Start coordinate.
   * @param distance Distance value.
   * @param to End coordinate.
   * @param forward Forward flag.
   * @param closed Closed flag.
   */
  public CoordinatePair(
    final LatLng from,
    final double distance,
    final LatLng to,
    final boolean forward,
    final boolean closed
  ) {
    this.from = from;
    this.distance = distance;
    this.to = to;
    this.forward = forward;
    this.closed = closed;
  }
}
