/*
 * An immutable route notice with a label, urgency and spoken flags, avoided and preferred item
 * lists and a threshold. The constructor replaces null lists with new empty lists and a null label
 * with "-", so none of these fields is ever null. Both factories build a non-urgent notice with no
 * items and a NaN threshold; they differ only in the spoken flag.
 */
package app.route;

import java.util.ArrayList;

public final class NavigationNotice {
    public final String label;
    public final boolean isUrgent;
    public final boolean isSpoken;
    public final ArrayList avoidedItems;
    public final ArrayList preferredItems;
    public final double threshold;

    public NavigationNotice(boolean isUrgent, boolean isSpoken, ArrayList avoidedItems,
                     ArrayList preferredItems, double threshold, String label) {
        this.isUrgent = isUrgent;
        this.isSpoken = isSpoken;
        this.avoidedItems = avoidedItems == null ? new ArrayList() : avoidedItems;
        this.preferredItems = preferredItems == null ? new ArrayList() : preferredItems;
        this.threshold = threshold;
        this.label = label == null ? "-" : label;
    }

    public static NavigationNotice ofSpokenText(String message) {
        return new NavigationNotice(false, true, null, null, Double.NaN, message);
    }

    public static NavigationNotice ofText(String message) {
        return new NavigationNotice(false, false, null, null, Double.NaN, message);
    }
}
