/*
 * Pairs a GlyphDebugInfo node with a size clamped so it is never negative.
 */
package app.chart;

public final class Holder {
    public final int size;
    public final GlyphDebugInfo node;

    public Holder(int size, GlyphDebugInfo node) {
        this.size = Math.max(0, size);
        this.node = node;
    }
}
