/*
 * Bundles several unrelated callbacks in one class, with the integer mode deciding how the shared
 * holder object is cast and used. onTimeout handles a main activity in mode 0 and a GNSS
 * diagnostics activity otherwise. isReady checks a prewarm task against its cache in mode 2 and a
 * route checker otherwise. open reads a file in mode 1 and a protected container otherwise. The
 * no-argument constructor builds mode 6, whose holder is a bounded TreeMap of label pairs used by
 * putEntry and getEntry. Each method works only for modes whose holder type it casts to.
 */
package app.actions;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

import app.chart.CacheEvent;
import app.chart.Gate;
import app.chart.LabelPair;
import app.chart.cache.AdjacentPrewarmTask;
import app.chart.cache.ChartLoader;
import app.gauge.MapView;
import license.ChartSource;
import license.FileByteSource;
import license.MapContainer;
import license.ProtectedMapCache;
import license.SegmentSource;
import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.ui.GnssDiagnosticsActivity;

public final class SourceHolder implements ChartLoader, Gate {
    public final int mode;
    public final Object holder;

    public SourceHolder(Object obj, int i) {
        this.mode = i;
        this.holder = obj;
    }

    /**
     * In mode 0 the activity's heading flag is dropped, the GPS state is recomputed and the map
     * view, if present, is told. Any other mode resets the diagnostics activity's fix state.
     */
    public void onTimeout(long j) {
        Object obj = this.holder;
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) obj;
                mainActivity.bearingFilter.hasHeading = false;
                // A timestamp of zero or less is replaced by the current elapsed-realtime
                // nanoseconds, so the update is given a real clock value.
                mainActivity.updateGpsState(j <= 0 ? SystemClock.elapsedRealtimeNanos() : j);
                MapView mapView = mainActivity.mapView;
                if (mapView != null) {
                    mapView.onGpsStateChanged();
                    return;
                }
                return;
            default:
                GnssDiagnosticsActivity gnssDiagnosticsActivity = (GnssDiagnosticsActivity) obj;
                int i = GnssDiagnosticsActivity.BACKGROUND_COLOR;
                gnssDiagnosticsActivity.resetFixState();
                return;
        }
    }

    @Override
    public final boolean isReady() {
        boolean z;
        switch (this.mode) {
            case 2:
                AdjacentPrewarmTask adjacentPrewarmTask = (AdjacentPrewarmTask) this.holder;
                Object obj = adjacentPrewarmTask.cache.lock;
                // Generation and priority are compared to the cache's values under the cache lock,
                // so the two fields are read as one consistent pair.
                synchronized (obj) {
                    AdjacentPrewarmTask adjacentPrewarmTask2 = (AdjacentPrewarmTask) this.holder;
                    // True as soon as either the revision or the priority differs from the task's
                    // own value.
                    z = adjacentPrewarmTask2.generation != adjacentPrewarmTask2.cache.revision || adjacentPrewarmTask2.priority != adjacentPrewarmTask2.cache.priority;
                }
                return z;
            default:
                RouteChangeChecker routeChangeChecker = (RouteChangeChecker) this.holder;
                // A null checker gives false instead of throwing.
                return routeChangeChecker != null && routeChangeChecker.isChanged();
        }
    }

    @Override
    public final ChartSource open() throws IOException {
        switch (this.mode) {
            case 1:
                // Each call opens a new FileByteSource on the same file.
                return new FileByteSource((File) this.holder);
            default:
                ProtectedMapCache protectedMapCache = (ProtectedMapCache) this.holder;
                // The closed flag is read under the cache's monitor, then the container's monitor
                // is taken inside it. checkOpen runs before the navigation index is read.
                synchronized (protectedMapCache) {
                    if (!protectedMapCache.closed) {
                        MapContainer mapContainer = protectedMapCache.store;
                        synchronized (mapContainer) {
                            mapContainer.checkOpen();
                            SourceHolder sourceHolder = mapContainer.navigationIndex;
                            if (sourceHolder != null) {
                                return new SegmentSource(mapContainer, sourceHolder, 0);
                            }
                            // A container with no navigation index fails with an IOException
                            // rather than returning null.
                            throw new IOException("Container does not contain a navigation index");
                        }
                    }
                    throw new IOException("Protected map container is closed");
                }
        }
    }

    /**
     * Carriage returns and newlines in the key become spaces, so "a\nb" and "a b" share one entry.
     * z picks which half of the LabelPair str2 fills: text when true, label when false.
     */
    public final synchronized CacheEvent putEntry(String str, String str2, boolean z) {
        String str3;
        String replace = str.replace('\r', ' ').replace('\n', ' ');
        String str5 = "";
        // Eviction happens only when the map already holds at least 500 entries and the key is
        // new. The greatest key in sort order is removed, so the size is back at 500 after the
        // insert, and that key is reported. Otherwise the reported key is empty.
        if (((TreeMap) this.holder).size() < 500 || ((TreeMap) this.holder).containsKey(replace) || ((TreeMap) this.holder).isEmpty()) {
            str3 = "";
        } else {
            String str6 = (String) ((TreeMap) this.holder).lastKey();
            ((TreeMap) this.holder).remove(str6);
            str3 = str6;
        }
        LabelPair labelPair = (LabelPair) ((TreeMap) this.holder).get(replace);
        boolean z2 = labelPair == null;
        if (z2) {
            // A new pair gets str2 in the chosen half and an empty string in the other.
            if (z) {
                labelPair = new LabelPair(str2, str5);
            } else {
                labelPair = new LabelPair(str5, str2);
            }
            ((TreeMap) this.holder).put(replace, labelPair);
        } else if (z) {
            // On update, a null value is stored as an empty string, and the other half of the pair
            // is left as it was.
            if (str2 != null) {
                str5 = str2;
            }
            labelPair.text = str5;
        } else {
            if (str2 != null) {
                str5 = str2;
            }
            labelPair.label = str5;
        }
        int size = ((TreeMap) this.holder).size();
        // The event gets the normalized key, the value passed in, the new size, whether the key
        // was new, and the evicted key or an empty string.
        return new CacheEvent(false, z, replace, str2, size, z2, true, str3);
    }

    /**
     * Reads one half of a pair without changing the map. The key is normalized as in putEntry, so
     * both methods find the same entry.
     */
    public final synchronized CacheEvent getEntry(String str, boolean z) {
        String str2;
        String replace = str.replace('\r', ' ').replace('\n', ' ');
        LabelPair labelPair = (LabelPair) ((TreeMap) this.holder).get(replace);
        if (labelPair == null) {
            // A missing key yields an event whose first flag is false with an empty value. That
            // flag is what separates a miss from a stored empty string.
            return new CacheEvent(false, z, replace, "", ((TreeMap) this.holder).size(), false, false, "");
        }
        if (z) {
            str2 = labelPair.text;
        } else {
            str2 = labelPair.label;
        }
        return new CacheEvent(true, z, replace, str2, ((TreeMap) this.holder).size(), false, false, "");
    }

    /**
     * Mode 6 starts with an empty TreeMap, so keys stay sorted and lastKey is the
     * lexicographically greatest.
     */
    public SourceHolder() {
        this.mode = 6;
        this.holder = new TreeMap();
    }
}
