package app.ui;

/**
 * Counts the frames the map view has drawn.
 */
public final class FrameCounter {
    public int frames;

    public FrameCounter(int frames) {
        this.frames = frames;
    }
}
