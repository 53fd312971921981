/*
 * Immutable route query holding waypoints, segments, tags, a cost cap and options. createDefault
 * builds an unrestricted request from a profile and two endpoints, with empty collections and zero
 * mode and limit. createFromParts builds a restricted request from caller-supplied parts with no
 * profile or endpoints.
 */
package app.route;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import app.geo.LatLng;

public final class PathRequest {
  public final boolean restricted;
  public final ArrayList waypoints;
  public final ArrayList segments;
  public final LinkedHashSet tags;
  public final double maxCost;
  public final RouteInstruction profile;
  public final LatLng startOperator;
  public final LatLng endOperator;
  public final int mode;
  public final int limit;
  public final boolean reverse;

  public PathRequest(
      boolean restricted,
      ArrayList waypoints,
      ArrayList segments,
      LinkedHashSet tags,
      double maxCost,
      RouteInstruction profile,
      LatLng startOperator,
      LatLng endOperator,
      int mode,
      int limit,
      boolean reverse) {
    this.restricted = restricted;
    // Collections are kept by reference, so later changes by the caller show through this request.
    this.waypoints = waypoints;
    this.segments = segments;
    this.tags = tags;
    this.maxCost = maxCost;
    this.profile = profile;
    this.startOperator = startOperator;
    this.endOperator = endOperator;
    this.mode = mode;
    this.limit = limit;
    this.reverse = reverse;
  }

  public static PathRequest createDefault(
      RouteInstruction profile, LatLng startOperator, LatLng endOperator) {
    // profile must be non-null because maxCost is read from its startLongitude field.
    return new PathRequest(
        false,
        new ArrayList(),
        new ArrayList(),
        new LinkedHashSet(),
        profile.startLongitude,
        profile,
        startOperator,
        endOperator,
        0,
        0,
        false);
  }

  public static PathRequest createFromParts(
      ArrayList waypoints,
      ArrayList segments,
      LinkedHashSet tags,
      double maxCost,
      int mode,
      int limit,
      boolean reverse) {
    // Profile and both endpoints are null here, so code reading them must check restricted first.
    return new PathRequest(
        true, waypoints, segments, tags, maxCost, null, null, null, mode, limit, reverse);
  }
}
