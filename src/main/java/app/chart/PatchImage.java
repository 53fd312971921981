/*
 * Holds image pixels together with a rectangle and an opacity. create checks a PreparedImage, uses
 * its keyMajor and keyMinor as the origin and its sourceName as the source, and copies its pixels.
 * The constructor clones the array again, so later changes to the caller's array never reach the
 * patch.
 */
package app.chart;

/** Validated pixels of a selected image patch. */
public final class PatchImage {
    public final int index;
    public final int originX;
    public final int originY;
    public final int width;
    public final int height;
    public final float alpha;
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    public final int[] pixels;
    public final String source;

    public PatchImage(int index, int originX, int originY, int width, int height,
            float alpha, float left, float top, float right, float bottom,
            int[] pixels, String source) {
        this.index = index;
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.alpha = alpha;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.pixels = pixels.clone();
        this.source = source;
    }
    public static PatchImage create(int index, PreparedImage decoded,
            float left, float top, float right, float bottom) {
        if (decoded == null || decoded.width <= 0 || decoded.height <= 0
                || decoded.pixels.length != decoded.width * decoded.height) {
            throw new IllegalArgumentException("selected patch requires a decoded PC selected image");
        }
        // Clamping the constant 1 leaves alpha at 1.0 for every patch that create builds.
        final float safeAlpha = Math.max(0f, Math.min(1f, 1f));
        return new PatchImage(index, decoded.keyMajor, decoded.keyMinor, decoded.width,
                decoded.height, safeAlpha, left, top, right, bottom,
                decoded.pixels.clone(), decoded.sourceName);
    }
    /**
     * The public constructor does no checks, so this repeats the rule that create enforces. For
     * example, a 4 by 3 image needs exactly 12 pixels.
     */
    public boolean isValid() {
        return width > 0 && height > 0 && pixels.length == width * height;
    }
}
