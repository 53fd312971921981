/*
 * Holds a diagnostics activity and an action code set at construction, and runs the matching
 * navigation step on the activity when the view is clicked.
 */
package app.gauge;

import android.view.View;

import ru.lordevio.navigation.ui.GnssDiagnosticsActivity;

// Click handler of the diagnostics screen: action 0 goes back, any other closes to the user map.
public final class NavClickListener implements View.OnClickListener {
    public final int action;
    public final GnssDiagnosticsActivity activity;

    public NavClickListener(GnssDiagnosticsActivity gnssDiagnosticsActivity, int i) {
        this.action = i;
        this.activity = gnssDiagnosticsActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        GnssDiagnosticsActivity gnssDiagnosticsActivity = this.activity;
        switch (i) {
            case 0:
                int backBackgroundColor = GnssDiagnosticsActivity.BACKGROUND_COLOR;
                // Hands off to the activity's own back handling.
                gnssDiagnosticsActivity.onBackPressed();
                return;
            default:
                int closeBackgroundColor = GnssDiagnosticsActivity.BACKGROUND_COLOR;
                // Sets an OK result with the close extra and finishes the activity, via
                // GeoUtils.finishWithCloseResult.
                GeoUtils.finishWithCloseResult(gnssDiagnosticsActivity);
                return;
        }
    }
}
