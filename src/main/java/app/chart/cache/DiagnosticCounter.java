package app.chart.cache;

/** A plain counter for diagnostics. */
public final class DiagnosticCounter {
    public int count;

    public final int increment() {
        return ++count;
    }
}
