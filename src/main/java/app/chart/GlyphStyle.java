/*
 * Holds a glyph's resolved text style as final values, set once by the constructor and never
 * changed. Callers build it field by field through the constructor, or, when resolution stopped
 * early, through named.
 */
package app.chart;

/**
 * Normalised text style of a glyph: readiness of its parts, the selector and branch chosen, the
 * primary and secondary colours and offsets. blocker names what kept it from being ready.
 */
public final class GlyphStyle {
    /**
     * The constructor stores ready exactly as passed and does not derive it from qColorReady,
     * selectorReady or offsetsReady, so callers must set all four consistently themselves.
     */
    public final boolean ready;
    public final boolean qColorReady;
    public final boolean selectorReady;
    public final boolean offsetsReady;
    public final boolean colorBranch;
    public final boolean absoluteOffsetUsed;
    public final int selectorA7;
    public final int branch;
    public final int beforeScale;
    public final int textSelector;
    public final int primaryFlag;
    public final int primaryQColor;
    public final int classFlag;
    public final int secondaryFlag;
    public final int secondaryQColor;
    public final int dx;
    public final int dy;
    public final int invertedByte40;
    public final int classHighBit;
    /**
     * Never null after construction, because a null argument is stored as "". Callers can test its
     * length instead of testing for null.
     */
    public final String blocker;

    public GlyphStyle(boolean ready, boolean qColorReady, boolean selectorReady,
                      boolean offsetsReady, boolean colorBranch, boolean absoluteOffsetUsed,
                      int selectorA7, int branch, int beforeScale, int textSelector,
                      int primaryFlag, int primaryQColor, int classFlag, int secondaryFlag,
                      int secondaryQColor, int dx, int dy, int invertedByte40, int classHighBit,
                      String blocker) {
        this.ready = ready;
        this.qColorReady = qColorReady;
        this.selectorReady = selectorReady;
        this.offsetsReady = offsetsReady;
        this.colorBranch = colorBranch;
        this.absoluteOffsetUsed = absoluteOffsetUsed;
        this.selectorA7 = selectorA7;
        this.branch = branch;
        this.beforeScale = beforeScale;
        this.textSelector = textSelector;
        this.primaryFlag = primaryFlag;
        this.primaryQColor = primaryQColor;
        this.classFlag = classFlag;
        this.secondaryFlag = secondaryFlag;
        this.secondaryQColor = secondaryQColor;
        this.dx = dx;
        this.dy = dy;
        this.invertedByte40 = invertedByte40;
        this.classHighBit = classHighBit;
        this.blocker = blocker == null ? "" : blocker;
    }

    /** A style that is not ready, with blocker telling why; selectors and branch are unset (-1). */
    public static GlyphStyle named(String blocker) {
        // The arguments follow the constructor's order. The six false values are the readiness and
        // branch flags, and the four -1 values go to selectorA7, branch, beforeScale and
        // textSelector. The nine zeros cover the primary and secondary flags and colours,
        // classFlag, dx, dy, invertedByte40 and classHighBit.
        return new GlyphStyle(false, false, false, false, false, false, -1, -1, -1, -1,
                0, 0, 0, 0, 0, 0, 0, 0, 0, blocker);
    }
}
