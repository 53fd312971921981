/*
 * Holds an immutable snapshot of a source session's gate flags, with a scale and a reason.
 * canPublish combines bound with blockedA, and canRender combines ready with blockedB.
 * withPendingFlags returns a copy that stores those two results in loadedA and loadedB and clears
 * cached. describe prints the whole state on one line.
 */
package app.chart;

import java.util.Locale;

public final class SourceSession {
    public final String source;
    public final String key;
    public final boolean locked;
    public final boolean cached;
    public final boolean blockedA;
    public final boolean blockedB;
    public final boolean bound;
    public final boolean ready;
    public final boolean eligible;
    public final double scale;
    public final String reason;
    public final boolean loadedA;
    public final boolean loadedB;

    public SourceSession(String source,
           String key,
           boolean locked,
           boolean cached,
           boolean blockedA,
           boolean blockedB,
           boolean bound,
           boolean ready,
           boolean eligible,
           double scale,
           String reason,
           boolean loadedA,
           boolean loadedB) {
        // References are stored as given. describe reads the lengths of source, key and reason, so
        // those three must be non-null before describe is called.
        this.source = source;
        this.key = key;
        this.locked = locked;
        this.cached = cached;
        this.blockedA = blockedA;
        this.blockedB = blockedB;
        this.bound = bound;
        this.ready = ready;
        this.eligible = eligible;
        this.scale = scale;
        this.reason = reason;
        this.loadedA = loadedA;
        this.loadedB = loadedB;
    }

    /**
     * Returns a new instance and leaves this one unchanged. Both results are computed from this
     * instance's flags. Example: bound is true, blockedA false, ready true and blockedB true. That
     * gives loadedA true and loadedB false, and cached is set to false.
     */
    public final SourceSession withPendingFlags() {
        return new SourceSession(source, key, locked, false,
                blockedA,
                blockedB,
                bound,
                ready,
                eligible,
                scale,
                reason,
                canPublish(),
                canRender());
    }

    /**
     * A NaN or infinite scale prints as "-", and any other scale prints with six decimals. cached,
     * blockedA and blockedB print as 1 or 0. eligible chooses between two fixed texts.
     */
    public final String describe() {
        return String.format(Locale.US,
                "pcSourceSession474660 source=%s key=%s lock+0x%X=java-synchronized "
                        + "cache+0x%X=bound ready+0x%X=%s tryRead46E800+0x%X=%s "
                        + "tryRead46E7F0+0x%X=%s byte+0x%X(active)=%d "
                        + "byte+0x%X(suppressed)=%d byte+0x%X(secondary)=%d "
                        + "source+0x%X=%s:%s call4691E0=%s cleanup46E710=%s "
                        + "cleanup46E700=%s",
                source.length() == 0 ? "-" : source,
                key.length() == 0 ? "-" : key,
                0x02C,
                0x020,
                0x048,
                Boolean.toString(locked),
                0x03C,
                Boolean.toString(bound),
                0x040,
                Boolean.toString(ready),
                0x028,
                cached ? 1 : 0,
                0x029,
                blockedA ? 1 : 0,
                0x02A,
                blockedB ? 1 : 0,
                0x070,
                Double.isNaN(scale) || Double.isInfinite(scale) ? "-" : String.format(Locale.US, "%.6f", Double.valueOf(scale)),
                reason.length() == 0 ? "-" : reason,
                eligible ? "eligible-not-yet-published" : "blocked-by-session-gates",
                Boolean.toString(loadedA),
                Boolean.toString(loadedB));
    }

    /**
     * True only when bound is set and blockedA is clear.
     */
    public final boolean canPublish() {
        return bound && !blockedA;
    }

    /**
     * True only when ready is set and blockedB is clear.
     */
    public final boolean canRender() {
        return ready && !blockedB;
    }
}
