package app.gauge;

/**
 * Times (nanoseconds) of the stages of the frame being drawn; Long.MIN_VALUE until a stage happens.
 */
public final class FrameTimeline {
    public RenderState state;
    public long requestedAt;
    public long startedAt;
    public long preparedAt;
    public long drawnAt;
    public long presentedAt;
    public long finishedAt;
}
