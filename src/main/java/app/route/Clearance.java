/*
 * Describes a height restriction along a polyline, with a radius and an optional height or
 * clearance limit. It decides whether a vessel's air draft plus margin is too tall to pass.
 */
package app.route;

public final class Clearance {

    public final Polyline path;
    public final double radius;
    public final double heightLimit;
    public final double clearanceLimit;
    public final String label;

    public Clearance(
            Polyline path,
            double radius,
            double heightLimit,
            double clearanceLimit,
            String label) {
        this.path = path;
        // Math.max keeps NaN, so a NaN radius survives here and is caught later by isValid.
        this.radius = Math.max(0.0, radius);
        this.heightLimit = heightLimit;
        this.clearanceLimit = clearanceLimit;
        this.label = label;
    }

    /**
     * A NaN limit means unset and is allowed, but any other limit must be finite and non-negative.
     * The path needs at least two points.
     */
    public final boolean isValid() {
        if (path == null || path.pointCount() < 2 || !BoundingBox.isFinite(radius) || radius < 0.0)
            return false;
        if (!Double.isNaN(heightLimit)
                && (!BoundingBox.isFinite(heightLimit) || heightLimit < 0.0)) return false;
        if (!Double.isNaN(clearanceLimit)
                && (!BoundingBox.isFinite(clearanceLimit) || clearanceLimit < 0.0)) return false;
        return true;
    }

    /**
     * A usable clearanceLimit takes priority over heightLimit, and if neither is usable the vessel
     * is treated as too tall. With the defaults airDraft 5 and heightMargin 2 against a 6 m limit,
     * 7 > 6 gives true. The 1e-06 tolerance lets a height exactly equal to the limit pass.
     */
    public final boolean exceedsHeight(VesselSettings profile) {
        double height = Math.max(0.0, profile.airDraft + profile.heightMargin);
        if (BoundingBox.isFinite(clearanceLimit) && clearanceLimit >= 0.0)
            return height > clearanceLimit + 1e-06;
        if (!BoundingBox.isFinite(heightLimit) || heightLimit < 0.0) return true;
        return height > heightLimit + 1e-06;
    }
}
