package license;

/** One 24-byte entry of a map container's chunk table. */
public final class RouteLeg {
    public final int level;
    public final int chunkInLevel;
    public final int index;
    public final long offset;
    public final int plaintextLength;
    public final int ciphertextLength;

    public RouteLeg(int level, int chunkInLevel, int index, long offset, int plaintextLength,
            int ciphertextLength) {
        this.level = level;
        this.chunkInLevel = chunkInLevel;
        this.index = index;
        this.offset = offset;
        this.plaintextLength = plaintextLength;
        this.ciphertextLength = ciphertextLength;
    }
}
