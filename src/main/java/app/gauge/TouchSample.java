/*
 * Final class with no declared fields, constructors or methods.
 */
package app.gauge;

public final class TouchSample {
}
