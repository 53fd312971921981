/*
 * Maps a seek bar's progress to the activity's accent level while the user drags, then on release
 * copies the shared transform state into both orientation configs and saves the layout prefs.
 */
package app.actions;

import android.widget.SeekBar;
import android.widget.TextView;

import ru.lordevio.navigation.MainActivity;

public final class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public final TextView valueLabel;
    public final TransformState setting;

    public BrightnessSeekListener(MainActivity mainActivity, TextView textView, TransformState keyTransformState, boolean z) {
        this.activity = mainActivity;
        this.valueLabel = textView;
        this.setting = keyTransformState;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Programmatic progress changes are ignored, so setting the bar from code does not rewrite
        // the accent level or the label.
        if (z) {
            // Progress scales linearly onto 80..255. For example, 0 gives 80, 50 gives
            // round(87.5)=88 plus 80 = 168, and 100 gives 255. The min and max clamp out-of-range
            // progress.
            int min = Math.min(255, Math.round((i * 175.0f) / 100.0f) + 80);
            MainActivity mainActivity = this.activity;
            TextView textView = this.valueLabel;
            mainActivity.accentColor = Math.max(80, min);
            // The label clamps progress to 0..100 on its own, independent of the accent mapping.
            textView.setText(Math.max(0, Math.min(100, i)) + "%");
            mainActivity.refreshMainView();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        MainActivity mainActivity = this.activity;
        TransformState keyTransformState = this.setting;
        float[] fArr = MainActivity.PLAYBACK_SPEEDS;
        // Both configs get the same state, so the change applies in portrait and landscape alike.
        mainActivity.portraitConfig.copyFrom(keyTransformState);
        mainActivity.landscapeConfig.copyFrom(keyTransformState);
        mainActivity.saveUiLayoutPrefs();
    }
}
