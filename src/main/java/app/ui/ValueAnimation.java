package app.ui;

/**
 * An animation of one map value (zoom, pan, rotation, tilt, fade, highlight, bearing); the map view holds one per value.
 */
public final class ValueAnimation {
}
