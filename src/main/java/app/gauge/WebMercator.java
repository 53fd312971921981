/*
 * Geometry helpers for drawing in Web Mercator screen space. They wrap longitudes across the
 * antimeridian, clip line segments in place to a rectangle with Cohen-Sutherland outcodes, and
 * test whether a circle's outline crosses a rectangle. They also bucket a zoom value and fill
 * 129-entry sine and cosine tables in a static block.
 */
package app.gauge;

import app.geo.LatLng;
import app.geo.GeoUtils;

public abstract class WebMercator {
    /**
     * Mercator x span between longitudes -180 and 180; projectToPixelX wraps offsets with it.
     */
    public static final double WORLD_WIDTH = GeoUtils.lngToMercatorX(180.0d) - GeoUtils.lngToMercatorX(-180.0d);
    /**
     * Index 128 is copied from index 0 in the static block.
     */
    public static final float[] COS_TABLE = new float[129];
    public static final float[] SIN_TABLE = new float[129];

    // Cohen-Sutherland region code: 1 left, 2 right, 4 above top, 8 below bottom.
    public static int outcode(double x, double y, float left, float top, float right, float bottom) {
        int code = 0;
        // The tests are strict, so points exactly on an edge count as inside.
        if (x < left) {
            code = 0 | 1;
        } else if (x > right) {
            code = 0 | 2;
        }
        // The early returns mean only one vertical bit is ever set, and top is the smaller y, as
        // in screen space.
        if (y < top) {
            return code | 4;
        }
        if (y > bottom) {
            return code | 8;
        }
        return code;
    }

    // Clips each segment (x0, y0, x1, y1) in place to the rectangle, packing the kept ones to the
    // front, and returns how many were kept.
    public static int clipPolygonToRect(float[] xy, int count, float left, float top, float right, float bottom) {
        // Too short an array, a non-positive count or a degenerate or non-finite rectangle returns
        // 0 and leaves xy unchanged.
        if (xy == null || count <= 0 || xy.length < count * 4) {
            return 0;
        }
        if (!Float.isFinite(left)
                || !Float.isFinite(top)
                || !Float.isFinite(right)
                || !Float.isFinite(bottom)
                || right <= left
                || bottom <= top) {
            return 0;
        }
        // written never passes i, so each write lands at or before the segment being read and
        // never overwrites unread input.
        int written = 0;
        for (int i = 0; i < count; i++) {
            int index = i * 4;
            double x0 = xy[index];
            double y0 = xy[index + 1];
            double x1 = xy[index + 2];
            double y1 = xy[index + 3];
            // Segments with any non-finite coordinate are dropped.
            if (!Double.isFinite(x0) || !Double.isFinite(y0) || !Double.isFinite(x1) || !Double.isFinite(y1)) {
                continue;
            }
            int code0 = outcode(x0, y0, left, top, right, bottom);
            int code1 = outcode(x1, y1, left, top, right, bottom);
            // The number of clip steps is capped at 8; a segment still unresolved after that is
            // dropped.
            for (int step = 0; step < 8; step++) {
                if ((code0 | code1) == 0) {
                    int writeIndex = written * 4;
                    xy[writeIndex] = (float) x0;
                    xy[writeIndex + 1] = (float) y0;
                    xy[writeIndex + 2] = (float) x1;
                    xy[writeIndex + 3] = (float) y1;
                    written++;
                    break;
                } else if ((code0 & code1) != 0) {
                    break;
                } else {
                    // One endpoint outside the rectangle is moved onto the edge it crosses, first
                    // checking top, then bottom, right and left.
                    int outcode = code0 != 0 ? code0 : code1;
                    double nx;
                    double ny;
                    if ((outcode & 4) != 0) {
                        double dy = y1 - y0;
                        // A horizontal segment cannot cross a horizontal edge, so it stops here to
                        // avoid dividing by zero.
                        if (dy == 0.0d || !Double.isFinite(dy)) {
                            break;
                        }
                        ny = top;
                        nx = x0 + ((ny - y0) * (x1 - x0) / dy);
                    } else if ((outcode & 8) != 0) {
                        double dy = y1 - y0;
                        if (dy == 0.0d || !Double.isFinite(dy)) {
                            break;
                        }
                        ny = bottom;
                        nx = x0 + ((ny - y0) * (x1 - x0) / dy);
                    } else if ((outcode & 2) != 0) {
                        double dx = x1 - x0;
                        if (dx == 0.0d || !Double.isFinite(dx)) {
                            break;
                        }
                        nx = right;
                        ny = y0 + ((nx - x0) * (y1 - y0) / dx);
                    } else {
                        double dx = x1 - x0;
                        if (dx == 0.0d || !Double.isFinite(dx)) {
                            break;
                        }
                        nx = left;
                        ny = y0 + ((nx - x0) * (y1 - y0) / dx);
                    }
                    if (!Double.isFinite(nx) || !Double.isFinite(ny)) {
                        break;
                    }
                    // If both endpoints are outside, code0 is moved first, and its new outcode is
                    // recomputed before the next step.
                    if (outcode == code0) {
                        x0 = nx;
                        y0 = ny;
                        code0 = outcode(x0, y0, left, top, right, bottom);
                    } else {
                        x1 = nx;
                        y1 = ny;
                        code1 = outcode(x1, y1, left, top, right, bottom);
                    }
                }
            }
        }
        return written;
    }

    // True when the circle's outline crosses the rectangle: the nearest point is inside the circle
    // and the farthest corner is not.
    public static boolean circleIntersectsRect(float cx, float cy, double radius, float left, float top,
            float right, float bottom) {
        if (!Float.isFinite(cx)
                || !Float.isFinite(cy)
                || !Double.isFinite(radius)
                || radius <= 0.0d
                || !Float.isFinite(left)
                || !Float.isFinite(top)
                || !Float.isFinite(right)
                || !Float.isFinite(bottom)
                || right <= left
                || bottom <= top) {
            return false;
        }
        // The nearest point of the rectangle to the centre is the centre clamped into it.
        double nearestX = Math.max(left, Math.min(right, cx));
        double nearestY = Math.max(top, Math.min(bottom, cy));
        double dx = cx - nearestX;
        double dy = cy - nearestY;
        // The farthest corner is taken per axis, from whichever edge lies farther from the centre.
        double farthestX = Math.max(Math.abs(cx - left), Math.abs(cx - right));
        double farthestY = Math.max(Math.abs(cy - top), Math.abs(cy - bottom));
        double radiusSquared = radius * radius;
        if (!Double.isFinite(radiusSquared)) {
            return false;
        }
        // The rectangle lies wholly outside the circle.
        if (radiusSquared < (dx * dx) + (dy * dy)) {
            return false;
        }
        // Example: centre (0,0), radius 5, rectangle (1,1,2,2): nearest distance² is 2 and
        // farthest is 8, both within 25, so the rectangle is wholly inside and the result is
        // false.
        return radiusSquared <= (farthestX * farthestX) + (farthestY * farthestY);
    }

    /**
     * Example: 100 falls in [40, 120), so it gives 32; non-finite or non-positive input gives 0.
     */
    public static int zoomBucket(double zoom) {
        if (!Double.isFinite(zoom) || zoom <= 0.0d) {
            return 0;
        }
        if (zoom < 40.0d) {
            return 16;
        }
        if (zoom < 120.0d) {
            return 32;
        }
        if (zoom < 360.0d) {
            return 64;
        }
        return 128;
    }

    // Screen x of a longitude, taking the shorter way around the antimeridian.
    public static float projectToPixelX(app.geo.MapView viewport, double lng) {
        if (viewport == null || !Double.isFinite(lng)) {
            return Float.NaN;
        }
        LatLng center = viewport.center;
        if (center == null || !Double.isFinite(center.lng)) {
            return Float.NaN;
        }
        double resolution = viewport.resolution;
        if (!Double.isFinite(resolution) || resolution <= 0.0d) {
            return Float.NaN;
        }
        // Example: a centre at longitude 170 and a point at -170 give an offset of more than half
        // the world, so WORLD_WIDTH is subtracted or added, and the point lands just right of
        // centre, not far to the left.
        double offset = GeoUtils.lngToMercatorX(lng) - GeoUtils.lngToMercatorX(center.lng);
        double halfWorld = WORLD_WIDTH * 0.5d;
        if (offset > halfWorld) {
            offset -= WORLD_WIDTH;
        } else if (offset < -halfWorld) {
            offset += WORLD_WIDTH;
        }
        // The centre longitude maps to half the viewport width, and Mercator offsets are turned
        // into pixels by dividing by the resolution.
        double x = (viewport.width * 0.5d) + (offset / resolution);
        if (!Double.isFinite(x)) {
            return Float.NaN;
        }
        return (float) x;
    }

    static {
        for (int i = 0; i <= 128; i++) {
            // Each entry i holds the cosine and sine of i times a fixed angular step.
            double angle = i * 0.04908738521234052;
            COS_TABLE[i] = (float) Math.cos(angle);
            SIN_TABLE[i] = (float) Math.sin(angle);
        }
        // Overwriting the last entry with the first makes the two ends of the tables equal
        // exactly.
        COS_TABLE[128] = COS_TABLE[0];
        SIN_TABLE[128] = SIN_TABLE[0];
    }
}
