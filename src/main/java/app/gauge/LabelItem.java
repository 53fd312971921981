/*
 * A chart item that holds a shape, object, icon or label reference and copies its ordering keys
 * into inherited fields.
 */
package app.gauge;

import app.chart.GlyphShape;
import app.chart.MapObject;
import app.chart.PcPointIcon;
import app.chart.PointLabel;

/**
 * One of the items collectDrawables gathers: a shape, object, icon or label with its ordering keys.
 */
public final class LabelItem extends OverlayItem {
    /**
     * Only shape is also exposed through the inherited feature field; object, icon and label are
     * reachable only here.
     */
    public final GlyphShape shape;
    public final MapObject object;
    public final PcPointIcon icon;
    public final PointLabel label;

    /**
     * Sets kind, sequence, feature, layer and the ordering keys on inherited fields and the four
     * payloads on its own fields, with no validation.
     */
    public LabelItem(int kind, int sequence, GlyphShape shape, MapObject object, PcPointIcon icon, PointLabel label,
            int layer, int priority, int displayOrder, boolean grouped, int groupKey, int subgroupKey,
            int groupIndex, int subIndex, int itemIndex) {
        this.kind = kind;
        this.sequence = sequence;
        this.shape = shape;
        this.object = object;
        this.icon = icon;
        this.label = label;
        // feature always mirrors shape, so code that reads the base OverlayItem sees the shape
        // without knowing it is a LabelItem.
        this.feature = shape;
        this.layer = layer;
        this.priority = priority;
        this.displayOrder = displayOrder;
        this.grouped = grouped;
        this.groupKey = groupKey;
        this.subgroupKey = subgroupKey;
        this.groupIndex = groupIndex;
        this.subIndex = subIndex;
        this.itemIndex = itemIndex;
    }
}
