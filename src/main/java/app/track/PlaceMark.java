package app.track;

import app.geo.LatLng;

/** GPX waypoint with its name, position, comment and time. */
public final class PlaceMark {
  public final String name;
  public final LatLng position;
  public final String comment;
  public final long time;

  public PlaceMark(String name, LatLng position, String comment, long time) {
    // All values are stored as given, with no null check or normalisation.
    this.name = name;
    this.position = position;
    this.comment = comment;
    this.time = time;
  }
}
