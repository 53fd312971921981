/*
 * Immutable status of resolving a raw index to a mapped value. The factory mapped builds it for a
 * resolved value and unmapped builds it when there is none, each composing a one-line detail text.
 */
package app.chart;

import java.util.Locale;

public final class Status {
    public final int mappedDword;
    public final boolean mappedFlag;
    public final int maskedIndex;
    public final boolean valid;
    public final boolean resolvable;
    public final boolean pending;
    public final boolean blocked;
    public final String detail;

    public Status(int mappedDword, boolean mappedFlag, int maskedIndex, boolean valid, boolean resolvable, boolean pending, boolean blocked, String detail) {
        this.mappedDword = mappedDword;
        this.mappedFlag = mappedFlag;
        this.maskedIndex = maskedIndex;
        this.valid = valid;
        this.resolvable = resolvable;
        this.pending = pending;
        this.blocked = blocked;
        this.detail = detail;
    }

    /**
     * Stores value as the mapped dword and keeps only the low 16 bits of name, so 0x12345 becomes
     * 0x2345; mircFlag sets pending and weight sets blocked. layer must be non-null: an empty
     * layer uses a default label, and an empty or null entry prints "-".
     */
    public static Status mapped(int name, int value, String layer, boolean mircFlag, boolean weight, String entry) {
        String detailText = String.format(
            Locale.US,
            "%s raw=%s mappedDword36=%d AEAAE0/B27810=%s",
            layer.length() == 0 ? "B24AC0" : layer,
            ChartUtils.formatIndexLabel(name),
            value,
            entry == null || entry.length() == 0 ? "-" : entry
        );
        return new Status(value, true, name & 0xFFFF, true, true, mircFlag, weight, detailText);
    }

    public static Status unmapped(int op, String method, String value) {
        String detailText = String.format(
            Locale.US,
            "%s raw=%s %s",
            method.length() == 0 ? "B24AC0" : method,
            ChartUtils.formatIndexLabel(op),
            value.length() == 0 ? "-" : value
        );
        // mappedDword is -1 and valid is the only true flag; method and value must be non-null
        // since their length is read.
        return new Status(-1, false, op & 0xFFFF, true, false, false, false, detailText);
    }
}
