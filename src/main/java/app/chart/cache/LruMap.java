/*
 * LinkedHashMap kept in access order that drops its least recently used entry once a put pushes
 * the size past maxSize.
 */
package app.chart.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruMap extends LinkedHashMap {
    public final int maxSize;

    public LruMap(int size) {
        super(16, 0.75F, true);
        this.maxSize = size;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        // A maxSize of zero or less disables eviction, leaving the map unbounded.
        return this.maxSize > 0 && this.size() > this.maxSize;
    }
}
