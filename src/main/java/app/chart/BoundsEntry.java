package app.chart;

/** A range of palette indices, first to last inclusive. */
public final class BoundsEntry {
    public final int first;
    public final int last;

    public BoundsEntry(int first, int last) {
        this.first = Math.min(first, last);
        this.last = Math.max(first, last);
    }
}
