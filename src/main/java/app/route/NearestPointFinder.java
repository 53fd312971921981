/*
 * Looks for the point nearest an origin on polyline segments, within a maximum distance and
 * optionally inside a cone around a direction. scanPath walks each segment and skips those for
 * which a blocker's matchesEitherOrder returns true. scanSegment offers the origin's clamped
 * projection and both endpoints to offerCandidate, which keeps the best point in bestX, bestY and
 * bestDistSq. bestPath then turns that result into a two-point polyline from the rounded origin to
 * the rounded best point, or null.
 */
package app.route;

import java.util.List;

public final class NearestPointFinder {

    public final double originX;
    public final double originY;
    public final double maxDistSq;
    public final boolean hasDirection;
    public final double dirX;
    public final double dirY;
    public final double minCos;

    public double bestX;
    public double bestY;
    public double bestDistSq;

    public NearestPointFinder(double originX, double originY, double maxDist,
            double dirX, double dirY, double minCos) {
        this.originX = originX;
        this.originY = originY;
        this.maxDistSq = maxDist * maxDist;
        // Because bestDistSq starts at the limit, a point is accepted only if its squared distance
        // is more than 1e-6 below maxDist squared.
        this.bestDistSq = this.maxDistSq;
        double dirLen = Math.hypot(dirX, dirY);
        // A direction shorter than 1e-6 turns the cone test off; otherwise it is normalised, so
        // (3, 4) becomes (0.6, 0.8).
        this.hasDirection = dirLen > 1.0e-6d;
        this.dirX = this.hasDirection ? dirX / dirLen : 0.0d;
        this.dirY = this.hasDirection ? dirY / dirLen : 0.0d;
        // minCos is clamped to -1..1; a value of 0 admits points up to 90 degrees off the
        // direction.
        this.minCos = Math.max(-1.0d, Math.min(1.0d, minCos));
    }

    public static boolean crossesAny(int x1, int y1, int x2, int y2,
            List<IntQuad> blockers) {
        if (blockers == null || blockers.isEmpty()) {
            return false;
        }
        for (IntQuad blocker : blockers) {
            if (blocker != null && blocker.matchesEitherOrder(x1, y1, x2, y2)) {
                return true;
            }
        }
        return false;
    }

    public void offerCandidate(double x, double y) {
        double dx = x - this.originX;
        double dy = y - this.originY;
        double distSq = dx * dx + dy * dy;
        // A candidate must beat the current best by more than 1e-6, so a later point at the same
        // distance does not replace an earlier one.
        if (distSq + 1.0e-6d >= this.bestDistSq) {
            return;
        }
        if (this.hasDirection) {
            double len = Math.sqrt(distSq);
            // With a direction set, a point on the origin has no bearing and is rejected.
            if (len <= 1.0e-6d) {
                return;
            }
            double cos = (dx * this.dirX + dy * this.dirY) / len;
            if (cos < this.minCos) {
                return;
            }
        }
        this.bestDistSq = distSq;
        this.bestX = x;
        this.bestY = y;
    }

    public void scanPath(Polyline path, boolean closePath, List<IntQuad> blockers) {
        if (path == null || path.pointCount() < 2) {
            return;
        }
        for (int i = 1; i < path.pointCount(); i++) {
            if (!crossesAny(path.xAt(i - 1), path.yAt(i - 1), path.xAt(i),
                    path.yAt(i), blockers)) {
                scanSegment(path.xAt(i - 1), path.yAt(i - 1), path.xAt(i),
                        path.yAt(i));
            }
        }
        // The closing segment from the last point back to the first is scanned only for paths of
        // at least three points.
        if (closePath && path.pointCount() >= 3) {
            int last = path.pointCount() - 1;
            if (!crossesAny(path.xAt(last), path.yAt(last), path.xAt(0),
                    path.yAt(0), blockers)) {
                scanSegment(path.xAt(last), path.yAt(last), path.xAt(0),
                        path.yAt(0));
            }
        }
    }

    public void scanSegment(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double lenSq = dx * dx + dy * dy;
        // t is where the origin projects onto the segment, and a zero-length segment uses 0. For
        // segment (0,0)-(10,0) and origin (4,3), t is 0.4, giving candidate (4,0).
        double t = lenSq <= 1.0e-6d
                ? 0.0d
                : ((this.originX - x1) * dx + (this.originY - y1) * dy)
                / lenSq;
        t = Math.max(0.0d, Math.min(1.0d, t));
        offerCandidate(x1 + dx * t, y1 + dy * t);
        // Endpoints are offered as well, because the projected point may fall outside the cone
        // while an endpoint lies inside it.
        offerCandidate(x1, y1);
        offerCandidate(x2, y2);
    }

    public Polyline bestPath() {
        // Returns no path when no point beat the limit or the best point lies on the origin.
        if (this.bestDistSq >= this.maxDistSq
                || this.bestDistSq <= 1.0e-6d) {
            return null;
        }
        int ax = (int) Math.round(this.originX);
        int ay = (int) Math.round(this.originY);
        int bx = (int) Math.round(this.bestX);
        int by = (int) Math.round(this.bestY);
        // Rounding can turn a short link into a single integer point, and that case also returns
        // null.
        if (ax == bx && ay == by) {
            return null;
        }
        return new Polyline(new int[] {ax, ay, bx, by}, false);
    }
}
