/*
 * Final, memberless class with no fields or behaviour of its own.
 */
package app.gauge;

public final class MapOverlay {
}
