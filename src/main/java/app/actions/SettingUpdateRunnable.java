/*
 * Applies a choice made in a settings menu. run() writes value into one of two MainActivity fields
 * picked by enabled, saves the change, and then reopens the same menu with that flag. Mode 0 sets
 * nightColor or dayColor and mode 1 sets dialogDepth or dayForm, and both save through
 * saveOwnShipSettings. Any other mode sets trackColor or routeColor and saves through saveColors.
 */
package app.actions;

import ru.lordevio.navigation.MainActivity;

/**
 * Stores a value in one of two fields chosen by the flag, saves the settings and reopens the
 * matching menu with the same flag.
 */
public final class SettingUpdateRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final boolean enabled;
    public final int value;

    public SettingUpdateRunnable(MainActivity activityValue, boolean enabledValue, int valueValue, int modeValue) {
        mode = modeValue;
        activity = activityValue;
        enabled = enabledValue;
        value = valueValue;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // A true flag selects nightColor and false selects dayColor; the save happens
                // before the menu is shown again.
                if (enabled) activity.nightColor = value;
                else activity.dayColor = value;
                activity.saveOwnShipSettings();
                activity.showDayNightMenu(enabled);
                return;
            case 1:
                if (enabled) activity.dialogDepth = value;
                else activity.dayForm = value;
                activity.saveOwnShipSettings();
                activity.showModePicker(enabled);
                return;
            default:
                if (enabled) activity.trackColor = value;
                else activity.routeColor = value;
                activity.saveColors();
                activity.showRouteColorMenu(enabled);
                return;
        }
    }
}
