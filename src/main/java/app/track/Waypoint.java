/*
 * Immutable waypoint that stores a null name as an empty string.
 */
package app.track;

import app.geo.LatLng;

/** Immutable waypoint. */
public final class Waypoint{
  public final long timestamp;
  public final String name;
  public final LatLng position;
  public final String description;
  public final long lastUpdated;
  public Waypoint(long t,String n,LatLng p,String sym,long lastUpdated){
    timestamp=t;
    name=n==null?"":n;
    position=p;
    // The description is the sym argument after normalizeIconName.
    description=NavigationJournal.normalizeIconName(sym);
    this.lastUpdated=lastUpdated;
  }
}
