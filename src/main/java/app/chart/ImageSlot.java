/*
 * Stores one decoded image slot as an immutable value: its key, format code, source and image
 * sizes, anchor, pixel array, palette name and two integer handles. It can check that the pixel
 * count fits the image size and formats everything into a diagnostic line.
 */
package app.chart;

import java.util.Locale;

public final class ImageSlot {
    public final String key;
    public final int master;
    public final int group;
    public final int format;
    public final int sourceWidth;
    public final int sourceHeight;
    public final int anchorX;
    public final int anchorY;
    public final int imageWidth;
    public final int imageHeight;
    public final boolean scaled;
    public final int[] pixels;
    public final String palette;
    public final int definition;
    public final int bitmap;

    public ImageSlot(int master,
                     int group,
                     String key,
                     int format,
                     int sourceWidth,
                     int sourceHeight,
                     int anchorX,
                     int anchorY,
                     int imageWidth,
                     int imageHeight,
                     boolean scaled,
                     int[] pixels,
                     String palette,
                     int definition,
                     int bitmap) {
        this.master = master;
        this.group = group;
        this.key = key;
        // Only the low byte is kept, so -1 is stored as 255 and printed as FF.
        this.format = format & 0xff;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.scaled = scaled;
        // The array is cloned, so later writes to the caller's array do not reach this slot.
        this.pixels = pixels.clone();
        this.palette = palette;
        this.definition = definition;
        this.bitmap = bitmap;
    }

    public boolean hasValidPixels() {
        // A 16x16 image is valid only with exactly 256 pixels; a zero width is never valid.
        return imageWidth > 0 && imageHeight > 0 && pixels.length == imageWidth * imageHeight;
    }

    public int[] getPixels() {
        // Hands out the stored array itself, so writes through it change this slot's pixels.
        return pixels;
    }

    public String describe() {
        // The src and slot fields always print 0, an empty key prints "-", and the scale label
        // comes from IconDecoder rather than from this slot.
        return String.format(
                Locale.US,
                "B22FE0-QImage master=%d src=%d group=%d slot=%d key=%s fmt=0x%02X source=%dx%d anchor=%d/%d scale=%s scaled=%s qimage=%dx%d pixels=%d palette=%s definition=0x%X bitmap=0x%X pcPath=B01CE0->B231F0->B22FE0->palette",
                master,
                0,
                group,
                0,
                key.isEmpty() ? "-" : key,
                format,
                sourceWidth,
                sourceHeight,
                anchorX,
                anchorY,
                IconDecoder.scaleLabel(),
                Boolean.toString(scaled),
                imageWidth,
                imageHeight,
                pixels.length,
                palette,
                definition,
                bitmap
        );
    }
}
