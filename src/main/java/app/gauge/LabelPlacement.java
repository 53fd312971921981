/*
 * Immutable placement of an icon or label; withTile is the only way to attach an atlas slot, and
 * it does so by making a copy.
 */
package app.gauge;

/**
 * An icon (kind 0) or label (kind 1) placed at a Mercator point, drawn from the atlas slot
 * atlasKey at a local offset and size; order is its place in the order the labels were
 * collected.
 */
public final class LabelPlacement {
    public final int kind;
    public final double mercatorX;
    public final double mercatorY;
    /**
     * Never null, because the constructor turns a null key into an empty string.
     */
    public final String atlasKey;
    public final float localX;
    public final float localY;
    public final float width;
    public final float height;
    public final int mode;
    public final int word;
    public final int flags;
    /**
     * hidden, the range pair and the index fields are stored as given; this class never reads
     * them.
     */
    public final boolean hidden;
    public final int lowRange;
    public final int highRange;
    public final int scaleIndex;
    public final int styleIndex;
    public final int anchorIndex;
    /**
     * PlacementOrder compares this value, so it decides the order of placements.
     */
    public final int order;
    /**
     * Null when the placement is built through the public constructor; only withTile sets it.
     */
    public final MapTile tile;

    /**
     * Delegates to the private constructor with a null tile, so a new placement starts without an
     * atlas slot.
     */
    public LabelPlacement(int kind, double mercatorX, double mercatorY, String atlasKey, float localX, float localY,
            float width, float height, int mode, int word, int flags, boolean hidden, int lowRange, int highRange,
            int scaleIndex, int styleIndex, int anchorIndex, int order) {
        this(kind, mercatorX, mercatorY, atlasKey, localX, localY, width, height, mode, word, flags, hidden, lowRange,
                highRange, scaleIndex, styleIndex, anchorIndex, order, null);
    }

    /**
     * Private, so a tile can be supplied only through withTile.
     */
    private LabelPlacement(int kind, double mercatorX, double mercatorY, String atlasKey, float localX, float localY,
            float width, float height, int mode, int word, int flags, boolean hidden, int lowRange, int highRange,
            int scaleIndex, int styleIndex, int anchorIndex, int order, MapTile tile) {
        this.kind = kind;
        this.mercatorX = mercatorX;
        this.mercatorY = mercatorY;
        // Normalizes a missing key, so null becomes "" and readers of atlasKey need no null check.
        this.atlasKey = atlasKey == null ? "" : atlasKey;
        this.localX = localX;
        this.localY = localY;
        this.width = width;
        this.height = height;
        this.mode = mode;
        this.word = word;
        this.flags = flags;
        this.hidden = hidden;
        this.lowRange = lowRange;
        this.highRange = highRange;
        this.scaleIndex = scaleIndex;
        this.styleIndex = styleIndex;
        this.anchorIndex = anchorIndex;
        this.order = order;
        this.tile = tile;
    }

    // The same placement drawn from the given atlas slot.
    public LabelPlacement withTile(MapTile slot) {
        // Copies every field, order included, into a new instance, so the original stays untouched
        // and the copy sorts in the same place.
        return new LabelPlacement(kind, mercatorX, mercatorY, atlasKey, localX, localY, width, height, mode, word,
                flags, hidden, lowRange, highRange, scaleIndex, styleIndex, anchorIndex, order, slot);
    }
}
