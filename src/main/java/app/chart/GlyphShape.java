/*
 * Turns a shape description into an immutable value with ready-to-draw Android Paths. The
 * constructor first clamps and normalizes the plain values. It then copies the contours into
 * unmodifiable lists and derives one Boolean per contour and the fill polygons. Last, it builds a
 * single even-odd fill Path and a stroke Path from Span points, reading start as x and end as y.
 * hasFill, hasStroke and hasGrid read fields set earlier in the constructor, so those assignments
 * must stay ahead of the path-building steps. When no fill contours are given, contours flagged
 * true are still filled but are left out of the stroke.
 */
package app.chart;

import android.graphics.Path;

import app.actions.Helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class GlyphShape {
    public final int colorArgb;
    public final int strokeArgb;
    public final Path strokePath;
    public final int[] gridValues;
    public final String key;
    public final int gridWidth;
    public final int gridHeight;
    public final int gridDepth;
    public final int strokeWidth;
    public final int dashWidth;
    public final int lineCap;
    public final int lineJoin;
    public final int miterLimit;
    public final boolean closed;
    public final int fillRule;
    public final int shapeType;
    public final int offsetX;
    public final int offsetY;
    public final int opacity;
    public final boolean visible;
    public final boolean filled;
    public final boolean stroked;
    public final boolean smooth;
    public final boolean hasPath;
    public final int tileX;
    public final int tileY;
    public final int pathMode;
    public final String label;
    public final List contours;
    public final List contourFlags;
    public final List fillContours;
    public final List fillPaths;


    public GlyphShape(int colorArgb,
               int[] gridValues,
               int gridHeight,
               int gridDepth,
               int strokeArgb,
               int gridWidth,
               List contours,
               List contourFlags,
               List fillContours,
               String label,
               int strokeWidth,
               int dashWidth,
               String key,
               int lineCap,
               boolean closed,
               int fillRule,
               int shapeType,
               int offsetX,
               int offsetY,
               int opacity,
               int lineJoin,
               int miterLimit,
               boolean visible,
               boolean filled,
               boolean stroked,
               int pathMode,
               boolean smooth,
               boolean hasPath,
               int tileX,
               int tileY) {
        this.colorArgb = colorArgb;
        this.strokeArgb = strokeArgb;
        this.gridWidth = Math.max(0, gridWidth);
        this.gridHeight = Math.max(0, gridHeight);
        this.gridDepth = Math.max(0, gridDepth);
        this.strokeWidth = Math.max(0, strokeWidth);
        this.dashWidth = Math.max(0, dashWidth);
        this.lineCap = lineCap;
        this.lineJoin = lineJoin;
        // A negative miter limit becomes -1; any other value keeps its low 16 bits, so 70000 is
        // stored as 4464.
        this.miterLimit = miterLimit < 0 ? -1 : (miterLimit & 0xFFFF);
        this.closed = closed;
        this.fillRule = fillRule;
        this.shapeType = shapeType;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.opacity = opacity;
        this.visible = visible;
        this.filled = filled;
        this.stroked = stroked;
        this.smooth = smooth;
        // hasPath can only be true when smooth is also true.
        this.hasPath = smooth && hasPath;
        this.tileX = tileX;
        this.tileY = tileY;
        // Only modes 1, 2 and 3 are kept; any other value, such as 5 or -1, becomes 0.
        this.pathMode = (pathMode == 1 || pathMode == 2 || pathMode == 3) ? pathMode : 0;
        this.key = key == null ? "" : key;
        // The grid is kept only when its length equals height times depth, for example six values
        // for a 2 by 3 grid. Otherwise an empty array is stored, while gridHeight and gridDepth
        // keep their clamped values.
        if (gridValues == null || this.gridHeight <= 0 || this.gridDepth <= 0 || gridValues.length != this.gridHeight * this.gridDepth) {
            this.gridValues = new int[0];
        } else {
            this.gridValues = gridValues;
        }
        int gridHash = Arrays.hashCode(this.gridValues);
        // The label starts as height "x" depth "|" grid hash. An invalid 2 by 3 grid hashes its
        // empty array to 1, giving "2x3|1", which is passed to Helpers.appendTwo with "|" and the
        // caller's label.
        this.label = Helpers.appendTwo(new StringBuilder().append(this.gridHeight).append("x").append(this.gridDepth).append("|").append(gridHash), "|", label);
        List copy;
        // Null contours inside the list become empty lists. The outer list is unmodifiable, but
        // the inner contour lists are stored as given.
        if (contours == null || contours.isEmpty()) {
            copy = Collections.emptyList();
        } else {
            ArrayList copyList = new ArrayList(contours.size());
            Iterator iterator = contours.iterator();
            while (iterator.hasNext()) {
                List contour = (List) iterator.next();
                copyList.add(contour == null ? Collections.<Span>emptyList() : contour);
            }
            copy = Collections.unmodifiableList(copyList);
        }


        this.contours = copy;
        List flags;
        // Each contour gets one flag, true only where contourFlags holds Boolean.TRUE at the same
        // index. Null, missing or other entries give false, so three contours with flags [true]
        // give [true, false, false].
        int size = this.contours.size();
        if (size <= 0) {
            flags = Collections.emptyList();
        } else {
            ArrayList flagsList = new ArrayList(size);
            for(int i = 0; i < size; ++i) {
                flagsList.add(contourFlags != null && i < contourFlags.size() && Boolean.TRUE.equals(contourFlags.get(i)));
            }
            flags = Collections.unmodifiableList(flagsList);
        }


        this.contourFlags = flags;
        // Keep only non-empty rings of non-empty polygons; fall back to one polygon per contour.
        List polygonsCopy;
        if (fillContours == null || fillContours.isEmpty()) {
            polygonsCopy = splitContours(this.contours);
        } else {
            ArrayList polygons = new ArrayList(fillContours.size());
            for (List polygon : (List<List>) fillContours) {
                if (polygon == null || polygon.isEmpty()) continue;
                ArrayList rings = new ArrayList(polygon.size());
                for (List ring : (List<List>) polygon) {
                    if (ring != null && !ring.isEmpty()) {
                        rings.add(ring);
                    }
                }
                if (!rings.isEmpty()) {
                    polygons.add(Collections.unmodifiableList(rings));
                }
            }
            // If every given polygon was dropped as empty, fall back to one polygon per contour,
            // as when no fill contours are given.
            polygonsCopy = polygons.isEmpty() ? splitContours(this.contours) : Collections.unmodifiableList(polygons);
        }
        this.fillContours = polygonsCopy;
        List paths = Collections.emptyList();
        final List fillContoursLocal = this.fillContours;
        // No fill Path is built unless hasFill() holds, which needs at least one contour and
        // either a visible fill alpha or a valid grid.
        if (!hasFill() || fillContoursLocal == null || fillContoursLocal.isEmpty()) {
            fillPaths = paths;
        } else {
            // All polygons share one Path with even-odd filling, so where rings overlap, such as a
            // hole inside an outline, the overlap stays unfilled.
            final Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            boolean has = false;
            for (List polygon : (List<List>) fillContoursLocal) {
                if (polygon == null || polygon.isEmpty()) continue;
                boolean started = false;
                boolean next = false;
                int lastX = 0;
                int lastY = 0;
                // The rings of one polygon are joined into a single subpath. Only the polygon's
                // first point gets moveTo, and the first point of each later ring is reached by
                // lineTo from the previous ring's last point.
                for (List ring : (List<List>) polygon) {
                    if (ring == null || ring.isEmpty()) continue;
                    for (Span span : (List<Span>) ring) {
                        if (span == null) continue;
                        final int spanX = span.start;
                        final int spanY = span.end;
                        if (!started) {
                            path.moveTo((float) spanX, (float) spanY);
                            started = true;
                        } else if (spanX != lastX || spanY != lastY) {
                            path.lineTo((float) spanX, (float) spanY);
                            next = true;
                        }

                        lastX = spanX;
                        lastY = spanY;
                    }
                }

                // A polygon is closed and counted only if at least one lineTo was added. A polygon
                // with a single distinct point leaves only a moveTo in the Path.
                if (next) {
                    path.close();
                    has = true;
                }
            }

            // The result is a one-element list when any polygon was closed, and empty otherwise.
            if (has) {
                fillPaths = Collections.singletonList(path);
            } else {
                fillPaths = Collections.emptyList();
            }
        }

        final Path bezierPath;
        // hasStroke needs a non-zero stroke alpha, gridWidth above zero and at least one contour;
        // otherwise strokePath stays null.
        if (hasStroke()) {
            final List contoursLocal = this.contours;
            final List contourFlagsLocal = this.contourFlags;
            if (contoursLocal == null || contoursLocal.isEmpty()) {
                bezierPath = null;
            } else {
                final Path bezierPontents = new Path();
                bezierPontents.setFillType(Path.FillType.EVEN_ODD);
                boolean first = false;
                for(int i = 0; i < contoursLocal.size(); ++i) {
                    // Contours flagged true are not stroked, and a contour with fewer than two
                    // entries cannot form a segment.
                    if (contourFlagsLocal != null && i < contourFlagsLocal.size() && Boolean.TRUE.equals(contourFlagsLocal.get(i))) continue;
                    final List contour = (List) contoursLocal.get(i);
                    if (contour == null || contour.size() < 2) continue;
                    boolean first1 = false;
                    Span lastSpan = null;
                    float lastX = 0.0F;
                    float lastY = 0.0F;

                    for(Span point : (List<Span>) contour) {
                        if (point == null) continue;
                        // A segment runs from the previous non-null point to this one when the two
                        // differ. Null points are skipped without resetting the previous point.
                        if (lastSpan != null) {
                            int pointX = point.start;
                            int pointY = point.end;
                            int spanStart = lastSpan.start;
                            int spanEnd = lastSpan.end;
                            if (pointX != spanStart || pointY != spanEnd) {
                                // moveTo is issued only for a contour's first segment, or when the
                                // segment start is more than 0.01 away from where the last segment
                                // ended. Tracing (0,0),(0,0),(5,0),(5,5): the repeated point is
                                // skipped, then moveTo(0,0), lineTo(5,0) and lineTo(5,5) follow,
                                // giving one polyline.
                                if (!first1 || Math.abs(spanStart - lastX) > 0.01F || Math.abs(spanEnd - lastY) > 0.01F) {
                                    bezierPontents.moveTo(spanStart, spanEnd);
                                }

                                lastX = pointX;
                                lastY = pointY;
                                bezierPontents.lineTo(lastX, lastY);
                                first = true;
                                first1 = true;
                            }
                        }
                        lastSpan = point;
                    }
                }

                // If no segment was drawn in any contour, strokePath is null rather than an empty
                // Path.
                if (!first) {
                    bezierPath = null;
                } else
                    bezierPath = bezierPontents;

            }
        } else
            bezierPath = null;


        strokePath = bezierPath;
    }


    /**
     * Static factory that takes the same arguments, in the same order, as the constructor.
     */
    public static GlyphShape create(int colorArgb, int[] gridValues, int gridHeight, int gridDepth, int strokeArgb, int gridWidth, List contours, List contourFlags, List fillContours, String label, int strokeWidth, int dashWidth, String key, int lineCap, boolean closed, int fillRule, int shapeType, int offsetX, int offsetY, int opacity, int lineJoin, int miterLimit, boolean visible, boolean filled, boolean stroked, int pathMode, boolean smooth, boolean hasPath, int tileX, int tileY) {
        return new GlyphShape(colorArgb, gridValues, gridHeight, gridDepth, strokeArgb, gridWidth, contours, contourFlags, fillContours, label, strokeWidth, dashWidth, key, lineCap, closed, fillRule, shapeType, offsetX, offsetY, opacity, lineJoin, miterLimit, visible, filled, stroked, pathMode, smooth, hasPath, tileX, tileY);
    }

    /**
     * Wraps each non-empty contour as a one-ring polygon and skips null and empty ones, so
     * contours [A, empty, B] give [[A], [B]]. An input with no usable contour gives an empty list.
     */
    public static List splitContours(List contours) {
        if (contours == null || contours.isEmpty()) {
            return Collections.emptyList();
        } else {
            ArrayList fills = new ArrayList(contours.size());
            Iterator iterator = contours.iterator();

            while(iterator.hasNext()) {
                List contour = (List)iterator.next();
                if (contour != null && !contour.isEmpty()) {
                    ArrayList single = new ArrayList(1);
                    single.add(contour);
                    fills.add(Collections.unmodifiableList(single));
                }
            }

            return fills.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(fills);
        }
    }

    public final boolean hasFill() {
        // Fill needs a non-zero alpha in the top byte of colorArgb or a valid grid, plus at least
        // one contour. 0x00FF0000 has alpha 0, so it can fill only through the grid.
        return ((this.colorArgb >>> 24 & 255) != 0 || this.hasGrid()) && !this.contours.isEmpty();
    }

    public final boolean hasStroke() {
        // Stroke needs a non-zero alpha in the top byte of strokeArgb, gridWidth above zero and at
        // least one contour.
        return (this.strokeArgb >>> 24 & 255) != 0 && this.gridWidth > 0 && !this.contours.isEmpty();
    }

    public final boolean hasGrid() {
        // A grid counts only when both dimensions are positive, the value count matches their
        // product and there is at least one contour.
        return this.gridHeight > 0 && this.gridDepth > 0 && this.gridValues.length == this.gridHeight * this.gridDepth && !this.contours.isEmpty();
    }
}
