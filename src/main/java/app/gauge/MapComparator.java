package app.gauge;

import app.chart.MapObject;

import java.util.Comparator;

/**
 * Orders map types (mode 0) or map objects (other modes) through the map view.
 */
public final class MapComparator implements Comparator {
  /**
   * Mode 0 compares OverlayItem entries and any other value compares MapObject entries. Passing the
   * other kind throws ClassCastException.
   */
  public final int mode;
  public final MapView mapView;

  public MapComparator(final MapView mapView, final int reserved) {
    this.mode = reserved;
    this.mapView = mapView;
  }

  /**
   * Compares two entries of the kind selected by the mode.
   *
   * @param left Left entry.
   * @param right Right entry.
   *
   * @return Negative, zero, or positive ordering result.
   */
  @Override
  public int compare(final Object left, final Object right) {
    switch (this.mode) {
    case 0: {
      return MapView.compareItems((OverlayItem) left, (OverlayItem) right);
    }
    default: {
      return mapView.compareMapObjects((MapObject) left, (MapObject) right);
    }
    }
  }
}
