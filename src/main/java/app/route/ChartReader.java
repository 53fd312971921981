/*
 * A three-slot holder whose meaning depends on the constructor. It can be a little-endian byte
 * cursor over a byte array, a grid index of area polygons keyed by 2048-unit cells, or a looked-up
 * object paired with a label and a number. Chart builds the index form and uses cellIndex and
 * containsPoint to test hazard positions against areas. The read methods work only on the
 * byte-array form.
 */
package app.route;

import app.actions.Helpers;
import app.actions.TrackFileFilter;
import app.chart.cache.CacheSource;
import app.chart.cache.GridInfo;
import app.chart.cache.LookupResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ChartReader {
  public final Object data;
  /**
   * The read offset for the byte cursor, the count of indexed areas for the index, or a number
   * clamped to at least zero for the lookup forms.
   */
  public int position;
  public final Object source;

  public ChartReader(TrackFileFilter data, TrackFileFilter source) {
    this.data = data;
    this.source = source;
  }

  // Index of the 2048-unit grid cell containing the coordinate.
  public static int cellIndex(double value) {
    // Floor rounds negative values downward: 2047 gives 0, 2048 gives 1 and -1 gives -1.
    return (int)
        Math.floor(value / 2048.0D);
  }

  // Even-odd point-in-polygon test; points within 1 unit of an edge count as inside.
  public static boolean containsPoint(ZoneSegment area, double x, double y) {
    // A bounding-box miss returns false before any edge work.
    if (area == null || !area.bounds.contains(x, y)) {
      return false;
    }
    boolean inside = false;
    // All rings toggle the same flag, so a point inside an inner ring counts as outside.
    for (Iterator it = area.segments.iterator(); it.hasNext(); ) {
      Polyline ring = (Polyline) it.next();
      if (ring == null || ring.pointCount() < 3) {
        continue;
      }
      for (int i = 0, j = ring.pointCount() - 1; i < ring.pointCount(); j = i, ++i) {
        // Here (xi, yi) is the previous vertex j, and (xj, yj) is the current vertex i.
        double xi = ring.xAt(j);
        double yi = ring.yAt(j);
        double xj = ring.xAt(i);
        double yj = ring.yAt(i);
        double dx = xj - xi;
        double dy = yj - yi;
        double lengthSq = dx * dx + dy * dy;
        if (lengthSq <= 0.0D) {
          if (Math.hypot(x - xi, y - yi) <= 1.0D) {
            return true;
          }
        } else {
          // t is the projection of the point onto the edge, and a value from 0 to 1 puts the foot
          // on the segment. For the square (0,0)-(10,10), point (10.5, 5) is 0.5 from the right
          // edge, so the method returns true.
          double t = ((x - xi) * dx + (y - yi) * dy) / lengthSq;
          if (t >= 0.0D
              && t <= 1.0D
              && Math.hypot(x - (xi + t * dx), y - (yi + t * dy)) <= 1.0D) {
            return true;
          }
        }
        // Counts crossings of a ray toward increasing x. The straddle test guarantees that yj
        // differs from yi, so the division is defined.
        if ((yi > y) != (yj > y)
            && x < xi + (xj - xi) * (y - yi) / (yj - yi)) {
          inside = !inside;
        }
      }
    }
    return inside;
  }

  // Little-endian 16-bit value.
  public int readShort() {
    // Java evaluates operands left to right, so the first byte read becomes the low byte.
    return readUnsignedByte() | readUnsignedByte() << 8;
  }

  // Little-endian 32-bit value.
  public int readInt() {
    // The fourth byte lands in the sign bit, so values of 0x80000000 and above come out negative.
    return readUnsignedByte()
        | readUnsignedByte() << 8
        | readUnsignedByte() << 16
        | readUnsignedByte() << 24;
  }

  public int readUnsignedByte() {
    // Only the byte-array constructor makes these casts succeed. Reading past the end throws, with
    // the source label in the message.
    if (position >= ((byte[]) data).length) {
      throw new IllegalStateException(Helpers.appendTwo(new StringBuilder(), (String) source, " read past stream"));
    }
    return ((byte[]) data)[(position++)] & 0xFF;
  }

  public ChartReader(int lookupStatus, String out, String in) {
    this.data = out;
    this.source = in;
    this.position = lookupStatus;
  }

  public ChartReader(byte[] data) {
    this.data = data;
    this.position = 0;
    this.source = "PC CHART header";
  }

  // Builds a spatial index of the areas: data maps cell keys to area lists,
  // source holds areas too large to index.
  public ChartReader(ArrayList areas) {
    this.data = new HashMap();
    this.source = new ArrayList();
    if (areas == null) {
      return;
    }
    for (Iterator it = areas.iterator(); it.hasNext(); ) {
      ZoneSegment area = (ZoneSegment) it.next();
      if (area == null || !area.isNavigable()) {
        continue;
      }
      // Counts every navigable area, whether indexed by cell or listed in source; Chart reads zero
      // as no areas.
      this.position += 1;
      BoundingBox bounds = area.bounds;
      int minX = cellIndex(bounds.minX);
      int maxX = cellIndex(bounds.maxX);
      int minY = cellIndex(bounds.minY);
      int maxY = cellIndex(bounds.maxY);
      // Computed in long so that wide bounds cannot overflow int.
      long cells = ((long) (maxX - minX + 1)) * ((long) (maxY - minY + 1));
      // Large areas go to the source list instead. Bounds from 0 to 200000 on both axes reach cell
      // 97, giving 98 × 98 = 9604 cells.
      if (cells > 4096L) {
        ((ArrayList) this.source).add(area);
        continue;
      }
      for (int y = minY; y <= maxY; y += 1) {
        for (int x = minX; x <= maxX; x += 1) {
          // The y value is masked so that a negative y does not spill into the x half of the key.
          long key = (((long) x) << 32) | ((long) y & 0xFFFFFFFFL);
          ArrayList bucket = (ArrayList) ((HashMap) data).get(key);
          if (bucket == null) {
            bucket = new ArrayList();
            ((HashMap) data).put(key, bucket);
          }
          bucket.add(area);
        }
      }
    }
  }

  public ChartReader(CacheSource tile, String kind, int epochSeconds) {
    this.data = tile;
    this.source = kind;
    this.position = Math.max(0, epochSeconds);
  }

  public ChartReader(LookupResult status, String source, int position) {
    this.data = status;
    this.source = source;
    this.position = Math.max(0, position);
  }

  public ChartReader(GridInfo grid, String source, int position) {
    this.data = grid;
    this.source = source;
    this.position = Math.max(0, position);
  }
}
