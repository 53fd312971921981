/*
 * Declares a final class with no declared members at all.
 */
package app.gauge;

public final class SelectionState {
}
