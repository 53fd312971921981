/*
 * Final, memberless class with no fields or behaviour of its own.
 */
package app.layers;

public final class LayerBuilder {
}
