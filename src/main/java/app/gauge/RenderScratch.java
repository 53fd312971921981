/*
 * Declares a final, memberless class whose instances hold no state.
 */
package app.gauge;

public final class RenderScratch {
}
