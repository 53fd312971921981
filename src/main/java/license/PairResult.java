package license;

/** One verified segment of a map container manifest: a chart level with its chunk range. */
public final class PairResult {
    public final ChartType type;
    public final int layer;
    public final int minLevel;
    public final int maxLevel;
    public final int checksum;
    public final int baseLevel;
    public final int reserved;
    public final int tileCount;
    public final long length;
    public final int firstChunk;
    public final int chunkCount;
    public final int[] metaEntries;

    public PairResult(ChartType type, int layer, int minLevel, int maxLevel, int checksum, int baseLevel,
            int reserved, int tileCount, long length, int firstChunk, int chunkCount, int[] metaEntries) {
        this.type = type;
        this.layer = layer;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.checksum = checksum;
        this.baseLevel = baseLevel;
        this.reserved = reserved;
        this.tileCount = tileCount;
        this.length = length;
        this.firstChunk = firstChunk;
        this.chunkCount = chunkCount;
        this.metaEntries = metaEntries;
    }
}
