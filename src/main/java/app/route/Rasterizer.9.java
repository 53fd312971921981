package app.route;

import app.geo.GeoUtils;
import app.geo.LatLng;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class Rasterizer{
  public static final double DISTANCE_TOLERANCE;

  public static String findRestriction(double sx, double sy, double ex, double ey, Chart chart, double clearance, double safetyDepth, double hazardScale, VesselSettings settings, TileGrid grid, LocationFix currentFix, boolean enforceReachedDepth){
    // The segment's bounding box is widened by the clearance on every side, so areas and contours
    // just beside the segment still count.
    BoundingBox segment = new BoundingBox(Math.min(sx, ex) - clearance, Math.min(sy, ey) - clearance, Math.max(sx, ex) + clearance, Math.max(sy, ey) + clearance);
    // Without chart coverage for the whole widened box, no check below can be trusted, so that is
    // reported first.
    if(!chart.isCovered(segment.minX, segment.minY, segment.maxX, segment.maxY)){
      return "outside-chart-corridor-coverage";
    }

    // Checks run in a fixed order and the first hit is returned, so the order decides which reason
    // is reported.
    for(ZoneSegment zone : (List<ZoneSegment>)chart.areas){
      if(zone == null || !zone.isNavigable() || !zone.allows(settings) || !segment.intersects(zone.bounds)) continue;
      if(segmentBlockedByRings(sx, sy, ex, ey, zone.segments, zone.otherSegments, clearance)) return "hard-area:" + zone.zoneType;
    }

    List depthAreas = chart.depthAreas;
    for(DepthArea area : (List<DepthArea>)depthAreas){
      if(area == null || !area.isValid()) continue;
      boolean shallowBand = isShallowDepth(area.depth, safetyDepth);
      if(shallowBand && segment.intersects(area.bounds) && segmentBlockedByRings(sx, sy, ex, ey, area.rings, area.holes, clearance)){
        return String.format(Locale.US,
          "shallow-depth-area:%.9f contour=%.9f source=%s bounds=%s", area.depth, safetyDepth,
          area.name, area.bounds.format());
      }
    }
    //Contours are only checked when the chart has no depth areas
    double deepestContour = depthAreas.isEmpty() ? largestValidBelow(chart.collectDepths(), safetyDepth) : Double.NaN;
    for(Contour contour : (List<Contour>)chart.contours){
      // When depth areas exist, deepestContour is NaN, and isContourAtDepth relies on isFinite
      // rejecting it so every contour is skipped.
      if(!isContourAtDepth(contour, deepestContour)) continue;
      if(contour.line == null || !contour.line.intersects(segment, clearance)) continue;
      if(ringWithinDistance(sx, sy, ex, ey, contour.line, clearance)){
        return String.format(Locale.US, "safety-contour:%.2f", contour.value);
      }
    }

    if(grid != null){
      for(Object entry : grid.markBoundaries){
        PathDistance ring = (PathDistance)entry;
        if(ring == null || !ring.path.intersects(segment, ring.distance)) continue;
        if(ringWithinDistance(sx, sy, ex, ey, ring.path, ring.distance)) return "navigation-mark-boundary";
      }
    }

    for(Hazard hazard : (List<Hazard>)chart.hazards){
      if(hazard == null || !hazard.isValid()) continue;
      double hy = hazard.y;
      double hx = hazard.x;
      // Hazards in cells the grid reports as reachable are ignored.
      if(grid != null && grid.isReachableAt(hx, hy)) continue;
      boolean verifiedDeep = grid != null && Boolean.TRUE.equals(grid.verifiedDeepHazards.get(hazard));
      HazardType type = hazard.type;
      String label = hazard.symbol;
      if(currentFix != null && !verifiedDeep){
        double scaleX = ex - sx;
        double scaleY = ey - sy;
        double lng = Math.hypot(scaleX, scaleY);
        double zoom = currentFix.altitude;
        double earth = Math.max(zoom * 2, zoom * 5);
        // At least one split keeps the division below defined. The loop samples splits + 1 points,
        // both endpoints included.
        int splits = Math.max(1, (int)Math.ceil(lng / earth));
        double lat = HazardClearance.computeClearance(settings, hazard);
        //Sample the segment and compare each point against the hazard clearance
        for(int i = 0; i <= splits; i++){
          double t = (double)i / splits;
          double x = sx + scaleX * t;
          double y = sy + scaleY * t;
          double minimumRatio = lat;
          if(!currentFix.isValid){
            double distance = Math.hypot(x - currentFix.latitude, y - currentFix.longitude) / zoom;
            minimumRatio = Math.min(lat - lat, Math.min(200.0, distance)) + lat;
          }
          double h = Math.hypot(x - hx, y - hy) / zoom;
          // A hazard is reported only when the sample is closer than the minimum by more than the
          // 0.25 margin.
          if(h + 0.25 < minimumRatio) return "hazard:" + type + ":" + label;
        }
        continue;
      }
      double effective = verifiedDeep ? HazardClearance.computeClearance(settings, hazard) : HazardClearance.computeClearance(settings, hazard);
      // Example: a clearance of 20 with hazardScale 1.5 gives a threshold of 30.
      double threshold = effective * hazardScale;
      double dst = distanceToSegment(hazard.x, hazard.y, sx, sy, ex, ey);
      if(dst <= threshold) return "hazard:" + type + ":" + label;
    }
    for(Clearance barrier : (List<Clearance>)chart.barriers){
      // The barrier radius is scaled like hazards, then the full clearance is added on top.
      if(barrier != null && barrier.isValid() && barrier.exceedsHeight(settings) && ringWithinDistance(sx, sy, ex, ey, barrier.path, barrier.radius * hazardScale + clearance)) return "barrier:" + barrier.label;
    }

    //The segment must follow verified grid cells or pass the deep-water corridor check
    if(enforceReachedDepth && grid != null && !isGridPathNavigable(grid, sx, sy, ex, ey) && !isCorridorClear(chart, safetyDepth, sx, sy, ex, ey, clearance, hazardScale, grid)){
      return "outside-verified-deep-water";
    }

    // An empty string means no restriction was found.
    return "";
  }

  public static RouteBounds findNearestSegment(List path, ArrayList targets, double pixelWidth){
    int size = path.size();
    RouteBounds nearest = null;
    // Returns null when the path has fewer than two points or there are no targets.
    if(size < 2 || targets == null || targets.isEmpty()){
      return nearest;
    }

    int segmentTotal = targets.size();
    for(int segmentIndex = 0; segmentIndex < segmentTotal; segmentIndex++){
      Ray searchSegment = (Ray)targets.get(segmentIndex);
      double bestOffset = Double.NaN;
      double bestDistance = Double.POSITIVE_INFINITY;
      int index = -1;
      double longitude = Double.NaN;
      for(int targetIndex = 1; targetIndex < path.size(); targetIndex++){
        int candiate = targetIndex - 1;
        LatLng routeStart = (LatLng)path.get(candiate);
        LatLng routeEnd = (LatLng)path.get(targetIndex);
        double routeStartX = GeoUtils.lngToMercatorX(routeStart.lng);
        double routeStartY = GeoUtils.latToMercatorY(routeStart.lat);
        double routeEndX = GeoUtils.lngToMercatorX(routeEnd.lng);
        double routeEndY = GeoUtils.latToMercatorY(routeEnd.lat);
        double deltaX = routeEndX - routeStartX;
        double deltaY = routeEndY - routeStartY;
        double d;
        // A near-zero-length route segment is treated as its start point, which avoids dividing by
        // zero.
        if(deltaX * deltaX + deltaY * deltaY <= 1.0E-6) d = 0.0;
        else{
          d = ((searchSegment.x - routeStartX) * deltaX + (searchSegment.y - routeStartY) * deltaY) / (deltaX * deltaX + deltaY * deltaY);
        }
        double normalizedOffset = Math.max(0.0, Math.min(1.0, d));
        double closestX = routeStartX + deltaX * normalizedOffset;
        double closestY = routeStartY + deltaY * normalizedOffset;
        double offsetX = closestX - searchSegment.x;
        double offsetY = closestY - searchSegment.y;
        double distance = offsetX * offsetX + offsetY * offsetY;
        if(distance < bestDistance){
          // This is the offset projected onto the target's direction (dx, dy), not a distance.
          longitude = offsetY * searchSegment.dy + offsetX * searchSegment.dx;
          bestOffset = normalizedOffset;
          index = candiate;
          bestDistance = distance;
        }
      }
      // A target whose closest point is the very start of the route is ignored.
      if(index == 0 && bestOffset <= 1.0E-6) continue;
      if(index < 0) continue;
      double distanceX = searchSegment.length;
      // The squared distance is compared with the squared length, so no square root is needed.
      if(bestDistance > distanceX*distanceX) continue;
      // Offsets of five pixel widths or more are rejected.
      if(longitude >= pixelWidth * 5.0) continue;
      if(nearest != null){
        //Prefer the earliest route segment, then the smaller offset
        int searchStart = nearest.kind;
        if(index > searchStart) continue;
        if(index == searchStart && !(longitude < nearest.maxLongitude)) continue;
      }
      // The kind field holds the route segment index, which the tie-break above reads back.
      nearest = new RouteBounds(index, searchSegment.x, searchSegment.y, searchSegment.length, longitude);
    }
    return nearest;
  }

  public static double interpolateAlongPath(TileGrid grid, int[] path, int startIndex, int endIndex, Ray target){
    double minimumDistance = Double.POSITIVE_INFINITY;
    double bestDistance = Double.NaN;

    for(int i = startIndex + 1; i <= endIndex; i++){
      int stationCurrent = path[i - 1];
      int stationNext = path[i];
      int columns = grid.columns;
      // Cells are flat indexes. With 10 columns, cell 37 is column 7, row 3.
      double x1 = grid.columnCoordinate(stationCurrent % columns);
      double y1 = grid.rowCoordinate(stationCurrent / columns);
      double x2 = grid.columnCoordinate(stationNext % columns);
      double y2 = grid.rowCoordinate(stationNext / columns);

      double dx = x2 - x1;
      double dy = y2 - y1;
      //Project the target onto the segment, clamped to [0,1] so points snap to its endpoints
      double lengthSq = dx * dx + dy * dy;
      double t = lengthSq <= 1e-6 ? 0 : ((target.x - x1) * dx + (target.y - y1) * dy) / lengthSq;
      t = Math.max(0, Math.min(1, t));

      double px = x1 + dx * t;
      double py = y1 + dy * t;
      double ex = px - target.x;
      double ey = py - target.y;
      double d2 = ex * ex + ey * ey;

      if(d2 < minimumDistance){
        minimumDistance = d2;
        //Offset of the closest point along the target's direction
        bestDistance = ey * target.dy + ex * target.dx;
      }
    }

    //Reject candidates farther than the target's length
    return minimumDistance <= target.length * target.length ? bestDistance : Double.NaN;
  }

  public static boolean isSegmentClear(TileGrid grid, int firstCell, int secondCell){
    // With no obstacles, every segment is clear.
    if(grid.obstacles.isEmpty()) return true;
    int columns = grid.columns;
    double x1 = grid.columnCoordinate(firstCell % columns);
    double y1 = grid.rowCoordinate(firstCell / columns);
    double x2 = grid.columnCoordinate(secondCell % columns);
    double y2 = grid.rowCoordinate(secondCell / columns);
    //Bounding box of the candidate segment, used to cull barriers that can't possibly intersect it
    double minX = Math.min(x1, x2);
    double minY = Math.min(y1, y2);
    double maxX = Math.max(x1, x2);
    double maxY = Math.max(y1, y2);
    for(Object entry : grid.obstacles){
      Obstacle barrier = (Obstacle)entry;
      double radius = barrier.radius;
      // The cull box is widened by each obstacle's radius before the exact distance test.
      if(barrier.x < minX - radius || barrier.x > maxX + radius) continue;
      if(barrier.y < minY - radius || barrier.y > maxY + radius) continue;
      if(distanceToSegment(barrier.x, barrier.y, x1, y1, x2, y2) <= radius) return false;
    }
    return true;
  }

  public static boolean isGridPathNavigable(TileGrid grid, double sx, double sy, double ex, double ey){
    if(grid == null || !grid.window.contains(sx, sy) || !grid.window.contains(ex, ey)) return false;
    int startColumn = grid.roundColumn(sx);
    int startRow = grid.roundRow(sy);
    int endColumn = grid.roundColumn(ex);
    int endRow = grid.roundRow(ey);
    int deltaColumn = endColumn - startColumn;
    int deltaRow = endRow - startRow;
    // Sampling twice per cell of the longer axis keeps steps from jumping over a cell. It is at
    // least 1 so ratio is defined.
    int steps = Math.max(1, Math.max(Math.abs(deltaColumn), Math.abs(deltaRow)) * 2);
    int previousColumn = startColumn;
    int previousRow = startRow;
    for(int i = 0; i <= steps; i++){
      double ratio = (double)i / steps;
      // Clamping keeps rounded samples inside the grid.
      int column = clampIndex((int)Math.round(startColumn + deltaColumn * ratio), grid.columns - 1);
      int row = clampIndex((int)Math.round(startRow + deltaRow * ratio), grid.rows - 1);
      if(!grid.isMarkedIndex(grid.cellIndex(column, row))) return false;
      // On a diagonal step, both orthogonal neighbours must be marked, so the path cannot cut
      // between two unmarked corner cells.
      if(column != previousColumn && row != previousRow
        && (!grid.isMarkedIndex(grid.cellIndex(column, previousRow))
          || !grid.isMarkedIndex(grid.cellIndex(previousColumn, row)))){
        return false;
      }
      previousColumn = column;
      previousRow = row;
    }
    return true;
  }

  //Octile distance between two grid cells
  public static float gridDistance(TileGrid grid, int firstCell, int secondCell){
    int columns = grid.columns;
    int column1 = firstCell % columns;
    int row1 = firstCell / columns;
    int column2 = secondCell % columns;
    int row2 = secondCell / columns;
    int deltaColumn = Math.abs(column1 - column2);
    int deltaRow = Math.abs(row1 - row2);
    int diagonal = Math.min(deltaColumn, deltaRow);
    // Example: deltas of 3 and 5 give 3 × 1.414 + 2 ≈ 6.24.
    return diagonal * 1.4142135F + (Math.max(deltaColumn, deltaRow) - diagonal);
  }

  public static boolean isInRestrictedArea(double x, double y, List areas, VesselSettings settings){
    if(areas == null || areas.isEmpty()) return false;
    for(ZoneSegment source : (List<ZoneSegment>)areas){
      if(source == null) continue;
      // Only the NO_GO, MARICULTURE and PROTECTED_AREA zone types are considered.
      if(source.zoneType != ZoneType.NO_GO && source.zoneType != ZoneType.MARICULTURE && source.zoneType != ZoneType.PROTECTED_AREA) continue;
      // The bounds check comes before the costlier polygon test.
      if(source.allows(settings) && source.isNavigable() && source.bounds.contains(x, y) && isInsidePolygon(x, y, source.segments)) return true;
    }
    return false;
  }

  /**
   * Contour values match within 0.01.
   */
  public static boolean isContourAtDepth(Contour contour, double depth){ return contour != null && contour.isValid() && isFinite(depth) && Math.abs(contour.value - depth) <= 0.01; }
  /**
   * True only for finite values under five times the grid extent.
   */
  public static boolean isWithinReach(TileGrid r, double t){ return isFinite(t) && t < r.extent * 5; }

  public static boolean isShallowDepth(double depth, double safetyDepth){
    // The threshold is never below 2.0. With a safetyDepth of 1.5, a depth of 1.9 still counts as
    // shallow.
    double safetyUpper = Math.max(safetyDepth, 2.0);
    return isFinite(depth) && isFinite(safetyDepth) && depth + 1.0E-6 < safetyUpper;
  }

  public static OptionalAnchor findNearestCell(TileGrid grid, byte[] flags, double worldX, double worldY, double scale){
    // A flag array whose size differs from the grid yields an empty result.
    if(flags.length != grid.cellCount) return OptionalAnchor.empty();
    int nearest = -1;
    double bestSquaredDistance = Double.POSITIVE_INFINITY;
    for(int cell = 0; cell < grid.cellCount; cell++){
      if(flags[cell] == 0 || !grid.isFlaggedIndex(cell)) continue;
      int column = cell % grid.columns;
      int row = cell / grid.columns;
      double deltaX = grid.columnCoordinate(column) - worldX;
      double deltaY = grid.rowCoordinate(row) - worldY;
      double squaredDistance = deltaX * deltaX + deltaY * deltaY;
      // The strict comparison keeps the lowest cell index on ties.
      if(squaredDistance < bestSquaredDistance){
        bestSquaredDistance = squaredDistance;
        nearest = cell;
      }
    }
    if(nearest < 0) return OptionalAnchor.empty();
    int column = nearest % grid.columns;
    int row = nearest / grid.columns;
    double x = grid.columnCoordinate(column);
    double y = grid.rowCoordinate(row);
    // The returned distance is divided by scale. The coordinates are the cell's own, not the query
    // point.
    return new OptionalAnchor(nearest, x, y, Math.sqrt(bestSquaredDistance) / scale);
  }

}
