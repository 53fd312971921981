/*
 * Describes where a text library section sits in a chart source, or why it was not found. Offsets
 * are stored as given. count, countLength, countLengthLimit and stringsBase are raised to at least
 * 0, and a null name or reason becomes an empty string. unavailable builds the failure form, with
 * no file or stream and every number zero. describe prints one line for either form.
 */
package app.chart;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import license.ChartSource;

/** Summary of the PC pcMiscTextLibrary section. */
public final class TextLibraryInfo {
    public final boolean available;
    public final File file;
    public final ChartSource stream;
    public final String sourceName;
    public final String reason;
    public final int relativeOffset;
    public final long sectionOffset;
    public final int count;
    public final int countLength;
    public final int countLengthLimit;
    public final long tableOffset;
    public final long stringsOffset;
    public final long stringsBase;
    /**
     * The field is final, but the map starts empty and can still be changed by any code holding
     * this object.
     */
    public final HashMap values = new HashMap();

    public TextLibraryInfo(boolean available, File file, ChartSource stream, String sourceName,
            String reason, int relativeOffset, long sectionOffset, int count, int countLength,
            int countLengthLimit, long tableOffset, long stringsOffset, long stringsBase) {
        this.available = available;
        this.file = file;
        this.stream = stream;
        this.sourceName = sourceName == null ? "" : sourceName;
        this.reason = reason == null ? "" : reason;
        this.relativeOffset = relativeOffset;
        this.sectionOffset = sectionOffset;
        // A negative count, such as -5, is stored as 0.
        this.count = Math.max(0, count);
        this.countLength = Math.max(0, countLength);
        this.countLengthLimit = Math.max(0, countLengthLimit);
        this.tableOffset = tableOffset;
        this.stringsOffset = stringsOffset;
        this.stringsBase = Math.max(0L, stringsBase);
    }
    public static TextLibraryInfo unavailable(String sourceName, String reason) {
        return new TextLibraryInfo(false, null, null, sourceName, reason, 0, 0L, 0, 0, 0, 0L, 0L, 0L);
    }
    public String describe() {
        return available
                ? String.format(Locale.US,
                "pcMiscTextLibrary source=%s count=%d rel+0x98=0x%X section=0x%X table=0x%X strings=0x%X countLen=%d/%d pcPath=22833E0->227FF70->ADC490",
                sourceName.length() == 0 ? "-" : sourceName, count, relativeOffset, sectionOffset,
                tableOffset, stringsOffset, countLength, countLengthLimit)
                : "pcMiscTextLibrary unavailable reason=" + (reason.length() == 0 ? "-" : reason)
                + " pcPath=22833E0->227FF70";
    }
}
