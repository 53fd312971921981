/*
 * Keeps the activity in step with a spinner. On any selection change, and also when nothing is
 * selected, it stops preview audio and then refreshes the navigation buttons for that spinner.
 */
package app.actions;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import ru.lordevio.navigation.MainActivity;

/** Refreshes dependent controls when the spinner selection changes. */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;
    public final Spinner spinner;

    public SpinnerSelectionListener(MainActivity activity, Spinner spinner) {
        this.activity = activity;
        this.spinner = spinner;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        float[] speeds = MainActivity.PLAYBACK_SPEEDS;
        // Audio is stopped before the buttons are updated, and the same two calls in the same
        // order run in onNothingSelected.
        activity.stopPreviewAudio();
        activity.updateNavButtons(spinner);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
        float[] speeds = MainActivity.PLAYBACK_SPEEDS;
        activity.stopPreviewAudio();
        activity.updateNavButtons(spinner);
    }
}
