/*
 * Zone of a given type made of polylines, with a bounding box combined from those polylines. It is
 * used to test navigability and whether a vessel profile may enter.
 */
package app.route;

import java.util.ArrayList;
import java.util.List;

public final class ZoneSegment {

    public final ZoneType zoneType;
    public final List<Polyline> segments;
    public final List otherSegments;
    public final String note;
    public final BoundingBox bounds;

    public ZoneSegment(
            ZoneType type,
            ArrayList segments,
            List otherSegments,
            String note) {
        // A null type becomes NO_GO, and a null note becomes an empty string.
        this.zoneType = type == null ? ZoneType.NO_GO : type;
        this.segments = Chart.copyList(segments);
        this.otherSegments = Chart.copyList(otherSegments);
        this.note = note == null ? "" : note;
        // Starts empty and grows to the union of the boxes of every non-null segment whose own box
        // is not empty. If no segment qualifies, bounds stay empty and isNavigable returns false.
        BoundingBox value = new BoundingBox();
        for (Polyline segment : this.segments) {
            if (segment != null && !segment.bounds.isEmpty) {
                value =
                        value.isEmpty
                                ? segment.bounds
                                : new BoundingBox(
                                        Math.min(value.minX, segment.bounds.minX),
                                        Math.min(value.minY, segment.bounds.minY),
                                        Math.max(value.maxX, segment.bounds.maxX),
                                        Math.max(value.maxY, segment.bounds.maxY));
            }
        }
        this.bounds = value;
    }

    public final boolean isNavigable() {
        return !bounds.isEmpty && !segments.isEmpty();
    }

    /**
     * Only MARICULTURE and PROTECTED_AREA consult the profile. Every other type, including LAND
     * and NO_GO, returns true here.
     */
    public final boolean allows(VesselSettings profile) {
        if (zoneType == ZoneType.MARICULTURE) return profile.allowMariculture;
        if (zoneType == ZoneType.PROTECTED_AREA && !profile.allowProtectedArea) return false;
        return true;
    }

}
