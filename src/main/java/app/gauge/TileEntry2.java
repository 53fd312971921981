package app.gauge;

/**
 * The billboard page found for a cell: the cell's own (handle for cell) or a coarser ancestor's
 * (handle for ancestor); covered when an ancestor is visible with no page of its own.
 */
public final class TileEntry2 {
    public final GridCell cell;
    public final GridCell ancestor;
    public final ResourceHandle handle;
    public final boolean covered;

    public TileEntry2(GridCell cell, GridCell ancestor, ResourceHandle handle, boolean covered) {
        this.cell = cell;
        this.ancestor = ancestor;
        this.handle = handle;
        this.covered = covered;
    }
}
