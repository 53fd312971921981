/*
 * Switches a two-segment control between its first and second panel and writes the choice into
 * flags[0], where the code sharing the array can read it. Mode 0 selects the first segment
 * unconditionally. Any other mode selects the second only when requirePermission(2, ...) returns
 * true.
 */
package app.actions;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.lordevio.navigation.MainActivity;

public final class ToggleModeClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    /**
     * A one-element array shared with the code that built the listener and used as a mutable flag:
     * false for the first segment, true for the second.
     */
    public final boolean[] flags;
    public final Button primaryButton;
    public final Button secondaryButton;
    public final LinearLayout firstPanel;
    public final LinearLayout secondPanel;

    public ToggleModeClickListener(MainActivity mainActivity, boolean[] zArr, Button button, Button button2, LinearLayout linearLayout, LinearLayout linearLayout2, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.flags = zArr;
        this.primaryButton = button;
        this.secondaryButton = button2;
        this.firstPanel = linearLayout;
        this.secondPanel = linearLayout2;
    }

    @Override
    public final void onClick(View view) {
        boolean[] zArr = this.flags;
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                float[] fArr = MainActivity.PLAYBACK_SPEEDS;
                mainActivity.getClass();
                // The flag and the segment highlight are updated together, so they stay in
                // agreement.
                zArr[0] = false;
                mainActivity.setSegmentSelected(this.primaryButton, this.secondaryButton, this.firstPanel, this.secondPanel, false);
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                float[] fArr2 = MainActivity.PLAYBACK_SPEEDS;
                // If the check fails, neither the flag nor the selected segment changes.
                if (mainActivity2.requirePermission(2, "Расширенный режим якоря")) {
                    zArr[0] = true;
                    mainActivity2.setSegmentSelected(this.primaryButton, this.secondaryButton, this.firstPanel, this.secondPanel, true);
                    return;
                }
                return;
        }
    }
}
