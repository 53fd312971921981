/*
 * Declares a final class with no members; instances carry no state.
 */
package app.gauge;

public final class ZoomState {
}
