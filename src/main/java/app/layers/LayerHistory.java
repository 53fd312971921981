/*
 * Final class with no declared members; its instances hold nothing.
 */
package app.layers;

public final class LayerHistory {
}
