package app.track;

import app.geo.LatLng;

/** Latest position with its accuracy and timestamp. */
public final class PositionState {
  /**
   * Public mutable fields, with no checks between them.
   */
  public boolean hasPosition;
  public LatLng position;
  public long positionTime;
  public float accuracy;
}
