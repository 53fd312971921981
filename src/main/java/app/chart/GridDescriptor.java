package app.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The block grid of a chart: width x height cells starting at (originX, originY) with steps
 * (stepX, stepY). cells holds one RecordRef per cell, in row order; payloadBase is where cell
 * payloads start and seek where the grid was read.
 */
public final class GridDescriptor {
    public final int seek;
    public final int width;
    public final int height;
    public final int originX;
    public final int originY;
    public final int stepX;
    public final int stepY;
    public final int payloadBase;
    public final List cells;
    public final String label;

    public GridDescriptor(int seek, int width, int height, int originX, int originY, int stepX,
                          int stepY, int payloadBase, ArrayList cells, String label) {
        this.seek = seek;
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        this.originX = originX;
        this.originY = originY;
        this.stepX = stepX;
        this.stepY = stepY;
        this.payloadBase = payloadBase;
        this.cells = cells == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(new ArrayList(cells));
        this.label = label == null ? "" : label;
    }

    /** Cells with a payload: non-null and a positive length. */
    public int countNonEmpty() {
        int count = 0;
        for (Object item : cells) {
            RecordRef cell = (RecordRef) item;
            if (cell != null && cell.length > 0) count++;
        }
        return count;
    }
}
