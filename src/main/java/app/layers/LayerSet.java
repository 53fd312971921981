/*
 * Declares a final, memberless class whose instances carry no data.
 */
package app.layers;

public final class LayerSet {
}
