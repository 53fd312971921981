package overlay;

public final class LayerState {
}
