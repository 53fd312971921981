package app.chart;

/**
 * One raster record of a chart source cache: where its bytes lie (relative and absolute offset,
 * length), the cell and feature it belongs to, its stored payload and its placement.
 */
public final class RasterRecord {
    public final int index;
    public final int featureInfo;
    public final int cell;
    public final int relOffset;
    public final int absOffset;
    public final int length;
    public final int offsetX;
    public final int offsetY;
    public final int rasterWidth;
    public final int rasterHeight;
    public final RasterPayload data;
    public final RasterParams placement;

    public RasterRecord(int index, int featureInfo, int cell, int relOffset, int absOffset,
                        int length, int offsetX, int offsetY, int rasterWidth, int rasterHeight,
                        RasterPayload data, RasterParams placement) {
        this.index = index;
        this.featureInfo = featureInfo;
        this.cell = cell;
        this.relOffset = relOffset;
        this.absOffset = absOffset;
        this.length = length;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.rasterWidth = rasterWidth;
        this.rasterHeight = rasterHeight;
        this.data = data;
        this.placement = placement;
    }
}
