/*
 * Declares a final class with no declared members at all.
 */
package app.overlay;

public final class OverlayLayer {
}
