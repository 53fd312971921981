/*
 * Pairs a Bounds2 source with the BlockGrid whose cache map GridSession clears and counts.
 */
package app.chart.cache;

import app.chart.Bounds2;

public final class GridSlot {

    public final Bounds2 source;
    public final BlockGrid cache;

    public GridSlot(Bounds2 source, BlockGrid cache) {
        this.source = source;
        this.cache = cache;
    }
}
