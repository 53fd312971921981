package app.chart;

/**
 * The scale band chosen for a scene scale (ChartUtils.resolveScaleBand): its group, the effective
 * scale clamped into the band, and how the band and the cell-extraction scale were reached.
 */
public final class ScaleBand {
    public final double effectiveScale;
    public final String scaleGroup;
    public final String scaleBridge;
    public final double cellExtractScale;
    public final boolean cellExtractDynamic;
    public final String cellExtractBridge;

    public ScaleBand(double effectiveScale, String scaleGroup, String scaleBridge,
                     double cellExtractScale, boolean cellExtractDynamic, String cellExtractBridge) {
        this.effectiveScale = effectiveScale;
        this.scaleGroup = scaleGroup;
        this.scaleBridge = scaleBridge;
        this.cellExtractScale = cellExtractScale;
        this.cellExtractDynamic = cellExtractDynamic;
        this.cellExtractBridge = cellExtractBridge;
    }
}
