package app.chart;

/**
 * One decoded point feature of a chart source cache: where its bytes lie (relative and absolute
 * offset, length), its feature, category and cell, and how many points and placements it holds.
 */
public final class PointFeature {
    public final int featureInfo;
    public final int relOffset;
    public final int absOffset;
    public final int length;
    public final int category;
    public final int cell;
    public final int points;
    public final int placements;

    public PointFeature(int featureInfo, int relOffset, int absOffset, int length, int category, int cell,
                        int points, int placements) {
        this.featureInfo = featureInfo;
        this.relOffset = relOffset;
        this.absOffset = absOffset;
        this.length = length;
        this.category = category;
        this.cell = cell;
        this.points = Math.max(0, points);
        this.placements = Math.max(0, placements);
    }
}
