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
      if (this.parent.isAnimating()) {
        if (this.parent.attached) this.parent.invalidate();
      }
      return;
    }
    case 1: {
      // The reset comes before the due check, so isRedrawDue sees a zero query time. A redraw
      // happens only when one is pending.
      this.parent.scheduledRefreshAt = 0L;
      if (this.parent.redrawPending && this.parent.updateRefreshSchedule(System.currentTimeMillis())) {
        this.parent.invalidate();
      }
      return;
    }
    default: {
      final var mapView = this.parent;
      // A long press becomes a drag only if the press is still held and no drag, zoom or pinch has
      // begun since this was scheduled.
      if (!mapView.hasCenter || mapView.hasZoom || mapView.zooming) return;
      if (mapView.scaleDetector.isInProgress()) return;
      final float downX = mapView.downX;
      final float downY = mapView.downY;
      final float[] touchPoint = mapView.touchPoint;
      // prepareTransform runs first so the transform is set up before the down point is mapped
      // into touchPoint.
      mapView.updateViewProjection();
      mapView.hitTester.setPointAt(downX, downY, touchPoint, 0);
      final LatLng anchor = mapView.projection.screenToLatLng(mapView.touchPoint[0], mapView.touchPoint[1]);
      mapView.center = anchor;
      mapView.dirty2 = true;
      mapView.notifyMapChanged();
      
      // Force state transition to dragging
      mapView.longPressed = true;
      mapView.hasZoom = true;
      // Clearing pressing makes any second run of this callback return at the guard above.
      mapView.hasCenter = false;
      
      // Resume the chart worker.
      if (mapView.chartState != null) {
        mapView.chartState.setPaused(false);
      }

      mapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
      mapView.invalidate();

      // Hand the long-press position to the activity.
      if (mapView.activityHolder != null) {
        final float[] playbackSpeeds = MainActivity.PLAYBACK_SPEEDS;
        mapView.activityHolder.activity.showNearbyPoints(anchor);
      }
      return;
    }
    }
  }
}
