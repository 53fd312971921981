/*
 * Immutable route: the constructor copies the points through NavigationJournal.validatedCopy,
 * rejects them when that returns null, and exposes the copy read-only.
 */
package app.track;

import app.geo.LatLng;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable route. */
public final class Route{
  public final long createdTime;
  public final String name;
  public final long updatedTime;
  public final List<LatLng> points;
  public final boolean isClosed;
  public Route(long createdTime,String name,long updatedTime,List<LatLng> points,boolean isClosed){
    // A null result means the points failed validatedCopy's checks.
    ArrayList<LatLng> valid=NavigationJournal.validatedCopy(points,1);
    if(valid==null) throw new IllegalArgumentException("Route must contain 1..256 finite points");
    this.createdTime=createdTime;
    // A null name becomes an empty string.
    this.name=name==null?"":name;
    this.updatedTime=updatedTime;
    this.points=Collections.unmodifiableList(valid);
    this.isClosed=isClosed;
  }
}
