/*
 * Immutable scale record. level and scale are floored at zero, tileCount at one, and kind is kept
 * as given.
 */
package app.chart.cache;

public final class ScaleInfo {

    public final int level;
    public final int tileCount;
    public final int kind;
    public final double scale;

    public ScaleInfo(int level, int tileCount, int kind, double scale) {
        this.level = Math.max(0, level);
        this.tileCount = Math.max(1, tileCount);
        this.kind = kind;
        this.scale = Math.max(0.0d, scale);
    }
}
