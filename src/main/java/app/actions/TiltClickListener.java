/*
 * Steps the 3D chart camera tilt by two degrees per click, down for mode 0 and up for any other
 * mode. It then shows the activity's tilt value in the label.
 */
package app.actions;

import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import ru.lordevio.navigation.MainActivity;

/** Changes the camera tilt by two degrees and shows the new value. */
public final class TiltClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final TextView label;

    public TiltClickListener(MainActivity activity, TextView label, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;
                activity.addTilt(-2.0f);
                // The label reads chart3dTiltDegrees after addTilt, so it shows whatever value
                // addTilt left, with no decimals: 31.6 shows as 32. Locale.US keeps the number
                // format the same on any device locale.
                label.setText(String.format(Locale.US, "Наклон камеры: %.0f°", activity.chart3dTiltDegrees));
                return;
            default:
                float[] speeds2 = MainActivity.PLAYBACK_SPEEDS;
                activity.addTilt(2.0f);
                label.setText(String.format(Locale.US, "Наклон камеры: %.0f°", activity.chart3dTiltDegrees));
                return;
        }
    }
}
