/*
 * Records one dirty-command reason together with four flags, and describe renders them into a
 * single fixed-layout diagnostic line.
 */
package app.chart;

import java.util.Locale;

public final class DirtyCommandReport {
    public final String reason;
    public final boolean hasDirtyOwner;
    public final boolean sourceDirty;
    public final boolean contourFlag;
    public final boolean pendingFlag;

    public DirtyCommandReport(String reason,
                       boolean hasDirtyOwner,
                       boolean sourceDirty,
                       boolean contourFlag,
                       boolean pendingFlag) {
        // A null reason becomes an empty string, which describe prints as "-".
        this.reason = reason == null ? "" : reason;
        this.hasDirtyOwner = hasDirtyOwner;
        this.sourceDirty = sourceDirty;
        this.contourFlag = contourFlag;
        this.pendingFlag = pendingFlag;
    }

    /**
     * Only the four flag fields and the reason change the output. The hex values are constants,
     * and three of the five event slots always print false. hasDirtyOwner fills the first slot and
     * sourceDirty the third. The sourceStateDirty slot shows contourFlag, and the last slot shows
     * pendingFlag. A new flag needs both a field and a format position.
     */
    public final String describe() {
        return String.format(Locale.US,
                "pcChartDirtyCommand reason=%s eventBytes(+0x%X/+0x%X/+0x%X/+0x%X/+0x%X)="
                        + "D0D:%s,D03:%s,D01:%s,D00:%s,CFF:%s sourceStateDirty+0x%X=%s "
                        + "noContoursOwnerPending=%s submit=sub_22F5B80->sub_232DD50 "
                        + "clear=dirty+0xCF8..+0xD0D-after-submit",
                reason.length() == 0 ? "-" : reason,
                0x088,
                0x089,
                0x08A,
                0x08B,
                0x08C,
                Boolean.toString(hasDirtyOwner),
                Boolean.toString(false),
                Boolean.toString(sourceDirty),
                Boolean.toString(false),
                Boolean.toString(false),
                0xCFA,
                Boolean.toString(contourFlag),
                Boolean.toString(pendingFlag));
    }
}
