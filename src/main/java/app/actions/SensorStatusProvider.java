/*
 * LabelProvider for the heading-source setting. It reports that the option is unavailable when
 * there is no hardware sensor, and otherwise gives text based on the activity's headingSourceMode.
 */
package app.actions;

import ru.lordevio.navigation.MainActivity;

public final class SensorStatusProvider implements LabelProvider {
    public final MainActivity activity;
    public final boolean sensorAvailable;

    public SensorStatusProvider(MainActivity activity, boolean sensorAvailable) {
        this.activity = activity;
        this.sensorAvailable = sensorAvailable;
    }

    @Override
    public final String getSummary() {
        boolean sensorAvailable = this.sensorAvailable;
        final MainActivity activity = this.activity;
        if (!sensorAvailable) {
            float[] playbackSpeeds = MainActivity.PLAYBACK_SPEEDS;
            activity.getClass();
            return "Недоступно: аппаратный датчик отсутствует";
        }
        // Read on every call, so the text follows the current mode. Only 1 gives the
        // hull-direction text; any other value falls through to the sensor text.
        if (activity.headingSourceMode == 1) {
            return "Выбрано: фактическое направление корпуса";
        }
        return "Направление корпуса по датчику";
    }
}
