/*
 * Immutable value holding a reader page's layout and where one tile's bitmap sits on that page;
 * the constructor only copies its arguments.
 */
package app.gauge;

/**
 * The layout of one page of a reader: the reader's columns, scale, colours and margins together
 * with the page bitmap of a tile (holder, position and size in the page).
 */
public final class Barrier2 {
    public final int columns;
    public final double scale;
    public final double offset;
    /**
     * Bitmap holder of the tile; left, top, width and height place that bitmap within the page.
     */
    public final BitmapHolder holder;
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    /**
     * The four paddings are floats, while the four margins further down are whole ints.
     */
    public final float paddingLeft;
    public final float paddingTop;
    public final float paddingRight;
    public final float paddingBottom;
    /**
     * Colour values are stored as ints; nightMode is a separate flag and is not derived from them.
     */
    public final int textColor;
    public final int backgroundColor;
    public final int highlightColor;
    public final boolean nightMode;
    public final int marginLeft;
    public final int marginTop;
    public final int marginRight;
    public final int marginBottom;
    /**
     * Size of the whole page, distinct from the tile's own width and height above.
     */
    public final int pageWidth;
    public final int pageHeight;

    /**
     * Copies each of the 22 arguments to the field of the same name, with no checks or conversion.
     */
    public Barrier2(int columns, double scale, double offset, BitmapHolder holder, int left, int top, int width,
            int height, float paddingLeft, float paddingTop, float paddingRight, float paddingBottom, int textColor,
            int backgroundColor, int highlightColor, boolean nightMode, int marginLeft, int marginTop,
            int marginRight, int marginBottom, int pageWidth, int pageHeight) {
        this.columns = columns;
        this.scale = scale;
        this.offset = offset;
        this.holder = holder;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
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
}
