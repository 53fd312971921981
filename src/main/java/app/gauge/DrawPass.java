/*
 * Declares a final class with no fields, constructors or methods.
 */
package app.gauge;

public final class DrawPass {
}
