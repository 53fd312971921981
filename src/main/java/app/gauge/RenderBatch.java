package app.gauge;

/**
 * A batch of draw work; EMPTY until the view has one.
 */
public final class RenderBatch {
    public static final RenderBatch EMPTY = new RenderBatch();
}
