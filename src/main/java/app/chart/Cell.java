/*
 * Immutable column and row pair read by Bounds.fromCells.
 */
package app.chart;

/** A cell position. */
public final class Cell {
    public final int col;
    public final int row;

    public Cell(int col, int row) { this.col = col; this.row = row; }
}
