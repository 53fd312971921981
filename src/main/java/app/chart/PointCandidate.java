/*
 * Records the result of picking a style entry for a point at a given scale and selector. It keeps
 * how many entries were rejected by scale and by selector, the first name rejected for each, and
 * the chosen StyleEntry, and formats them as one log line.
 */
package app.chart;

import java.util.Locale;

public final class PointCandidate {
    public final double scale;
    public final int selector;
    public final int entryCount;
    public final boolean selected;
    public final int selectedIndex;
    public final int scaleReject;
    public final int selectorReject;
    public final StyleEntry renderer;
    public final String selectedStyle;
    public final String firstScaleReject;
    public final String firstSelectorReject;

    public PointCandidate(double scale, int selector, int entryCount, boolean selected,
                   int selectedIndex, int scaleReject, int selectorReject,
                   StyleEntry renderer, String selectedStyle,
                   String firstScaleReject, String firstSelectorReject) {
        // Inputs are normalised on the way in. The selector is masked to a byte, the counts are
        // clamped to at least 0, and selectedIndex becomes -1 unless selected is true. Null reject
        // names become empty strings, which describe prints as a dash.
        this.scale = scale;
        this.selector = selector & 255;
        this.entryCount = Math.max(0, entryCount);
        this.selected = selected;
        this.selectedIndex = selected ? Math.max(0, selectedIndex) : -1;
        this.scaleReject = Math.max(0, scaleReject);
        this.selectorReject = Math.max(0, selectorReject);
        this.renderer = renderer;
        this.selectedStyle = selectedStyle;
        this.firstScaleReject = firstScaleReject == null ? "" : firstScaleReject;
        this.firstSelectorReject = firstSelectorReject == null ? "" : firstSelectorReject;
    }

    /**
     * Starting state before any entry is examined: nothing selected, zero counts, no renderer and
     * empty names.
     */
    public static PointCandidate of(double scale, int selector) {
        return new PointCandidate(scale, selector, 0, false, -1, 0, 0, null, "", "", "");
    }

    /**
     * The renderer factor is always printed as the literal 1.0, not read from renderer.
     * selectedStyle must be non-null, because its length is tested.
     */
    public final String describe() {
        return String.format(Locale.US,
                "46A8A0PointCandidateSelection currentScale484D30=%.6f rendererFactor78=%.6f selector=%d entries=%d selected=%s selectedIndex=%d scaleReject=%d selectorReject=%d selectedStyle=%s firstScaleReject=%s firstSelectorReject=%s",
                scale, 1.0F, selector, entryCount, Boolean.toString(selected), selectedIndex,
                scaleReject, selectorReject, selectedStyle.length() == 0 ? "-" : selectedStyle,
                firstScaleReject.length() == 0 ? "-" : firstScaleReject,
                firstSelectorReject.length() == 0 ? "-" : firstSelectorReject);
    }
}
