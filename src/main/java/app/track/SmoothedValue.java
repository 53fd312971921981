/*
 * Eases an angle in degrees toward a target over a one-second window of nanosecond timestamps,
 * stepping by HeadingState.angleDifference. update records targets, valueAt reads the eased value,
 * and isAnimating reports whether that value is still moving.
 */
package app.track;

public final class SmoothedValue {
    public final long windowNanos;
    public boolean ready;
    public float target;
    public float current;
    public long startNanos;

    public SmoothedValue() {
        windowNanos = Math.max(1L, 1000000000L);
    }

    public final boolean isAnimating(long timestamp) {
        return ready && timestamp - startNanos < windowNanos
                && HeadingState.angleDifference(current, target) != 0.0f;
    }

    /**
     * The first call jumps straight to the value. A later call with a new target restarts the
     * window from the value reached so far, so the output doesn't jump; repeating the same target
     * leaves the window running.
     */
    public final float update(float value, long timestamp) {
        float normalized = HeadingState.normalizeDegrees(value);
        if (!ready) {
            float shortest = HeadingState.normalizeDegrees(normalized);
            ready = true;
            current = shortest;
            target = shortest;
            startNanos = timestamp;
        } else {
            float currentDegrees = valueAt(timestamp);
            if (Float.compare(normalized, target) != 0) {
                current = currentDegrees;
                target = normalized;
                startNanos = timestamp;
            }
            normalized = valueAt(timestamp);
        }
        return normalized;
    }

    public final float valueAt(long timestamp) {
        if (!ready) {
            return 0.0f;
        } else {
            long elapsed = Math.max(0L, timestamp - startNanos);
            if (elapsed >= windowNanos) {
                return target;
            } else {
                long limit = windowNanos;
                // Progress is the elapsed fraction of the window: 500,000,000 ns after a change
                // gives 0.5, which is half the difference from current to target.
                double progress = (double) elapsed / limit;
                float value = current + HeadingState.angleDifference(current, target)
                        * (float) progress;
                return HeadingState.normalizeDegrees(value);
            }
        }
    }
}
