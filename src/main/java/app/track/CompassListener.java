/*
 * Turns device orientation sensors into a compass heading and pushes it to one of two screens at
 * most once per second. The constructor picks a rotation vector sensor, else a geomagnetic
 * rotation vector, else an accelerometer and magnetometer pair. start() and stop() register the
 * listener and reset the per-sensor state that onSensorChanged and onAccuracyChanged read and
 * write. Each accepted event becomes a rotation matrix, which is remapped to the current display
 * rotation and reduced to degrees. fixPending records that a heading was delivered; stop, a loss
 * of accuracy or drifting fallback readings clear it and report onTimeout to the holder.
 */
package app.track;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.WindowManager;

import app.actions.SourceHolder;

import app.gauge.MapView;
import app.gauge.SkyView;

import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.ui.GnssDiagnosticsActivity;

public final class CompassListener implements SensorEventListener {
    public final Sensor accelerometer;
    public final float[] accelValues;
    public boolean accelAccuracyOk;
    public long accelTimestamp;
    /**
     * Set after each delivered heading and cleared together with an onTimeout call, so each
     * delivered heading leads to at most one onTimeout call.
     */
    public boolean fixPending;
    public boolean hasAccelReading;
    public boolean hasMagReading;
    public final SourceHolder listener;
    /**
     * Event timestamp in nanoseconds of the last delivered heading; 0 means none yet, which lets
     * the next heading past the one-second throttle.
     */
    public long lastEmitTimestamp;
    public final Sensor magnetometer;
    public final float[] magValues;
    public boolean magAccuracyOk;
    public long magTimestamp;
    /**
     * True only while registration succeeded; onSensorChanged ignores every event otherwise.
     */
    public boolean registered;
    public final Sensor rotationSensor;
    /**
     * 3x3 row-major matrix rebuilt from each accepted event, then remapped into remappedMatrix for
     * the current display rotation.
     */
    public final float[] rotationMatrix;
    public boolean rotationAccuracyOk;
    public long rotationTimestamp;
    public final float[] remappedMatrix;
    public final SensorManager sensorManager;
    public final WindowManager windowManager;

    public CompassListener(Activity activity, SourceHolder listener) {
        this.rotationMatrix = new float[9];
        this.remappedMatrix = new float[9];
        this.accelValues = new float[3];
        this.magValues = new float[3];
        // Accuracy starts out trusted, so events are accepted before the first onAccuracyChanged
        // callback arrives.
        this.rotationAccuracyOk = true;
        this.accelAccuracyOk = true;
        this.magAccuracyOk = true;
        // The literal names match Context.SENSOR_SERVICE and Context.WINDOW_SERVICE; a null sensor
        // manager leaves all three sensors null, so hasSensors() is false.
        this.sensorManager = (SensorManager) activity.getSystemService("sensor");
        this.windowManager = (WindowManager) activity.getSystemService("window");
        this.listener = listener;
        Sensor magnetometerSensor = null;
        Sensor accelerometerSensor = null;
        Sensor sensor = null;
        if (this.sensorManager != null) {
            sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (sensor == null) {
                sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            }
            // Without a rotation vector sensor, fall back to accelerometer + magnetometer
            if (sensor == null) {
                // Both fallback sensors are needed; if either is missing, hasSensors() reports
                // false and start() registers nothing.
                accelerometerSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                magnetometerSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }
        }
        this.rotationSensor = sensor;
        this.accelerometer = accelerometerSensor;
        this.magnetometer = magnetometerSensor;
    }

    /**
     * True when the single rotation sensor exists or when the complete accelerometer and
     * magnetometer pair does.
     */
    public final boolean hasSensors() {
        return this.rotationSensor != null || (this.accelerometer != null && this.magnetometer != null);
    }

    /**
     * Does nothing when already registered, when there is no sensor manager or when hasSensors()
     * is false. Readings, accuracy flags and timestamps are reset first, so values from an earlier
     * run cannot mix with new ones. The sampling period passed to registerListener is 1000000
     * microseconds, one second.
     */
    public final void start() {
        if (!this.registered && this.sensorManager != null) {
            if (hasSensors()) {
                boolean z;
                this.hasAccelReading = false;
                this.hasMagReading = false;
                this.rotationAccuracyOk = true;
                this.accelAccuracyOk = true;
                this.magAccuracyOk = true;
                this.rotationTimestamp = 0;
                this.accelTimestamp = 0;
                this.magTimestamp = 0;
                this.lastEmitTimestamp = 0;
                if (this.rotationSensor != null) {
                    this.registered = this.sensorManager.registerListener(this, this.rotationSensor, 1000000);
                } else {
                    boolean accelRegistered = this.sensorManager.registerListener(this, this.accelerometer, 1000000);
                    boolean magRegistered = this.sensorManager.registerListener(this, this.magnetometer, 1000000);
                    if (accelRegistered && magRegistered) {
                        z = true;
                    } else {
                        z = false;
                    }
                    this.registered = z;
                    // If only one of the pair registered, the listener is removed from both, so a
                    // lone sensor never feeds half of the fallback pair.
                    if (!this.registered) {
                        this.sensorManager.unregisterListener(this);
                    }
                }
            }
        }
    }

    /**
     * Unregisters and resets the same state that start() resets. If a heading was delivered since
     * the last timeout, the holder gets onTimeout with the current elapsed-realtime nanoseconds.
     */
    public final void stop() {
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this);
        }
        this.registered = false;
        this.hasAccelReading = false;
        this.hasMagReading = false;
        this.rotationAccuracyOk = true;
        this.accelAccuracyOk = true;
        this.magAccuracyOk = true;
        this.rotationTimestamp = 0;
        this.accelTimestamp = 0;
        this.magTimestamp = 0;
        this.lastEmitTimestamp = 0;
        long timestamp = SystemClock.elapsedRealtimeNanos();
        boolean wasPending = this.fixPending;
        this.fixPending = false;
        if (wasPending && this.listener != null) {
            this.listener.onTimeout(timestamp);
        }
    }

    /**
     * Accuracy above 0 (SENSOR_STATUS_ACCURACY_LOW or better) counts as reliable; 0 (unreliable)
     * and -1 (no contact) do not. A repeated report of the same reliability returns early. A
     * change clears that sensor's timestamp, and for the fallback pair also its stored reading.
     * Only a drop to unreliable clears fixPending and reports onTimeout. Sensors other than the
     * three held here are ignored.
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor != null) {
            boolean reliable;
            if (accuracy > 0) {
                reliable = true;
            } else {
                reliable = false;
            }
            if (sensor == this.rotationSensor) {
                if (this.rotationAccuracyOk == reliable) {
                    return;
                }
                this.rotationAccuracyOk = reliable;
                this.rotationTimestamp = 0;
            } else if (sensor == this.accelerometer) {
                if (this.accelAccuracyOk == reliable) {
                    return;
                }
                this.accelAccuracyOk = reliable;
                this.hasAccelReading = false;
                this.accelTimestamp = 0;
            } else if (sensor == this.magnetometer) {
                if (this.magAccuracyOk == reliable) {
                    return;
                }
                this.magAccuracyOk = reliable;
                this.hasMagReading = false;
                this.magTimestamp = 0;
            } else {
                return;
            }
            if (reliable) {
                return;
            }
            long timestamp = SystemClock.elapsedRealtimeNanos();
            boolean wasPending = this.fixPending;
            this.fixPending = false;
            if (wasPending && this.listener != null) {
                this.listener.onTimeout(timestamp);
            }
        }
    }

    /**
     * An event is used only while registered and only with values and a positive timestamp. Each
     * branch also needs that sensor's accuracy to be trusted, GeoUtils.isNewerThan to accept the
     * timestamp against the stored one, at least three values and no non-finite value, so a single
     * NaN rejects the whole event.
     */
    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (this.registered && event != null) {
            Sensor sensor = event.sensor;
            if (sensor != null && event.values != null && event.timestamp > 0) {
                float[] rotationMatrix = this.rotationMatrix;
                SourceHolder listener = this.listener;
                if (sensor == this.rotationSensor) {
                    if (!this.rotationAccuracyOk || !GeoUtils.isNewerThan(this.rotationTimestamp, event.timestamp)) {
                        return;
                    }
                    if (event.values == null || event.values.length < 3) {
                        return;
                    }
                    for (float value : event.values) {
                        if (!Float.isFinite(value)) {
                            return;
                        }
                    }
                    this.rotationTimestamp = event.timestamp;
                    // The rotation vector alone yields a full matrix, so this branch skips the
                    // pairing step that the fallback sensors need.
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                } else {
                    float[] accel = this.accelValues;
                    float[] mag = this.magValues;
                    if (sensor == this.accelerometer) {
                        if (!this.accelAccuracyOk || !GeoUtils.isNewerThan(this.accelTimestamp, event.timestamp)) {
                            return;
                        }
                        if (event.values == null || event.values.length < accel.length) {
                            return;
                        }
                        for (float value : event.values) {
                            if (!Float.isFinite(value)) {
                                return;
                            }
                        }
                        // Only the first three values are kept; the stored copy is reused when the
                        // matching magnetometer event arrives, and vice versa.
                        System.arraycopy(event.values, 0, accel, 0, accel.length);
                        this.accelTimestamp = event.timestamp;
                        this.hasAccelReading = true;
                    } else if (sensor == this.magnetometer && this.magAccuracyOk && GeoUtils.isNewerThan(this.magTimestamp, event.timestamp)) {
                        if (event.values == null || event.values.length < mag.length) {
                            return;
                        }
                        for (float value : event.values) {
                            if (!Float.isFinite(value)) {
                                return;
                            }
                        }
                        System.arraycopy(event.values, 0, mag, 0, mag.length);
                        this.magTimestamp = event.timestamp;
                        this.hasMagReading = true;
                    } else {
                        return;
                    }
                    // A matrix is built only when both readings exist, GeoUtils.areTimesConsistent
                    // accepts their timestamps against this event, and
                    // SensorManager.getRotationMatrix succeeds; that call returns false when
                    // gravity is too weak, as in free fall. In each failing case the event
                    // produces no heading.
                    if (!this.hasAccelReading || !this.hasMagReading
                            || !GeoUtils.areTimesConsistent(this.accelTimestamp, this.magTimestamp, event.timestamp)
                            || !SensorManager.getRotationMatrix(rotationMatrix, null, accel, mag)) {
                        // Accelerometer and magnetometer readings drifted apart: drop the pending heading
                        if (this.fixPending && this.hasAccelReading && this.hasMagReading && !GeoUtils.areTimesConsistent(this.accelTimestamp, this.magTimestamp, event.timestamp)) {
                            // Only the timing check cancels a delivered heading; a missing reading
                            // or a failed matrix just waits for the next event.
                            long timestamp = event.timestamp;
                            boolean wasPending = this.fixPending;
                            this.fixPending = false;
                            if (wasPending && listener != null) {
                                listener.onTimeout(timestamp);
                            }
                        }
                        return;
                    }
                }
                int rotation;
                // Rotation codes 0 to 3 are Surface.ROTATION_0 to ROTATION_270; with no window
                // manager or no display the natural orientation, 0, is assumed.
                if (this.windowManager == null || this.windowManager.getDefaultDisplay() == null) {
                    rotation = 0;
                } else {
                    rotation = this.windowManager.getDefaultDisplay().getRotation();
                }
                int axisX = SensorManager.AXIS_X;
                int axisY = SensorManager.AXIS_Y;
                // Remapping makes the matrix describe the screen's axes instead of the device's.
                // For example, at rotation 1 (90 degrees) the screen x axis is the device y axis
                // and the screen y axis is the device's negative x axis.
                switch (rotation) {
                    case 1:
                        axisX = SensorManager.AXIS_Y;
                        axisY = SensorManager.AXIS_MINUS_X;
                        break;
                    case 2:
                        axisX = SensorManager.AXIS_MINUS_X;
                        axisY = SensorManager.AXIS_MINUS_Y;
                        break;
                    case 3:
                        axisX = SensorManager.AXIS_MINUS_Y;
                        axisY = SensorManager.AXIS_X;
                        break;
                }
                float[] remapped = this.remappedMatrix;
                // remapCoordinateSystem returns false for bad input, such as an axis pair naming
                // the same axis, and the event is then dropped.
                if (!SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remapped)) {
                    return;
                }
                float heading = Float.NaN;
                if (remapped.length >= 9) {
                    // In the row-major matrix, remapped[1] and remapped[4] are the east and north
                    // parts of the screen's y axis, and the negated remapped[2] and remapped[5]
                    // are those of the direction out of the back of the screen. remapped[8] is
                    // near 1 when the screen lies flat and remapped[7] near 1 when it stands
                    // upright, so as the device is raised the weight moves from the top edge's
                    // direction to the facing direction.
                    float x = remapped[1];
                    float y = remapped[4];
                    float worldForwardX = -remapped[2];
                    float worldForwardY = -remapped[5];
                    float tiltFactor = Math.abs(remapped[8]);
                    float horizontalDamping = Math.abs(remapped[7]);
                    // Blend both horizontal projections by tilt so the heading stays stable when the device is upright
                    float blendedX = worldForwardX * horizontalDamping + x * tiltFactor;
                    float blendedY = horizontalDamping * worldForwardY + tiltFactor * y;
                    // The threshold applies to the squared length, so a projection shorter than
                    // 1e-4 counts as zero.
                    if (blendedY * blendedY + blendedX * blendedX < 1.0E-8f) {
                        // Blend cancelled out: use the longer of the two projections
                        if (!(y * y + x * x >= worldForwardY * worldForwardY + worldForwardX * worldForwardX)) {
                            x = worldForwardX;
                            y = worldForwardY;
                        }
                    } else {
                        y = blendedY;
                        x = blendedX;
                    }
                    // Example: lying flat with the top edge pointing east gives x = 1, y = 0 and
                    // weight remapped[8] = 1, so atan2(1, 0) is 90 degrees; pointing north gives
                    // atan2(0, 1) = 0. If both projections are near zero, heading stays NaN and
                    // nothing is emitted.
                    if (!(y * y + x * x < 1.0E-8f)) {
                        double rad = Math.atan2(x, y);
                        heading = HeadingState.normalizeDegrees((float) Math.toDegrees(rad));
                    }
                }
                long timestamp = event.timestamp;
                if (Float.isFinite(heading) && timestamp > 0) {
                    // Emit at most one heading per second
                    if (this.lastEmitTimestamp > 0 && timestamp - this.lastEmitTimestamp < 1000000000L) {
                        return;
                    }
                    // Example: after a heading at 5.0 s, an event at 5.4 s is dropped and one at
                    // 6.0 s is delivered, since the difference is not below 1000000000 ns.
                    this.lastEmitTimestamp = timestamp;
                    this.fixPending = true;
                    if (listener != null) {
                        // Mode 0 treats the holder as MainActivity and any other mode as
                        // GnssDiagnosticsActivity; each adds its own headingOffset before
                        // normalizing the heading.
                        switch (listener.mode) {
                            case 0: {
                                MainActivity activity = (MainActivity) listener.holder;
                                float adjusted = HeadingState.normalizeDegrees(heading + activity.headingOffset);
                                HeadingState state = activity.headingState;
                                if (HeadingState.isFinite(adjusted) && timestamp > 0L) {
                                    state.heading = HeadingState.normalizeDegrees(adjusted);
                                    state.hasHeading = true;
                                    state.headingTime = timestamp;
                                    activity.onHeadingUpdated(timestamp);
                                    MapView mapView = activity.mapView;
                                    if (mapView != null) {
                                        // The map is redrawn only when the main UI is ready and
                                        // the map is in layout mode 1; the stored heading is
                                        // updated either way.
                                        if (activity.mainUiReady && mapView.layoutMode == 1) {
                                            mapView.refreshHeading();
                                        }
                                    }
                                }
                                break;
                            }
                            default: {
                                GnssDiagnosticsActivity activity = (GnssDiagnosticsActivity) listener.holder;
                                if (timestamp <= 0L) {
                                    break;
                                }
                                // The diagnostics flag and timestamp are set before the sky view
                                // is checked, so they change even when no view exists.
                                activity.hasHeading = true;
                                activity.headingTimestamp = timestamp;
                                float adjusted = HeadingState.normalizeDegrees(heading + activity.headingOffset);
                                SkyView skyView = activity.skyView;
                                if (skyView != null) {
                                    skyView.updateHeading(true, adjusted, true);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
