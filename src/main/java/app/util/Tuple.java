package app.util;

/** Two values returned together. */
public final class Tuple {
    public final Object first;
    public final Object second;

    /**
     * The flag is accepted for the callers' three-argument form and is not kept.
     */
    public Tuple(Object first, Object second, boolean flag) {
        this.first = first;
        this.second = second;
    }
}
