package app.actions;

import android.view.View;

import ru.lordevio.navigation.MainActivity;

public final class ScrollListener implements View.OnScrollChangeListener {
    public final MainActivity activity;

    public ScrollListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        final MainActivity activity = this.activity;
        // Only a downward scroll (scrollY growing) while serviceEntryArmed is set resets the help state.
        // Upward or sideways scrolls are ignored.
        if (activity.serviceEntryArmed && scrollY > oldScrollY) {
            activity.resetHelpState();
        }
    }
}
