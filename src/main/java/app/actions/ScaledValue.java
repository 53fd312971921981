/*
 * Immutable pairing of a waypoint with a double scale factor, both fixed at construction.
 */
package app.actions;

import app.track.Waypoint;

public final class ScaledValue {
    public final Waypoint source;
    public final double scale;

    public ScaledValue(Waypoint source, double scale) {
        this.source = source;
        this.scale = scale;
    }
}
