/*
 * Immutable value holder for a tracking request, with items stored through
 * TextUtils2.unmodifiableCopy. empty() returns a disabled request with zero duration, priority and
 * distance, and a minTime of 1 rather than 0.
 */
package app.track;

import app.route.TextUtils2;

import java.util.Collections;
import java.util.List;

public final class TrackingRequest {
    public final boolean enabled;
    public final boolean singleShot;
    public final boolean persistent;
    public final long durationMillis;
    public final int priority;
    public final long minDistance;
    public final long minTime;
    public final List items;

    public TrackingRequest(
            boolean enabled, boolean singleShot, boolean persistent, long durationMillis,
            int priority, long minDistance, long minTime, List items
    ) {
        this.enabled = enabled;
        this.singleShot = singleShot;
        this.persistent = persistent;
        this.durationMillis = durationMillis;
        this.priority = priority;
        this.minDistance = minDistance;
        this.minTime = minTime;
        this.items = TextUtils2.unmodifiableCopy(items);
    }

    public static TrackingRequest empty() {
        return new TrackingRequest(false, false, false, 0L, 0, 0L, 1L, Collections.EMPTY_LIST);
    }
}
