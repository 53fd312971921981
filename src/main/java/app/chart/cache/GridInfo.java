/*
 * Immutable grid description. The constructor replaces null lists with the empty list, floors the
 * eight int fields at zero, and turns null unit and format into empty strings. title, subtitle,
 * prefix and suffix are kept as given and may be null.
 */
package app.chart.cache;

import java.util.Collections;
import java.util.List;

public final class GridInfo {

    public final List items;
    public final List extras;
    public final int columns;
    public final int rows;
    public final int depth;
    public final int stride;
    public final int tileWidth;
    public final int tileHeight;
    public final int zoom;
    public final int quality;
    public final String title;
    public final String subtitle;
    public final String unit;
    public final String format;
    public final String prefix;
    public final String suffix;

    public GridInfo(List items, List extras,
             int columns, int rows,
             int depth, int stride,
             int tileWidth, int tileHeight,
             int zoom, int quality,
             String title, String subtitle,
             String unit, String format,
             String prefix, String suffix) {
        this.items = items == null ? Collections.EMPTY_LIST : items;
        this.extras = extras == null ? Collections.EMPTY_LIST : extras;
        // Negative sizes are floored, so columns -3 becomes 0; no upper bound is applied.
        this.columns = Math.max(0, columns);
        this.rows = Math.max(0, rows);
        this.depth = Math.max(0, depth);
        this.stride = Math.max(0, stride);
        this.tileWidth = Math.max(0, tileWidth);
        this.tileHeight = Math.max(0, tileHeight);
        this.zoom = Math.max(0, zoom);
        this.quality = Math.max(0, quality);
        this.title = title;
        this.subtitle = subtitle;
        this.unit = unit == null ? "" : unit;
        this.format = format != null ? format : "";
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * Every count is zero and every text is empty except prefix and suffix, which come from the
     * arguments unchanged.
     */
    public static GridInfo empty(String prefix, String suffix) {
        return new GridInfo(Collections.EMPTY_LIST, Collections.EMPTY_LIST,
                0, 0, 0, 0, 0, 0, 0, 0,
                "", "", "", "", prefix, suffix);
    }
}
