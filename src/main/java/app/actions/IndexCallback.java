package app.actions;

/** A callback taking an int index. */
public interface IndexCallback {
    /**
     * Receives the index as passed; no range is checked here.
     */
    void apply(int index);
}
