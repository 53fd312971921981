/*
 * LinkedHashMap in access order, where a get moves an entry to the end, whose size limits and
 * eviction counters live on the owning RequestScope; mode selects which limit applies.
 */
package app.chart.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruCache extends LinkedHashMap {

    public final int mode;
    public final RequestScope owner;

    public LruCache(RequestScope scope, int initialCapacity, int mode) {
        super(initialCapacity, 0.75f, true);
        this.mode = mode;
        this.owner = scope;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry eldest) {
        // LinkedHashMap calls this after each insertion. Mode 0 checks maxSources, counts in
        // sourceEvictions and clears the evicted value as a nested Map; any other mode checks
        // maxPerSource and counts in evictionCount. With maxPerSource 2, a third put evicts the
        // least recently accessed entry.
        switch (this.mode) {
            case 0:
                boolean sourceOverflow = (super.size() > this.owner.maxSources);
                if (sourceOverflow) {
                    this.owner.sourceEvictions++;
                    if (eldest.getValue() != null) {
                        ((Map) eldest.getValue()).clear();
                    }
                }
                return sourceOverflow;
            default:
                boolean tileOverflow = (super.size() > this.owner.maxPerSource);
                if (tileOverflow) {
                    this.owner.evictionCount++;
                }
                return tileOverflow;
        }
    }
}
