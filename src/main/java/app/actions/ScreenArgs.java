/*
 * Plain immutable holder that passes an activity, an overlay manager and an enabled flag together;
 * it has no behaviour.
 */
package app.actions;

import app.weather.OverlayManager;

import ru.lordevio.navigation.MainActivity;

public final class ScreenArgs {
    public final MainActivity activity;
    public final OverlayManager settings;
    public final boolean enabled;

    public ScreenArgs(MainActivity activity, OverlayManager settings, boolean enabled) {
        this.activity = activity;
        this.settings = settings;
        this.enabled = enabled;
    }
}
