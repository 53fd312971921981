/*
 * Mutable holder for speed readings and their sensors. currentSpeed returns the last speed when
 * useLast is set, otherwise the filtered speed when useFiltered is set, and otherwise the raw
 * speed.
 */
package app.track;

import app.geo.LatLng;

public final class SpeedState {
    public int mode = 0;
    public boolean enabled;
    public LatLng sensor;
    public LatLng backupSensor;
    public long startTime;
    public long lastTime;
    public long sampleCount;
    public float lastSpeed;
    public float filteredSpeed;
    public float smoothedSpeed;
    public float rawSpeed;
    public float maxSpeed;
    public boolean useLast;
    public boolean useFiltered;
    public boolean hasSmoothed;
    public boolean hasRawSpeed;
    public long timestamp;
    public String label;

    /**
     * Being active requires a sensor and at least one sample.
     */
    public final boolean isActive() {
        return sensor != null && sampleCount > 0;
    }

    public final float currentSpeed() {
        if (useLast) {
            return lastSpeed;
        }
        return useFiltered ? filteredSpeed : rawSpeed;
    }
}
