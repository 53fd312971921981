/*
 * Declares a final class without any fields or methods.
 */
package app.gauge;

public final class RouteOverlay {
}
