/*
 * Describes one tile's grid position, level, visibility, size and flags, and links it to layout,
 * candidate and palette records.
 */
package app.chart;

/** Metadata entry associated with one image tile pair. */
public final class TileInfo {
    public final int row;
    public final int column;
    public final int level;
    public final boolean visible;
    public final boolean enabled;
    public final int width;
    public final int height;
    public final int flags;
    public final PcLayout meta;
    public final PointCandidate weight;
    public final PaletteRecord source;
    public final String name;

    public TileInfo(int row, int column, int level, boolean visible, boolean enabled, int width, int height, int flags,
                   PcLayout meta, PointCandidate weight, PaletteRecord source, String name) {
        this.row = row;
        this.column = column;
        this.level = level;
        this.visible = visible;
        this.enabled = enabled;
        // Negative sizes become 0, and flags keep their low 16 bits, so -1 is stored as 0xFFFF.
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        this.flags = flags & 0xffff;
        this.meta = meta;
        this.weight = weight;
        this.source = source;
        this.name = name;
    }

    /** Creates an entry with the given position, name and weight and no layout. */
    public static TileInfo create(int row, int col, String name, double fallbackWeight) {
        // Builds a placeholder: level -1, hidden, disabled, zero size and flags, and no layout.
        // The weight is wrapped by PointCandidate.of with a second argument of 0, and the palette
        // record is empty.
        PointCandidate w = PointCandidate.of(fallbackWeight, 0);
        PaletteRecord EMPTY_SOURCE = PaletteRecord.empty();
        return new TileInfo(row, col, -1, false, false, 0, 0, 0, null, w, EMPTY_SOURCE, name);
    }
}
