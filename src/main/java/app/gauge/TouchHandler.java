/*
 * Declares a final, memberless class that cannot be subclassed.
 */
package app.gauge;

public final class TouchHandler {
}
