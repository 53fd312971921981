/*
 * Route candidate holding zones, indices, bounds and a nesting depth. subRoute cuts a slice out of
 * it and builds a new candidate one level deeper.
 */
package app.route;

import java.util.ArrayList;

public final class RouteBranch {

    public final ArrayList zones;
    public final int[] indices;
    public final BoundingBox bounds;
    public final int depth;

    public RouteBranch(
            ArrayList zones,
            int[] indices,
            BoundingBox bounds,
            int depth) {
        this.zones = zones;
        this.indices = indices;
        this.bounds = bounds;
        this.depth = depth;
    }

    /**
     * Takes zones from through to inclusive, and indices from through to - 1, so the slice always
     * has one fewer index than zones. to must not be below from, and both must lie within the
     * lists. Builds the result through RouteUtils.createCandidate at depth + 1.
     */
    public final RouteBranch subRoute(int from, int to, VesselSettings settings) {
        ArrayList nodes = new ArrayList(to - from + 1);
        for (int i = from; i <= to; i++) nodes.add(zones.get(i));
        int[] ids = new int[to - from];
        for (int i = from; i < to; i++) ids[i - from] = indices[i];
        return RouteUtils.createCandidate(nodes, ids, settings, depth + 1);
    }
}
