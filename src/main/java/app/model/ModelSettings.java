package app.model;

/**
 * Display settings of the own ship's 3D model.
 */
public final class ModelSettings {

    public static ModelSettings defaults() {
        return new ModelSettings();
    }
}
