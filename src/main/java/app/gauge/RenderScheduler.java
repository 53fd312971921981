/*
 * Final class with no declared members; it cannot be subclassed.
 */
package app.gauge;

public final class RenderScheduler {
}
