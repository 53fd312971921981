/*
 * Holds one decoded palette and profile record: scale factors, several indices guarded by bits in
 * mask and flags, two raw palette bytes and two ARGB colours. colorRgba picks a colour for the
 * primary or secondary slot. It uses the ARGB value when that slot's mask bit is set, and
 * otherwise a raw palette byte passed to ChartUtils.decodeColor. describeColor and describe render
 * the record as log text, printing a dash for values whose guard bit is clear.
 */
package app.chart;

import java.util.Locale;

public final class PaletteRecord {
    public final boolean valid;
    public final int kind;
    public final int flags;
    public final double scaleX;
    public final double scaleY;
    public final int index;
    public final int style;
    public final int mask;
    public final int primaryIndex;
    public final int secondaryIndex;
    public final int tertiaryIndex;
    public final int rawPaletteA;
    public final int rawPaletteB;
    public final int nestedA;
    public final int nestedB;
    public final int nestedFirst;
    public final int nestedSecond;
    public final int nestedFlags;
    public final int argbA;
    public final int argbB;
    public final int extraValue;
    public final boolean hasExtra;
    public final int extraIndex;
    public final boolean ready;

    public PaletteRecord(boolean valid, int kind, int flags, double scaleX, double scaleY,
                  int index, int style, int mask, int primaryIndex, int secondaryIndex,
                  int tertiaryIndex, int rawPaletteA, int rawPaletteB, int nestedA, int nestedB,
                  int nestedFirst, int nestedSecond, int nestedFlags, int argbA, int argbB,
                  int extraValue, boolean hasExtra, int extraIndex, boolean ready) {
        this.valid = valid;
        this.kind = kind;
        this.flags = flags;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.index = index;
        this.style = style;
        this.mask = mask;
        this.primaryIndex = primaryIndex;
        this.secondaryIndex = secondaryIndex;
        this.tertiaryIndex = tertiaryIndex;
        this.rawPaletteA = rawPaletteA;
        this.rawPaletteB = rawPaletteB;
        this.nestedA = nestedA;
        this.nestedB = nestedB;
        this.nestedFirst = nestedFirst;
        this.nestedSecond = nestedSecond;
        this.nestedFlags = nestedFlags;
        this.argbA = argbA;
        this.argbB = argbB;
        this.extraValue = extraValue;
        this.hasExtra = hasExtra;
        this.extraIndex = extraIndex;
        this.ready = ready;
    }

    /**
     * Placeholder record. valid and ready are false, the scales are NaN, the indices are -1 and
     * mask is 0. With mask 0, describeColor prints "-" and colorRgba takes the decodeColor branch
     * with -1.
     */
    public static PaletteRecord empty() {
        return new PaletteRecord(false, 0, 0, Double.NaN, Double.NaN, -1, 0, 0,
                -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, 0, 0, 65536, false, 65535, false);
    }

    /**
     * An invalid record prints "-". The secondary slot uses mask bit 32768 with argbA or
     * rawPaletteA; the primary slot uses bit 65536 with argbB or rawPaletteB. The raw byte is
     * printed masked to 0..255.
     */
    public final String describeColor(boolean secondary) {
        if (!valid) return "-";
        boolean argb = (mask & (secondary ? 32768 : 65536)) != 0;
        return argb
                ? String.format(Locale.US, "4B7B50-argb=0x%08X->qtRgba=0x%08X",
                secondary ? argbA : argbB, colorRgba(secondary))
                : String.format(Locale.US, "4B7900-rawPalette=0x%02X->qtRgba=0x%08X",
                (secondary ? rawPaletteA : rawPaletteB) & 255, colorRgba(secondary));
    }

    public final int colorRgba(boolean secondary) {
        // The same mask bits as describeColor decide the branch, so the text and the returned
        // colour always come from the same field.
        if ((mask & (secondary ? 32768 : 65536)) != 0) {
            // Worked example: 0x80FF0010 becomes 0xFF001080. Red, green and blue each move up one
            // byte, and alpha drops to the lowest byte.
            int c = secondary ? argbA : argbB;
            // reorder ARGB into RGBA
            return ((c & 255) << 8) | (((c >>> 16) & 255) << 24)
                    | (((c >>> 8) & 255) << 16) | ((c >>> 24) & 255);
        }
        return ChartUtils.decodeColor(secondary ? rawPaletteA : rawPaletteB);
    }

    /**
     * Builds one line from every field; the plain ints in the argument list such as 0, 8 and 16
     * are fixed literals, not fields. The scales print only when flags bits 1 and 2 are set. The
     * index prints only when flags bit 4 is set and the index is non-negative, masked to a byte.
     * Each index, palette and nested value goes through ChartUtils.flagValueOrDash with its mask
     * bit. extraIndex shows only when ready.
     */
    public final String describe() {
        return String.format(Locale.US,
                "pc4A8150ProfileSource ready=%s record228EAA0[min+0x%X=%s max+0x%X=%s selector+0x%X=%s nestedBase=+0x%X nestedFlags+0x%X=0x%X] styleFlags=0x%X first=0x%X nestedFirst=0x%X profileOffsets[font+0x%X=%s primaryFlag+0x%X=%s classByteAsDword+0x%X=%s colorIdx+0x%X/+0x%X=%s/%s signedDxDy+0x%X/+0x%X=%s/%s absDxDy+0x%X/+0x%X=%s/%s byte40+0x%X=%s explicit+0x%X/+0x%X=%s/%s] resourceBranch468640[direct=%s selected=%s colorBranchKnown=%s colorBranch=%s] colorArgs4A8150[primary=%s secondary=%s ready=%s] runtimeBinding=needs-46A8A0-currentScale-rendererFactor-selector-loop-before-behavior-use",
                Boolean.toString(valid), 0, (flags & 1) == 0 ? "-" : String.format(Locale.US, "%.3f", scaleX),
                8, (flags & 2) == 0 ? "-" : String.format(Locale.US, "%.3f", scaleY),
                16, (flags & 4) == 0 || index < 0 ? "-" : Integer.toString(index & 255), 20, 88, mask, flags, kind,
                style, 22, ChartUtils.flagValueOrDash(mask, 2, primaryIndex), 24,
                ChartUtils.flagValueOrDash(mask, 4, secondaryIndex), 28,
                ChartUtils.flagValueOrDash(mask, 8, tertiaryIndex), 32, 33,
                ChartUtils.flagValueOrDash(mask, 16, rawPaletteA),
                ChartUtils.flagValueOrDash(mask, 32, rawPaletteB), 38, 40,
                ChartUtils.flagValueOrDash(mask, 128, nestedA),
                ChartUtils.flagValueOrDash(mask, 128, nestedB), 56, 60,
                (mask & 2048) == 0 ? "-" : Integer.toString(nestedFirst),
                (mask & 2048) == 0 ? "-" : Integer.toString(nestedSecond), 64,
                ChartUtils.flagValueOrDash(mask, 4096, nestedFlags), 72, 76,
                (mask & 32768) == 0 ? "-" : String.format(Locale.US, "0x%08X", argbA),
                (mask & 65536) == 0 ? "-" : String.format(Locale.US, "0x%08X", argbB),
                ChartUtils.formatIndexLabel(extraValue),
                ready ? ChartUtils.formatIndexLabel(extraIndex) : "-", Boolean.toString(valid),
                Boolean.toString(hasExtra || ready), describeColor(false), describeColor(true),
                Boolean.toString(valid && ready));
    }
}
