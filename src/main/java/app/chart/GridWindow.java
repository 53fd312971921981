/*
 * Holds one immutable grid-window record: cell bounds, selection counts, origin and step, grid
 * size, the first cell's rank and key, and a payload key with scale. of() builds an empty record
 * for a window and source name, mulAddDivide supplies a clamped floor-division helper, and
 * describe() renders every field into one diagnostic line.
 */
package app.chart;

import java.util.Locale;

public final class GridWindow {
    /**
     * All numbers start at zero except firstCellRank and its two keys, which are set to -1 so
     * describe() prints the first cell as "-"; both flags are false, so the blocker text is shown.
     */
    public static GridWindow of(String window, String source) {
        return new GridWindow(false, false, window, source,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, 0, 0, 0);
    }

    public final boolean modelFromPc;
    public final boolean producerMaterialized;
    public final String window;
    public final String source;
    public final int cellMinX;
    public final int cellMinY;
    public final int cellMaxX;
    public final int cellMaxY;
    public final int selectedCount;
    public final int visitedCount;
    public final int nonEmptyCount;
    public final int originX;
    public final int originY;
    public final int stepX;
    public final int stepY;
    public final int gridWidth;
    public final int gridHeight;
    /**
     * A negative rank marks that no first cell exists.
     */
    public final int firstCellRank;
    public final int firstCellKeyX;
    public final int firstCellKeyY;
    public final int cellKeyX;
    public final int cellKeyY;
    public final int scale;

    public GridWindow(boolean modelFromPc,
                         boolean producerMaterialized,
                         String window,
                         String source,
                         int cellMinX,
                         int cellMinY,
                         int cellMaxX,
                         int cellMaxY,
                         int selectedCount,
                         int visitedCount,
                         int nonEmptyCount,
                         int originX,
                         int originY,
                         int stepX,
                         int stepY,
                         int gridWidth,
                         int gridHeight,
                         int firstCellRank,
                         int firstCellKeyX,
                         int firstCellKeyY,
                         int cellKeyX,
                         int cellKeyY,
                         int scale) {
        this.modelFromPc = modelFromPc;
        this.producerMaterialized = producerMaterialized;
        // Null names become empty so describe() can test isEmpty and print "-" instead.
        this.window = window == null ? "" : window;
        this.source = source == null ? "" : source;
        this.cellMinX = cellMinX;
        this.cellMinY = cellMinY;
        this.cellMaxX = cellMaxX;
        this.cellMaxY = cellMaxY;
        // Only the three counts are clamped to zero or more, so -3 is stored as 0; coordinates and
        // steps keep their sign.
        this.selectedCount = Math.max(0, selectedCount);
        this.visitedCount = Math.max(0, visitedCount);
        this.nonEmptyCount = Math.max(0, nonEmptyCount);
        this.originX = originX;
        this.originY = originY;
        this.stepX = stepX;
        this.stepY = stepY;
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        this.firstCellRank = firstCellRank;
        this.firstCellKeyX = firstCellKeyX;
        this.firstCellKeyY = firstCellKeyY;
        this.cellKeyX = cellKeyX;
        this.cellKeyY = cellKeyY;
        this.scale = scale;
    }

    // floor division in long, clamped to the int range
    public static int mulAddDivide(int margin, int x, int stepX, int delta) {
        // A zero or negative divisor returns x untouched instead of dividing.
        if (delta <= 0) {
            return x;
        }
        // The product is formed in long so that 100000 * 100000 does not wrap before the margin is
        // added.
        long scaled = (long)x * (long)stepX;
        long numerator = scaled + (long)margin;
        // floorDiv rounds toward negative infinity: x=-7, stepX=3, margin=0, delta=4 gives -21/4 =
        // -6, not -5; x=7, stepX=3, margin=5, delta=4 gives 26/4 = 6.
        long floored = Math.floorDiv(numerator, (long)delta);
        // Results beyond the int range saturate at its limits rather than wrapping.
        if (floored < Integer.MIN_VALUE) return Integer.MIN_VALUE;
        if (floored > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int)floored;
    }

    public String describe() {
        // Rank 2 with keys 5 and 7 prints as 2@5,7.
        String firstCell = firstCellRank < 0 ? "-"
                : Integer.toString(firstCellRank) + '@' + firstCellKeyX + ',' + firstCellKeyY;
        // The ChartUtils text is joined into the pattern itself, so String.format reads any % in
        // it as a conversion; producerMaterialized fills two slots, several slots take fixed
        // integers, and the blocker slot shows "-" once the producer is materialized.
        return String.format(
                Locale.US,
                "modelFromPc499A60GridWindow=%s pcProducerMaterialized=%s callerRangePayloadA3Bound=%s window=%s source=%s sourcePublicationTree4691E0=(" + ChartUtils.buildBuildDiagnostic() + ") producer469F10=(" + ChartUtils.describeFunctionLayout() + ") runtime46AC20RangeTree=a5_%d+0x%X/treeRoot+0x%X/rbNodePayload+0x%X/sourceA2+0x%X bbox482560=0x%08X intersect4830A0=0x%08X grid=%dx%d origin=%d/%d step=%d/%d cells=%d,%d..%d,%d selected=%d visited=%d nonEmpty=%d firstCell=%s firstPayloadModel=cellKeyX+0x0:%d/cellKeyY+0x4:%d/scale+0x8:%d blocker=%s",
                Boolean.toString(modelFromPc),
                Boolean.toString(producerMaterialized),
                Boolean.toString(producerMaterialized),
                window.isEmpty() ? "-" : window,
                source.isEmpty() ? "-" : source,
                2,
                8,
                8,
                16,
                20,
                4728160,
                4731040,
                gridWidth,
                gridHeight,
                originX,
                originY,
                stepX,
                stepY,
                cellMinX,
                cellMinY,
                cellMaxX,
                cellMaxY,
                selectedCount,
                visitedCount,
                nonEmptyCount,
                firstCell,
                cellKeyX,
                cellKeyY,
                scale,
                producerMaterialized ? "-" : "missing-PC-499A60-grid-window-producer-of-a5_2-range-tree"
        );
    }
}
