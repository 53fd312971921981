/*
 * Immutable track whose points are sanitised through NavigationJournal and exposed read-only;
 * totalDistance sums the legs between consecutive points.
 */
package app.track;

import app.geo.LatLng;
import java.util.Collections;
import java.util.List;

/** Chronological track of recorded points. */
public final class Track{
  public final long startTime;
  public final String name;
  public final long endTime;
  public final List<TrackPoint> points;
  public Track(long t,String n,long end,List<TrackPoint> p){
    startTime=t;
    name=n==null?"":n;
    endTime=end;
    // Wrapping blocks callers from changing the sanitised list.
    points=Collections.unmodifiableList(NavigationJournal.sanitizePoints(p));
  }
  /** Total length, skipping the step into each paused point. */
  public final double totalDistance(){
    double s=0;
    TrackPoint previous=null;
    for(TrackPoint point:points){
      // For points A, B (paused), C only the leg B to C counts; A to B is skipped.
      if(previous!=null&&!point.isPaused) s+=LatLng.distance(previous.position,point.position);
      previous=point;
    }
    return s;
  }
}
