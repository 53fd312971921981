/*
 * Final class with no fields or methods, so instances hold nothing.
 */
package app.gauge;

public final class StyleSet {
}
