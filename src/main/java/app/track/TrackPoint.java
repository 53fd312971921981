/*
 * Single recorded sample whose Web Mercator coordinates are computed once in the constructor from
 * its position.
 */
package app.track;

import app.geo.GeoUtils;
import app.geo.LatLng;

/** One recorded track point. */
public final class TrackPoint{
  public final LatLng position;
  public final long time;
  public final double mercatorX;
  public final double mercatorY;
  public final float speed;
  public final boolean isPaused;
  public TrackPoint(LatLng p,long t,float s,boolean pause){
    position=p;
    time=t;
    // A null position leaves both Mercator coordinates NaN.
    mercatorX=p==null?Double.NaN:GeoUtils.lngToMercatorX(p.lng);
    mercatorY=p==null?Double.NaN:GeoUtils.latToMercatorY(p.lat);
    // NaN or infinite speed becomes 0, and negative speed is clamped to 0, e.g. -3 gives 0.
    speed=Float.isFinite(s)?Math.max(0f,s):0f;
    isPaused=pause;
  }
}
