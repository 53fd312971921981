/*
 * Holds an immutable stamp with primary, fallback and alternate values, masked ids and two
 * presence flags. effectiveValue picks between fallback and alternate. describeTrace renders the
 * trace id or "missing".
 */
package app.chart;

public final class TraceStamp {
    public final int primary;
    public final int fallback;
    public final int tertiary;
    public final int quaternary;
    public final double scale;
    public final int flagsA;
    public final int flagsB;
    public final int index;
    public final int slot;
    public final int traceId;
    public final boolean present;
    public final boolean traced;
    public final int alternate;
    public final boolean useAlternate;

    public TraceStamp(int primary,
            int fallback,
            int tertiary,
            int quaternary,
            double scale,
            int flagsA,
            int flagsB,
            int index,
            int slot,
            int traceId,
            boolean present,
            boolean traced,
            int alternate,
            boolean useAlternate) {
        this.primary = primary;
        this.fallback = fallback;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
        this.scale = scale;
        // flagsA, flagsB and slot keep 8 bits, while index and traceId keep 16 bits. For example,
        // a traceId of 70000 is stored as 4464.
        this.flagsA = flagsA & 0xFF;
        this.flagsB = flagsB & 0xFF;
        this.index = index & 0xFFFF;
        this.slot = slot & 0xFF;
        this.traceId = traceId & 0xFFFF;
        this.present = present;
        this.traced = traced;
        this.alternate = alternate;
        this.useAlternate = useAlternate;
    }

    /**
     * Every number is zero and every flag false, so describeTrace on this stamp returns "missing".
     */
    public static TraceStamp empty() {
        return new TraceStamp(0, 0, 0, 0, 0.0, 0, 0, 0, 0, 0, false, false, 0, false);
    }

    /**
     * primary is not consulted here. useAlternate set returns alternate, and otherwise the result
     * is fallback.
     */
    public final int effectiveValue() {
        return useAlternate ? alternate : fallback;
    }

    public final String describeTrace() {
        if (!present) {
            return "missing";
        }
        // For example, traceId 42 with traced set gives "42(pcTrace)", and with traced clear gives
        // "42".
        return Integer.toString(traceId) + (traced ? "(pcTrace)" : "");
    }
}
