/*
 * Save handler for the vessel setup dialog. It parses five numeric fields within fixed bounds and
 * requires the user-data folder to be prepared. It then writes dimensions, unit choices and setup
 * flags in a single synchronous commit, closes the dialog and starts the main UI. Nothing is
 * written unless every field parses.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import ru.lordevio.navigation.MainActivity;

public final class SettingsSaveListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText nameField, widthField, draftField, heightField, reserveField;
    public final SharedPreferences prefs;
    public final Spinner depthSpinner, speedSpinner, distanceSpinner;
    public final AlertDialog dialog;

    public SettingsSaveListener(AlertDialog dialog, SharedPreferences prefs, EditText nameField, EditText widthField, EditText draftField, EditText heightField, EditText reserveField, Spinner depthSpinner, Spinner speedSpinner, Spinner distanceSpinner, MainActivity activity) {
        this.activity = activity;
        this.nameField = nameField;
        this.widthField = widthField;
        this.draftField = draftField;
        this.heightField = heightField;
        this.reserveField = reserveField;
        this.prefs = prefs;
        this.depthSpinner = depthSpinner;
        this.speedSpinner = speedSpinner;
        this.distanceSpinner = distanceSpinner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        float[] playbackSpeeds = MainActivity.PLAYBACK_SPEEDS;
        EditText nameInput = this.nameField;
        final MainActivity activity = this.activity;
        activity.getClass();
        // All five fields are parsed even after one fails; null marks a field that failed its
        // bounds.
        Double length = MainActivity.parseBoundedDouble(nameInput, 1.0, 500.0, "Длина должна быть от 1 до 500 м");
        Double width = MainActivity.parseBoundedDouble(this.widthField, 0.1, 200.0, "Ширина должна быть от 0,1 до 200 м");
        Double draft = MainActivity.parseBoundedDouble(this.draftField, 0.0, 50.0, "Осадка должна быть от 0 до 50 м");
        Double height = MainActivity.parseBoundedDouble(this.heightField, 0.1, 200.0, "Высота должна быть от 0,1 до 200 м");
        Double reserve = MainActivity.parseBoundedDouble(this.reserveField, 0.0, 50.0, "Запас должен быть от 0 до 50 м");
        // If any value is null the handler simply ends and the dialog stays open.
        if (length != null && width != null && draft != null && height != null && reserve != null) {
            // The folder is checked only after every field is valid.
            if (!activity.folderPrepared) {
                Toast.makeText(activity, "Выберите папку пользовательских данных", Toast.LENGTH_LONG).show();
                return;
            }
            // The width is stored under two keys, the dynamic margin is reset to 0, and units are
            // saved as spinner positions, so reordering spinner items changes their meaning.
            // commit returns false if the write fails, and the dialog then stays open.
            if (!this.prefs.edit().putFloat("vessel_length_meters", length.floatValue()).putFloat("vessel_beam_meters", width.floatValue()).putFloat("auto_guide_beam_meters", width.floatValue()).putFloat("auto_guide_draft_meters", draft.floatValue()).putFloat("auto_guide_air_draft_meters", height.floatValue()).putFloat("auto_guide_under_keel_meters", reserve.floatValue()).putFloat("auto_guide_dynamic_margin_meters", 0.0f).putInt("depth_unit", this.depthSpinner.getSelectedItemPosition()).putInt("speed_unit", this.speedSpinner.getSelectedItemPosition()).putInt("distance_unit", this.distanceSpinner.getSelectedItemPosition()).putBoolean("background_track_recording", true).putInt("initial_setup_version", 1).commit()) {
                Toast.makeText(activity, "Не удалось сохранить настройки", Toast.LENGTH_LONG).show();
                return;
            }
            // The main UI starts only after a successful commit, with the values just saved.
            this.dialog.dismiss();
            // Settings are reloaded from what was just committed before the main UI is built.
            activity.loadSettings();
            activity.initializeMainUi();
        }
    }
}
