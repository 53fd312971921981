/*
 * Records the outcome of a range probe for one point label. It holds how many entries were tried,
 * whether one was picked, how many were rejected on scale and on selector, and text for the
 * selected style and the first reject of each kind. Counts below zero are stored as 0, so -3
 * rejects becomes 0. describe prints every field on one line.
 */
package app.chart;

import java.util.Locale;

/** Scale/selector range probe result for one point label. */
public final class PointRangeProbe {
    public final int entries;
    public final boolean selected;
    public final int scaleRejects;
    public final int selectorRejects;
    public final String selectedStyle;
    public final String firstScaleReject;
    public final String firstSelectorReject;

    public PointRangeProbe(int entries, boolean selected, int selectedIndex,
                           int scaleRejects, int selectorRejects, String selectedStyle,
                           String firstScaleReject, String firstSelectorReject) {
        this.entries = Math.max(0, entries);
        this.selected = selected;
        if (selected) Math.max(0, selectedIndex);
        this.scaleRejects = Math.max(0, scaleRejects);
        this.selectorRejects = Math.max(0, selectorRejects);
        // In this constructor, selectedStyle must be non-null. Null or empty reject strings become "-".
        this.selectedStyle = selectedStyle.length() == 0 ? "-" : selectedStyle;
        this.firstScaleReject = firstScaleReject == null || firstScaleReject.length() == 0 ? "-" : firstScaleReject;
        this.firstSelectorReject = firstSelectorReject == null || firstSelectorReject.length() == 0 ? "-" : firstSelectorReject;
    }
    public String describe() {
        return String.format(Locale.US, "46A8A0PointRangeProbe entries=%d selected=%s scaleReject=%d selectorReject=%d selectedStyle=%s firstScaleReject=%s firstSelectorReject=%s",
                entries, selected, scaleRejects, selectorRejects, selectedStyle, firstScaleReject, firstSelectorReject);
    }
    /**
     * Unlike the other constructor, this one accepts a null selectedStyle. It maps only null to
     * "-", so an empty string stays empty and describe prints nothing after that field's equals
     * sign.
     */
    public PointRangeProbe(int entries, boolean selected, int scaleRejects, int selectorRejects,
                           String selectedStyle, String firstScaleReject, String firstSelectorReject) {
        this.entries = Math.max(0, entries);
        this.selected = selected;
        this.scaleRejects = Math.max(0, scaleRejects);
        this.selectorRejects = Math.max(0, selectorRejects);
        this.selectedStyle = selectedStyle == null ? "-" : selectedStyle;
        this.firstScaleReject = firstScaleReject == null ? "-" : firstScaleReject;
        this.firstSelectorReject = firstSelectorReject == null ? "-" : firstSelectorReject;
    }
}
