/*
 * Holds the state of one navigation request: at most one open NavigationIndex keyed by chart
 * source path, a map of per-source caches, and a semantic cache that exists only when the scope is
 * guarded. openIndex reuses the index while the same path is asked for and closes the previous
 * index before opening another. clear empties everything but leaves the scope usable. closeRequest
 * does the same and then marks the scope closed, so later openIndex calls fail. Both go through
 * release, which also logs counts and resets the eviction counters.
 */
package app.chart.cache;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import app.actions.SourceHolder;
import app.chart.VerboseDiagnostics;
import app.route.CommerceApi;
import app.route.NavigationIndex;

/**
 * State for one navigation request: the open navigation index and the per-source caches.
 */
public final class RequestScope {
    public final boolean enabled;
    public final int maxPerSource;
    public final int generation;
    public final boolean guarded;
    /**
     * Each scope takes the next value of the shared NEXT_REQUEST_ID counter when it is
     * constructed.
     */
    public final long requestId = ContextCache.NEXT_REQUEST_ID.incrementAndGet();
    public final int maxSources;
    public final CommerceApi semanticCache;
    public final HashMap sourceMap;
    public NavigationIndex index;
    public String indexKey = "";
    public boolean closed;
    /**
     * Reported by release and reset to zero after each release, together with sourceEvictions.
     */
    public int evictionCount;
    public int sourceEvictions;

    public RequestScope(int entriesPerSource, int generation, int maxSources,
                 boolean layerGuarded, boolean enabled) {
        // Negative limits are clamped to 0. A maxSources of 0 selects a plain unbounded HashMap,
        // while a positive one selects an LruCache built with this scope and a capacity of
        // maxSources + 1.
        this.maxPerSource = Math.max(0, entriesPerSource);
        this.generation = generation;
        this.guarded = layerGuarded;
        this.maxSources = Math.max(0, maxSources);
        this.enabled = enabled;
        semanticCache = layerGuarded ? new CommerceApi(2) : null;
        sourceMap = this.maxSources > 0 ? new LruCache(this, this.maxSources + 1, 0) : new HashMap();
    }

    /**
     * Synchronized so that concurrent callers share one index and do not race on index and
     * indexKey.
     */
    public final synchronized NavigationIndex openIndex(ChartFile chart) throws IOException {
        if (closed) throw new IOException("AutoGuide request scope is closed");
        if (chart.layer == null) throw new IOException("Navigation index layer is missing");
        String key = chart.sourcePath();
        // The same source path returns the cached index without reopening it.
        if (index != null && indexKey.equals(key)) return index;
        NavigationIndex oldIndex = index;
        // The fields are cleared before the old index is closed, so a failure while opening the
        // new one leaves no stale index behind; a failed close is only logged.
        index = null;
        indexKey = "";
        if (oldIndex != null) {
            try {
                oldIndex.close();
            } catch (IOException error) {
                Log.w("MfdClean", "navigation index scope close failed", error);
            }
        }
        SourceHolder layer = chart.layer;
        if (layer == null) throw new IOException("Map layer does not contain a navigation index");
        // If layer.open or NavigationIndex.open throws, the exception propagates and index stays
        // null with an empty key.
        index = NavigationIndex.open(layer.open());
        indexKey = key;
        return index;
    }

    public final synchronized void clear(String reason) {
        release(reason, false);
    }

    /**
     * Does nothing when the scope is disabled or already closed; a disabled scope can still be
     * cleared but is never marked closed.
     */
    public final synchronized void closeRequest() {
        if (!enabled || closed) return;
        release("request-close", true);
    }

    /**
     * Not synchronized itself; clear and closeRequest hold the scope's lock when they call it.
     */
    public final void release(String reason, boolean closing) {
        NavigationIndex oldIndex = index;
        index = null;
        indexKey = "";
        if (oldIndex != null) {
            try {
                oldIndex.close();
            } catch (IOException error) {
                Log.w("MfdClean", "navigation index scope close failed", error);
            }
        }
        // Source and cell counts are taken before anything is cleared, so the log reports what was
        // dropped. Each per-source value is cast to Map and emptied before the outer map is
        // cleared.
        int sources = sourceMap.size(), entries = 0;
        for (Object cacheRaw : sourceMap.values()) {
            Map cache = (Map) cacheRaw;
            entries += cache.size();
            cache.clear();
        }
        sourceMap.clear();
        int semanticTotal = 0;
        if (semanticCache != null) {
            // The semantic entry count adds up the store, meta and tag maps before they are
            // cleared; weak maps can drop keys on their own, so it is only a snapshot.
            semanticTotal = ((WeakHashMap) ((WeakLruCache) semanticCache.store).map).size()
                    + ((WeakHashMap) ((WeakLruCache) semanticCache.meta).map).size()
                    + ((WeakHashMap) ((WeakLruCache) semanticCache.tag).map).size();
        }
        String semanticStats = semanticCache == null ? "semanticCache=disabled"
                : "semanticCache " + ((WeakLruCache) semanticCache.store).stats("polygons")
                + " " + ((WeakLruCache) semanticCache.meta).stats("lines")
                + " " + ((WeakLruCache) semanticCache.tag).stats("points");
        // Each cache's map and its order deque are emptied together.
        if (semanticCache != null) {
            ((WeakHashMap) ((WeakLruCache) semanticCache.store).map).clear();
            ((ArrayDeque) ((WeakLruCache) semanticCache.store).order).clear();
            ((WeakHashMap) ((WeakLruCache) semanticCache.meta).map).clear();
            ((ArrayDeque) ((WeakLruCache) semanticCache.meta).order).clear();
            ((WeakHashMap) ((WeakLruCache) semanticCache.tag).map).clear();
            ((ArrayDeque) ((WeakLruCache) semanticCache.tag).order).clear();
        }
        if (closing) closed = true;
        // Logs only when per-source caching is on or verbose diagnostics are enabled; the counters
        // are reset after this point either way.
        if (maxPerSource > 0 || VerboseDiagnostics.VERBOSE) {
            Log.i("MfdClean", String.format(Locale.US,
                    "pc49A5F0-request-scope state=%s reason=%s requestId=%d sources=%d cells=%d maxSources=%d maxPerSource=%d sourceEvictions=%d evictions=%d generation=%d guarded=%s semanticEntries=%d %s",
                    closing ? "closed" : "cleared", reason, requestId, sources, entries,
                    maxSources, maxPerSource, sourceEvictions, evictionCount,
                    generation, Boolean.toString(guarded), semanticTotal, semanticStats));
        }
        evictionCount = 0;
        sourceEvictions = 0;
    }
}
