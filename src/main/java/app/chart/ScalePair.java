package app.chart;

import java.util.Locale;

/** A scale range of a point definition: shown from minScale to maxScale. */
public final class ScalePair {
    public final double minScale;
    public final double maxScale;

    public ScalePair(double minScale, double maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
    }

    public String describe() {
        return String.format(Locale.US, "scale=%.3f..%.3f", minScale, maxScale);
    }
}
