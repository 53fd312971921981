/*
 * Holds a fixed snapshot of one glyph's placement, selector and style values for debugging, and
 * turns it into a single line of text. The constructor narrows the two selector fields and swaps a
 * null range, style or label for a default, so describe() can read those fields directly. Point
 * and offset may stay null and are printed as "-". describe() first builds the nested style text
 * and then places it, with the other parts, into one outer template.
 */
package app.chart;

import app.commerce.fetch.IntRange;

import java.util.Locale;

@SuppressWarnings("unused")
public final class GlyphDebugInfo {
    public final int x;
    public final int y;
    public final int z;
    public final int level;
    public final int scale;
    public final int flags;
    public final int cell;
    public final double depth;
    public final int selector;
    public final int selectorBranch;
    public final int sourceIndex;
    public final Placement point;
    public final IntRange offset;
    public final boolean normalized;
    public final int featureType;
    public final int styleIndex;
    public final PaletteRecord range;
    public final GlyphStyle style;
    public final String label;

    public GlyphDebugInfo(int x, int y, int z, int level, int scale, int flags, int cell, double depth, int selector, int selectorBranch, int sourceIndex, Placement point, IntRange offset, boolean normalized, int featureType, int styleIndex, PaletteRecord range, GlyphStyle style, String label) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.level = level;
        this.scale = scale;
        this.flags = flags;
        this.cell = cell;
        this.depth = depth;
        // Only the low 8 bits of the selector are kept, so -1 becomes 255 and 0x1234 becomes 0x34.
        this.selector = selector & 0xFF;
        // The branch keeps its low 16 bits, so 0x12345 becomes 0x2345 and -1 becomes 65535.
        this.selectorBranch = 0xFFFF & selectorBranch;
        this.sourceIndex = sourceIndex;
        this.point = point;
        this.offset = offset;
        this.normalized = normalized;
        this.featureType = featureType;
        this.styleIndex = styleIndex;
        // Null range, style and label inputs are replaced here, so these three fields are non-null
        // from construction on.
        this.range = range == null ? PaletteRecord.empty() : range;
        this.style = style == null ? GlyphStyle.named("missing-465B30-normalized-style") : style;
        this.label = label == null ? "" : label;
    }

    public final String describe() {
        String location = this.point == null
                ? "-"
                : this.point.describe();
        // The offset prints its minValue as x and its maxValue as y, for example "x=3 y=9".
        String rawOffset = this.offset == null
                ? "-"
                : "x=" + this.offset.minValue + " y=" + this.offset.maxValue;
        String rangeText = this.range == null
                ? "-"
                : this.range.describe();
        // Negative selectorA7, beforeScale or textSelector values print as "-". Branch maps 0, 1
        // and 2 to fixed names and any other value to "-", and an empty blocker also prints as
        // "-". Each "+0x%X" slot takes one of the literal integers in the argument list, printed
        // in hex, so 24 shows as "+0x18" and 64 as "+0x40". The "0x%08X" colour slots print all 32
        // bits zero-padded, so 0xFF00FF00 shows as "FF00FF00". The reset and tail values are
        // always printed as 0.
        String styleText = this.style == null
                ? "-"
                : String.format(
                Locale.US,
                "pc465B30Normalized ready=%s qColorReady=%s selectorReady=%s offsetsReady=%s colorBranch=%s absoluteOffsetUsed=%s selector4A7ED0[a7=%s branch=%s beforeScale=%s] textSelector+0x%X=%s style[primaryFlag+0x%X=%d primaryQColor+0x%X=0x%08X class+0x%X=%d secondaryFlag+0x%X=%d secondaryQColor+0x%X=0x%08X dxDy+0x%X/+0x%X=%d/%d invertedByte40+0x%X=%d reset+0x%X=%d classHighBit+0x%X=%d tail+0x%X/+0x%X/+0x%X=%d/%d/%d] blocker=%s",
                Boolean.toString(this.style.ready),
                Boolean.toString(this.style.qColorReady),
                Boolean.toString(this.style.selectorReady),
                Boolean.toString(this.style.offsetsReady),
                Boolean.toString(this.style.colorBranch),
                Boolean.toString(this.style.absoluteOffsetUsed),
                this.style.selectorA7 < 0 ? "-" : Integer.toString(this.style.selectorA7),
                this.style.branch == 0 ? "default-16A0BF0" : this.style.branch == 1 ? "generic-4B7A90" : this.style.branch == 2 ? "tahoma-4B7AF0" : "-",
                this.style.beforeScale < 0 ? "-" : Integer.toString(this.style.beforeScale),
                0,
                this.style.textSelector < 0 ? "-" : Integer.toString(this.style.textSelector),
                4,
                this.style.primaryFlag,
                8,
                this.style.primaryQColor,
                24,
                this.style.classFlag,
                28,
                this.style.secondaryFlag,
                32,
                this.style.secondaryQColor,
                48,
                52,
                this.style.dx,
                this.style.dy,
                56,
                this.style.invertedByte40,
                60,
                0,
                64,
                this.style.classHighBit,
                65,
                66,
                67,
                0,
                0,
                0,
                this.style.blocker.length() == 0 ? "-" : this.style.blocker
        );
        // An empty label prints as "-"; a null label already became empty in the constructor.
        String labelText = this.label.length() != 0 ? this.label : "-";
        // Arguments fill the template strictly by position: first the eleven fields from x to
        // sourceIndex, with depth in the eighth slot, which is the only %.3f one, so 2.5 prints as
        // "2.500". Then come the location, offset, featureType, styleIndex, range, style and label
        // values, the constants 1, 1 and 0, and the two booleans. Locale.US keeps the decimal
        // point a dot whatever the device locale.
        return String.format(
                Locale.US,
                "type=%d featureInfo=%d cat=%d cell=%d sourceIndex=%d src[x=%d y=%d z=%.3f level=%d scale=%d flags=0x%X] payload[%s] point90EF70[%s] selector46A8A0=%d selectedStyleIndex=%d style4A8150=%s normalized465B30=%s range46A8A0=%s renderFlag468C30=%d cloneTail468C30=fixed-init-dwords=%d/%d qbit=%s/%s",
                this.x,
                this.y,
                this.z,
                this.level,
                this.scale,
                this.flags,
                this.cell,
                this.depth,
                this.selector,
                this.selectorBranch,
                this.sourceIndex,
                location,
                rawOffset,
                this.featureType,
                this.styleIndex,
                rangeText,
                styleText,
                labelText,
                1,
                1,
                0,
                Boolean.toString(this.normalized),
                Boolean.toString(false)
        );
    }
}
