package app.gauge;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by key, holding at most maxEntries; past that the eldest entry (least recently used
 * with accessOrder) is dropped.
 */
public final class BitmapCache extends LinkedHashMap<String, Bitmap> {
    public final int maxEntries;
    public final int kind;

    public BitmapCache(int maxEntries, float loadFactor, boolean accessOrder, int kind) {
        super(maxEntries, loadFactor, accessOrder);
        this.maxEntries = maxEntries;
        this.kind = kind;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
        return size() > maxEntries;
    }
}
