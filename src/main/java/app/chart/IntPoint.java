package app.chart;

/** Small immutable pair of ints. */
public final class IntPoint {
    /**
     * There is no equals or hashCode override, so instances compare by identity.
     */
    public final int first;
    public final int second;

    public IntPoint(final int first, final int second) {
        this.first = first;
        this.second = second;
    }
}
