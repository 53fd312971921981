package app.chart;

/** One icon definition of a group; bitmap is null until the pixel data has been read. */
public final class IconSlot {
    public final int index;
    public final int offset;
    public final int height;
    public final int width;
    public final BitmapInfo bitmap;

    public IconSlot(int index, int offset, int height, int width, BitmapInfo bitmap) {
        this.index = index;
        this.offset = offset;
        this.height = height;
        this.width = width;
        this.bitmap = bitmap;
    }
}
