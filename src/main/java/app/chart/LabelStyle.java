/*
 * Immutable set of label drawing settings: size, weight, two palette colors, two direct color
 * words, alignment, rotation and offsets. The color getters resolve a final color in a fixed
 * order. A disabled style gives 0 and an unstyled one gives a fixed default. A set bit in
 * nestedFlags selects a direct word through ChartUtils.swapChannelOrder. Otherwise a non-negative
 * palette value goes through ChartUtils.colorToLevel. scaleValue is a standalone rounding helper.
 */
package app.chart;

import java.util.Locale;

/** Label style read by B18150 for the plain 1D07360 text backend. */
public final class LabelStyle {
    public final boolean enabled;
    public final int pixelSize;
    public final int defaultPixelSize;
    public final boolean bold;
    public final boolean styled;
    public final int fillColor;
    public final int outlineColor;
    public final int direct72;
    public final int direct76;
    public final int align;
    public final boolean rotate;
    public final int offsetX;
    public final int offsetY;
    public final boolean scaledOffset;
    public final boolean labelAllowed;
    public final int nestedFlags;

    public LabelStyle(final boolean enabled, final int pixelSize, final int defaultPixelSize, final boolean bold,
               final boolean styled, final int fillColor, final int outlineColor, final int direct72,
               final int direct76, final int align, final boolean rotate, final int offsetX, final int offsetY,
               final boolean scaledOffset, final boolean labelAllowed, final int nestedFlags) {
        this.enabled = enabled;
        this.pixelSize = pixelSize;
        this.defaultPixelSize = defaultPixelSize;
        this.bold = bold;
        this.styled = styled;
        this.fillColor = fillColor;
        this.outlineColor = outlineColor;
        this.direct72 = direct72;
        this.direct76 = direct76;
        this.align = align;
        this.rotate = rotate;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scaledOffset = scaledOffset;
        this.labelAllowed = labelAllowed;
        this.nestedFlags = nestedFlags;
    }
    public boolean isBold() {
        return bold;
    }
    /** Divides value by scale rounding half up; NaN or zero scale returns value unchanged. */
    public static int scaleValue(final double scale, final int value) {
        if (!Double.isNaN(scale) && scale != 0.0d) {
            final double quotient = value / scale;
            // An int cast truncates toward zero, so a negative quotient is shifted up by lower,
            // rounded, then shifted back. Quotient 2.5 returns 3. Quotient -2.5 gives lower -3,
            // then (int) 1.0 = 1, so the result is -2. Quotient -2.6 gives -3.
            if (quotient < 0.0d) {
                final int lower = (int) (quotient - 1.0d);
                return lower + (int) (quotient - lower + 0.5d);
            }
            return (int) (quotient + 0.5d);
        }
        return value;
    }
    /**
     * Bit 0x8000 is tested before fillColor, so it wins even when a palette value is set. Both the
     * unstyled case and a negative fillColor give -1, which describe prints as 0xFFFFFFFF.
     */
    public int getFillColor() {
        if (!enabled) return 0;
        if (!styled) return -1;
        if ((nestedFlags & 0x8000) != 0) return ChartUtils.swapChannelOrder(direct72);
        return fillColor < 0 ? -1 : ChartUtils.colorToLevel(fillColor);
    }
    /**
     * Same order as getFillColor, but using bit 0x10000 and direct76, with 0xFFFFFF as the
     * unstyled and negative-palette default.
     */
    public int getOutlineColor() {
        if (!enabled) return 0;
        if (!styled) return 0xFFFFFF;
        if ((nestedFlags & 0x10000) != 0) return ChartUtils.swapChannelOrder(direct76);
        return outlineColor < 0 ? 0xFFFFFF : ChartUtils.colorToLevel(outlineColor);
    }
    public String describe() {
        if (!enabled) return "B18150-label unavailable";
        // A negative pixelSize prints "-" and a size of 8 in place of defaultPixelSize. The
        // palette values print only their low byte, so 0x1A5 shows as 165.
        return String.format(Locale.US, "B18150-label rawWord22=%s pixelSize(+0)=%d bold(+4)=%s colors=%s fillArgb(+8)=0x%08X outlineArgb(+32)=0x%08X pal32=%s pal33=%s direct72=%d direct76=%d align=%d rotate=%s offset=%d,%d scaledOffset=%s numericBranch(+28)=true backend(+65)=0/plain-1D07360 alphaMode(+67)=0 labelAllowed(+56)=%s nestedFlags=0x%X",
                pixelSize < 0 ? "-" : Integer.toString(pixelSize),
                pixelSize < 0 ? 8 : defaultPixelSize, Boolean.toString(bold),
                styled ? "style" : "black-white", getFillColor(), getOutlineColor(),
                fillColor < 0 ? "-" : Integer.toString(fillColor & 0xFF),
                outlineColor < 0 ? "-" : Integer.toString(outlineColor & 0xFF),
                direct72, direct76, align, Boolean.toString(rotate), offsetX, offsetY,
                Boolean.toString(scaledOffset), Boolean.toString(labelAllowed), nestedFlags);
    }
}
