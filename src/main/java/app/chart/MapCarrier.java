/*
 * Carries map-source statistics and status strings. It can print them as one diagnostic line or
 * turn them into a SourceSession. The constructor clamps the counts at zero and fixes four of the
 * status strings. payload alone decides, inside toSession, whether the session counts as cached.
 * payload, together with preparedReady and the caller's flags, also decides whether the session is
 * blocked or publishable.
 */
package app.chart;

import java.util.Locale;

public final class MapCarrier {
    public final String source;
    public final String key;
    public final long fileBytes;
    public final int defs;
    public final int mapRecords;
    public final int preparedReady;
    public final int cells;
    public final int nonEmptyCells;
    public final String payload;
    public final String blockedStatus;
    public final String mutexStatus;
    public final String sessionStatus;
    public final String pendingSession;
    public final String renderTag;
    public final String renderStatus;

    public MapCarrier(String source,
               String key,
               long fileBytes,
               int defs,
               int mapRecords,
               int preparedReady,
               int cells,
               int nonEmptyCells,
               String payload,
               String renderTag) {
        // Null source and key become empty strings, which describe prints as "-".
        this.source = source == null ? "" : source;
        this.key = key == null ? "" : key;
        // Negative sizes and counts are clamped to 0; for example, defs of -3 is stored as 0.
        this.fileBytes = Math.max(0L, fileBytes);
        this.defs = Math.max(0, defs);
        this.mapRecords = Math.max(0, mapRecords);
        this.preparedReady = Math.max(0, preparedReady);
        this.cells = Math.max(0, cells);
        this.nonEmptyCells = Math.max(0, nonEmptyCells);
        // payload and renderTag are stored as given. describe reads the length of both, so each
        // must be non-null for describe. toSession compares payload with equals on a literal, so a
        // null payload simply counts as unbound there.
        this.payload = payload;
        // These status strings are fixed literals, not parameters, so every instance carries the
        // same values.
        blockedStatus = "blocked-real-467D00-list-node-not-ported";
        mutexStatus = "android-context-lock-only-pc-qmutex-not-ported";
        sessionStatus = "bound-pc-474200-default0-nonzero-writer-pending";
        pendingSession = "pending-474660-session-open";
        this.renderTag = renderTag;
        renderStatus = "pending-47C0C0-render-client-pair";
    }

    /**
     * The argument list must follow the order of the format string, where hex constants interleave
     * with the values. The mode slot always prints 0. renderStatus goes to the render slot and
     * renderTag to the final nested slot.
     */
    public final String describe() {
        return String.format(Locale.US,
                "pcChartMapClientCarrier source=%s key=%s fileBytes=%d defs=%d "
                        + "mapRecords=%d preparedReady=%d cells=%d nonEmptyCells=%d "
                        + "45E820=alloc0x%X/payload+0x%X +0x%X(cache)=%s +0x%X(listNode)=%s "
                        + "+0x%X(mutex)=%s +0x%X(name)=bound +0x%X(mode)=%d:%s "
                        + "session+0x%X/+0x%X/+0x%X=%s render47C0C0+0x%X/+0x%X=%s "
                        + "nested4691E0=%s",
                source.length() == 0 ? "-" : source,
                key.length() == 0 ? "-" : key,
                Long.valueOf(fileBytes),
                Integer.valueOf(defs),
                Integer.valueOf(mapRecords),
                Integer.valueOf(preparedReady),
                Integer.valueOf(cells),
                Integer.valueOf(nonEmptyCells),
                0x118,
                0x010,
                0x020,
                payload.length() == 0 ? "-" : payload,
                0x024,
                blockedStatus.length() == 0 ? "-" : blockedStatus,
                0x02C,
                mutexStatus.length() == 0 ? "-" : mutexStatus,
                0x078,
                0x100,
                Integer.valueOf(0),
                sessionStatus.length() == 0 ? "-" : sessionStatus,
                0x028,
                0x029,
                0x02A,
                pendingSession.length() == 0 ? "-" : pendingSession,
                0x008,
                0x00C,
                renderStatus.length() == 0 ? "-" : renderStatus,
                renderTag.length() == 0 ? "-" : renderTag);
    }

    /**
     * cacheBoundReady requires payload to equal the literal exactly and preparedReady to be above
     * 0. blockedA stays true unless bound is also true. blockedB stays true unless renderReady is
     * also true. publishable reduces to cacheBoundReady && bound. Example: payload matches but
     * preparedReady is 0. Then cached is true, both blocked flags are true, and publishable is
     * false.
     */
    public final SourceSession toSession(boolean bound, boolean renderReady, double scale, String reason) {
        boolean cacheBoundReady = "bound-to-live-source-context".equals(payload)
                && preparedReady > 0;
        boolean cached = "bound-to-live-source-context".equals(payload);
        boolean blockedA = !(cacheBoundReady && bound);
        boolean blockedB = !cacheBoundReady || !renderReady;
        boolean publishable = cached && !blockedA && "bound-to-live-source-context".equals(payload);
        // cacheBoundReady fills the locked parameter and publishable fills eligible. The loadedA
        // and loadedB flags start false, and withPendingFlags can derive them.
        return new SourceSession(source, key, cacheBoundReady, cached, blockedA, blockedB,
                bound, renderReady, publishable, scale, reason, false, false);
    }
}
