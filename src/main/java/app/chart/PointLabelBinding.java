package app.chart;

/** Label style selected for a point label, with its row and column. */
public final class PointLabelBinding {
    public final boolean hasSource;
    public final int row;
    public final int column;
    public final LabelStyle style;

    public PointLabelBinding(StyleEntry source, int row, int column, LabelStyle style) {
        // Only whether a source was given is kept; the StyleEntry itself is not retained.
        this.hasSource = source != null;
        this.row = row;
        this.column = column;
        this.style = style;
    }
}
