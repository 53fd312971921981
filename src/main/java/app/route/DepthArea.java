/*
 * A polygon area of one depth, built from outer rings and holes. The constructor precomputes
 * bounds as the union of the ring bounds. isValid demands non-empty bounds, at least one ring and
 * a finite, non-negative depth.
 */
package app.route;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DepthArea {
  public final double depth;
  public final List<Polyline> rings;
  public final List holes;
  public final String name;
  public final BoundingBox bounds;

  public DepthArea(
      double depth,
      ArrayList rings,
      ArrayList holes,
      String name) {
    this.depth = depth;
    this.rings = Chart.copyList(rings);
    this.holes = Chart.copyList(holes);
    this.name = name == null ? "" : name;
    BoundingBox total = new BoundingBox();
    // Null rings and rings with empty bounds are skipped, and holes never affect the bounds. The
    // first usable ring's bounds object is reused as is, and later rings widen it into a new box.
    for (Iterator it = this.rings.iterator(); it.hasNext(); ) {
      Polyline ring = (Polyline) it.next();
      if (ring == null || ring.bounds.isEmpty) {
        continue;
      }
      if (total.isEmpty) {
        total = ring.bounds;
      } else {
        total = new BoundingBox(
                Math.min(total.minX, ring.bounds.minX),
                Math.min(total.minY, ring.bounds.minY),
                Math.max(total.maxX, ring.bounds.maxX),
                Math.max(total.maxY, ring.bounds.maxY));
      }
    }
    this.bounds = total;
  }

  public final boolean isValid() {
    return !bounds.isEmpty
        && !rings.isEmpty()
        && depth >= 0.0D
        && BoundingBox.isFinite(depth);
  }
}
