/*
 * Final class with no fields, constructors or methods of its own.
 */
package app.gauge;

public final class Renderer {
}
