package ui;

/**
 * A floating panel of the chart view.
 */
public final class MapPanel {
}
