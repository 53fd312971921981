/*
 * Rasterises a projected route area into square cells that hold byte flags, cost ranges and
 * palette bits, then searches, thins and cuts paths across them. Callers mark features with
 * markDisc, markPolyline and fillPolygon, and each of these records its effect through
 * applyFeature. Predicates such as isSafe, isTraversable, isLand and isContour read those arrays
 * together with the shared threshold and bitMask fields. findPath runs an eight-neighbour A* with
 * any-angle shortcuts, tracePath rebuilds its result and smoothPath drops cells a straight line
 * can skip. markSegment, markRoute and canConnect set rejected flags that later searches honour,
 * and describeRoute and describeCell build diagnostic text.
 */
package app.route;

import app.actions.RouteChangeChecker;
import app.geo.GeoUtils;
import app.geo.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Every per-cell array below has cellCount entries and is indexed by row * cols + column, as
 * index() computes. columnX and rowY map a column or row back to projected coordinates, measured
 * from originX and originY in steps of cellSize.
 */
public final class RouteGrid {
  public final LatLng start;
  public final LatLng end;
  public final BoundingBox projection;
  public final double tolerance;
  public final double minRadius;
  public final double cellSize;
  public final int cols;
  public final int rows;
  public final double originX;
  public final double originY;
  /**
   * Flag arrays hold one byte per cell, with zero meaning unset. applyFeature sets hard, hazard,
   * contour and land, while the rejection methods write rejected, open, safe and inner.
   */
  public final byte[] valid;
  public final byte[] open;
  public final byte[] hard;
  public final byte[] hazard;
  public final byte[] contour;
  public final byte[] land;
  public final byte[] inner;
  public final byte[] goal;
  public final byte[] rejected;
  public final byte[] seeds;
  public final byte[] safe;
  /**
   * depth and weight are read unsigned with & 0xff, giving 0 to 255. weight is added straight onto
   * cellCost, and a depth below 4 scales the step cost up.
   */
  public final byte[] depth;
  public final byte[] weight;
  /**
   * A cell that never gets a kind 2 value keeps maxCost at negative infinity. This makes
   * isFrontier and isLandEdge reject it whenever threshold is finite.
   */
  public final float[] minCost;
  /**
   * Each entry is a 64-bit set of palette bits whose positions come from bitIndex, so at most 64
   * distinct keys can be represented.
   */
  public final long[] bitSets;
  public final float[] maxCost;
  public final LinkedHashMap entries = new LinkedHashMap();
  /**
   * Maps the Long key Math.round(value * 100) to an Integer bit position, handed out in first-seen
   * order from 0 upward.
   */
  public final HashMap bitIndex = new HashMap();
  /**
   * Stays NaN until assigned. While it is NaN every '<' against it is false, so the threshold
   * tests in isLandEdge and isCoastal exclude nothing, but isFrontier refuses every cell because
   * it also demands a finite threshold.
   */
  public double threshold = Double.NaN;
  public final int cellCount;
  public final boolean dense;
  public final boolean veryDense;
  public int count;
  /**
   * Selects which palette bits count. isFrontier needs a cell's bitSets to share a bit with this
   * mask, and isLandEdge needs it to share none.
   */
  public long bitMask;
  /**
   * Set when applyFeature meets a new key after all 64 bits are taken; such cells are marked hard
   * instead.
   */
  public boolean paletteOverflow;
  public boolean dirty;
  public boolean flagged;

  public RouteGrid(
      LatLng start,
      LatLng end,
      BoundingBox projection,
      double tolerance,
      double minRadius,
      double cellSize,
      int cols,
      int rows) {
    this.start = start;
    this.end = end;
    this.projection = projection;
    this.tolerance = tolerance;
    this.minRadius = minRadius;
    this.cellSize = cellSize;
    this.cols = cols;
    this.rows = rows;
    // An int product, so cols * rows must fit in an int for the arrays below to be sized
    // correctly.
    this.cellCount = cols * rows;
    this.valid = new byte[cellCount];
    this.open = new byte[cellCount];
    this.hard = new byte[cellCount];
    this.hazard = new byte[cellCount];
    this.contour = new byte[cellCount];
    this.land = new byte[cellCount];
    this.inner = new byte[cellCount];
    this.goal = new byte[cellCount];
    this.rejected = new byte[cellCount];
    this.seeds = new byte[cellCount];
    this.safe = new byte[cellCount];
    this.depth = new byte[cellCount];
    this.weight = new byte[cellCount];
    this.minCost = new float[cellCount];
    this.bitSets = new long[cellCount];
    this.maxCost = new float[cellCount];
    // Starting the bounds at opposite infinities lets the first recorded value become both bounds
    // through plain comparisons. It also lets describeRoute treat a finite minCost as proof that
    // something was recorded.
    Arrays.fill(minCost, Float.POSITIVE_INFINITY);
    Arrays.fill(maxCost, Float.NEGATIVE_INFINITY);
    BoundingBox bounds = projection;
    originX = bounds.minX;
    originY = bounds.minY;
    // Both flags compare cell size to tolerance: cellSize 100 and tolerance 5 give 20, which is
    // dense but not veryDense. isFrontier, isLandEdge and isCoastal return false unless dense is
    // set, and veryDense lets isLand and isContour skip the inner check.
    dense = cellSize / tolerance > 12.0;
    veryDense = cellSize / tolerance > 60.0;
  }

  /**
   * Follows parent links from goalIndex and counts cells until it reaches a root marked -2. A -1
   * link means the chain never reached a seed, and the length cap stops a cyclic chain; both cases
   * give an empty array. A second pass fills the result from the back, so parents[5] = 3 and
   * parents[3] = -2 give [3, 5].
   */
  public static int[] tracePath(int goalIndex, int[] parents) {
    int cellCount = 1;
    int index = goalIndex;
    for (;
        index >= 0 && parents[index] >= 0 && cellCount <= parents.length;
        index = parents[index]) {
      cellCount++;
    }
    if (index < 0 || parents[index] != -2 || cellCount > parents.length) {
      return new int[0];
    }
    int[] result = new int[cellCount];
    int pathIndex = goalIndex;
    for (int position = result.length - 1; position >= 0; position--) {
      result[position] = pathIndex;
      if (position > 0) {
        pathIndex = parents[pathIndex];
      }
    }
    return result;
  }

  /**
   * Manhattan distance in cells to the middle of bounds, where >>> 1 halves the non-negative sum.
   * For example, left 2, right 8, top 0 and bottom 4 target column 5, row 2.
   */
  public static int heuristic(Bounds bounds, int column, int row) {
    int targetCol = (bounds.left + bounds.right) >>> 1;
    int targetRow = (bounds.top + bounds.bottom) >>> 1;
    return Math.abs(targetCol - column) + Math.abs(targetRow - row);
  }

  /**
   * Moves value down onto the grid line origin + k * size at or below it. With origin 10, value 3
   * and size 4, ceil(7 / 4) = 2 gives 10 - 8 = 2, and value 6 stays 6. A zero or infinite size
   * makes the result non-finite, and value is then returned unchanged.
   */
  public static double snap(double value, double origin, double size) {
    double snapped = origin - Math.ceil((origin - value) / size) * size;
    return RouteUtils.isFiniteNumber(snapped) ? snapped : value;
  }

  /**
   * Rounds to the nearest column and row and clamps both, so a point outside the grid maps to the
   * closest edge cell instead of failing.
   */
  public final int cellIndex(double x, double y) {
    int col = colFor(x);
    int row = nearestRow(y);
    return index(col, row);
  }

  /**
   * Marks each cell whose grid point lies within reach of (x, y), limited to the column and row
   * window in bounds. reach is never below 0.55 cell sizes, so with cellSize 10 a radius of 2
   * still reaches 5.5 units. floor and ceil pick a candidate window first, and the exact distance
   * test then filters it.
   */
  public final void markDisc(
      double x, double y, double radius, Bounds bounds, byte kind, float depthValue) {
    double reach = Math.max(cellSize * 0.55, radius);
    int firstCol =
        Math.max(bounds.left, RouteUtils.clamp((int) Math.floor((x - reach - originX) / cellSize), 0, cols - 1));
    int lastCol =
        Math.min(bounds.right, RouteUtils.clamp((int) Math.ceil((x + reach - originX) / cellSize), 0, cols - 1));
    int firstRow = Math.max(bounds.top, minRow(y - reach));
    int lastRow = Math.min(bounds.bottom, maxRow(y + reach));
    double reachSq = reach * reach;
    for (int row = firstRow; row <= lastRow; row++) {
      int rowBase = row * cols;
      double cellY = rowY(row);
      for (int column = firstCol; column <= lastCol; column++) {
        double cellX = columnX(column);
        double dx = cellX - x;
        double dy = cellY - y;
        // Written as !(d > reachSq) so that a NaN distance counts as inside rather than being
        // skipped.
        if (!(dx * dx + dy * dy > reachSq)) {
          applyFeature(rowBase + column, kind, depthValue);
        }
      }
    }
  }

  /**
   * Ignores lines with fewer than two points or that miss the grid area. Otherwise it samples each
   * segment and marks a disc of radius tolerance + 0.15 * cellSize around every sample. Here
   * tolerance is the parameter, which hides the field of the same name.
   */
  public final void markPolyline(
      Polyline line, double tolerance, Bounds bounds, byte kind, float offset) {
    if (line == null || line.pointCount() < 2 || !line.intersects(projection, tolerance)) {
      return;
    }
    for (int i = 1; i < line.pointCount(); i++) {
      int previous = i - 1;
      double ax = line.xAt(previous);
      double ay = line.yAt(previous);
      double bx = line.xAt(i);
      double by = line.yAt(i);
      double segLength = Math.hypot(bx - ax, by - ay);
      // Spacing is at most max(1, 0.45 * cellSize). A 100-unit segment with cellSize 10 has
      // spacing 4.5, so steps = ceil(22.2) = 23, giving 24 samples including both ends. A
      // zero-length segment still gets one step.
      int steps = Math.max(1, (int) Math.ceil(segLength / Math.max(1.0, cellSize * 0.45)));
      // Sampling both ends marks each shared vertex twice. Repeating applyFeature with the same
      // kind and value leaves the cell as it was, so this only costs time.
      for (int step = 0; step <= steps; step++) {
        double t = step / (double) steps;
        double sx = ax + (bx - ax) * t;
        double sy = ay + (by - ay) * t;
        markDisc(sx, sy, tolerance + cellSize * 0.15, bounds, kind, offset);
      }
    }
  }

  /**
   * Fills cells inside the closed rings in paths, within the bounds window, by passing the
   * tolerance parameter to applyFeature as the value. The modulo on the next index closes each
   * ring back to its first point, and rings with fewer than three points are skipped.
   */
  public final void fillPolygon(
      List paths, List lines, BoundingBox hull, Bounds bounds, byte kind, float tolerance) {
    if (paths == null || paths.isEmpty() || hull == null || hull.isEmpty) {
      return;
    }
    // Scanline fill: collect the edge crossings of every row, then fill between pairs of crossings.
    BoundingBox expandedHull = hull.expanded(0.0);
    BoundingBox gridExtent = projection;
    boolean intersectsGrid = gridExtent.intersects(expandedHull);
    if (!intersectsGrid) {
      return;
    }
    // Row span covering the hull, clipped to bounds. An empty span means no row's grid point can
    // fall inside.
    int firstRow = Math.max(bounds.top, minRow(hull.minY));
    int lastRow = Math.min(bounds.bottom, maxRow(hull.maxY));
    if (lastRow < firstRow) {
      return;
    }
    @SuppressWarnings("unchecked")
    ArrayList[] intersections = new ArrayList[lastRow - firstRow + 1];
    for (Polyline path : (List<Polyline>) paths) {
      if (path == null || path.pointCount() < 3) {
        continue;
      }
      for (int firstIndex = 0; firstIndex < path.pointCount(); firstIndex++) {
        int secondIndex = (firstIndex + 1) % path.pointCount();
        double firstX = path.xAt(firstIndex);
        double firstY = path.yAt(firstIndex);
        double secondX = path.xAt(secondIndex);
        double secondY = path.yAt(secondIndex);
        double deltaY = secondY - firstY;
        // Horizontal edges are skipped, since they would divide by a near-zero deltaY and never
        // cross a row line in the half-open test below.
        if (Math.abs(deltaY) < 1e-6) {
          continue;
        }
        int edgeFirstRow = Math.max(firstRow, minRow(Math.min(firstY, secondY)));
        int edgeLastRow = Math.min(lastRow, maxRow(Math.max(firstY, secondY)));
        for (int row = edgeFirstRow; row <= edgeLastRow; row++) {
          double centerY = rowY(row);
          // Half-open test: an edge counts a row only when the row line lies in [lower y, upper
          // y). A vertex where the boundary passes straight through therefore adds one crossing,
          // which keeps the pairing below aligned.
          if ((firstY <= centerY && centerY < secondY) || (secondY <= centerY && centerY < firstY)) {
            // blend is where the row line falls along the edge. An edge from (0, 0) to (10, 20)
            // meets row y = 5 at blend 0.25, so x = 2.5.
            double blend = (centerY - firstY) / deltaY;
            double intersectionX = (secondX - firstX) * blend + firstX;
            ArrayList bucket = intersections[row - firstRow];
            if (bucket == null) {
              bucket = new ArrayList();
              intersections[row - firstRow] = bucket;
            }
            bucket.add(intersectionX);
          }
        }
      }
    }
    for (int row = 0; row < intersections.length; row++) {
      ArrayList crossings = intersections[row];
      if (crossings == null || crossings.size() < 2) {
        continue;
      }
      // Sorting orders crossings left to right, and filling between crossings 0-1, 2-3 and so on
      // gives even-odd filling. An odd leftover crossing is ignored.
      Collections.sort(crossings);
      int rowBase = (firstRow + row) * cols;
      for (int index = 0; index + 1 < crossings.size(); index += 2) {
        double start = (Double) crossings.get(index);
        double end = (Double) crossings.get(index + 1);
        int firstCol =
            Math.max(
                bounds.left,
                RouteUtils.clamp((int) Math.floor((start - originX) / cellSize), 0, cols - 1));
        int lastCol =
            Math.min(
                bounds.right,
                RouteUtils.clamp((int) Math.ceil((end - originX) / cellSize), 0, cols - 1));
        for (int column = firstCol; column <= lastCol; column++) {
          double cellX = columnX(column);
          // The floor and ceil window can include a column whose point lies just outside the span,
          // so only points within [start, end] are filled.
          if (cellX < start || cellX > end) {
            continue;
          }
          applyFeature(rowBase + column, kind, tolerance);
        }
      }
    }
  }

  /**
   * Projects both points to Mercator, snaps each to its nearest cell, samples the line between
   * them and rejects the 3x3 neighbourhood of every sample. Rejecting a cell also clears its safe
   * and open flags. The two protected indices are never touched. expandDisc selects isAccessible
   * instead of isTraversable as the test a cell must pass to be rejected. Returns whether any cell
   * changed.
   */
  public final boolean markSegment(LatLng a, LatLng b, int protectedStart, int protectedEnd, boolean expandDisc) {
    int fromIndex = cellIndex(GeoUtils.lngToMercatorX(a.lng), GeoUtils.latToMercatorY(a.lat));
    int toIndex = cellIndex(GeoUtils.lngToMercatorX(b.lng), GeoUtils.latToMercatorY(b.lat));
    // Reject the cells along the segment, together with a one-cell halo around each sample.
    int fromCol = fromIndex % cols;
    int fromRow = fromIndex / cols;
    int toCol = toIndex % cols;
    int toRow = toIndex / cols;
    byte[] allowed = open;
    byte[] candidates = safe;
    byte[] rejections = rejected;
    // When both points fall in one cell, only that cell is considered, with no halo.
    if (fromIndex == toIndex) {
      if (fromIndex == protectedStart
          || fromIndex == protectedEnd
          || (expandDisc ? !isAccessible(fromIndex) : !isTraversable(fromIndex))) {
        return false;
      }
      rejections[fromIndex] = 1;
      candidates[fromIndex] = 0;
      allowed[fromIndex] = 0;
      return true;
    }
    int deltaCol = toCol - fromCol;
    int deltaRow = toRow - fromRow;
    // Uses two samples per cell of the longer axis and runs from 1 to steps - 1, so the endpoint
    // cells are reached only through a neighbour's halo. From (2, 3) to (6, 4) the span is 4 and
    // steps is 8, giving seven interior samples.
    int steps = Math.max(1, Math.max(Math.abs(deltaCol), Math.abs(deltaRow)) * 2);
    boolean markedAny = false;
    for (int step = 1; step < steps; step++) {
      double ratio = step / (double)steps;
      int centerCol = RouteUtils.clamp((int) Math.round(fromCol + deltaCol * ratio), 0, cols - 1);
      int centerRow = RouteUtils.clamp((int) Math.round(fromRow + deltaRow * ratio), 0, rows - 1);
      for (int rowOffset = -1; rowOffset <= 1; rowOffset++) {
        for (int colOffset = -1; colOffset <= 1; colOffset++) {
          int column = centerCol + colOffset;
          int row = centerRow + rowOffset;
          if (column < 0 || row < 0 || column >= cols || row >= rows) {
            continue;
          }
          int index = index(column, row);
          if (index == protectedStart
              || index == protectedEnd
              || (expandDisc ? !isAccessible(index) : !isTraversable(index))) {
            continue;
          }
          rejections[index] = 1;
          candidates[index] = 0;
          allowed[index] = 0;
          markedAny = true;
        }
      }
    }
    return markedAny;
  }

  /**
   * Rejects each cell listed in the route's source array and clears its inner flag. Indices
   * outside the grid and cells that are safe, goal or already rejected are skipped. Returns true
   * only if some cell was newly rejected, and an empty array returns false at once.
   */
  public final boolean markRoute(ByteStreamReader route) {
    int[] cellsAlongRoute = (int[]) route.source;
    if (cellsAlongRoute.length == 0) {
      return false;
    }
    boolean markedAny = false;
    for (int index : cellsAlongRoute) {
      if (index < 0
          || index >= cellCount
          || isSafe(index)
          || goal[index] != 0
          || rejected[index] != 0) {
        continue;
      }
      markedAny = true;
      rejected[index] = 1;
      inner[index] = 0;
    }
    return markedAny;
  }

  /**
   * A cell that is not safe passes with no further check. A safe cell passes only if it carries a
   * weight or its depth is below 4.
   */
  public final boolean isPassable(int index) {
    if (!isSafe(index)) {
      return true;
    }
    return weight[index] != 0 || (depth[index] & 0xff) < 4;
  }

  public final double columnX(int column) {
    return originX + column * cellSize;
  }

  public final double rowY(int row) {
    return originY + row * cellSize;
  }

  /**
   * minRow floors and maxRow ceils, so together they enclose a y value. With originY 0 and
   * cellSize 10, y = 23 gives minRow 2 and maxRow 3, while nearestRow gives 2. All three clamp
   * into the grid.
   */
  public final int minRow(double y) {
    return RouteUtils.clamp((int) Math.floor((y - originY) / cellSize), 0, rows - 1);
  }

  public final int maxRow(double y) {
    return RouteUtils.clamp((int) Math.ceil((y - originY) / cellSize), 0, rows - 1);
  }

  /**
   * Rounds to the nearest column, unlike the floor and ceil used for scan windows, and then clamps
   * into 0..cols - 1.
   */
  public final int colFor(double x) {
    int column = (int) Math.round((x - originX) / cellSize);
    int clamped = RouteUtils.clamp(column, 0, cols - 1);
    return clamped;
  }

  public final int nearestRow(double y) { return RouteUtils.clamp((int) Math.round((y - originY) / cellSize), 0, rows - 1); }

  /**
   * Lowers a cell's depth and pushes the cell only when proposedDepth is strictly below the stored
   * depth; otherwise nothing changes and stackCount is returned as given. The stored value is at
   * most 255, so any non-negative depth that passes the test fits the byte without wrapping. The
   * caller must size stack for every push.
   */
  public final int relaxDepth(int[] stack, int stackCount, int index, int proposedDepth) {
    byte[] depths = this.depth;
    int existingDepth = depths[index] & 0xff;
    boolean improved = proposedDepth >= existingDepth;
    if (improved) return stackCount;
    depths[index] = (byte)proposedDepth;
    stack[stackCount++] = index;
    return stackCount;
  }

  /**
   * Greedy line-of-sight thinning. From each kept cell it tries targets from the far end of the
   * path back toward the anchor and keeps the first one the straight line can reach, falling back
   * to the next cell. The first and last cells are always kept, and paths of two cells or fewer
   * are returned as given.
   */
  public final int[] smoothPath(int[] path) {
    if (path.length <= 2) {
      return path;
    }
    // Cumulative path length along the grid path, scaled by the cell size.
    double[] cumulative = new double[path.length];
    // cumulative[i] is the grid length up to path[i]: an orthogonal step adds cellSize and a
    // diagonal step about 1.414 * cellSize.
    for (int i = 1; i < path.length; i++) {
      int previous = path[i - 1];
      int current = path[i];
      int previousCol = previous % cols;
      int previousRow = previous / cols;
      int currentCol = current % cols;
      int currentRow = current / cols;
      double stepMeters = Math.hypot(currentCol - previousCol, currentRow - previousRow) * cellSize;
      cumulative[i] = cumulative[i - 1] + stepMeters;
    }

    int[] compact = new int[path.length];
    int kept = 0;
    compact[kept++] = path[0];
    int anchor = 0;
    while (anchor < path.length - 1) {
      int bestTarget = anchor + 1;
      for (int target = path.length - 1; target > anchor + 1; target--) {
        int previous = path[anchor];
        int candidate = path[target];
        double dx = (candidate % cols - previous % cols) * cellSize;
        double dy = (candidate / cols - previous / cols) * cellSize;
        double straight = Math.hypot(dx, dy);
        // RouteUtils.isLargeGap decides strict from the walked length, the straight length and the
        // tolerance field. When strict is set, every sampled and corner cell must be safe rather
        // than merely traversable.
        boolean strict =
            RouteUtils.isLargeGap(cumulative[target] - cumulative[anchor], straight, tolerance);
        boolean visible = true;
        int fromCol = path[anchor] % cols;
        int fromRow = path[anchor] / cols;
        int toCol = path[target] % cols;
        int toRow = path[target] / cols;
        int dc = toCol - fromCol;
        int dr = toRow - fromRow;
        int spanCells = Math.max(Math.abs(dc), Math.abs(dr));
        int sampleSteps = spanCells * 2;
        // Anchor and target share a cell, as with a repeated index, so that one cell alone
        // decides.
        if (sampleSteps == 0) {
          visible = strict ? isSafe(path[anchor]) : isTraversable(path[anchor]);
        }
        int lastCol = fromCol;
        int lastRow = fromRow;
        // Samples run from t = 0 to t = 1 inclusive, two per cell of the longer axis. Consecutive
        // samples therefore move at most one cell on each axis, which the corner check below
        // relies on.
        for (int sample = 0; visible && sampleSteps > 0 && sample <= sampleSteps; sample++) {
          double t = sample / (double) sampleSteps;
          int sampleCol = RouteUtils.clamp((int) Math.round(fromCol + dc * t), 0, cols - 1);
          int sampleRow = RouteUtils.clamp((int) Math.round(fromRow + dr * t), 0, rows - 1);
          int sampleIndex = index(sampleCol, sampleRow);
          boolean passes = strict ? isSafe(sampleIndex) : isTraversable(sampleIndex);
          if (!passes) {
            visible = false;
            break;
          }
          int anchorDepth = Math.min(4, depth[index(sampleCol, sampleRow)] & 0xff);
          // Maps the sample's fraction onto the path between anchor and target: anchor 0, target 6
          // and t = 0.5 compare against path[3]. A sampled cell fails if it carries more weight
          // than that path cell or, outside strict mode, if its depth (capped at 4) is shallower.
          int targetOffset = (int) Math.round((target - anchor) * t);
          int pathDepth = Math.min(4, depth[path[anchor + targetOffset]] & 0xff);
          int anchorWeight = weight[index(sampleCol, sampleRow)] & 0xff;
          int targetWeight = weight[path[anchor + targetOffset]] & 0xff;
          if ((!strict && anchorDepth < pathDepth) || anchorWeight > targetWeight) {
            visible = false;
            break;
          }
          // A diagonal step needs both orthogonal corner cells to pass as well.
          if (sampleCol != lastCol && sampleRow != lastRow) {
            int firstCorner = index(sampleCol, lastRow);
            int secondCorner = index(lastCol, sampleRow);
            boolean cornersClear =
                (strict ? isSafe(firstCorner) : isTraversable(firstCorner))
                    && (strict ? isSafe(secondCorner) : isTraversable(secondCorner));
            if (!cornersClear) {
              visible = false;
              break;
            }
          }
          lastCol = sampleCol;
          lastRow = sampleRow;
        }
        if (visible) {
          bestTarget = target;
          break;
        }
      }
      // If no farther target was visible, bestTarget is still anchor + 1, so each pass advances
      // and the loop ends.
      compact[kept++] = path[bestTarget];
      anchor = bestTarget;
    }
    return Arrays.copyOf(compact, kept);
  }

  /**
   * No range check: a column outside 0..cols - 1 silently lands in a neighbouring row.
   */
  public final int index(int column, int row) {
    return row * cols + column;
  }

  /**
   * Records one feature on one cell according to kind. Kinds 5, 6, 1 and 7 set hard, and 5 also
   * sets contour, 6 land and 7 hazard. Kind 8 raises weight to at least 16. Kind 2 widens
   * minCost..maxCost to include value, kind 4 only lowers minCost, and kind 3 assigns value a
   * palette bit. Any other kind changes nothing.
   */
  public final void applyFeature(int index, byte kind, float value) {
    if (kind == 5) {
      contour[index] = 1;
      hard[index] = 1;
    } else if (kind == 6) {
      land[index] = 1;
      hard[index] = 1;
    } else if (kind == 1) {
      hard[index] = 1;
    } else if (kind == 7) {
      hazard[index] = 1;
      hard[index] = 1;
    } else if (kind == 8) {
      if ((weight[index] & 0xff) < 16) {
        weight[index] = 16;
      }
    } else if (kind == 2) {
      if (value < minCost[index]) {
        minCost[index] = value;
      }
      if (value > maxCost[index]) {
        maxCost[index] = value;
      }
    } else if (kind == 3) {
      // Keys round value to hundredths, so 2.5 and 2.504 both give key 250 and share a bit. The
      // first 64 distinct keys get bits 0 to 63. After that, a new key sets paletteOverflow and
      // the cell is marked hard, because no bit is left for it.
      Long key = Math.round(value * 100.0);
      Integer bit = (Integer) bitIndex.get(key);
      long mask = 0L;
      if (bit != null) {
        mask = 1L << bit;
      } else if (bitIndex.size() >= 64) {
        paletteOverflow = true;
      } else {
        bit = bitIndex.size();
        bitIndex.put(key, bit);
        mask = 1L << bit;
      }
      if (mask == 0L) {
        hard[index] = 1;
      } else {
        bitSets[index] |= mask;
      }
    } else if (kind == 4) {
      if (value < minCost[index]) {
        minCost[index] = value;
      }
    }
  }

  /**
   * A* over each cell's eight neighbours, using cellCost for step costs and the octile distance to
   * goalIndex as the estimate. cellCost never returns less than its step scale, so that estimate
   * never exceeds the remaining cost. Each relaxation also tries linking the neighbour straight to
   * the current cell's parent. Returns the cells from a seed to goalIndex, or an empty array when
   * the goal is unreachable, the start is not traversable or checker reports a change.
   */
  public final int[] findPath(
      int startIndex,
      int goalIndex,
      double targetX,
      double targetY,
      boolean multiSource,
      RouteChangeChecker checker) {
    // distances hold costs in cell units. parents use -1 for unreached cells and -2 for seeds,
    // which tracePath needs to find where a chain starts.
    float[] distances = new float[cellCount];
    float[] scores = new float[cellCount];
    int[] parents = new int[cellCount];
    byte[] closed = new byte[cellCount];
    Arrays.fill(distances, Float.POSITIVE_INFINITY);
    Arrays.fill(scores, Float.POSITIVE_INFINITY);
    Arrays.fill(parents, -1);

    // The heap is built over scores, so each score is written before queue.update is called for
    // that cell.
    IndexedHeap queue = new IndexedHeap(cellCount, scores, 0);

    if (multiSource) {
      // Multi-source mode first finds the safe cell nearest (targetX, targetY). With no safe cell
      // the minimum stays infinite, and the search returns empty.
      double bestDistanceSq = Double.POSITIVE_INFINITY;
      for (int index = 0; index < cellCount; index++) {
        if (!isSafe(index)) {
          continue;
        }
        int column = index % cols;
        int row = index / cols;
        double cellDx = columnX(column) - targetX;
        double cellDy = rowY(row) - targetY;
        bestDistanceSq = Math.min(bestDistanceSq, cellDx * cellDx + cellDy * cellDy);
      }
      if (!RouteUtils.isFiniteNumber(bestDistanceSq)) {
        return new int[0];
      }
      // Seed every safe cell within the nearest safe distance plus a margin.
      double startDistance = Math.sqrt(bestDistanceSq);
      // For example, minRadius 30, cellSize 10 and a nearest safe cell 45 away give a seed radius
      // of 30 + 45 = 75. Each seed starts at its distance to the point in cell units, so nearer
      // seeds are favoured.
      double seedRadius = Math.max(minRadius, cellSize * 2.0) + startDistance;
      double seedRadiusSq = seedRadius * seedRadius;
      for (int index = 0; index < cellCount; index++) {
        if (!isSafe(index)) {
          continue;
        }
        int column = index % cols;
        int row = index / cols;
        double cellDx = columnX(column) - targetX;
        double cellDy = rowY(row) - targetY;
        double distanceSq = cellDx * cellDx + cellDy * cellDy;
        if (!(distanceSq > seedRadiusSq)) {
          distances[index] = (float)(Math.sqrt(distanceSq) / cellSize);
          scores[index] = distances[index] + octileDistance(index, goalIndex);
          parents[index] = -2;
          queue.update(index);
        }
      }
    } else {
      if (!isTraversable(startIndex)) {
        return new int[0];
      }
      distances[startIndex] = 0.0F;
      scores[startIndex] = octileDistance(startIndex, goalIndex);
      parents[startIndex] = -2;
      queue.update(startIndex);
    }

    int iteration = 0;
    while (queue.size != 0) {
      // The change check runs on the first pop and every 2048 pops after it, abandoning the search
      // with an empty result once checker reports a change.
      if ((iteration & 2047) == 0 && checker.isChanged()) {
        return new int[0];
      }
      iteration++;
      int current = queue.pop();
      // The goal is tested before the closed check, so the search returns the first time the goal
      // is popped.
      if (current == goalIndex) {
        return tracePath(goalIndex, parents);
      }
      // A cell already expanded is skipped if it leaves the queue again.
      if (closed[current] != 0) {
        continue;
      }
      closed[current] = 1;
      int currentColumn = current % cols;
      int currentRow = current / cols;

      for (int dy = -1; dy <= 1; dy++) {
        for (int dx = -1; dx <= 1; dx++) {
          if (dx == 0 && dy == 0) {
            continue;
          }
          int neighborColumn = currentColumn + dx;
          int neighborRow = currentRow + dy;
          if (neighborColumn < 0 || neighborRow < 0 || neighborColumn >= cols || neighborRow >= rows) {
            continue;
          }
          int neighbor = index(neighborColumn, neighborRow);
          if (!isTraversable(neighbor) || closed[neighbor] != 0) {
            continue;
          }

          boolean diagonal = dx != 0 && dy != 0;
          // Diagonal moves may not cut a corner: both orthogonal cells must be traversable, unless
          // the current cell and the neighbour are both goal cells.
          if (diagonal
              && !(goal[current] != 0 && goal[neighbor] != 0)
              && (!isTraversable(index(neighborColumn, currentRow))
                  || !isTraversable(index(currentColumn, neighborRow)))) {
            continue;
          }
          // 1.4142135 approximates the square root of 2, the length of a diagonal step in cell
          // units.
          float stepCost = cellCost(neighbor, diagonal ? 1.4142135F : 1.0F);
          float candidate = distances[current] + stepCost;
          int parent = current;

          // Try linking the neighbour straight to the current cell's parent along a grid line.
          int parentIndex = parents[current];
          if (parentIndex >= 0) {
            int parentColumn = parentIndex % cols;
            int parentRow = parentIndex / cols;
            int deltaColumn = neighborColumn - parentColumn;
            int deltaRow = neighborRow - parentRow;
            int absColumn = Math.abs(deltaColumn);
            int absRow = Math.abs(deltaRow);
            int stepColumn = Integer.compare(deltaColumn, 0);
            int stepRow = Integer.compare(deltaRow, 0);
            int columnIndex = 0;
            int rowIndex = 0;
            float shortcutCost = 0.0F;
            boolean shortcutValid = isTraversable(parentIndex) && isTraversable(neighbor);
            // Walks from the parent toward the neighbour one cell at a time. lhs and rhs compare
            // absRow * (2i + 1) with absColumn * (2j + 1) to decide whether the line next crosses
            // a column border or a row border, and equal values mean it passes through a corner.
            // From (0, 0) to (2, 1): 1 < 2 steps a column to (1, 0), 3 > 2 steps a row to (1, 1),
            // and 3 < 6 steps a column to (2, 1).
            while (shortcutValid && (columnIndex < absColumn || rowIndex < absRow)) {
              long lhs = (long) absRow * (columnIndex * 2 + 1);
              long rhs = (long) absColumn * (rowIndex * 2 + 1);
              int nextColumn;
              int nextRow;
              // Through a corner the walk steps diagonally, which needs both side cells
              // traversable unless the cells it joins are both goal cells.
              if (lhs == rhs) {
                nextColumn = parentColumn + stepColumn;
                nextRow = parentRow + stepRow;
                int corner = index(nextColumn, nextRow);
                boolean canCrossTouchingCorner =
                    (goal[index(parentColumn, parentRow)] != 0 && goal[corner] != 0)
                        || (isTraversable(index(nextColumn, parentRow))
                            && isTraversable(index(parentColumn, nextRow)));
                if (!canCrossTouchingCorner) {
                  shortcutValid = false;
                  break;
                }
                columnIndex++;
                rowIndex++;
              } else if (lhs < rhs) {
                columnIndex++;
                nextColumn = parentColumn + stepColumn;
                nextRow = parentRow;
              } else {
                rowIndex++;
                nextColumn = parentColumn;
                nextRow = parentRow + stepRow;
              }
              if (nextColumn < 0
                  || nextRow < 0
                  || nextColumn >= cols
                  || nextRow >= rows
                  || !isTraversable(index(nextColumn, nextRow))) {
                shortcutValid = false;
                break;
              }
              boolean diagonalShortcut = nextColumn != parentColumn && nextRow != parentRow;
              shortcutCost += cellCost(index(nextColumn, nextRow), diagonalShortcut ? 1.4142135F : 1.0F);
              parentColumn = nextColumn;
              parentRow = nextRow;
            }
            // The summed cost ends with the neighbour itself, so it replaces the ordinary
            // candidate only when it is cheaper by more than 1e-5.
            if (shortcutValid && Float.isFinite(shortcutCost)) {
              float shortcut = distances[parentIndex] + shortcutCost;
              if (shortcut + 1e-5F < candidate) {
                candidate = shortcut;
                parent = parentIndex;
              }
            }
          }

          // Gains under 1e-5 are ignored, so float rounding noise never re-queues a cell.
          if (candidate + 1e-5F >= distances[neighbor]) {
            continue;
          }
          distances[neighbor] = candidate;
          scores[neighbor] = candidate + octileDistance(neighbor, goalIndex);
          parents[neighbor] = parent;
          queue.update(neighbor);
        }
      }
    }

    return new int[0];
  }

  /**
   * Marks an open cell safe and pushes it. The safe flag doubles as the visited mark, so a cell
   * already safe is never pushed again. The caller's stack must have room for every open cell.
   */
  public final int addCandidate(int stackCount, int index, int[] stack) {
    if (open[index] != 0 && safe[index] == 0) {
      safe[index] = 1;
      stack[stackCount++] = index;
    }
    return stackCount;
  }

  /**
   * Diagonal moves for the shorter axis plus straight moves for the rest: dx 3 and dy 1 give 1.414
   * + 2 = 3.414.
   */
  public final float octileDistance(int a, int b) {
    int ac = a % cols;
    int ar = a / cols;
    int bc = b % cols;
    int br = b / cols;
    int dx = Math.abs(ac - bc);
    int dy = Math.abs(ar - br);
    return Math.min(dx, dy) * 1.4142135F + (Math.max(dx, dy) - Math.min(dx, dy));
  }

  /**
   * Cost of entering a cell. Goal cells cost the bare step. Other cells scale the step when
   * shallow, add penalties for land, contour and land-edge cells, and then add the cell's weight.
   */
  public final float cellCost(int index, float stepScale) {
    if (goal[index] != 0) {
      return stepScale;
    }
    int cellDepth = depth[index] & 0xff;
    float cost = stepScale;
    // A depth below 4 multiplies the step by 1 + 0.08 * (4 - depth)^2, so depth 1 gives 1.72 and
    // depth 0 gives 2.28.
    if (cellDepth < 4) {
      int shallowness = 4 - cellDepth;
      cost *= shallowness * shallowness * 0.08F + 1.0F;
    }
    // The land penalty is a factor times tolerance / cellSize, never below 20. With tolerance 5
    // and cellSize 50, an inner cell gets max(20, 80 * 0.1) = 20, while a non-inner cell with the
    // contour flag gets 10000 * 0.1 = 1000.
    if (isLand(index)) {
      cost +=
          (float)
              Math.max(
                  20.0,
                  (inner[index] != 0
                          ? Math.max(80.0, cellSize / tolerance)
                          : contour[index] != 0 ? 10000.0 : Math.max(100.0, cellSize / tolerance))
                      * tolerance
                      / cellSize);
    }
    // isLand and isContour never both hold for one cell: isFrontier needs the contour and land
    // flags clear, while isCoastal needs one of them set. A cell therefore pays at most one of
    // these two penalties.
    if (isContour(index)) {
      cost +=
          (float)
              Math.max(10.0, (inner[index] != 0 ? 80.0 : 2500.0) * tolerance / cellSize);
    }
    boolean leavingLandEdgeToWater =
        isLandEdge(index) && rejected[index] == 0 && inner[index] != 0;
    if (leavingLandEdgeToWater) {
      cost += (float)Math.max(10.0, 80.0 * tolerance / cellSize);
    }
    // weight is added unscaled, so the 16 set by applyFeature adds 16 per entry whether the step
    // is diagonal or not.
    return cost + (weight[index] & 0xff);
  }

  /**
   * Flood fill from index over safe cells, using eight-way moves that may not cut corners. The
   * result marks each reached cell with 1 and is all zero when index itself is not safe.
   */
  public final byte[] regionOf(int index) {
    // A full-size queue cannot overflow, since every cell is queued at most once.
    int[] queue = new int[cellCount];
    byte[] region = new byte[cellCount];
    if (!isSafe(index)) {
      return region;
    }
    int tail = 0;
    region[index] = 1;
    queue[tail++] = index;
    for (int head = 0; head < tail; head++) {
      int current = queue[head];
      int column = current % cols;
      int row = current / cols;
      for (int dy = -1; dy <= 1; dy++) {
        for (int dx = -1; dx <= 1; dx++) {
          if (dx == 0 && dy == 0) { continue; }
          int nextColumn = column + dx;
          int nextRow = row + dy;
          boolean insideGrid = nextColumn >= 0 && nextRow >= 0 && nextColumn < cols && nextRow < rows;
          if (!insideGrid) { continue; }
          int next = index(nextColumn, nextRow);
          if (region[next] == 0 && isSafe(next)) {
            boolean diagonal = dx != 0 && dy != 0;
            boolean blockedCorner = diagonal && (!isSafe(index(nextColumn, row)) || !isSafe(index(column, nextRow)));
            if (!blockedCorner) {
              region[next] = 1;
              queue[tail++] = next;
            }
          }
        }
      }
    }
    return region;
  }

  /**
   * Steps from index in the (dx, dy) direction for up to maxSteps cells and reports whether it
   * reaches a safe cell. On the way it may cross only coastal, frontier or land-edge cells, and it
   * stops at the grid edge or at any other cell.
   */
  public final boolean probe(int index, int dx, int dy, int maxSteps) {
    int column = index % cols;
    int row = index / cols;
    for (int step = 1; step <= maxSteps; step++) {
      int nextColumn = column + dx * step;
      int nextRow = row + dy * step;
      boolean outsideGrid = nextColumn < 0 || nextRow < 0 || nextColumn >= cols || nextRow >= rows;
      if (outsideGrid) { break; }
      int nextIndex = index(nextColumn, nextRow);
      if (isSafe(nextIndex)) { return true; }
      boolean onRouteEdge = isCoastal(nextIndex) || isFrontier(nextIndex) || isLandEdge(nextIndex);
      if (!onRouteEdge) { break; }
    }
    return false;
  }

  /**
   * Finds the first run of path cells after path[0] that are rejected or neither safe nor goal,
   * then widens it outward to the nearest safe-corridor cell on each side. Returns those two cells
   * and the cells strictly between them. Returns null if the path has fewer than 3 cells, no run
   * starts before the last cell, the run reaches the end, or either side has no corridor cell.
   */
  public final ByteStreamReader findBridge(int[] path) {
    if (path.length < 3) {
      return null;
    }
    int firstBlocked = 1;
    while (firstBlocked + 1 < path.length && isSeedable(path[firstBlocked])) {
      firstBlocked++;
    }
    if (firstBlocked + 1 >= path.length) {
      return null;
    }
    int lastBlocked = firstBlocked;
    while (lastBlocked < path.length && !isSeedable(path[lastBlocked])) {
      lastBlocked++;
    }
    if (lastBlocked >= path.length) {
      return null;
    }
    int before = firstBlocked - 1;
    // With cells 0 to 2 seedable, 3 and 4 blocked and 5 to 7 seedable, the run is 3..4 and
    // lastBlocked is 5. before then moves back from 2 and after forward from 5 until each lands on
    // a corridor cell, stopping at path[0] or the last cell.
    while (before > 0 && !isSafeCorridor(path[before])) {
      before--;
    }
    int after = lastBlocked;
    while (after + 1 < path.length && !isSafeCorridor(path[after])) {
      after++;
    }
    if (!isSafeCorridor(path[before]) || !isSafeCorridor(path[after])) {
      return null;
    }
    // copyOfRange excludes both ends, so the span holds only the cells between the two corridor
    // cells.
    int[] blockedSpan = Arrays.copyOfRange(path, before + 1, after);
    return new ByteStreamReader(path[before], path[after], blockedSpan);
  }

  /**
   * Cuts a way between two points by rejecting cells, returning as soon as one approach changes
   * something. With expandDisc it first rejects accessible cells that are not safe, goal or
   * already rejected in a square around each endpoint cell. Otherwise, or if that changed nothing,
   * it uses markSegment, requiring accessible cells first and traversable ones second.
   */
  public final boolean canConnect(LatLng from, LatLng to, int protectedStart, int protectedEnd, boolean expandDisc) {
    if (expandDisc) {
      int fromIndex = cellIndex(GeoUtils.lngToMercatorX(from.lng), GeoUtils.latToMercatorY(from.lat));
      int toIndex = cellIndex(GeoUtils.lngToMercatorX(to.lng), GeoUtils.latToMercatorY(to.lat));
      // Square half-width in cells, clamped to 2..5: tolerance 5 and cellSize 100 give ceil(9) =
      // 9, which clamps to 5 and yields an 11 by 11 square.
      int radiusCells = RouteUtils.clamp((int)Math.ceil((tolerance * 2.0 * 90.0) / cellSize), 2, 5);
      // Reject accessible, non-safe cells in a square around each endpoint.
      boolean opened = false;
      int[] endpoints =
          fromIndex == toIndex ? new int[] {fromIndex} : new int[] {fromIndex, toIndex};
      for (int index : endpoints) {
        int column = index % cols;
        int row = index / cols;
        for (int dy = -radiusCells; dy <= radiusCells; dy++) {
          for (int dx = -radiusCells; dx <= radiusCells; dx++) {
            int nextColumn = column + dx;
            int nextRow = row + dy;
            if (nextColumn < 0 || nextRow < 0 || nextColumn >= cols || nextRow >= rows) continue;
            int nextIndex = index(nextColumn, nextRow);
            if (nextIndex == protectedStart
                || nextIndex == protectedEnd
                || isSafe(nextIndex)
                || goal[nextIndex] != 0
                || rejected[nextIndex] != 0
                || !isAccessible(nextIndex)) continue;
            opened = true;
            rejected[nextIndex] = 1;
            inner[nextIndex] = 0;
            open[nextIndex] = 0;
          }
        }
      }
      if (opened) return true;
    }
    if (markSegment(from, to, protectedStart, protectedEnd, true)) {
      return true;
    }
    return markSegment(from, to, protectedStart, protectedEnd, false);
  }

  /**
   * Converts the cell's grid point through the inverse Mercator functions; LatLng takes latitude
   * first.
   */
  public final LatLng cellToLatLng(int index) {
    int column = index % cols;
    int row = index / cols;
    double x = columnX(column);
    double y = rowY(row);
    return new LatLng(GeoUtils.mercatorYToLat(y), GeoUtils.xToLng(x));
  }

  /**
   * isSafe, isSafeCorridor, isSeedable and isTraversable all check the range first and return
   * false for indices outside the grid.
   */
  public final boolean isSafe(int index) {
    return index >= 0 && index < cellCount && safe[index] != 0;
  }

  /**
   * A corridor cell is a goal cell or a safe cell with depth at least 3, and it is never rejected.
   */
  public final boolean isSafeCorridor(int index) {
    return index >= 0
        && index < cellCount
        && rejected[index] == 0
        && (goal[index] != 0 || (safe[index] != 0 && (depth[index] & 0xff) >= 3));
  }

  public final boolean isSeedable(int index) {
    return index >= 0
        && index < cellCount
        && rejected[index] == 0
        && (safe[index] != 0 || goal[index] != 0);
  }

  /**
   * Rejection overrides everything: a rejected cell is never traversable, even if it is a goal or
   * safe cell.
   */
  public final boolean isTraversable(int index) {
    return index >= 0
        && index < cellCount
        && rejected[index] == 0
        && (goal[index] != 0 || safe[index] != 0 || isAccessible(index));
  }

  /**
   * No range check here. isTraversable checks the range before calling this, and the other callers
   * build indices from in-grid columns and rows. A goal cell is accessible even when rejected.
   */
  public final boolean isAccessible(int index) {
    return goal[index] != 0
        || isLand(index)
        || isContour(index)
        || (isLandEdge(index) && rejected[index] == 0 && inner[index] != 0);
  }

  /**
   * margin = min(2, max(1, min(cols, rows) / 4)), so a 3-row grid gives 1 and a 20 by 20 grid
   * gives 2. The same margin rule recurs in the predicates below.
   */
  public final boolean isInterior(int index) {
    if (index < 0 || index >= cellCount || valid[index] == 0 || hazard[index] != 0 || rejected[index] != 0) {
      return false;
    }
    // Keep a small margin, scaled to the grid size, away from the grid edges.
    int margin = Math.min(2, Math.max(1, Math.min(cols, rows) / 4));
    int column = index % cols;
    int row = index / cols;
    return row >= margin && column >= margin && row < rows - margin && column < cols - margin;
  }

  public final boolean isFrontier(int index) {
    // A frontier cell is valid in a dense grid, has none of hard, contour, land or hazard, carries
    // a palette bit selected by bitMask, has a cost range at or above threshold (within 1e-6) and
    // lies inside the edge margin.
    if (!dense || index < 0 || index >= cellCount || valid[index] == 0 || hard[index] != 0 || contour[index] != 0 || land[index] != 0 || hazard[index] != 0) {
      return false;
    }
    if (!(bitMask != 0L && (bitMask & bitSets[index]) != 0L && RouteUtils.isFiniteNumber(threshold))) {
      return false;
    }
    // An unrecorded maxCost of negative infinity counts as below threshold. Only cells whose kind
    // 2 values reach threshold can qualify.
    boolean observedBelowThreshold = minCost[index] + 1e-6 < threshold || (maxCost[index] + 1e-6) < threshold;
    if (observedBelowThreshold) {
      return false;
    }
    int margin = Math.min(2, Math.max(1, Math.min(cols, rows) / 4));
    int column = index % cols;
    int row = index / cols;
    return row >= margin
        && column >= margin
        && row < rows - margin
        && column < cols - margin;
  }

  /**
   * Both isContour and isLand add the same two conditions to isFrontier and isCoastal
   * respectively: the cell is not rejected, and either veryDense holds or the cell is inner.
   */
  public final boolean isContour(int index) { return isFrontier(index) && rejected[index] == 0 && (veryDense || inner[index] != 0); }
  /**
   * A land-edge cell is hard but has none of the contour, land or hazard flags, carries no bit
   * selected by bitMask and has both cost bounds at or above threshold. As with isFrontier, an
   * unrecorded maxCost rules the cell out once threshold is finite.
   */
  public final boolean isLandEdge(int index) {
    if (!dense || index < 0 || index >= cellCount || valid[index] == 0 || hard[index] == 0 || hazard[index] != 0 || contour[index] != 0 || land[index] != 0) return false;
    boolean belowThreshold = minCost[index] + 1e-6 < threshold;
    if (belowThreshold) return false;
    boolean hasSelectedBit = bitMask != 0L && (bitMask & bitSets[index]) != 0L;
    if (hasSelectedBit) return false;
    boolean observedWaterAsWellAsLand = maxCost[index] + 1e-6 < threshold;
    if (observedWaterAsWellAsLand) return false;
    int margin = Math.min(2, Math.max(1, Math.min(cols, rows) / 4));
    int column = index % cols;
    int row = index / cols;
    return row >= margin && column >= margin && row < rows - margin && column < cols - margin;
  }

  public final boolean isLand(int index) { return isCoastal(index) && rejected[index] == 0 && (veryDense || inner[index] != 0); }
  /**
   * A coastal cell has the contour or land flag, no hazard and a minCost not below threshold. It
   * places no condition on maxCost or on palette bits.
   */
  public final boolean isCoastal(int index) {
    if (!dense || index < 0 || index >= cellCount || valid[index] == 0 || !(contour[index] != 0 || land[index] != 0) || hazard[index] != 0 || minCost[index] + 1e-6 < threshold) return false;
    int x = index % cols;
    int y = index / cols;
    int m = Math.min(2, Math.max(1, Math.min(cols, rows) / 4));
    return y >= m && x >= m && y < rows - m && x < cols - m;
  }

  /**
   * Counts over the 3x3 block centred on index, the centre cell included, so each count can reach
   * 9. Cells on the grid edge have fewer neighbours to count.
   */
  public final String describeCell(int index) {
    if (index < 0 || index >= cellCount) {
      return "outside";
    }
    int column = index % cols;
    int row = index / cols;
    int safeCells = 0;
    int landCells = 0;
    int contourCells = 0;
    int traversableCells = 0;
    for (int dy = -1; dy <= 1; dy++) {
      for (int dx = -1; dx <= 1; dx++) {
        int neighborColumn = column + dx;
        int neighborRow = row + dy;
        if (neighborColumn < 0 || neighborRow < 0 || neighborColumn >= cols || neighborRow >= rows) {
          continue;
        }
        int neighbor = index(neighborColumn, neighborRow);
        if (isSafe(neighbor)) {
          safeCells++;
        }
        if (isLand(neighbor)) {
          landCells++;
        }
        if (isContour(neighbor)) {
          contourCells++;
        }
        if (isTraversable(neighbor)) {
          traversableCells++;
        }
      }
    }
    return "safe:"
        + safeCells
        + ",land:"
        + landCells
        + ",contour:"
        + contourCells
        + ",traversable:"
        + traversableCells;
  }

  /**
   * Rejected cells are left out of this count and of countInner.
   */
  public final int countGoals() {
    int nextIndex = 0;
    for (int index = 0; index < cellCount; index++) {
      if (goal[index] != 0 && rejected[index] == 0) nextIndex++;
    }
    return nextIndex;
  }

  public final int countInner() {
    int nextIndex = 0;
    for (int index = 0; index < cellCount; index++) {
      if (inner[index] != 0 && rejected[index] == 0)  nextIndex++;
    }
    return nextIndex;
  }

  /**
   * Builds a diagnostic line with grid-wide mask counts. When both start and end are safe, it also
   * runs a breadth-first search over traversable cells from start and records how many cells it
   * dequeued and which one came nearest to end. coarseCandidates reports the isLand count,
   * contourCandidates the isContour count, and depth the cells with a finite minCost or any
   * palette bit.
   */
  public final String describeRoute(int start, int end) {
    int openCells = 0;
    int safeCells = 0;
    int hardCells = 0;
    int contours = 0;
    int coastalCells = 0;
    int rejectedCells = 0;
    int view = 0;
    int seedCells = 0;
    for (int index = 0; index < cellCount; index++) {
      if (open[index] != 0) {
        openCells++;
      }
      if (safe[index] != 0) {
        safeCells++;
      }
      if (hard[index] != 0) {
        hardCells++;
      }
      if (isLand(index)) {
        contours++;
      }
      if (isContour(index)) {
        coastalCells++;
      }
      if (rejected[index] != 0) {
        rejectedCells++;
      }
      if (RouteUtils.isFiniteNumber(minCost[index]) || bitSets[index] != 0L) {
        view++;
      }
      if (seeds[index] != 0) {
        seedCells++;
      }
    }
    // If either endpoint is not safe, only the counts and the two endpoint flags are reported, and
    // no search is run.
    if (!isSafe(start) || !isSafe(end)) {
      return "maskCounts=open:"
          + openCells
          + ",safe:"
          + safeCells
          + ",hard:"
          + hardCells
          + ",coarseCandidates:"
          + contours
          + ",contourCandidates:"
          + coastalCells
          + ",rejected:"
          + rejectedCells
          + ",depth:"
          + view
          + ",seeds:"
          + seedCells
          + " endpoints="
          + Boolean.toString(isSafe(start))
          + "/"
          + Boolean.toString(isSafe(end));
    }
    byte[] visited = new byte[cellCount];
    int[] queue = new int[cellCount];
    int tail = 0;
    int reachable = 0;
    int closestNode = start;
    // Columns and rows are held as long, so the squared distances cannot overflow on large grids.
    long endColumn = end % cols;
    long endRow = end / cols;
    long startColumn = start % cols;
    long startRow = start / cols;
    long closestDx = startColumn - endColumn;
    long closestDy = startRow - endRow;
    long bestDistance = closestDx * closestDx + closestDy * closestDy;
    visited[start] = 1;
    queue[tail++] = start;
    for (int head = 0; head < tail; head++) {
      int current = queue[head];
      // reachable counts cells as they are dequeued. The search stops once end is dequeued, so the
      // figure then covers only the cells taken before it.
      reachable++;
      long nodeColumn = current % cols;
      long nodeRow = current / cols;
      long dx = nodeColumn - endColumn;
      long dy = nodeRow - endRow;
      long distance = dx * dx + dy * dy;
      if (distance < bestDistance) {
        closestNode = current;
        bestDistance = distance;
      }
      if (current == end) {
        closestNode = current;
        bestDistance = 0L;
        break;
      }
      int column = current % cols;
      int row = current / cols;
      for (int dyOffset = -1; dyOffset <= 1; dyOffset++) {
        for (int dxOffset = -1; dxOffset <= 1; dxOffset++) {
          if (dxOffset == 0 && dyOffset == 0) {
            continue;
          }
          int nextColumn = column + dxOffset;
          int nextRow = row + dyOffset;
          if (nextColumn < 0 || nextRow < 0 || nextColumn >= cols || nextRow >= rows) {
            continue;
          }
          int next = index(nextColumn, nextRow);
          if (visited[next] != 0 || !isTraversable(next)) {
            continue;
          }
          // Same corner rule as findPath, but with no goal exception.
          if (dxOffset != 0 && dyOffset != 0 && (!isTraversable(index(nextColumn, row)) || !isTraversable(index(column, nextRow)))) {
            continue;
          }
          visited[next] = 1;
          queue[tail++] = next;
        }
      }
    }
    // reachable is shown against the safe count plus the isLand count. gap is the remaining cell
    // distance times cellSize / tolerance, and closest is the latitude and longitude of the
    // nearest cell's grid point.
    return String.format(
        Locale.US,
        "maskCounts=open:%d,safe:%d,hard:%d,coarseCandidates:%d,contourCandidates:%d,rejected:%d,depth:%d,seeds:%d reachable:%d/%d gap=%.1fm closest=%.6f,%.6f",
        openCells,
        safeCells,
        hardCells,
        contours,
        coastalCells,
        rejectedCells,
        view,
        seedCells,
        reachable,
        safeCells + contours,
        Math.sqrt(bestDistance) * cellSize / tolerance,
        GeoUtils.mercatorYToLat(rowY(closestNode / cols)),
        GeoUtils.xToLng(columnX(closestNode % cols)));
  }
}
