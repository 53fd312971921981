/*
 * Stores point-policy settings with every integer except kind clamped to zero or more. isMatch
 * reports whether the recorded counts reach the target with no misses or retries.
 */
package app.chart;

/** PC point policy record; counters are clamped to be non-negative. */
public final class PcPointPolicy {
    public final boolean enabled;
    public final double scaleFactor;
    public final int kind;
    public final int minX;
    public final int minY;
    public final int target;
    public final int maxX;
    public final int maxY;
    public final int stepX;
    public final int count;
    public final int limit;
    public final int depth;
    public final int misses;
    public final int retries;
    public final int offsetX;
    public final int offsetY;
    public final int spanX;
    public final int spanY;
    public final boolean strict;
    public final String prefix;
    public final String suffix;

    public PcPointPolicy(boolean enabled, double scaleFactor, int kind,
                  int minX, int minY, int target, int maxX, int maxY, int stepX,
                  int count, int limit, int depth, int misses, int retries, int offsetX, int offsetY,
                  int spanX, int spanY, boolean strict, String prefix, String suffix) {
        this.enabled = enabled;
        this.scaleFactor = scaleFactor;
        this.kind = kind;
        this.minX = Math.max(0, minX);
        this.minY = Math.max(0, minY);
        this.target = Math.max(0, target);
        this.maxX = Math.max(0, maxX);
        this.maxY = Math.max(0, maxY);
        this.stepX = Math.max(0, stepX);
        this.count = Math.max(0, count);
        this.limit = Math.max(0, limit);
        this.depth = Math.max(0, depth);
        this.misses = Math.max(0, misses);
        this.retries = Math.max(0, retries);
        this.offsetX = Math.max(0, offsetX);
        this.offsetY = Math.max(0, offsetY);
        this.spanX = Math.max(0, spanX);
        this.spanY = Math.max(0, spanY);
        this.strict = strict;
        // prefix is kept as given and may be null, while a null suffix becomes an empty string.
        this.prefix = prefix;
        this.suffix = suffix != null ? suffix : "";
    }

    /** Reports whether this matches. */
    public boolean isMatch() {
        // Because target must be positive and equal to count, a match needs at least one counted
        // item. For example, enabled with target 3, count 3, minY 1 and no misses or retries gives
        // true. Any retry gives false, and so does a minY of -5, which was clamped to 0.
        return enabled && minY > 0 && target > 0 && count == target && misses == 0 && retries == 0;
    }
}
