/*
 * Declares a final class with no members; instances hold no state.
 */
package app.gauge;

public final class MapItem {
}
