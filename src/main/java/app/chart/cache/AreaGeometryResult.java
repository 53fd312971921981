/*
 * Immutable outcome of one area-geometry computation; areas and elapsedMs are clamped to zero or
 * more, while the ready, built and hit flags are stored as given and tallied separately by
 * AdjacentPrewarmTask.
 */
package app.chart.cache;

public final class AreaGeometryResult {
        public final boolean ready;
        public final boolean built;
        public final boolean hit;
        public final int areas;
        public final long elapsedMs;

        public AreaGeometryResult(boolean ready,
                                   boolean built,
                                   boolean hit,
                                   int areas,
                                   long elapsedMs) {
            this.ready = ready;
            this.built = built;
            this.hit = hit;
            this.areas = Math.max(0, areas);
            this.elapsedMs = Math.max(0L, elapsedMs);
        }
    }
