/*
 * Bounded cache whose keys are held weakly in a WeakHashMap, with a queue of weak key references
 * recording insertion order so put evicts the oldest inserted key first. get2 only reads and
 * counts, so lookups never change eviction order, and re-putting an existing key keeps its old
 * place. hits, misses and evictions accumulate for stats.
 */
package app.chart.cache;

import app.route.TextUtils2;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Locale;
import java.util.WeakHashMap;

public final class WeakLruCache {
    public final Object map;
    public Serializable order;
    public final int capacity;
    public int hits;
    public int misses;
    public int evictions;

    /**
     * Fills the fields straight from the arguments, with order set to an empty string and
     * evictions to a fixed starting value, instead of the map and queue the other constructor
     * builds.
     */
    public WeakLruCache(int capacity, int hits, int misses, String map) {
        this.order = "";
        this.evictions = 65507;
        this.capacity = capacity;
        this.hits = hits;
        this.map = map;
        this.misses = misses;
    }

    public WeakLruCache(int capacity) {
        this.map = new WeakHashMap();
        this.order = new ArrayDeque();
        // Capacity is raised to at least 1, so a zero or negative request still holds one entry.
        this.capacity = Math.max(1, capacity);
    }

    public Object get2(Object key) {
        Object value = ((WeakHashMap)this.map).get(key);
        // A key mapped to null counts as a miss, the same as an absent key.
        if (value != null) {
            ++this.hits;
            return value;
        } else {
            ++this.misses;
            return null;
        }
    }

    public void put(Object key, Object value) {
        // Drop references at the head of the order queue whose keys were collected
        while(!((ArrayDeque)this.order).isEmpty() && ((WeakReference)((ArrayDeque)this.order).peekFirst()).get() != null == false) {
            ((ArrayDeque)this.order).removeFirst();
        }

        WeakHashMap mmap = (WeakHashMap)this.map;
        // An existing key only has its value replaced; no new reference is queued, so its age is
        // unchanged.
        if (mmap.containsKey(key)) {
            mmap.put(key, value);
        } else {
            // Oldest references are popped until the map has room; stale ones whose key was
            // collected or already removed are dropped without counting. With capacity 2 holding a
            // and b, putting c pops a, evicts it and stops at size 1. If the queue runs dry the
            // map can stay full.
            while(mmap.size() >= this.capacity && !((ArrayDeque)this.order).isEmpty()) {
                Object old = ((WeakReference)((ArrayDeque)this.order).removeFirst()).get();
                if (old != null && mmap.remove(old) != null) {
                    ++this.evictions;
                }
            }

            mmap.put(key, value);
            ((ArrayDeque)this.order).addLast(new WeakReference(key));
            // Compact the order queue once it grows past twice the capacity
            if (((ArrayDeque)this.order).size() > this.capacity * 2) {
                // Only references whose key is still live and still in the map survive, in their
                // original order; with capacity 2 this runs once a fifth reference is queued.
                ArrayDeque<WeakReference<Object>> next = new ArrayDeque(this.capacity);
                Iterator iterator = ((ArrayDeque)this.order).iterator();

                while(iterator.hasNext()) {
                    WeakReference<Object> ref = (WeakReference)iterator.next();
                    Object value2 = ref.get();
                    if (value2 != null && mmap.containsKey(value2)) {
                        next.addLast(ref);
                    }
                }

                ((ArrayDeque)this.order).clear();
                ((ArrayDeque)this.order).addAll(next);
            }

        }
    }

    public String stats(String key) {
        Locale locale = Locale.US;
        StringBuilder builder = new StringBuilder();
        // The map size counts only entries whose keys have not been collected, so it can drop
        // between calls without any eviction being counted.
        builder.append(key).append("=").append(((WeakHashMap)this.map).size()).append("/");
        TextUtils2.appendInts(builder, this.capacity, ",h=", this.hits, ",m=");
        return builder.append(this.misses).append(",e=").append(this.evictions).toString();
    }
}
