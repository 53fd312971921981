package app.chart.cache;

/** Counts of one chart-data build for routing: what was checked, matched, skipped or made. */
public final class BuildStats {
    public boolean cancelled;
    public int checked;
    public int matched;
    public int skipped;
    public int failed;
    public int zones;
    public int depthAreas;
    public int contours;
    public int clearances;
    public int hazards;
    public int samples;
    public int vertices;
}
