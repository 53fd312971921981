package app.chart.cache;

/**
 * One provider row of the scale matrix: the detail level it belongs to, the file token that
 * supplies it, its 1-based PC row and 0-based row index, its slot, and why it is active.
 */
public final class ChartRow {
    public final String detail;
    public final String token;
    public final int pcRow;
    public final int rowIndex;
    public final int slot;
    public final String reason;

    public ChartRow(String detail, String token, int pcRow, int rowIndex, int slot, String reason) {
        this.detail = detail;
        this.token = token == null ? "" : token;
        this.pcRow = pcRow;
        this.rowIndex = rowIndex;
        this.slot = slot;
        this.reason = reason == null ? "" : reason;
    }
}
