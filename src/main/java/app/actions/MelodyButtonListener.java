/*
 * Handles the buttons of a melody picker: action 0 toggles a preview of the spinner's selected
 * melody, and any other action asks to confirm deleting it. The preview state lives in the
 * activity's melodyPlayer field, which is set here and otherwise handled by stopPreviewAudio. A
 * completion listener created here hands the end of playback back to the activity.
 */
package app.actions;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.diagnostics.DiagnosticsLog;
import ru.lordevio.navigation.MainActivity;

public final class MelodyButtonListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final Spinner spinner;

    public MelodyButtonListener(MainActivity activity, Spinner spinner, int action) {
        this.action = action;
        this.activity = activity;
        this.spinner = spinner;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                // A non-null melodyPlayer means a preview is playing, so the same button stops it
                // instead of starting a second one.
                if (activity.melodyPlayer != null) {
                    activity.stopPreviewAudio();
                    break;
                }
                RoutePoint siren = activity.getSelectedSiren(spinner);
                // A selected melody of type 3 produces no preview.
                if (siren.type == 3) {
                    break;
                }
                try {
                    MediaPlayer preview = activity.createAlarmPlayer(siren, false);
                    // createAlarmPlayer is called with false; a null result means the melody could
                    // not be opened, and nothing is stored.
                    if (preview == null) {
                        Toast.makeText(activity, "Не удалось открыть мелодию", Toast.LENGTH_SHORT).show();
                    } else {
                        // The player is stored before start, so a click during playback reaches
                        // the stop branch above.
                        activity.melodyPlayer = preview;
                        preview.setOnCompletionListener(new PlayerCompletionListener(activity, 1));
                        // The label changes only when the activity has an action button.
                        TextView button = activity.actionButton;
                        if (button != null) {
                            button.setText("Остановить");
                        }
                        preview.start();
                    }
                } catch (Throwable t) {
                    // Every failure, including one from start, goes through stopPreviewAudio,
                    // since melodyPlayer may already hold the new player.
                    activity.stopPreviewAudio();
                    DiagnosticsLog.logMessage("ANCHOR_SOUND_PREVIEW_FAILED");
                    Toast.makeText(activity, "Формат мелодии не поддерживается устройством",
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                final MainActivity activity = this.activity;
                RoutePoint siren = activity.getSelectedSiren(spinner);
                // Only melodies for which isDetailed is true can be deleted; for any other the
                // click does nothing.
                if (siren.isDetailed()) {
                    // The message is built from the melody's name in «» quotes. Confirming runs
                    // ActionDispatcher with action 1, and the back button has no listener.
                    activity.showChoiceDialog("Удалить мелодию?",
                            Helpers.appendTwo(new StringBuilder("«"), siren.name, "» будет удалена из данных приложения."),
                            new String[] { "Удалить" }, new ActionDispatcher(activity, siren, 1),
                            "← Назад", null);
                }
                break;
            }
        }
    }
}
