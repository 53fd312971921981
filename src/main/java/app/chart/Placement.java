/*
 * Combines a 3D position, caller-supplied flags and strings, and the fields of a Status into one
 * immutable record. The describe method renders it as a bracketed diagnostic line with a resource
 * section and a string section. Status supplies the mapped value, index and readiness flags, and
 * the constructor arguments supply the string-side values.
 */
package app.chart;

import java.util.Locale;

public final class Placement {
    public final double x;
    public final double y;
    public final double z;
    public final int mode;
    public final int resourceDword;
    public final boolean dwordsReady;
    public final int rawValue;
    public final boolean selectorReady;
    public final boolean mappedValueReady;
    public final boolean acceptReady;
    public final boolean accepted;
    public final String sourceBranch;
    public final String sourceArg;
    public final boolean sourceCopySelected;
    public final String finalValue;
    public final boolean ready;
    public final boolean resolved;
    public final String finalBranch;

    /**
     * placer must be non-null because its fields are read directly. phase and source become ""
     * when null, but data is stored as given, and describe calls length() on it and on
     * placer.detail.
     */
    public Placement(double x, double y, double z, String phase, boolean incomingReady, String source, boolean accepted, boolean hasReference, String data, Status placer) {
        this.x = x;
        this.y = y;
        this.z = z;
        // mode is set to -1 on every construction; describe prints a separate constant 0 as mode=
        // and this -1 as the dword32 value.
        this.mode = -1;
        this.resourceDword = placer.mappedDword;
        this.dwordsReady = placer.mappedFlag;
        this.rawValue = placer.maskedIndex;
        this.selectorReady = placer.valid;
        this.mappedValueReady = placer.resolvable;
        this.acceptReady = placer.pending;
        // The stored accepted flag comes from placer.blocked, while the accepted parameter is
        // stored in ready.
        this.accepted = placer.blocked;
        this.sourceBranch = placer.detail;
        this.sourceArg = phase == null ? "" : phase;
        this.sourceCopySelected = incomingReady;
        this.finalValue = source == null ? "" : source;
        this.ready = accepted;
        this.resolved = hasReference;
        this.finalBranch = data;
    }

    public final String describe() {
        Double xValue = x;
        Double yValue = y;
        Double zValue = z;
        Integer modeValue = 0;
        Integer dword32Offset = 32;
        Integer dword32Value = mode;
        Integer dword36Offset = 36;
        Integer dword36Value = resourceDword;
        String dwordsReadyText = Boolean.toString(dwordsReady);
        String rawLabel = ChartUtils.formatIndexLabel(rawValue);
        String selectorReadyText = Boolean.toString(selectorReady);
        String mappedValueReadyText = Boolean.toString(mappedValueReady);
        String acceptReadyText = Boolean.toString(acceptReady);
        String acceptedText = Boolean.toString(accepted);
        String sourceBranchText = sourceBranch.length() == 0 ? "-" : sourceBranch;
        Integer sourceArgOffset = 24;
        String sourceArgText = FeatureStyle.quoteTruncated(sourceArg);
        String sourceCopySelectedText = Boolean.toString(sourceCopySelected);
        String resolvedText = Boolean.toString(resolved);
        String finalValueText = FeatureStyle.quoteTruncated(finalValue);
        String readyText = Boolean.toString(ready);
        String finalBranchText = finalBranch.length() == 0 ? "-" : finalBranch;
        // Coordinates print with three decimals under Locale.US, so x 1.23456 prints as 1.235
        // whatever the default locale; all other values fill the specifiers by position.
        return String.format(Locale.US,
                "x=%.3f y=%.3f z=%.3f mode=%d resource468640[dword32+0x%X=%d dword36+0x%X=%d dwordsReady470370=%s B24AC0=%s selectorReady=%s mappedValueReady=%s acceptReady=%s accepted=%s branch=%s] qstring468640[sourceArg8+0x%X=%s sourceCopySelectedAEC630=%s ae7fd0Resolved=%s final=%s ready470370=%s branch=%s]",
                xValue, yValue, zValue, modeValue, dword32Offset, dword32Value, dword36Offset, dword36Value, dwordsReadyText, rawLabel, selectorReadyText, mappedValueReadyText, acceptReadyText, acceptedText, sourceBranchText, sourceArgOffset, sourceArgText, sourceCopySelectedText, resolvedText, finalValueText, readyText, finalBranchText);
    }
}
