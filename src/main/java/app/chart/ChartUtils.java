package app.chart;

import java.util.Locale;

/** Shared helpers of the chart readers and reports. */
public abstract class ChartUtils {

    /**
     * Unsigned LEB128: seven bits per byte, low group first, high bit set on every byte but the
     * last. At most five bytes; a value past Integer.MAX_VALUE is refused.
     */
    public static int readVarUint(Valued reader) {
        long value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = reader.value();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                if (value > Integer.MAX_VALUE) {
                    throw new IllegalStateException("PC 227D180 varint exceeds 31 bits: " + value);
                }
                return (int) value;
            }
        }
        throw new IllegalStateException("PC 227D180 varint longer than five bytes");
    }

    /** Signed 32-bit little-endian value. */
    public static int readLittleEndianInt(ByteSourceReader reader) {
        return reader.readInt32();
    }

    /**
     * Legacy palette: index 0..255 is an opaque grey of that level, so 0 is black and 255 white.
     * Values outside the byte range give 0, no colour.
     */
    public static int colorToLevel(int index) {
        if (index < 0 || index > 255) {
            return 0;
        }
        return 0xFF000000 | index << 16 | index << 8 | index;
    }

    /** Swaps the red and blue channels, turning ABGR into ARGB and back. */
    public static int swapChannelOrder(int color) {
        return (color & 0xFF00FF00) | (color & 0xFF) << 16 | (color >>> 16) & 0xFF;
    }

    /** RGBA of the legacy palette colour named by the low byte of raw. */
    public static int decodeColor(int raw) {
        int c = colorToLevel(raw & 0xFF);
        return ((c >>> 16) & 255) << 24 | ((c >>> 8) & 255) << 16 | (c & 255) << 8 | (c >>> 24) & 255;
    }

    /** Opaque ARGB from RGB565, each channel widened by repeating its high bits. */
    public static int rgb565ToArgb(int rgb565) {
        int r = (rgb565 >>> 11) & 0x1F;
        int g = (rgb565 >>> 5) & 0x3F;
        int b = rgb565 & 0x1F;
        return 0xFF000000 | (r << 3 | r >>> 2) << 16 | (g << 2 | g >>> 4) << 8 | (b << 3 | b >>> 2);
    }

    /** Channel-wise weighted mean (a * weightA + b * weightB) / (weightA + weightB). */
    public static int blendColor(int a, int b, int weightA, int weightB) {
        int total = weightA + weightB;
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int channel = (((a >>> shift) & 0xFF) * weightA + ((b >>> shift) & 0xFF) * weightB) / total;
            result |= channel << shift;
        }
        return result;
    }

    /** "-" for a negative index, otherwise the index with its 16-bit hex form. */
    public static String formatIndexLabel(int index) {
        return index < 0 ? "-" : String.format(Locale.US, "%d(0x%04X)", index, index & 0xFFFF);
    }

    /** The value when bit is set in mask, otherwise "-". */
    public static String flagValueOrDash(int mask, int bit, int value) {
        return (mask & bit) == 0 ? "-" : Integer.toString(value);
    }
}
