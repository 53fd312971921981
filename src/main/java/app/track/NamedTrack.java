/*
 * Plain holder pairing a track name and timestamp with its point list, which is stored by
 * reference rather than copied.
 */
package app.track;

import java.util.ArrayList;

/** GPX track with its name and timestamp. */
public final class NamedTrack {
  public final String name;
  public final long timestamp;
  public final ArrayList<TrackPoint> items;

  public NamedTrack(String name, long timestamp, ArrayList<TrackPoint> items) {
    this.name = name;
    this.timestamp = timestamp;
    this.items = items;
  }
}
