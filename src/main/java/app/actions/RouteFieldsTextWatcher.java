/*
 * Recomputes the sector compass view from four text fields on every edit of a watched field. Each
 * change calls the activity's updateSectorFromFields with the view and the four fields given at
 * construction. One watcher instance can therefore be attached to all four fields and behave the
 * same for each.
 */
package app.actions;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import app.gauge.SectorCompassView;

import ru.lordevio.navigation.MainActivity;

/** Refreshes the sector view whenever one of its input fields changes. */
public final class RouteFieldsTextWatcher implements TextWatcher {
    public final MainActivity activity;
    public final SectorCompassView compassView;
    public final EditText firstField;
    public final EditText secondField;
    public final EditText thirdField;
    public final EditText fourthField;

    public RouteFieldsTextWatcher(MainActivity activity, SectorCompassView compassView, EditText firstField, EditText secondField, EditText thirdField, EditText fourthField) {
        this.activity = activity;
        this.compassView = compassView;
        this.firstField = firstField;
        this.secondField = secondField;
        this.thirdField = thirdField;
        this.fourthField = fourthField;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        float[] speeds = MainActivity.PLAYBACK_SPEEDS;
        activity.updateSectorFromFields(compassView, firstField, secondField, thirdField, fourthField);
    }

    @Override
    public final void afterTextChanged(Editable editable) { }
}
