/*
 * Final class with no fields or methods of its own.
 */
package app.gauge;

public final class AxisStyle {
}
