package app.geo;

/**
 * A stored setting read back and checked: the value to use, whether the store must be written
 * (write), whether the stored value was usable (valid; false means it is removed), and whether it
 * can stay as stored (unchanged).
 */
public final class ParsedValue {
    public final Object value;
    public final boolean write;
    public final boolean valid;
    public final boolean unchanged;

    public ParsedValue(Object value, boolean write, boolean valid, boolean unchanged) {
        this.value = value;
        this.write = write;
        this.valid = valid;
        this.unchanged = unchanged;
    }
}
