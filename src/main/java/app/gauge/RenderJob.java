/*
 * Declares a final class with no fields or methods at all.
 */
package app.gauge;

public final class RenderJob {
}
