/*
 * Immutable load outcome with validity and completeness flags; items holds a read-only list, a
 * Polyline, or null from empty(), so callers must check its type before use.
 */
package app.chart.cache;

import app.route.Polyline;

import java.util.ArrayList;
import java.util.Collections;

public final class LoadResult {
    public final Object items;
    public final boolean valid;
    public final boolean complete;

    public static LoadResult empty() {
        return new LoadResult(null, false, false);
    }

    /**
     * The int argument is ignored; values is wrapped rather than copied, so later changes to it
     * show through, and a null list throws.
     */
    public LoadResult(int unused, ArrayList values, boolean valid, boolean complete) {
        this.valid = valid;
        this.complete = complete;
        this.items = Collections.unmodifiableList(values);
    }

    public LoadResult(Polyline polyline, boolean valid, boolean complete) {
        this.items = polyline;
        this.valid = valid;
        this.complete = complete;
    }
}
