/*
 * Decodes block-compressed payload bytes into an ARGB pixel array and stores it with key, size and
 * metadata in an immutable record. The public decodeFromPayload validates the PayloadSource and
 * its PayloadDescriptor. It then hands the raw bytes to the private overload, which checks kind,
 * level, dimensions and length again, expands 4x4 blocks of 8 bytes each, and flips rows so that
 * the first decoded row ends up last. Only kind 0 or 1 with level 1 is accepted. describeImage
 * formats the record as one line.
 */
package app.chart;

import app.route.PayloadSource;
import java.util.Arrays;
import java.util.Locale;

/**
 * Prepared image record decoded from a payload image object.
 */
public final class PreparedImage {
    public final int keyMajor;
    public final int keyMinor;
    public final int width;
    public final int height;
    public final int kind;
    public final int level;
    public final String sourceName;
    public final int[] pixels;

    /**
     * Creates a prepared image record.
     *
     * @param keyMajor    first half of identifier
     * @param keyMinor    second half of identifier
     * @param width       image width in pixels
     * @param height      image height in pixels
     * @param kind        payload kind
     * @param level       payload level
     * @param sourceName  source name
     * @param pixels      decoded pixels, row-major
     */
    public PreparedImage(int keyMajor, int keyMinor, int width, int height,
                          int kind, int level, String sourceName, int[] pixels) {
        this.keyMajor = keyMajor;
        this.keyMinor = keyMinor;
        this.width = width;
        this.height = height;
        this.kind = kind;
        this.level = level;
        this.sourceName = sourceName == null ? "" : sourceName;
        // Cloning keeps later changes to the caller's array from reaching the record.
        this.pixels = pixels.clone();
    }

    /**
     * Builds a prepared image from a payload source.
     *
     * @param keyMajor        first half of identifier
     * @param keyMinor        second half of identifier
     * @param payloadContract payload source holding the raw bytes and their descriptor
     * @param sourceName      optional source-name override
     * @return decoded prepared image
     * @throws IllegalArgumentException if the descriptor is not a supported payload image
     *                                  or raw bytes are shorter than the image needs
     */
    public static PreparedImage decodeFromPayload(int keyMajor, int keyMinor,
                                                  PayloadSource payloadContract,
                                                  String sourceName) {
        // Validation runs before any field is read. The raw bytes are then copied so that the
        // decode works on its own array.
        payloadContract.validate();
        byte[] payloadBytes = (byte[]) payloadContract.rawBytes;
        byte[] rawBytes = Arrays.copyOf(payloadBytes, payloadBytes.length);
        PayloadDescriptor owner = (PayloadDescriptor) payloadContract.owner;
        // Dimensions are checked before kind and level, so a zero-size descriptor fails with this
        // message whatever its kind.
        if (owner.width <= 0 || owner.height <= 0) {
            throw new IllegalArgumentException(
                    "PC prepared image needs a B1B620 payload image object");
        }
        if ((owner.kind != 0 && owner.kind != 1) || owner.level != 1) {
            throw new IllegalArgumentException(String.format(
                    Locale.US,
                    "PC current metadata gate rejects payload image object kind=%d level=%d",
                    owner.kind,
                    owner.level));
        }
        // One 8-byte block per 4x4 tile, with partial tiles rounded up. For example, 10x6 gives 3
        // tiles across by 2 down, which is 6 blocks or 48 bytes. Long arithmetic keeps large sizes
        // from overflowing an int.
        long expectedPixelByteCount = owner.width > 0 && owner.height > 0
                ? ((long) (owner.height - 1 >> 2) + 1) * ((long) (owner.width - 1 >> 2) + 1) * 8L
                : 0L;
        if (rawBytes == null || rawBytes.length < expectedPixelByteCount) {
            throw new IllegalArgumentException(String.format(
                    Locale.US,
                    "PC B1B620 raw bytes are incomplete for payload image: "
                            + "required=%d actual=%d object=%s",
                    expectedPixelByteCount,
                    rawBytes == null ? 0 : rawBytes.length,
                    owner.describe()));
        }
        // A null or empty sourceName falls back to the descriptor's source.
        return decodeFromPayload(
                keyMajor,
                keyMinor,
                rawBytes,
                owner.kind,
                owner.level,
                owner.width,
                owner.height,
                sourceName == null || sourceName.length() == 0 ? owner.source : sourceName);
    }

    /**
     * Rejects bad metadata, bad sizes and short data before allocating, then decodes and returns a
     * new record.
     */
    private static PreparedImage decodeFromPayload(int keyMajor, int keyMinor,
                                                   byte[] rawBytes,
                                                   int kind, int level,
                                                   int width, int height,
                                                   String sourceName) {
        if ((kind != 0 && kind != 1) || level != 1) {
            throw new IllegalArgumentException(String.format(
                    Locale.US,
                    "PC current metadata gate rejects payload kind=%d level=%d",
                    kind,
                    level));
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("PC payload image dimensions must be positive");
        }
        long expected = width > 0 && height > 0
                ? ((long) (height - 1 >> 2) + 1) * ((long) (width - 1 >> 2) + 1) * 8L
                : 0L;
        // width*height must fit in an int because it sizes the pixel array, so 50000x50000 is
        // rejected here.
        if ((long) width * (long) height > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(String.format(
                    Locale.US,
                    "PC payload image %dx%d is too large",
                    width,
                    height));
        }
        if (rawBytes.length < expected) {
            throw new IllegalArgumentException(String.format(
                    Locale.US,
                    "PC payload image needs %d bytes for %dx%d, got %d",
                    expected,
                    width,
                    height,
                    rawBytes.length));
        }

        // 4x4 blocks of 8 bytes: two RGB565 colors followed by 2-bit indices per pixel.
        int textTiles = (width - 1 >> 2) + 1;
        int textRows = (height - 1 >> 2) + 1;
        int wide = width;
        int idx = 0;
        // Row-major output with index x + y*width; each in-range pixel is written by exactly one
        // block.
        int[] pixels = new int[wide * height];
        for (int row = 0; row < textRows; ++row) {
            for (int col = 0; col < textTiles; ++col) {
                int baseX = col * 4;
                int baseY = row * 4;
                // Both endpoint colors are little-endian 16-bit values taken from the block's
                // first four bytes and expanded to ARGB by ChartUtils.rgb565ToArgb.
                int color0 = (rawBytes[idx] & 0xFF) | ((rawBytes[idx + 1] & 0xFF) << 8);
                int color1 = (rawBytes[idx + 2] & 0xFF) | ((rawBytes[idx + 3] & 0xFF) << 8);
                int[] lookup = new int[4];
                lookup[0] = ChartUtils.rgb565ToArgb(color0);
                lookup[1] = ChartUtils.rgb565ToArgb(color1);
                // Comparing the raw 16-bit values picks the mode. When color0 > color1 there are
                // four opaque colors, with two blends using weight pairs 2,1 and 1,2. Otherwise
                // entry 2 blends with 1,1 and entry 3 is 0, which in ARGB has zero alpha.
                if (color0 > color1) {
                    lookup[2] = ChartUtils.blendColor(lookup[0], lookup[1], 2, 1);
                    lookup[3] = ChartUtils.blendColor(lookup[0], lookup[1], 1, 2);
                } else {
                    lookup[2] = ChartUtils.blendColor(lookup[0], lookup[1], 1, 1);
                    lookup[3] = 0;
                }
                for (int py = 0; py < 4; ++py) {
                    int yy = baseY + py;
                    // Edge blocks of images whose size is not a multiple of 4 are clipped to the
                    // image, here and in the x loop below.
                    if (yy >= height) break;
                    // Byte 4+py holds the indices for pixel row py of the block, two bits per
                    // pixel, with the lowest pair for the leftmost pixel; for example, 0xE4 gives
                    // codes 0,1,2,3 from left to right.
                    int bits = rawBytes[idx + 4 + py] & 0xFF;
                    int rowOff = yy * wide;
                    for (int px = 0; px < 4; ++px) {
                        int xx = baseX + px;
                        if (xx >= width) break;
                        int code = bits >> px * 2 & 3;
                        pixels[xx + rowOff] = lookup[code];
                    }
                }
                // The whole block is consumed even when it is clipped, which keeps idx aligned
                // with the next 8-byte block.
                idx += 8;
            }
        }

        // Flip rows vertically.
        int[] rowTmp = new int[wide];
        // Height 5 swaps rows 0 and 4, then rows 1 and 3; the middle row stays, since height/2
        // rounds down.
        for (int yy = 0; yy < height / 2; ++yy) {
            int srcRow = yy * wide;
            int dstRow = (height - 1 - yy) * wide;
            System.arraycopy(pixels, srcRow, rowTmp, 0, wide);
            System.arraycopy(pixels, dstRow, pixels, srcRow, wide);
            System.arraycopy(rowTmp, 0, pixels, dstRow, wide);
        }

        if ((kind != 0 && kind != 1) || level != 1) {
            throw new IllegalArgumentException(String.format(
                    Locale.US,
                    "PC current metadata gate rejects payload kind=%d level=%d",
                    kind,
                    level));
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException(
                    "PC prepared image record needs a non-empty decoded image");
        }
        return new PreparedImage(keyMajor, keyMinor, width, height, kind, level,
                sourceName,
                pixels.clone());
    }

    /**
     * Key, size, metadata, pixel count and source come from fields, while the remaining format
     * slots are filled with constant numbers. An empty source prints as -.
     */
    public final String describeImage() {
        return String.format(Locale.US,
                "preparedImage0x%X key=%d/%d tile=%d/%d size=%dx%d "
                        + "format=qimage%d/texture%d metadata=%d/%d pixels=%d source=%s",
                32,
                keyMajor,
                keyMinor,
                0,
                0,
                width,
                height,
                5,
                14,
                kind,
                level,
                pixels.length,
                sourceName.length() == 0 ? "-" : sourceName);
    }
}
