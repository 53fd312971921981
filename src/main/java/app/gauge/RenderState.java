package app.gauge;

/**
 * Stage of the map view's frame timeline.
 */
public enum RenderState {
    IDLE
}
