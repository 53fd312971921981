/*
 * Dialog choice handler for a fixed slot. Mode 0 stores the slot as columnCount and calls
 * stopAlarm(false). Other modes put the picked instrument field into the NMEA slot, keeping each
 * non-zero field in one slot only. They then save, reapply the overlay, close the dialog and
 * reopen field settings.
 */
package app.actions;

import android.content.DialogInterface;

import app.gauge.Checks;
import ru.lordevio.navigation.MainActivity;

public final class SlotChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final int slot;

    public SlotChoiceListener(MainActivity activity, int slot, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.slot = slot;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        int slot = this.slot;

        MainActivity activity = this.activity;

        switch (mode) {
            case 0:
                activity.columnCount = slot;

                activity.stopAlarm(false);

                break;
            default:
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;

                activity.getClass();
                // The choice index is clamped to 0..21 before indexing ITEM_ORDER: -1 becomes 0
                // and 30 becomes 21.
                int index = Math.max(
                        0,
                        Math.min(
                                21,
                                which
                        )
                );

                int value =
                        MainActivity.ITEM_ORDER[index];

                // An out-of-range slot stores nothing, but the dialog is still dismissed and field
                // settings are reopened.
                if (slot >= 0
                        && slot < activity.nmeaInstrumentFields.length) {
                    // An unsupported value is stored as 0, the empty field.
                    int field =
                            Checks.isSupported(
                                    value
                            )
                                    ? value
                                    : 0;

                    // A field may only occupy one slot
                    if (field != 0) {
                        // Fields [3,5,0] with 5 chosen for slot 0 become [5,0,0]. Zero is never
                        // cleared elsewhere, so several slots may stay empty.
                        for (
                                int item = 0;
                                item
                                        < activity
                                        .nmeaInstrumentFields
                                        .length;
                                item++
                        ) {
                            if (item != slot
                                    && activity
                                    .nmeaInstrumentFields[item]
                                    == field) {
                                activity
                                        .nmeaInstrumentFields
                                        [item] =
                                        0;
                            }
                        }
                    }

                    activity
                            .nmeaInstrumentFields
                            [slot] =
                            field;

                    // Settings are saved before the overlay is reapplied from them.
                    activity.saveSettings();

                    activity.applyOverlayState();
                }

                di.dismiss();

                activity.showFieldSettings();

                break;
        }
    }
}
