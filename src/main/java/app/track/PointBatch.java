/*
 * Immutable batch with reversed and closed flags. Items pass through Helpers.unmodifiableCopy, and
 * count is stored as given rather than taken from the list.
 */
package app.track;

import app.actions.Helpers;

import java.util.ArrayList;
import java.util.List;

public final class PointBatch {
    public final int count;
    public final List items;
    public final boolean reversed;
    public final boolean closed;

    public PointBatch(int count, ArrayList items, boolean reversed, boolean closed) {
        this.items = Helpers.unmodifiableCopy(items);
        this.count = count;
        this.reversed = reversed;
        this.closed = closed;
    }
}
