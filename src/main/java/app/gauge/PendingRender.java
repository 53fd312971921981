/*
 * Final class with no declared members, so instances carry nothing.
 */
package app.gauge;

public final class PendingRender {
}
