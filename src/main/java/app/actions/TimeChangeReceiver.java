/*
 * Receiver that, on any broadcast delivered to it, asks the activity to re-check the map license
 * and the premium state.
 */
package app.actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.lordevio.navigation.MainActivity;

public final class TimeChangeReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public TimeChangeReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        float[] speeds = MainActivity.PLAYBACK_SPEEDS;
        MainActivity activity = this.activity;
        // Both calls pass the same reason string, and the intent's action is never checked, so
        // every broadcast triggers both checks.
        activity.refreshMapLicense("device-time-change");
        activity.refreshPremiumState("device-time-change");
    }
}
