/*
 * Bundles two tile maps, a pending set and two limits. Null collections are replaced by new empty
 * ones and negative limits are clamped to 0, so every field is non-null and non-negative.
 */
package app.gauge;

import java.util.HashMap;
import java.util.HashSet;

public final class TileIndex {

    public final HashMap tiles;
    public final HashMap tileInfo;
    public final HashSet pending;
    public final long sizeLimit;
    public final long timeLimit;

    public TileIndex(
            HashMap tiles,
            HashMap tileInfo,
            HashSet pending,
            long sizeLimit,
            long timeLimit
    ) {
        this.tiles = tiles == null? new HashMap(): tiles;
        this.tileInfo = tileInfo == null? new HashMap(): tileInfo;
        this.pending = pending == null? new HashSet(): pending;
        this.sizeLimit = Math.max(0L, sizeLimit);
        this.timeLimit = Math.max(0L, timeLimit);
    }

}
