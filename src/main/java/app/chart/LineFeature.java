package app.chart;

import java.util.Collections;
import java.util.List;

/**
 * One decoded line of a chart source cache: where its bytes lie (relative and absolute offset,
 * length), its feature, category and cell, its definition, its points and the bytes it consumed.
 */
public final class LineFeature {
    public final int featureInfo;
    public final int relOffset;
    public final int absOffset;
    public final int length;
    public final int category;
    public final int cell;
    public final FeatureDefinition definition;
    public final List points;
    public final int consumed;

    /** A null point list becomes empty; a null definition stays null. */
    public LineFeature(int featureInfo, int relOffset, int absOffset, int length, int category, int cell,
                       FeatureDefinition definition, List points, int consumed) {
        this.featureInfo = featureInfo;
        this.relOffset = relOffset;
        this.absOffset = absOffset;
        this.length = length;
        this.category = category;
        this.cell = cell;
        this.definition = definition;
        this.points = points == null ? Collections.emptyList() : Collections.unmodifiableList(points);
        this.consumed = consumed;
    }
}
