/*
 * Mutable state for a rate calculation, plus a check that a double is neither NaN nor infinite.
 */
package app.track;

public final class RateState {
    public boolean started;
    public double speedValue;
    public double distanceValue;
    public long lastTime;
    public long firstTime;
    public long secondTime;
    public long thirdTime;
    public long window;
    public long startTime;

    /**
     * Sets the three sample times to -1. lastTime, window and startTime keep their values.
     */
    public final void reset() {
        started = false;
        speedValue = 0.0;
        distanceValue = 0.0;
        firstTime = -1L;
        secondTime = -1L;
        thirdTime = -1L;
    }

    public static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
