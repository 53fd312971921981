package app.actions;

import java.util.function.IntConsumer;

import app.commerce.tasks.UiRunnable;
import ru.lordevio.navigation.securemap.PhoneActivationClientActivity;

/**
 * Shows the progress of the map received during Wi-Fi activation. Called on the session's thread; the bar is
 * updated on the UI thread each time the percentage has grown by at least step, and at 100.
 */
public final class AreaMarker implements IntConsumer {
    public final PhoneActivationClientActivity activity;
    public final int step;
    public int shown = -1;

    public AreaMarker(PhoneActivationClientActivity activity, int step) {
        this.activity = activity;
        this.step = step;
    }

    @Override
    public void accept(int percent) {
        if (shown >= 0 && percent < 100 && percent - shown < step) {
            return;
        }
        shown = percent;
        activity.runOnUiThread(new UiRunnable(activity, percent, 1));
    }
}
