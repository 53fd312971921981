/*
 * Immutable pairing of a length in meters with its display caption.
 */
package app.geo;

public final class ScaleLevel {
    public final double meters;
    public final String label;

    public ScaleLevel(double meters, String label) {
        this.meters = meters;
        this.label = label;
    }
}
