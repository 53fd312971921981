/*
 * Redraws views according to mode. Mode 1 posts a mode 0 runnable to the map view's queue. Mode 0
 * invalidates the map view. Any other mode redraws an overlay only while it is ready, animating
 * and shown.
 */
package app.actions;

import app.gauge.OverlayView;
import ru.lordevio.navigation.MainActivity;

public final class ViewRefreshRunnable implements Runnable {
    public final int mode;
    public final Object target;

    public ViewRefreshRunnable(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        Object obj = this.target;
        switch (this.mode) {
            // In mode 0 the target is the mode 1 runnable that posted this one, so the activity is
            // reached through that runnable's own target.
            case 0:
                ((MainActivity) ((ViewRefreshRunnable) obj).target).mapView.invalidate();
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) obj;
                mainActivity.mapView.post(new ViewRefreshRunnable(this, 0));
                return;
            default:
                OverlayView overlayView = (OverlayView) obj;
                // scheduled is cleared before the checks, so another frame can be scheduled even
                // when this one skips the redraw.
                overlayView.scheduled = false;
                if (overlayView.ready && overlayView.animate && overlayView.isShown()) {
                    overlayView.invalidate();
                    return;
                }
                return;
        }
    }
}
