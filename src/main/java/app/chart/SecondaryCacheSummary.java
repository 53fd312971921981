package app.chart;

/**
 * Counts of the area cache built from a chart's polygon records (ChartUtils.summarize): how many
 * polygons materialized into areas, their rings and points before and after scaling, the drawn
 * subpaths, the polygons carrying a source and a name, and the depth levels of the areas.
 */
public final class SecondaryCacheSummary {
    public final int materializedCount;
    public final int polygonCount;
    public final int areaCount;
    public final int sourceRingCount;
    public final int scaledRingCount;
    public final int sourcePointCount;
    public final int scaledPointCount;
    public final int subpathCount;
    /** Polygons with both a source name and a class name. */
    public final int pairedStringEntryCount;
    /** Distinct depth levels among the materialized polygons. */
    public final int levelGroupCount;
    /** Materialized polygons that carry a depth level. */
    public final int levelSlotCount;
    /** Of those, the ones whose level has an upper bound too. */
    public final int levelPairCount;
    /** Polygons with a depth level that did not materialize. */
    public final int hiddenLevelSlotCount;
    /** Source rings dropped while scaling (fewer than two points). */
    public final int hiddenSubpathCount;
    /** Source points dropped while scaling, repeats included. */
    public final int duplicateBreakMarkerCount;
    /** Source of the first polygon that did not materialize, or "". */
    public final String blocker;
    /** Description of the first materialized polygon, or "". */
    public final String firstEntry;

    public SecondaryCacheSummary(int materializedCount, int polygonCount, int areaCount, int sourceRingCount,
                                 int scaledRingCount, int sourcePointCount, int scaledPointCount,
                                 int subpathCount, int pairedStringEntryCount, int levelGroupCount,
                                 int levelSlotCount, int levelPairCount, int hiddenLevelSlotCount,
                                 int hiddenSubpathCount, int duplicateBreakMarkerCount, String blocker,
                                 String firstEntry) {
        this.materializedCount = materializedCount;
        this.polygonCount = polygonCount;
        this.areaCount = areaCount;
        this.sourceRingCount = sourceRingCount;
        this.scaledRingCount = scaledRingCount;
        this.sourcePointCount = sourcePointCount;
        this.scaledPointCount = scaledPointCount;
        this.subpathCount = subpathCount;
        this.pairedStringEntryCount = pairedStringEntryCount;
        this.levelGroupCount = levelGroupCount;
        this.levelSlotCount = levelSlotCount;
        this.levelPairCount = levelPairCount;
        this.hiddenLevelSlotCount = hiddenLevelSlotCount;
        this.hiddenSubpathCount = hiddenSubpathCount;
        this.duplicateBreakMarkerCount = duplicateBreakMarkerCount;
        this.blocker = blocker == null ? "" : blocker;
        this.firstEntry = firstEntry == null ? "" : firstEntry;
    }
}
