/*
 * Final, memberless class; nothing is stored in its instances.
 */
package app.gauge;

public final class PositionMarker {
}
