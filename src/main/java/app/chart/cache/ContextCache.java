package app.chart.cache;

import app.actions.SourceHolder;
import app.chart.CacheSummary;
import app.chart.Gate;
import app.geo.MapView;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Chart source contexts kept ready around the view: the sessions opened ahead of rendering
 * (cachedSessions, under cacheLock) and the point indexes built from decoded cell summaries.
 * generation moves on when the map set changes; revision and priority when the neighbourhood
 * being prewarmed changes, which stops prewarm runs started before.
 */
public final class ContextCache {
    public static final AtomicLong NEXT_REQUEST_ID = new AtomicLong();

    public final BottomSheet provider;

    public final Object cacheLock = new Object();
    public final HashMap cachedSessions = new HashMap();
    public int generation;
    public String lastMark = "";

    public final Object lock = new Object();
    public final HashSet pending = new HashSet();
    public final HashMap pointIndexes = new HashMap();
    public int revision;
    public int priority;
    public int activeGeneration;
    public boolean prewarmActive;
    public boolean prewarmQueued;
    public long backoffUntil;

    public ContextCache(BottomSheet provider) {
        this.provider = provider;
    }

    /** The session key of a chart file: its path, length and modification time. */
    public static String cacheKey(ChartFile file) {
        return BottomSheet.fileKey(file);
    }

    public static boolean isCancelled(Gate cancel) {
        return cancel != null && cancel.isReady();
    }

    /** FNV-1a step over the 4 bytes of value. */
    public static long mix(long hash, int value) {
        for (int shift = 0; shift < 32; shift += 8) {
            hash ^= (value >>> shift) & 0xFF;
            hash *= 0x100000001B3L;
        }
        return hash;
    }

    /** FNV-1a step over the 8 bytes of value. */
    public static long mix(long hash, long value) {
        return mix(mix(hash, (int) value), (int) (value >>> 32));
    }

    public static String shortKey(int max, String key) {
        return BottomSheet.truncate(max, key == null ? "-" : key.replace('\n', ' '));
    }

    public final void mark(String text) {
        synchronized (cacheLock) {
            lastMark = text == null ? "" : text;
        }
    }

    /**
     * Opens the session of file through the provider and keeps it under key. A run whose
     * generation is no longer current gets a ChartException and caches nothing.
     */
    public final GridSession loadSession(ChartFile file, String key, String reason, int generation, boolean prewarm)
            throws IOException, ChartException {
        synchronized (cacheLock) {
            if (generation != this.generation) throw new ChartException();
        }
        GridSession session = provider.openSession(file);
        synchronized (cacheLock) {
            if (generation != this.generation) throw new ChartException();
            cachedSessions.put(key, session);
        }
        return session;
    }

    /** The prepared view of one prewarm level: the level's view is the requested one. */
    public final MapView viewFor(MapView view, int level) {
        return provider.resolveSource(view, Math.max(1, level));
    }

    /**
     * Opens the chart named name for a prewarm. Its decoded cell summary is not kept by the
     * session, so the record carries no source and the run counts the file as blocked.
     */
    public final SessionRecord loadEntry(String name, MapView view, double scale, double minY, String reason,
                                         SourceHolder cancel, Object unused) {
        ChartFile chart = provider.catalog.findChart(name);
        if (chart != null && !isCancelled(cancel)) {
            try {
                int current;
                synchronized (cacheLock) {
                    current = generation;
                }
                loadSession(chart, cacheKey(chart), reason, current, true);
            } catch (IOException | ChartException blocked) {
                mark(reason + ":" + name + ":" + blocked.getMessage());
            }
        }
        return new SessionRecord(null, null, null, null, null, name, reason);
    }

    /** Counts the polygon bodies of a decoded summary; a cancellation leaves it truncated. */
    public static AreaBodyStats computeAreaBody(CacheSummary summary, SourceHolder cancel) {
        long started = System.nanoTime();
        if (summary == null) return new AreaBodyStats(0, 0, 0, 0, 0L, false);
        boolean truncated = isCancelled(cancel);
        return new AreaBodyStats(summary.polygon, summary.decodedPolygon, summary.polygonRings,
                summary.polygonPoints, (System.nanoTime() - started) / 1_000_000L, truncated);
    }

    /** The area geometry of one prewarm entry, ready when its summary has decoded polygons. */
    public final AreaGeometryResult computeAreaGeometry(PrewarmRequest request, SessionRecord entry, int index,
                                                        SourceHolder cancel) {
        long started = System.nanoTime();
        CacheSummary summary = entry == null ? null : entry.source;
        boolean ready = summary != null && !isCancelled(cancel) && summary.decodedPolygon > 0;
        return new AreaGeometryResult(ready, ready, false, ready ? summary.decodedPolygon : 0,
                (System.nanoTime() - started) / 1_000_000L);
    }

    /**
     * Builds the point index of a summary once per name and scale: 1 when built now, 0 when it
     * was already there, -1 when there is nothing to index.
     */
    public final int lookupPointIndex(CacheSummary summary, String name, double scale) {
        if (summary == null || summary.points.isEmpty()) return -1;
        String key = name + "|" + scale;
        synchronized (lock) {
            if (pointIndexes.containsKey(key)) return 0;
        }
        PointIndex index = PointIndex.build(summary.points, scale);
        synchronized (lock) {
            pointIndexes.put(key, index);
        }
        return 1;
    }

    /** Drops the cached sessions (the provider keeps them open) and the point indexes. */
    public final void trimCache() {
        synchronized (cacheLock) {
            cachedSessions.clear();
        }
        synchronized (lock) {
            pointIndexes.clear();
        }
    }
}
