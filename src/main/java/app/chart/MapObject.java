/*
 * Holds one line feature's screen box, style and sort keys as final values set once by the
 * constructor. Every field is stored as passed except padding.
 */
package app.chart;

/**
 * Immutable line feature of a rendered chart frame. The box is in the frame's screen pixels; the
 * sort fields order objects of one kind (FeatureSet.compareEntries).
 */
public final class MapObject {
    public final int kind;
    /**
     * The four edges are stored without reordering. If a caller passes left greater than right, or
     * top greater than bottom, the box keeps that order.
     */
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    public final float padding;
    public final int styleId;
    public final int zLevel;
    public final boolean enabled;
    public final int metricsIndex;
    public final int maskRem;
    public final int maskBase;
    public final int typeCode;
    public final int colorIndex;
    public final int sortKey;
    /**
     * The constructor keeps longKeyHigh and longKeyLow whatever this flag says, so both halves
     * stay readable even when it is false.
     */
    public final boolean useLongKeys;
    public final int longKeyHigh;
    public final int longKeyLow;
    public final int priority;
    public final int order;
    public final int tieBreak;
    /**
     * Stored apart from kind and not derived from it. The two can differ if callers pass different
     * values.
     */
    public final int kindKey;

    public MapObject(int kind, float left, float top, float right, float bottom, float padding,
                     int styleId, int zLevel, boolean enabled, int metricsIndex, int maskRem,
                     int maskBase, int typeCode, int colorIndex, int sortKey, boolean useLongKeys,
                     int longKeyHigh, int longKeyLow, int priority, int order, int tieBreak,
                     int kindKey) {
        this.kind = kind;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        // A negative padding is stored as 0.
        this.padding = Math.max(0f, padding);
        this.styleId = styleId;
        this.zLevel = zLevel;
        this.enabled = enabled;
        this.metricsIndex = metricsIndex;
        this.maskRem = maskRem;
        this.maskBase = maskBase;
        this.typeCode = typeCode;
        this.colorIndex = colorIndex;
        this.sortKey = sortKey;
        this.useLongKeys = useLongKeys;
        this.longKeyHigh = longKeyHigh;
        this.longKeyLow = longKeyLow;
        this.priority = priority;
        this.order = order;
        this.tieBreak = tieBreak;
        this.kindKey = kindKey;
    }
}
