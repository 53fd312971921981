package app.ui;

/**
 * The fling that continues a drag after the finger leaves the screen.
 */
public final class GestureAnimation {
}
