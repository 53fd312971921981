package license;

/** The signed 192-byte fixed header of a map container. */
public final class RouteSegment {
    public final byte[] containerId;
    public final int mapCount;
    public final int reserved;
    public final int manifestLength;
    public final int chunkCount;
    public final long chunkOffset;
    public final long totalLength;
    public final byte[] manifestNonce;
    public final byte[] issuerDigest;
    public final byte[] signature;

    public RouteSegment(byte[] containerId, int mapCount, int reserved, int manifestLength, int chunkCount,
            long chunkOffset, long totalLength, byte[] manifestNonce, byte[] issuerDigest, byte[] signature) {
        this.containerId = containerId;
        this.mapCount = mapCount;
        this.reserved = reserved;
        this.manifestLength = manifestLength;
        this.chunkCount = chunkCount;
        this.chunkOffset = chunkOffset;
        this.totalLength = totalLength;
        this.manifestNonce = manifestNonce;
        this.issuerDigest = issuerDigest;
        this.signature = signature;
    }
}
