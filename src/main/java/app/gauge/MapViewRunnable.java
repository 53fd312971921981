package app.gauge;

import android.view.HapticFeedbackConstants;

import app.geo.LatLng;
import ru.lordevio.navigation.MainActivity;

/**
 * Map view callbacks: redraw checks and the drag start after a long press.
 */
@SuppressWarnings("all")
public final class MapViewRunnable implements Runnable {
  public final int reserved;
  public final MapView parent;

  /**
   * Creates the callback bound to the owning map view.
   *
   * @param parent Owning map view.
   * @param reserved Callback mode.
   */
  public MapViewRunnable(final MapView parent, final int reserved) {
    this.reserved = reserved;
    this.parent = parent;
  }

  /**
   * Runs the redraw check for modes 0 and 1, otherwise converts a qualified
   * long press into an active map drag.
   */
  @Override
  public void run() {
    switch (this.reserved) {
    case 0: {
      // Mode 0 redraws only while both animating and running are set. Otherwise the frame is
      // dropped.
      if (this.parent.animating) {
        if (this.parent.running) this.parent.invalidate();
      }
      return;
    }
    case 1: {
      // The reset comes before the due check, so isRedrawDue sees a zero query time. A redraw
      // happens only when one is pending.
      this.parent.lastQueryTime = 0L;
      if (this.parent.redrawPending && this.parent.isRedrawDue(System.currentTimeMillis())) {
        this.parent.invalidate();
      }
      return;
    }
    default: {
      final var mapView = this.parent;
      // A long press becomes a drag only if the press is still held and no drag, zoom or pinch has
      // begun since this was scheduled.
      if (!mapView.pressing || mapView.dragging || mapView.zooming) return;
      if (mapView.scaleDetector.isInProgress()) return;
      final float downX = mapView.downX;
      final float downY = mapView.downY;
      final float[] touchPoint = mapView.touchPoint;
      // prepareTransform runs first so the transform is set up before the down point is mapped
      // into touchPoint.
      mapView.prepareTransform();
      mapView.transform.transformPoint(downX, downY, touchPoint, 0);
      final LatLng anchor = mapView.mapState.screenToLatLng(mapView.touchPoint[0], mapView.touchPoint[1]);
      mapView.anchor = anchor;
      mapView.dragStarted = true;
      mapView.onMapChanged();
      
      // Force state transition to dragging
      mapView.gestureActive = true;
      mapView.dragging = true;
      // Clearing pressing makes any second run of this callback return at the guard above.
      mapView.pressing = false;
      mapView.suppressClick = false;
      
      // Resume the chart worker.
      if (mapView.chartWorker != null) {
        mapView.chartWorker.setPaused(false);
      }

      mapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
      mapView.invalidate();

      // Hand the long-press position to the activity.
      if (mapView.settingsHandler != null) {
        final float[] playbackSpeeds = MainActivity.PLAYBACK_SPEEDS;
        mapView.settingsHandler.activity.showNearbyPoints(anchor);
      }
      return;
    }
    }
  }
}
