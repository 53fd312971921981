/*
 * Holds a feature's kind, index, raw bytes, name, numeric attributes and related header, layout,
 * raster and parameter objects. Instances are never changed, and attach returns a copy carrying
 * new raster parameters.
 */
package app.chart;

import java.util.Arrays;

public final class PlacementFeature {
    public final int kind;
    public final int index;
    public final byte[] bytes;
    public final String name;
    public final int level;
    public final int extent;
    public final int weight;
    public final int rank;
    public final GlyphHeader firstKey;
    public final TableHeader secondKey;
    public final PcLayout owner;
    public final RasterFeature cache;
    public final RasterParams meta;

    public PlacementFeature(
        int kind,
        int index,
        byte[] bytes,
        String name,
        int level,
        int extent,
        int weight,
        int rank,
        GlyphHeader firstKey,
        TableHeader secondKey,
        PcLayout owner,
        RasterFeature cache,
        RasterParams meta
    ) {
        this.kind = kind;
        this.index = index;
        // The array is copied, and null becomes an empty array, so later changes to the caller's
        // array do not reach this field.
        this.bytes = bytes == null ? new byte[0] : Arrays.copyOf(bytes, bytes.length);
        this.name = name == null ? "" : name;
        this.level = level;
        this.extent = extent;
        this.weight = weight;
        this.rank = rank;
        this.firstKey = firstKey;
        this.secondKey = secondKey;
        this.owner = owner;
        this.cache = cache;
        this.meta = meta;
    }

    public final PlacementFeature attach(RasterParams meta) {
        // Only kind 6 accepts raster parameters; any other kind throws IllegalStateException with
        // the kind in the message. The original object is left unchanged, every other field is
        // passed through, and bytes is copied again by the constructor.
        if (this.kind != 6) {
            throw new IllegalStateException("PC raster placement context cannot be attached to feature kind " + this.kind);
        }
        return new PlacementFeature(this.kind, this.index, this.bytes, this.name, this.level, this.extent, this.weight, this.rank, this.firstKey,
                this.secondKey, this.owner, this.cache, meta);
    }
}
