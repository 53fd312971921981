/*
 * Captures the counters and flags of a publication step as an immutable snapshot and renders it as
 * one diagnostic line. The constructor replaces null strings with empty ones, clamps most counts
 * at zero and derives payloadReady. The factory of builds the not-ready default, and truncate is a
 * standalone helper that makes arbitrary text fit a delimited line. Because the constructor never
 * stores null strings, describe can call length() on them directly.
 */
package app.chart;

import java.util.Locale;

public final class Diagnostics {
    public final boolean ok;
    public final boolean ready;
    public final boolean selectionOnly;
    public final boolean materialized;
    public final boolean enabled;
    public final String label;
    public final String tooltip;
    public final int count;
    public final int cursor;
    public final int declared;
    public final int occupied;
    public final int visits;
    public final int nonEmpty;
    public final int features;
    public final int accepted;
    public final int scaleRejected;
    public final int scalePending;
    public final int inserted;
    public final int duplicates;
    public final int payloadCount;
    /**
     * Derived in the constructor and never passed in.
     */
    public final boolean payloadReady;
    public final String blocker;

    public Diagnostics(
        boolean ok,
        boolean ready,
        boolean selectionOnly,
        boolean materialized,
        boolean enabled,
        String label,
        String tooltip,
        int count,
        int cursor,
        int declared,
        int occupied,
        int visits,
        int nonEmpty,
        int features,
        int accepted,
        int scaleRejected,
        int scalePending,
        int inserted,
        int duplicates,
        int payloadCount,
        String blocker
    ) {
        this.ok = ok;
        this.ready = ready;
        this.selectionOnly = selectionOnly;
        this.materialized = materialized;
        this.enabled = enabled;
        this.label = label == null ? "" : label;
        this.tooltip = tooltip == null ? "" : tooltip;
        this.count = Math.max(0, count);
        // cursor, declared and occupied are not clamped, so -1 survives and describe prints "-"
        // for a negative cursor or declared value.
        this.cursor = cursor;
        this.declared = declared;
        this.occupied = occupied;
        this.visits = Math.max(0, visits);
        this.nonEmpty = Math.max(0, nonEmpty);
        this.features = Math.max(0, features);
        this.accepted = Math.max(0, accepted);
        this.scaleRejected = Math.max(0, scaleRejected);
        this.scalePending = Math.max(0, scalePending);
        this.inserted = Math.max(0, inserted);
        this.duplicates = Math.max(0, duplicates);
        this.payloadCount = Math.max(0, payloadCount);
        // Requires enabled, at least one inserted entry, and a payload count that covers the
        // inserts: inserted 4 with payloadCount 3 gives false, while payloadCount 4 gives true.
        this.payloadReady = enabled && this.inserted > 0 && this.payloadCount >= this.inserted;
        this.blocker = blocker == null ? "" : blocker;
    }

    /**
     * Null or empty input returns "-". Newlines become spaces, ';' becomes ',' and '|' becomes
     * '/', so the text cannot split a line or a delimited field. A positive mask caps the length:
     * mask 5 turns "abcdefgh" into "abcde...", eight characters, which is the mask plus three. A
     * mask of 0 or less leaves the text uncut.
     */
    public static String truncate(int mask, String value) {
        if (value == null || value.length() == 0) {
            return "-";
        }
        String text = value.replace('\n', ' ');
        text = text.replace(';', ',');
        text = text.replace('|', '/');
        if (mask > 0 && text.length() > mask) {
            return text.substring(0, mask) + "...";
        }
        return text;
    }

    /**
     * note becomes the label, argument the tooltip and id the blocker; every counter is zero,
     * cursor and declared are -1 so they print as "-", and selectionOnly is the only true flag.
     */
    public static Diagnostics of(String note, String argument, String id) {
        return new Diagnostics(false, false, true, false, false, note, argument, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, id);
    }

    public final String describe() {
        String okText = Boolean.toString(ok);
        String readyText = Boolean.toString(ready);
        // The Integer locals holding literals are fixed offsets and values printed into the line;
        // they do not depend on the instance.
        Integer firstKeyOffset = 48;
        String selectionText = Boolean.toString(selectionOnly);
        // When not materialized, a fixed pending marker text is printed instead of a flag.
        String materializedText = materialized ? "materialized" : "pending-492D10-source-body30-materializer";
        Integer sourceOffset = 8;
        Integer desc = 132;
        Integer recordOffset = 72;
        Integer recordIndex = 0;
        Integer occupiedValue = occupied;
        Integer countValue = count;
        String cursorText = cursor < 0 ? "-" : Integer.toString(cursor);
        String declaredText = declared < 0 ? "-" : Integer.toString(declared);
        String labelText = label.length() == 0 ? "-" : label;
        String tooltipText = tooltip.length() == 0 ? "-" : tooltip;
        Integer visitsValue = visits;
        Integer nonEmptyValue = nonEmpty;
        Integer featuresValue = features;
        Integer acceptedValue = accepted;
        Integer scaleRejectedValue = scaleRejected;
        Integer scalePendingValue = scalePending;
        Integer insertedValue = inserted;
        Integer duplicatesValue = duplicates;
        Integer payloadCountValue = payloadCount;
        String payloadReadyText = Boolean.toString(payloadReady);
        Integer recordMutexOffset = 28;
        Integer sourcePairOffset = 20;
        Integer sourceReaderOffset = 36;
        Integer sourceRefOffset = 40;
        Integer sourceMutexOffset = 44;
        Integer payloadReadValue = 36250768;
        String enabledText = Boolean.toString(enabled);
        // The producer text is fetched from ChartUtils on each call, so it is the only part of the
        // line not taken from this object or a constant.
        String producerText = ChartUtils.buildBuildDiagnostic();
        String blockerText = blocker.length() == 0 ? "-" : blocker;
        // Arguments are matched to specifiers purely by position, so a new field must go in at the
        // same place in both the format string and the argument list. Otherwise later values
        // shift, and a String landing on a %d throws IllegalFormatConversionException.
        return String.format(Locale.US,
                "pc4691E0Publication boundDescriptor=%s keyLevels48B070=%s firstKey=sourceBody+0x%X firstKeyDomain01=%s firstKeyValue=%s firstKeySource=490AF0-output-vector+494490-this+0x%X->492D10 ownerFlagList0x%X secondKey=record+0x%X:%d leafKey4936D0=%d descriptors=%d firstDescriptor=%s cat=%s window=%s source=%s cells visited=%d nonEmpty=%d features=%d 49A5F0Finalize=499A60Accepted:%d scaleRejected:%d scalePending:%d sourceCache49AA30=inserted:%d duplicate:%d payload2292490:%d payloadReady:%s postFill499A60=recordMutex+0x%X sourcePair+0x%X sourceReader+0x%X/ref+0x%X/mutex+0x%X payloadRead2292490=0x%08X sourcePlus14ReadyFor469F10=%s producer=%s blocker=%s",
                okText, readyText, firstKeyOffset, selectionText, materializedText, sourceOffset, desc, recordOffset, recordIndex, occupiedValue, countValue, cursorText, declaredText, labelText, tooltipText, visitsValue, nonEmptyValue, featuresValue, acceptedValue, scaleRejectedValue, scalePendingValue, insertedValue, duplicatesValue, payloadCountValue, payloadReadyText, recordMutexOffset, sourcePairOffset, sourceReaderOffset, sourceRefOffset, sourceMutexOffset, payloadReadValue, enabledText, producerText, blockerText);
    }
}
