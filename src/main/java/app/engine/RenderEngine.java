/*
 * Declares a final, memberless class; instances hold no data at all.
 */
package app.engine;

public final class RenderEngine {
}
