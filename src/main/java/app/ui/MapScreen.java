package app.ui;

/**
 * The screen that shows the chart; asked to give up memory when drawing runs out of it.
 */
public interface MapScreen {
    void trimMemory();
}
