package app.gauge;

import java.util.Arrays;

/**
 * Collects line segments as lat/lon offsets from the first point appended (lastX, lastY), four
 * floats a segment, and hands them out as a Polyline.
 */
public final class PolylineBuilder {
    public boolean hasPoint;
    public double lastX;
    public double lastY;
    public int count;
    public float[] data;

    public PolylineBuilder(int capacity) {
        data = new float[Math.max(1, capacity) * 4];
    }

    public Polyline build() {
        if (count == 0) {
            return Polyline.EMPTY;
        }
        return new Polyline(lastX, lastY, Arrays.copyOf(data, count * 4), count);
    }
}
