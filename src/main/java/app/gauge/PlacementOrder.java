package app.gauge;

import java.util.Comparator;

/**
 * Orders label placements by the order in which they were collected.
 */
public final class PlacementOrder {
    public static final Comparator<LabelPlacement> COMPARATOR = new Comparator<LabelPlacement>() {
        @Override
        public int compare(LabelPlacement first, LabelPlacement second) {
            return Integer.compare(first.order, second.order);
        }
    };
}
