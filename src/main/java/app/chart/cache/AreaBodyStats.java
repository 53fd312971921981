/*
 * Immutable result of one area-body pass with every count and the elapsed time clamped to zero or
 * more; AdjacentPrewarmTask adds the counts to its totals and ends the whole run when truncated is
 * true.
 */
package app.chart.cache;

public final class AreaBodyStats {
        public final int polygons;
        public final int bodyRings49F100;
        public final int rings;
        public final int points;
        public final long elapsedMs;
        public final boolean truncated;

        public AreaBodyStats(int polygons,
                      int bodyRings49F100,
                      int rings,
                      int points,
                      long elapsedMs,
                      boolean truncated) {
            this.polygons = Math.max(0, polygons);
            this.bodyRings49F100 = Math.max(0, bodyRings49F100);
            this.rings = Math.max(0, rings);
            this.points = Math.max(0, points);
            this.elapsedMs = Math.max(0L, elapsedMs);
            this.truncated = truncated;
        }
    }
