/*
 * Immutable result of reading a compact definition table: where reading started, how many records
 * the table declared, where reading stopped, the decoded records and a source name. The mode
 * decides how describe casts the records, so it must match the record type that was stored.
 * DefinitionTableReader builds mode 0 tables holding TableRecord entries. describe prints at most
 * the first three records, joined by '|'.
 */
package app.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import app.actions.Helpers;

/** Parsed compact definition table. */
public final class DefinitionTable {
    public final int mode;
    public final int offset;
    public final int count;
    public final int endOffset;
    public final List entries;
    public final String source;

    /**
     * source is stored as given, and describe calls length() on it, so it must be non-null. The
     * reader passes "" when its own source argument is null.
     */
    public DefinitionTable(int offset, int count, int endOffset, ArrayList entries, String source, int mode) {
        this.mode = mode;
        this.offset = offset;
        this.count = count;
        this.endOffset = endOffset;
        this.entries = Helpers.unmodifiableCopy(entries);
        this.source = source;
    }
    public String describe() {
        // Mode 0 entries must be TableRecord and any other mode's must be DefinitionRecord;
        // otherwise the casts throw ClassCastException.
        switch (mode) {
            case 0: {
                final StringBuilder sample = new StringBuilder();
                // The sample is capped at three records. A table of 10 records shows records 0 to
                // 2, and an empty table shows "-".
                final int first = Math.min(3, entries.size());
                for (int index = 0; index < first; index++) {
                    if (sample.length() != 0) sample.append('|');
                    sample.append(((TableRecord) entries.get(index)).toString());
                }
                return String.format(Locale.US, "pc228C530Compact offset=0x%X count=%d end=0x%X sample=%s source=%s",
                        offset, count, endOffset,
                        sample.length() == 0 ? "-" : sample.toString(), source.length() == 0 ? "-" : source);
            }
            default: {
                final StringBuilder sample = new StringBuilder();
                final int first = Math.min(3, entries.size());
                for (int index = 0; index < first; index++) {
                    if (sample.length() != 0) sample.append('|');
                    sample.append(((DefinitionRecord) entries.get(index)).toString());
                }
                return String.format(Locale.US, "pcMapDefinitionTable table=0x%X lengthHint=0x%X count=%d recordBase=0x%X sample=%s source=%s pcPath=2283A20->2283850->22821B0",
                        offset, count, entries.size(), endOffset,
                        sample.length() == 0 ? "-" : sample.toString(), source.length() == 0 ? "-" : source);
            }
        }
    }
}
