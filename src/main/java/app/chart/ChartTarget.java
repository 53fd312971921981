package app.chart;

/**
 * The keys by which chart items are ordered for drawing: priority, then either the group keys and
 * indices (grouped items) or the display order.
 */
public class ChartTarget {
    public int priority;
    public boolean grouped;
    public int groupKey;
    public int subgroupKey;
    public int groupIndex;
    public int subIndex;
    public int itemIndex;
    public int displayOrder;
}
