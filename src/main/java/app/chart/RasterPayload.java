package app.chart;

/**
 * The stored bytes of one raster feature with the offsets they were read from; payloadBase is the
 * start of the payload area, or -1 when unknown.
 */
public final class RasterPayload {
    public final RasterFeature feature;
    public final int firstReadOffset;
    public final int secondReadOffset;
    public final int payloadBase;
    public final byte[] payload;
    public final String sourceKey;

    public RasterPayload(RasterFeature feature, int firstReadOffset, int secondReadOffset,
                         int payloadBase, byte[] payload, String sourceKey) {
        this.feature = feature;
        this.firstReadOffset = firstReadOffset;
        this.secondReadOffset = secondReadOffset;
        this.payloadBase = payloadBase;
        this.payload = payload == null ? new byte[0] : payload;
        this.sourceKey = sourceKey == null ? "" : sourceKey;
    }
}
