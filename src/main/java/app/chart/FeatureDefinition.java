package app.chart;

import java.util.Collections;
import java.util.List;

/**
 * Style part of a line feature definition: its instance and default flags, the line styles, the
 * variant mask and the indices of the child definitions it draws along the line.
 */
public final class FeatureDefinition {
    public final int instanceFlags;
    public final int defaultFlags;
    public final List<ChartStyleReport> styles;
    public final int variantCount;
    public final int[] children;

    /** Null styles and children become empty; the children array is copied. */
    public FeatureDefinition(int instanceFlags, int defaultFlags, List<ChartStyleReport> styles,
                             int variantCount, int[] children) {
        this.instanceFlags = instanceFlags;
        this.defaultFlags = defaultFlags;
        this.styles = styles == null ? Collections.<ChartStyleReport>emptyList()
                : Collections.unmodifiableList(styles);
        this.variantCount = variantCount;
        this.children = children == null ? new int[0] : children.clone();
    }
}
