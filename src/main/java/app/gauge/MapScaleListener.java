package app.gauge;

import android.view.ScaleGestureDetector;

/**
 * Scales the map around the pinch focal point.
 */
@SuppressWarnings("all")
public final class MapScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
  public final MapView mapView;

  /**
   * Creates the listener for one map view.
   *
   * @param mapView Owning map view.
   */
  public MapScaleListener(final MapView mapView) {
    this.mapView = mapView;
  }

  /**
   * Applies the detector scale factor at the current focal point.
   *
   * @param detector Active scale detector.
   *
   * @return True when the gesture was consumed.
   */
  @Override
  public boolean onScale(final ScaleGestureDetector detector) {
    final float focusX = detector.getFocusX();
    final float focusY = detector.getFocusY();
    final float[] touchPoint = this.mapView.touchPoint;
    this.mapView.updateViewProjection();
    // The focal point is mapped through the prepared transform into touchPoint. zoomAt receives
    // the mapped point, not raw screen coordinates.
    this.mapView.hitTester.setPointAt(focusX, focusY, touchPoint, 0);
    this.mapView.projection = this.mapView.projection.zoomAt(this.mapView.touchPoint[0], this.mapView.touchPoint[1], detector.getScaleFactor());
    // scaleChanged records that the scale moved during this gesture. The overlay is refreshed on
    // every step and again when the gesture ends.
    this.mapView.scaling = true;
    this.mapView.updateOverlay();
    this.mapView.invalidate();
    return true;
  }

  /**
   * Finalizes pinch state and refreshes the overlay.
   *
   * @param detector Completed scale detector.
   */
  @Override
  public void onScaleEnd(final ScaleGestureDetector detector) {
    this.mapView.finishGesture();
    this.mapView.updateOverlay();
  }
}
