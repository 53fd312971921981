/*
 * Expands or collapses a LinearLayout in place. Each run flips an activity flag, fills the layout
 * the first time the flag turns on, and then sets the layout to VISIBLE or GONE to match the flag.
 * Mode 0 uses paused and fillCategories, and any other mode uses altSettings and fillSavedTracks.
 */
package app.actions;

import android.view.View;
import android.widget.LinearLayout;

import ru.lordevio.navigation.MainActivity;

/**
 * Toggles a collapsible panel and fills its list once on the first expand; {@code shownFlags[0]}
 * is the "already filled" latch.
 *  0: categories panel
 *  otherwise: saved tracks panel
 */
public final class VisibilityToggleRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final boolean[] shownFlags;
    public final LinearLayout layout;

    public VisibilityToggleRunnable(MainActivity activityValue, boolean[] shownFlagsValue, LinearLayout layoutValue, int modeValue) {
        mode = modeValue;
        activity = activityValue;
        shownFlags = shownFlagsValue;
        layout = layoutValue;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                activity.paused = !activity.paused;
                // The latch is never cleared here, so later expands show the filled list without
                // filling it again; because shownFlags is an array passed in, several instances
                // for the same layout can share one latch.
                if (activity.paused && !shownFlags[0]) {
                    activity.fillCategories(layout);
                    shownFlags[0] = true;
                }
                layout.setVisibility(activity.paused ? View.VISIBLE : View.GONE);
                return;
            }
            default: {
                activity.altSettings = !activity.altSettings;
                if (activity.altSettings && !shownFlags[0]) {
                    activity.fillSavedTracks(layout);
                    shownFlags[0] = true;
                }
                layout.setVisibility(activity.altSettings ? View.VISIBLE : View.GONE);
                return;
            }
        }
    }
}
