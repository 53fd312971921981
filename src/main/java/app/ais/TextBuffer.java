package app.ais;

/**
 * A fixed-capacity array of text entries with two position counters and an update time.
 */
public final class TextBuffer {
    public int head;

    public int count;

    public final int capacity;

    public final String[] items;

    public long lastUpdate;

    public TextBuffer(int capacity, long updated) {
        this.capacity = capacity;
        // Entries start null. A negative capacity throws NegativeArraySizeException.
        items = new String[capacity];
        lastUpdate = updated;
    }
}
