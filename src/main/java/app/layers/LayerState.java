/*
 * Final class without any fields or methods of its own.
 */
package app.layers;

public final class LayerState {
}
