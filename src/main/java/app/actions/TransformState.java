/*
 * Holds one set of transform values that callers read and write directly. The no-argument
 * constructor and reset() set scale, scaleY, scaleZ and alpha to 1, pivot to 0.5 and the rest to
 * zero or false. The int constructor leaves every field at zero, including scale and alpha.
 */
package app.actions;

/**
 * Mutable set of transform values.
 */
public final class TransformState {
    public float scale;
    public float pivot;
    public float translateX;
    public float translateY;
    public float scaleY;
    public float rotation;
    public float alpha;
    public float scaleZ;
    public boolean visible;

    public TransformState() {
        scale = 1.0f;
        pivot = 0.5f;
        scaleY = 1.0f;
        alpha = 1.0f;
        scaleZ = 1.0f;
    }

    /** Leaves every value at zero. */
    public TransformState(int ignored) {}

    /** Copies another state; null or self is a no-op. */
    public void copyFrom(TransformState other) {
        if (other == null || other == this) return;
        scale = other.scale;
        pivot = other.pivot;
        translateX = other.translateX;
        translateY = other.translateY;
        scaleY = other.scaleY;
        rotation = other.rotation;
        alpha = other.alpha;
        scaleZ = other.scaleZ;
        visible = other.visible;
    }

    public void reset() {
        scale = 1.0f;
        pivot = 0.5f;
        translateX = 0.0f;
        translateY = 0.0f;
        scaleY = 1.0f;
        rotation = 0.0f;
        alpha = 1.0f;
        scaleZ = 1.0f;
        // reset() gives the same values as the no-argument constructor, so visible goes back to
        // false.
        visible = false;
    }
}
