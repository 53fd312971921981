/*
 * Immutable value holder for tracking options. items keeps whatever TextUtils2.unmodifiableCopy
 * returns for the given list. empty() gives a disabled instance with every number zero and no
 * items.
 */
package app.track;

import app.route.TextUtils2;

import java.util.Collections;
import java.util.List;

public final class TrackingOptions {
    public final boolean enabled;
    public final boolean singleShot;
    public final int count;
    public final long durationMillis;
    public final double ratio;
    public final long timeout;
    public final List items;

    public TrackingOptions(boolean enabled, boolean singleShot, int count, long durationMillis, double ratio, long timeout, List items) {
        this.enabled = enabled;
        this.singleShot = singleShot;
        this.count = count;
        this.durationMillis = durationMillis;
        this.ratio = ratio;
        this.timeout = timeout;
        this.items = TextUtils2.unmodifiableCopy(items);
    }

    public static TrackingOptions empty() {
        return new TrackingOptions(false, false, 0, 0L, 0.0, 0L, Collections.EMPTY_LIST);
    }
}
