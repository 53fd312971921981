/*
 * Mutable container for GPX tracks, routes and waypoints; the list references are final, but their
 * contents and the three flags stay freely writable.
 */
package app.track;

import java.util.ArrayList;

/** GPX content: tracks, routes and waypoints. */
public final class GpxDocument {
  public final ArrayList<NamedTrack> tracks =
      new ArrayList<NamedTrack>();
  public final ArrayList<NamedRoute> routes =
      new ArrayList<NamedRoute>();
  public final ArrayList<PlaceMark> waypoints =
      new ArrayList<PlaceMark>();
  public boolean compressed;
  public boolean validated;
  public boolean modified;
}
