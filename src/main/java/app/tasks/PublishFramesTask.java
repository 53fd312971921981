package app.tasks;

import app.gauge.MapView;
import app.gauge.TileSelection;
import app.gauge.TileSlot;

import java.util.List;

/**
 * Hands the frames a world-node pass rendered to the map view on its thread: they replace the
 * frames of the same cells while the request is still the view's current one, and are released
 * otherwise.
 */
public final class PublishFramesTask implements Runnable {
    public final MapView view;
    public final TileSelection request;
    public final List frames;

    public PublishFramesTask(MapView view, TileSelection request, List frames) {
        this.view = view;
        this.request = request;
        this.frames = frames;
    }

    @Override
    public void run() {
        boolean current = view.isSelected(request);
        synchronized (view.frameLock) {
            for (TileSlot frame : (List<TileSlot>) frames) {
                view.pendingNodes.remove(frame.bounds);
                if (!current) {
                    frame.release();
                    continue;
                }
                TileSlot old = (TileSlot) view.frames.put(frame.bounds, frame);
                if (old != null && old != frame) {
                    old.release();
                }
            }
        }
        if (current) {
            view.invalidate();
        }
    }
}
