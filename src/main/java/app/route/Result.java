/*
 * Holds a result in one of two shapes: owned by a PathRequest with a list payload, or owned by a
 * TileGrid or by nothing with a string payload. isActive is true only for the TileGrid shape with
 * positive depth and flag false.
 */
package app.route;

import java.io.Serializable;
import java.util.ArrayList;

public final class Result {
    public final Object owner;
    public final boolean flag;
    public final Serializable payload;
    public final int depth;
    public final String label;

    public Result(PathRequest owner, boolean flag, ArrayList payload, int depth, String label) {
        this.owner = owner;
        this.flag = flag;
        this.payload = payload;
        this.depth = depth;
        // A null label is stored as "-".
        this.label = label == null ? "-" : label;
    }

    public Result(TileGrid owner, int count, String label, String payload, boolean flag) {
        this.owner = owner;
        // Negative counts are clamped to 0.
        this.depth = Math.max(0, count);
        this.label = label;
        this.payload = payload == null ? "" : payload;
        this.flag = flag;
    }

    public static Result of(String text) {
        // Results from of() have no owner and flag true, so they are never active.
        return new Result(null, 0, "", text, true);
    }

    public static Result create(PathRequest owner, String label) {
        // create() starts with depth -1 and an empty list.
        return new Result(owner, false, new ArrayList(), -1, label);
    }

    public boolean isActive() {
        // Active needs a TileGrid owner, positive depth and flag false. A PathRequest
        // owner is never active.
        return owner instanceof TileGrid && depth > 0 && !flag;
    }
}
