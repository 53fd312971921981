package app.gauge;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The surface page found for a cell: the cell's own (page for cell) or a coarser ancestor's (page
 * for ancestor); covered when an ancestor is visible with no page of its own. As a world-node
 * request it lists the tiles wanted, those still missing and which of them need an image or
 * labels.
 */
public final class TileRequest {
    public final GridCell cell;
    public final GridCell ancestor;
    public final PageRef page;
    public final boolean covered;
    public final List tiles = new ArrayList();
    public final ArrayList missing = new ArrayList();
    public final HashSet imageTiles = new HashSet();
    public final HashSet labelTiles = new HashSet();

    public TileRequest(GridCell cell, GridCell ancestor, PageRef page, boolean covered) {
        this.cell = cell;
        this.ancestor = ancestor;
        this.page = page;
        this.covered = covered;
    }
}
