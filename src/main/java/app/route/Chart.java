/*
 * Holds the decoded content of one chart: depth areas, contours, soundings, point hazards, line
 * barriers, coverage extents and decode problems. It also keeps a first error message and a
 * blocker count, which together decide isReady. Charts are filled through the add methods, on a
 * Chart from the no-argument constructor or mutableCopy, and each add method turns an invalid item
 * into a recorded error. The copy constructor rebuilds every list through copyList and drops
 * non-mark hazards inside navigable areas, using the ChartReader grid index. isCovered tests a
 * rectangle against the union of coverage extents.
 */
package app.route;

import app.actions.SortComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class Chart {
  /**
   * Starts as an empty box. describe and isReady dereference it, so it must stay non-null.
   */
  public BoundingBox bounds;
  public final List<ZoneSegment> areas;
  public final List<DepthArea> depthAreas;
  public final List<Contour> contours;
  public final List<Sample> samples;
  public final List<Hazard2> hazards;
  public final List<Clearance> barriers;
  public final List<Extent> coverage;
  /**
   * Distinct non-empty reasons, kept in insertion order by addDecodeBlocker.
   */
  public final List<String> decodeBlockers;
  /**
   * An empty string means no error; setError keeps only the first message.
   */
  public String error;
  public String source;
  /**
   * Any value above zero makes isReady false. The copy constructor clamps negative values to zero.
   */
  public int blockerCount;

  /**
   * A shallow copy: the element objects are shared, and every list goes through copyList, so an
   * empty source list becomes the shared empty list.
   */
  public Chart(Chart other) {
    this.bounds = other.bounds;
    areas = copyList(other.areas);
    depthAreas = copyList(other.depthAreas);
    contours = copyList(other.contours);
    samples = copyList(other.samples);
    // The source chart's areas decide which hazards are dropped.
    hazards = filterAreaPositionHazards(other.areas, other.hazards);
    barriers = copyList(other.barriers);
    coverage = copyList(other.coverage);
    decodeBlockers = copyList(other.decodeBlockers);
    this.error = (other.error == null ? "" : other.error);
    this.source = (other.source == null ? "" : other.source);
    this.blockerCount = Math.max(0, other.blockerCount);
  }

  /**
   * Writes only nonzero counts, paired with values by index, so counts must be at least as long as
   * values. For values ROCK, WRECK, PILE and counts 2, 0, 1 the result is [ROCK=2,PILE=1].
   */
  public static String formatEnumCounts(Enum[] values, int[] counts) {
    StringBuilder out = new StringBuilder(64);
    out.append('[');
    for (int i = 0; i < values.length; ++i) {
      if (counts[i] != 0) {
        // A length above 1 means an entry already follows the bracket, so commas appear only
        // between written entries.
        if (out.length() > 1) {
          out.append(',');
        }
        out.append(values[i].name()).append('=').append(counts[i]);
      }
    }
    return out.append(']').toString();
  }

  /**
   * Null or empty input yields Collections.emptyList(), which rejects additions.
   */
  public static List copyList(List source) {
    return (List)
        ((source == null || source.isEmpty() ? Collections.emptyList() : TextUtils2.unmodifiableCopy(source)));
  }

  // Drops hazards lying inside an area polygon, except buoys and beacons.
  private static List filterAreaPositionHazards(List areaSource, List hazardSource) {
    if (hazardSource == null || hazardSource.isEmpty()) {
      return Collections.emptyList();
    }
    // areaSource is copied into an ArrayList. Null builds an empty index, and position then
    // counts zero areas.
    ChartReader selected = new ChartReader(areaSource == null ? null : new ArrayList(areaSource));
    // No navigable area was indexed, so no hazard can be hidden and the list is copied unchanged.
    if (selected.position == 0) {
      return copyList(hazardSource);
    } else {
      List out = new ArrayList(hazardSource.size());
      for (Iterator it = hazardSource.iterator(); it.hasNext(); ) {
        Hazard2 hazard = (Hazard2) it.next();
        // Null entries are left out of the result.
        if (hazard == null) {
          continue;
        }
        boolean insideArea = false;
        // Areas spanning too many grid cells are kept in a plain list.
        for (ZoneSegment area : (List<ZoneSegment>) selected.source) {
          if (ChartReader.containsPoint(area, hazard.x, hazard.y)) {
            insideArea = true;
            break;
          }
        }
        if (!insideArea) {
          // The key is built as in the ChartReader index, with cell x in the high 32 bits and cell
          // y masked into the low 32. The & binds tighter than the ^, and the low bits of the
          // shifted x are zero, so the ^ acts as OR.
          List cell =
              (List)
                  ((HashMap) selected.data)
                      .get(
                          (long) ChartReader.cellIndex(hazard.x) << 32
                              ^ ChartReader.cellIndex(hazard.y) & 0xffffffffL);
          // Only the cell holding the hazard point is searched, because each indexed area is
          // listed in every cell its bounds touch.
          if (cell != null) {
            for (ZoneSegment area : (List<ZoneSegment>) cell) {
              if (!ChartReader.containsPoint(area, hazard.x, hazard.y)) {
                continue;
              }
              insideArea = true;
              break;
            }
          }
        }
        if (!insideArea
            || hazard.type == HazardType.BUOY
            || hazard.type == HazardType.BEACON) {
          out.add(hazard);
        }
      }
      return copyList(out);
    }
  }

  /**
   * Empty-string keys are counted under "-". Keys must be mutually comparable for the TreeMap.
   */
  public static void increment(TreeMap values, Object key) {
    Object effectiveKey = key;
    if (effectiveKey instanceof String && ((String) effectiveKey).length() == 0) {
      effectiveKey = "-";
    }
    Integer existing = (Integer) values.get(effectiveKey);
    values.put(effectiveKey, existing == null ? Integer.valueOf(1) : Integer.valueOf(1 + existing.intValue()));
  }

  /**
   * Entries appear in key order, and everything after the 24th collapses into ",...". For example,
   * 30 entries print 24 pairs followed by ",...]".
   */
  public static String formatCounts(TreeMap values) {
    StringBuilder out = new StringBuilder(128);
    out.append('[');
    int shown = 0;
    for (Iterator it = values.entrySet().iterator(); it.hasNext(); ++shown) {
      Map.Entry entry = (Map.Entry) it.next();
      if (shown >= 24) {
        out.append(",...");
        break;
      }
      if (shown > 0) {
        out.append(',');
      }
      out.append(entry.getKey()).append('=').append(entry.getValue());
    }
    return out.append(']').toString();
  }

  /**
   * Null items are ignored silently. A non-null item that fails its validity check is dropped and
   * records the first error. Every add method below follows the same pattern.
   */
  public void addArea(ZoneSegment a) {
    if (a != null && a.isNavigable()) {
      areas.add(a);
    } else if (a != null) {
      setError("Карта содержит некорректный полигон опасности");
    }
  }

  public void addBarrier(Clearance c) {
    if (c != null && c.isValid()) {
      barriers.add(c);
    } else if (c != null) {
      setError("Карта содержит некорректный линейный барьер");
    }
  }

  public void addCoverage(Extent e) {
    // Coverage is accepted only with positive width and height, as Extent.empty encodes.
    if (e != null && !e.empty) {
      coverage.add(e);
    } else if (e != null) {
      setError("Карта содержит некорректную область покрытия");
    }
  }

  public void addDepthArea(DepthArea a) {
    if (a != null && a.isValid()) {
      depthAreas.add(a);
    } else if (a != null) {
      setError("Карта содержит некорректную область глубины");
    }
  }

  public void addContour(Contour c) {
    if (c != null && c.isValid()) {
      contours.add(c);
    } else if (c != null) {
      setError("Карта содержит некорректную изобату");
    }
  }

  public void addSample(Sample s) {
    if (s != null && s.isValid()) {
      samples.add(s);
    } else if (s != null) {
      setError("Карта содержит некорректный промер глубины");
    }
  }

  public void addHazard(Hazard2 h) {
    if (h != null && h.isValid()) {
      hazards.add(h);
    } else if (h != null) {
      setError("Карта содержит некорректную точечную опасность");
    }
  }

  public void addDecodeBlocker(String reason) {
    // A linear scan keeps the reasons unique; null and empty reasons are ignored.
    if (reason != null && reason.length() > 0 && !decodeBlockers.contains(reason)) {
      decodeBlockers.add(reason);
    }
  }

  /**
   * Returns the distinct finite non-negative depths from contours and depth areas, ascending in
   * TreeSet order. For example, contour values 5 and 10 with area depths 5 and 2 give 2, 5, 10.
   * Samples are not included.
   */
  public double[] collectDepths() {
    TreeSet out = new TreeSet();
    for (Iterator it = contours.iterator(); it.hasNext(); ) {
      Contour c = (Contour) it.next();
      if (c != null && c.value >= 0.0D && !Double.isNaN(c.value) && !Double.isInfinite(c.value)) {
        out.add(Double.valueOf(c.value));
      }
    }
    for (Iterator it = depthAreas.iterator(); it.hasNext(); ) {
      DepthArea a = (DepthArea) it.next();
      if (a != null && a.depth >= 0.0D && !Double.isNaN(a.depth) && !Double.isInfinite(a.depth)) {
        out.add(Double.valueOf(a.depth));
      }
    }
    double[] values = new double[out.size()];
    int i = 0;
    // The update clause does the unboxing copy, so the loop body is empty.
    for (Iterator it = out.iterator(); it.hasNext(); values[(i++)] = ((Double) it.next()).doubleValue()) {}
    return values;
  }

  /**
   * The first message wins; later calls and null messages leave the error unchanged. This requires
   * error to be non-null.
   */
  public void setError(String message) {
    if (error.length() == 0 && message != null) {
      error = message;
    }
  }

  /**
   * True only when the rectangle spanned by the two corners lies inside the union of the coverage
   * extents, edges included. Non-finite corners or an empty coverage list give false.
   */
  public boolean isCovered(double x1, double y1, double x2, double y2) {
    double minX = Math.min(x1, x2);
    double minY = Math.min(y1, y2);
    double maxX = Math.max(x1, x2);
    double maxY = Math.max(y1, y2);
    if (!BoundingBox.isFinite(minX)
        || !BoundingBox.isFinite(minY)
        || !BoundingBox.isFinite(maxX)
        || !BoundingBox.isFinite(maxY)
        || maxX < minX
        || maxY < minY
        || coverage.isEmpty()) {
      return false;
    }
    // Fast path: a single extent that contains the whole rectangle.
    for (Iterator it = coverage.iterator(); it.hasNext(); ) {
      Extent c = (Extent) it.next();
      if (c != null
          && !c.empty
          && c.minX <= minX
          && c.maxX >= maxX
          && c.minY <= minY
          && c.maxY >= maxY) {
        return true;
      }
    }
    // With only one extent, and that extent failing the fast path, the rectangle cannot be
    // covered.
    if (coverage.size() == 1) {
      return false;
    }
    // Split the x range at every coverage edge and check each strip vertically.
    List xs = new ArrayList();
    // No extent edge lies strictly inside a strip between consecutive cuts, so an extent covering
    // a strip's midpoint covers the whole strip width. For example, box x 0..10 with full-height
    // extents x 0..6 and 4..10 gives cuts 0, 4, 6, 10 and midpoints 2, 5, 8, all covered.
    xs.add(Double.valueOf(minX));
    xs.add(Double.valueOf(maxX));
    for (Iterator it = coverage.iterator(); it.hasNext(); ) {
      Extent c = (Extent) it.next();
      if (c == null
          || c.empty
          || c.maxX < minX
          || c.minX > maxX
          || c.maxY < minY
          || c.minY > maxY) {
        continue;
      }
      xs.add(Double.valueOf(Math.max(minX, c.minX)));
      xs.add(Double.valueOf(Math.min(maxX, c.maxX)));
    }
    Collections.sort(xs);
    List cuts = new ArrayList();
    // NaN marks that no cut has been taken yet. Cuts closer than 1e-7 are merged into one.
    double previous = (0.0D / 0.0D);
    for (Iterator it = xs.iterator(); it.hasNext(); ) {
      double value = ((Double) it.next()).doubleValue();
      if (Double.isNaN(previous) || Math.abs(value - previous) > 1.0E-007D) {
        cuts.add(Double.valueOf(value));
        previous = value;
      }
    }
    for (int i = 0; i + 1 < cuts.size(); ++i) {
      double sampleX =
          (((Double) cuts.get(i)).doubleValue()
                  + ((Double) cuts.get(i + 1)).doubleValue())
              * 0.5D;
      if (!coversSpan(sampleX, minY, maxY)) {
        return false;
      }
    }
    // The outer edges are checked separately because the midpoints never land on them.
    return coversSpan(minX, minY, maxY) && coversSpan(maxX, minY, maxY);
  }

  /**
   * True when the extents whose closed x range contains x join, with no gap wider than 1e-7, into
   * one run from minY to maxY. With minY 0 and maxY 10, extents 0..4 and 4..10 move the cursor to
   * 4 and then 10, and the method succeeds. Extents 0..4 and 5..10 fail at the gap.
   */
  public boolean coversSpan(double x, double minY, double maxY) {
    List local = new ArrayList();
    for (Iterator it = coverage.iterator(); it.hasNext(); ) {
      Extent c = (Extent) it.next();
      if (c == null || c.empty || x < c.minX || x > c.maxX || c.maxY < minY || c.minY > maxY) {
        continue;
      }
      local.add(c);
    }
    if (local.isEmpty()) {
      return false;
    }
    // The sweep below is correct only if this comparator orders the extents by ascending minY.
    Collections.sort(local, new SortComparator(6));
    double cursor = minY;
    for (Iterator it = local.iterator(); it.hasNext(); ) {
      Extent c = (Extent) it.next();
      if (c.minY > cursor + 1.0E-007D) {
        return false;
      }
      cursor = Math.max(cursor, c.maxY);
      if (cursor >= maxY) {
        return true;
      }
    }
    return cursor >= maxY;
  }

  /**
   * An empty error or source prints as "-". bounds must be non-null.
   */
  public String describe() {
    return String.format(
        Locale.US,
        "ready=%b bounds=%s areas=%d depthAreas=%d contours=%d samples=%d hazards=%d barriers=%d coverage=%d decodeBlockers=%d blocker=%s source=%s",
        new Object[] {
          Boolean.valueOf(isReady()),
          bounds.format(),
          Integer.valueOf(areas.size()),
          Integer.valueOf(depthAreas.size()),
          Integer.valueOf(contours.size()),
          Integer.valueOf(samples.size()),
          Integer.valueOf(hazards.size()),
          Integer.valueOf(barriers.size()),
          Integer.valueOf(coverage.size()),
          Integer.valueOf(blockerCount),
          error.length() == 0 ? "-" : error,
          source.length() == 0 ? "-" : source
        });
  }

  /**
   * Ready requires no error, no blockers, non-empty bounds and at least one coverage extent.
   */
  public boolean isReady() {
    return error.length() == 0
        && blockerCount == 0
        && !bounds.isEmpty
        && !coverage.isEmpty();
  }

  /**
   * A chart that failed to load: the message is its error, the detail its source, and it counts
   * one blocker, so it is never taken for an empty stretch of sea.
   */
  public static Chart failure(BoundingBox area, String message, String detail) {
    Chart chart = new Chart();
    chart.bounds = area;
    chart.setError(message);
    chart.source = detail == null ? "" : detail;
    // Even with a null message, which leaves error empty, this count keeps isReady false.
    chart.blockerCount = 1;
    // The copy constructor turns the still-empty lists into shared empty lists.
    return new Chart(chart);
  }

  /** Copy whose lists accept the add methods. */
  public static Chart mutableCopy(Chart other) {
    // The lists get shallow copies, so the items are shared with other, but later adds do not
    // reach other's lists.
    Chart chart = new Chart();
    chart.bounds = other.bounds;
    chart.areas.addAll(other.areas);
    chart.depthAreas.addAll(other.depthAreas);
    chart.contours.addAll(other.contours);
    chart.samples.addAll(other.samples);
    chart.hazards.addAll(other.hazards);
    chart.barriers.addAll(other.barriers);
    chart.coverage.addAll(other.coverage);
    chart.decodeBlockers.addAll(other.decodeBlockers);
    chart.error = other.error;
    chart.source = other.source;
    chart.blockerCount = other.blockerCount;
    return chart;
  }

  /**
   * The strings start empty rather than null, because setError, describe and isReady call length
   * on them.
   */
  public Chart() {
    bounds = new BoundingBox();
    areas = new ArrayList();
    depthAreas = new ArrayList();
    contours = new ArrayList();
    samples = new ArrayList();
    hazards = new ArrayList();
    barriers = new ArrayList();
    coverage = new ArrayList();
    decodeBlockers = new ArrayList();
    error = "";
    source = "";
  }
}
