package app.ais;

/**
 * An on/off flag together with a selected index.
 */
public final class ToggleState {
    public boolean enabled;

    public int index;

    /**
     * True only when enabled and the index matches; hasIndex ignores the flag.
     */
    public boolean isEnabledFor(int idx) {
        return enabled && index == idx;
    }

    public boolean hasIndex(int idx) {
        return index == idx;
    }
}
