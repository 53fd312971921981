package app.chart;

/** One icon bitmap as stored in an icon master table: format, size, anchor, planes and pixels. */
public final class BitmapInfo {
    public final int offset;
    public final int format;
    public final int width;
    public final int height;
    public final int anchorX;
    public final int anchorY;
    public final int planes;
    public final byte[] pixels;

    public BitmapInfo(int offset, int formatFlags, int width, int height, int anchorX, int anchorY,
                      int planes, byte[] pixels) {
        this.offset = offset;
        // Only the low byte of the flags is the format: 0 and 128 are one byte per pixel.
        this.format = formatFlags & 0xFF;
        this.width = width;
        this.height = height;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.planes = planes;
        this.pixels = pixels == null ? new byte[0] : pixels;
    }
}
