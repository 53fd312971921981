/*
 * Immutable point label: a position in Mercator units, text, drawing style, and a set of range and
 * index values from the stage that produced it. The constructor rejects empty text and pixel sizes
 * below 2, and derives path flags from the stage prefix. It parses the text once as a number, and
 * value, hasValue, needsSpace, hasDistance and distance all follow from that single result.
 * describe gives a one-line diagnostic.
 */
package app.chart;

import java.util.Locale;

/** Immutable PC point-label entry. */
public final class PointLabel {
    public final double mercatorX;
    public final double mercatorY;
    public final String text;
    public final int pixelSize;
    public final boolean bold;
    public final int fillColor;
    public final int outlineColor;
    public final int align;
    public final int offsetX;
    public final int offsetY;
    public final String source;
    public final String stage;
    public final boolean depthPath;
    public final int mode;
    public final int word;
    public final int extraFlags;
    public final boolean enabled;
    public final int lowRange;
    public final int highRange;
    public final int scaleIndex;
    public final int styleIndex;
    public final int anchorIndex;
    public final double scale;
    public final boolean inferredVertical;
    /** The number the label shows, a depth or a height in metres: its text read as a number; NaN for a name. */
    public final double value;
    public final boolean hasValue;
    /** Numbers are drawn only where they leave room for each other (the map view's declutter). */
    public final boolean needsSpace;
    /** A depth is hidden beyond the map view's depth limit; names and heights have no such distance. */
    public final boolean hasDistance;
    public final double distance;

    public PointLabel(double mercatorX, double mercatorY, String text, int pixelSize, boolean bold,
            int fillColor, int outlineColor, int align, int offsetX, int offsetY, String source,
            String stage, int mode, int word, int extraFlags, boolean enabled, int lowRange,
            int highRange, int scaleIndex, int styleIndex, int anchorIndex, double scale) {
        if (text == null || text.length() == 0) throw new IllegalArgumentException("PC point label text is empty");
        // A pixelSize of 1, 0 or any negative number throws IllegalArgumentException.
        if (pixelSize <= 1) throw new IllegalArgumentException("PC point label pixel size must pass 1D07360 a2>1 gate");
        this.mercatorX = mercatorX;
        this.mercatorY = mercatorY;
        this.text = text;
        this.pixelSize = pixelSize;
        this.bold = bold;
        this.fillColor = fillColor;
        this.outlineColor = outlineColor;
        this.align = align;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.source = source;
        this.stage = stage == null ? "" : stage;
        this.depthPath = this.stage.startsWith("B142B0-depth");
        // The inferred-vertical prefix begins with the depth prefix, so whenever inferredVertical
        // is true, depthPath is also true.
        this.inferredVertical = this.stage.startsWith("B142B0-depth-inferred-vertical-meter-");
        this.mode = mode;
        this.word = word & 0xFFFF;
        this.extraFlags = extraFlags;
        this.enabled = enabled;
        this.lowRange = lowRange;
        this.highRange = highRange;
        this.scaleIndex = scaleIndex;
        this.styleIndex = styleIndex;
        this.anchorIndex = anchorIndex;
        // Infinite and NaN scales are both stored as NaN, so readers have only one case to test.
        this.scale = Double.isNaN(scale) || Double.isInfinite(scale) ? Double.NaN : scale;
        double number;
        try {
            // Spaces are trimmed and a decimal comma is accepted, so " 12,5 " gives 12.5. A name
            // such as "Harbour" throws and becomes NaN. Text such as "Infinity" parses, but
            // hasValue then rules it out.
            number = Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException notANumber) {
            number = Double.NaN;
        }
        this.value = number;
        this.hasValue = !Double.isNaN(number) && !Double.isInfinite(number);
        this.needsSpace = hasValue;
        this.hasDistance = hasValue && depthPath;
        // distance holds the parsed number even when hasDistance is false, so test that flag
        // before using it.
        this.distance = number;
    }
    public String describe() {
        // source is not replaced when null, so describe throws NullPointerException for a null
        // source. The Mercator coordinates print rounded to whole units.
        return String.format(Locale.US,
                "pcPointLabel text='%s' mercator=%.0f/%.0f pixel=%d bold=%s fill=0x%08X outline=0x%08X align=%d offset=%d/%d pc47CCE0Mode=%d word36=0x%04X source=%s stage=%s path=B14E00->B142B0->B18150->1D07340->1D06D90->1D07360",
                text, mercatorX, mercatorY, pixelSize, Boolean.toString(bold), fillColor, outlineColor,
                align, offsetX, offsetY, mode, word, source.length() == 0 ? "-" : source,
                stage.length() == 0 ? "-" : stage);
    }
}
