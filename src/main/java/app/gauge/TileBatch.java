package app.gauge;

import java.util.List;

/**
 * Cells loaded together; the callback hears when the map view lets them go.
 */
public final class TileBatch {
    public final List cells;
    public final Callback callback;

    public TileBatch(List cells, Callback callback) {
        this.cells = cells;
        this.callback = callback;
    }

    public interface Callback {
        void onReleased();
    }
}
