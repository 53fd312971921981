/*
 * Holds a fixed set of layout and colour values: columns, scale, offset, paddings, margins,
 * colours, night mode and page size. toPageLayout merges them with one MapTile's holder, usage
 * count, priority and current size into a Barrier2.
 */
package app.gauge;

public final class ReaderSettings {
    public final int columns;
    public final double scale;
    public final double offset;
    public final String title;
    public final float paddingLeft;
    public final float paddingTop;
    public final float paddingRight;
    public final float paddingBottom;
    public final int textColor;
    public final int backgroundColor;
    public final int highlightColor;
    public final boolean nightMode;
    public final int marginLeft;
    public final int marginTop;
    public final int marginRight;
    public final int marginBottom;
    public final int pageWidth;
    public final int pageHeight;

    public ReaderSettings(int columns, double scale, double offset, String title, float paddingLeft, float paddingTop, float paddingRight, float paddingBottom, int textColor, int backgroundColor, int highlightColor, boolean nightMode, int marginLeft, int marginTop, int marginRight, int marginBottom, int pageWidth, int pageHeight) {
        this.columns = columns;
        this.scale = scale;
        this.offset = offset;
        // A null title becomes empty, so readers of title need no null check.
        this.title = title != null ? title : "";
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
        this.nightMode = nightMode;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    /**
     * Tile width and height are read at call time, so each call reflects the tile's current size,
     * and tile must be non-null. The argument order must match Barrier2's constructor exactly.
     * Many neighbouring parameters share types, so a swap would still compile and silently
     * misplace values.
     */
    public final Barrier2 toPageLayout(MapTile tile) {
        return new Barrier2(this.columns, this.scale, this.offset, tile.holder, tile.usageCount, tile.priority, tile.getWidth(), tile.getHeight(), this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom, this.textColor, this.backgroundColor, this.highlightColor, this.nightMode, this.marginLeft, this.marginTop, this.marginRight, this.marginBottom, this.pageWidth, this.pageHeight);
    }
}
