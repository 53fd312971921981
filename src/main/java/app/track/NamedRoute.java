/*
 * Plain holder pairing a route name and timestamp with its point list, which is stored by
 * reference rather than copied.
 */
package app.track;

import app.geo.LatLng;
import java.util.ArrayList;

/** GPX route with its name and timestamp. */
public final class NamedRoute {
  public final String name;
  public final long timestamp;
  public final ArrayList<LatLng> items;

  public NamedRoute(String name, long timestamp, ArrayList<LatLng> items) {
    this.name = name;
    this.timestamp = timestamp;
    this.items = items;
  }
}
