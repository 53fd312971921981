/*
 * Holds on/off flags and two strings, mapping parameters by position (index to enabled, rawValue
 * to label, method to tooltip) and turning null strings into "".
 */
package app.chart;

public final class ToggleInfo {
    public final boolean enabled;
    public final boolean visible;
    public final String label;
    public final boolean locked;
    public final String tooltip;

    public ToggleInfo(boolean index, boolean ownerFlag, String rawValue, boolean trackFlag, String method) {
        this.enabled = index;
        this.visible = ownerFlag;
        this.label = rawValue == null ? "" : rawValue;
        this.locked = trackFlag;
        this.tooltip = method == null ? "" : method;
    }
}
