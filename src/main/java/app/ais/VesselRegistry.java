/*
 * Holds mutable VesselState objects by MMSI and exposes an MMSI-sorted unmodifiable snapshot list
 * through a volatile field. SentenceTask mutates the map while holding this object's lock, and
 * clear is synchronized on the same lock. countRecentClassA reads only the published list.
 */
package app.ais;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Aggregates and caps memory and publishes a copy on write immutable snapshot.
 */
public final class VesselRegistry {
    public final HashMap<Integer, VesselState> vessels = new HashMap<>();
    public volatile List<VesselSnapshot> snapshot = Collections.emptyList();
    public long updateCount;
    public long lastPublishTime;

    public synchronized void clear() {
        vessels.clear();
        snapshot = Collections.emptyList();
        lastPublishTime = 0;
    }

    public int countRecentClassA(long now) {
        int count = 0;
        for (VesselSnapshot vessel : snapshot) {
            // Counts vessels without the classB flag whose position is at most 15 minutes old.
            if (!vessel.classB && vessel.isRecent(now, 900000L)) {
                count++;
            }
        }
        return count;
    }

    public void evictStale(long now, boolean emergency) {
        // The timeout is 1 hour in emergencies and 6 hours otherwise.
        long timeout = emergency ? 3600000L : 21600000L;
        Iterator<HashMap.Entry<Integer, VesselState>> i = vessels.entrySet().iterator();
        while (i.hasNext()) {
            VesselState s = i.next().getValue();
            long last = Math.max(s.positionTime, s.updateTime);
            // Drops vessels that have no time, a time later than now, or an age over the timeout.
            // For example, 7 hours old is removed under the 6-hour rule.
            if (last <= 0 || now < last || now - last > timeout) {
                i.remove();
            }
        }
    }

    public void publishSnapshot(long now) {
        ArrayList<VesselSnapshot> copy = new ArrayList<>(vessels.size());
        for (VesselState s : vessels.values()) {
            if (s.snapshot != null) {
                copy.add(s.snapshot);
            }
        }
        Collections.sort(copy, Comparator.comparingInt(new MmsiExtractor()));
        snapshot = Collections.unmodifiableList(copy);
        // lastPublishTime drives the 250 ms publish spacing in SentenceTask.
        lastPublishTime = now;
    }
}
