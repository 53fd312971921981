/*
 * Immutable holder pairing a track point with a long offset, an int length and a long time.
 */
package app.track;

public final class IndexedPoint {
    public final long offset;
    public final int length;
    public final long time;
    public final TrackPoint point;

    public IndexedPoint(long offset, int length, long time, TrackPoint point) {
        this.offset = offset;
        this.length = length;
        this.time = time;
        this.point = point;
    }
}
