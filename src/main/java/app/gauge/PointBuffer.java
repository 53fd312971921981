/*
 * Holds a capped number of points as four floats each and turns them into a Polyline snapshot.
 */
package app.gauge;

import java.util.Arrays;

public final class PointBuffer {
    public float[] data;
    public int count;
    public double lastX;
    public double lastY;
    public boolean hasPoint;

    public PointBuffer(int maxPoints) {
        // Capacity is clamped to 1..16384, so 0 gives room for 1 point and 20000 gives 16384.
        int capacity = Math.max(1, Math.min(16384, maxPoints));
        this.data = new float[capacity * 4];
    }

    public final Polyline build() {
        // Returns the shared EMPTY unless a point was recorded and count is positive.
        if (!this.hasPoint || this.count <= 0) {
            return Polyline.EMPTY;
        }
        return new Polyline(this.lastX, this.lastY, Arrays.copyOf(this.data, this.count * 4), this.count);
    }
}
