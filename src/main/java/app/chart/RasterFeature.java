package app.chart;

/**
 * Type-6 raster feature definition as read by PcRasterFormat: the geometry mask names which of the
 * optional fields were present (metaKind, metaLevel, field20, dims with width in the high and
 * height in the low 16 bits); the three skipped blocks keep only their lengths.
 */
public final class RasterFeature {
    public final int type;
    public final int instanceFlags;
    public final int header36;
    public final int metaKind;
    public final int metaLevel;
    public final int field20;
    public final int dims;
    public final boolean hasMetaKind;
    public final boolean hasMetaLevel;
    public final boolean hasField20;
    public final boolean hasDims;
    public final int bytes58;
    public final int bytes5C;
    public final int bytes60;
    public final int byteCount;
    public final String source;
    public final String header0;
    public final String header1;
    public final int defaultFlags;
    public final int variantCount;

    public RasterFeature(int type, int geometryMask, int code, int metaKind, int metaLevel,
                         int field20, int dims, boolean hasMetaKind, boolean hasMetaLevel,
                         boolean hasField20, boolean hasDims, int bytes58, int bytes5C, int bytes60,
                         int byteCount, String source, String header0, String header1, int flags,
                         int color) {
        this.type = type;
        this.instanceFlags = geometryMask;
        this.header36 = code & 0xFFFF;
        this.metaKind = metaKind;
        this.metaLevel = metaLevel;
        this.field20 = field20;
        this.dims = dims;
        this.hasMetaKind = hasMetaKind;
        this.hasMetaLevel = hasMetaLevel;
        this.hasField20 = hasField20;
        this.hasDims = hasDims;
        this.bytes58 = bytes58;
        this.bytes5C = bytes5C;
        this.bytes60 = bytes60;
        this.byteCount = Math.max(0, byteCount);
        this.source = source == null ? "" : source;
        this.header0 = header0 == null ? "" : header0;
        this.header1 = header1 == null ? "" : header1;
        this.defaultFlags = flags & 0xFFFF;
        this.variantCount = color & 0xFF;
    }
}
