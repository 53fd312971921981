/*
 * Validates a number typed into a dialog field against an inclusive range. An accepted value goes
 * to a callback, after which own-ship settings are saved, the dialog is closed and the marker
 * settings are reopened.
 */
package app.actions;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import ru.lordevio.navigation.MainActivity;

public final class CoordinateInputListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final double minValue;
    public final double maxValue;
    public final DoubleCallback callback;
    public final AlertDialog dialog;

    public CoordinateInputListener(double min, double max, AlertDialog d, EditText in,
                                   DoubleCallback cb, MainActivity act) {
        activity = act; input = in; minValue = min; maxValue = max; callback = cb; dialog = d;
    }

    @Override public void onClick(View v) {
        EditText in = input;
        float[] speeds = MainActivity.PLAYBACK_SPEEDS;
        MainActivity act = activity;
        double value;
        try {
            // Surrounding spaces are trimmed and a comma is accepted as the decimal separator, so
            // " 12,5 " parses to 12.5.
            value = Double.parseDouble(in.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            in.setError("Введите корректное число");
            return;
        }
        double min = minValue, max = maxValue;
        // parseDouble also accepts NaN and Infinity text, so the finiteness check rejects those.
        // Both bounds are inclusive.
        if (!Double.isFinite(value) || value < min || value > max) {
            in.setError("Допустимо от " + MainActivity.formatNumber(min)
                    + " до " + MainActivity.formatNumber(max));
            return;
        }
        // The dialog stays open on any error, because each failure returns before dismiss.
        callback.onValue(value);
        act.saveOwnShipSettings();
        dialog.dismiss();
        act.showMarkerSettings();
    }
}
