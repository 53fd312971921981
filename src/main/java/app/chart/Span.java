/*
 * Immutable start and end pair; the constructor checks no ordering between the two values.
 */
package app.chart;

public final class Span {
    public final int start;
    public final int end;

    public Span(int start, int end) { this.start = start; this.end = end; }
}
