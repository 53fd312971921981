package app.chart;

/** One keyed span of a descriptor: key, offset and length. */
public final class CellEntry {
    public final int key;
    public final int offset;
    public final int length;

    public CellEntry(int key, int offset, int length) {
        this.key = key;
        this.offset = offset;
        this.length = length;
    }
}
