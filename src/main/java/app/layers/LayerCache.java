/*
 * Declares a final class with no fields, constructors or methods.
 */
package app.layers;

public final class LayerCache {
}
