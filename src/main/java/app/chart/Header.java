/*
 * Stores a grid position and scale with a category taken from the low byte of flags; spare is
 * always 0.
 */
package app.chart;

public final class Header {
    public final int col;
    public final int row;
    public final double scale;
    public final int category;
    public final int spare;

    public Header(int col, int row, double scale, int codepage, int flags, Marker marker) {
        this.col = col;
        this.row = row;
        this.scale = scale;
        // For example, flags 0x1FF yields category 255.
        this.category = flags & 0xFF;
        this.spare = 0;
        marker = marker == null ? Marker.EMPTY : marker;
    }
}
