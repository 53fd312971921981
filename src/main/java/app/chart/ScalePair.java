package app.chart;

/** A scale range of a point definition: shown from minScale to maxScale. */
public final class ScalePair {
    public final double minScale;
    public final double maxScale;

    public ScalePair(double minScale, double maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
    }
}
