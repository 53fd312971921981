package app.chart;

/**
 * One master image of an icon index: its id, the group it came from, its signature (group name,
 * '~', slot) and the slot holding the decoded bitmap.
 */
public final class ChartEntry {
    public final int chartId;
    public final int groupIndex;
    public final String path;
    public final IconSlot owner;

    public ChartEntry(int chartId, int groupIndex, String path, IconSlot owner) {
        this.chartId = chartId;
        this.groupIndex = groupIndex;
        this.path = path == null ? "" : path;
        this.owner = owner;
    }

    /** The group name: the signature without its "~slot" suffix. */
    public String basePath() {
        int tilde = path.lastIndexOf('~');
        return tilde < 0 ? path : path.substring(0, tilde);
    }
}
