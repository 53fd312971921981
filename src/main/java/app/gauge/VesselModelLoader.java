/*
 * Loads three vessel models with their textures through Model3dLoader.loadTexture, stores them on
 * the owner and then runs the completion task.
 */
package app.gauge;

import android.util.Log;

import ru.lordevio.navigation.R;

public final class VesselModelLoader implements Runnable
{
    public final Model3dLoader owner;
    public final TileLoadRunnable onLoaded;

    public VesselModelLoader ( Model3dLoader _owner, TileLoadRunnable _job ) {
        owner = _owner;
        onLoaded = _job;
    }

    @Override
    public final void run ( ) {
        VesselModel[] loadedModels = null;
        // All-or-nothing: if any load throws, the error is logged, loadedModels stays null, and
        // neither owner.textures nor onLoaded is touched.
        try {
            loadedModels = new VesselModel[] {
                    Model3dLoader.loadTexture(owner, R.raw.pc_vessel_sailboat_model, R.raw.pc_vessel_sailboat_texture, -90f),
                    Model3dLoader.loadTexture(owner, R.raw.pc_vessel_bassboat_model, R.raw.pc_vessel_bassboat_texture, 90f),
                    Model3dLoader.loadTexture(owner, R.raw.pc_vessel_consoleboat_model, R.raw.pc_vessel_consoleboat_texture, -90f)
            };
        } catch (Throwable error) {
            Log.e("MfdPcVessel3D", "PC vessel resources could not be loaded", error);
        }

        if (null == loadedModels) return;

        // Models are stored before onLoaded runs so the callback can read them.
        owner.textures = loadedModels;
        onLoaded.run();
    }
}
