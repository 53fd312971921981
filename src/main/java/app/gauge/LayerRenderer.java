/*
 * Final class that declares no fields or methods.
 */
package app.gauge;

public final class LayerRenderer {
}
