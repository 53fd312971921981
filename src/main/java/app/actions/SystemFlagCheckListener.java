/*
 * Keeps a bitmask of displayed satellite systems in step with a checkbox. Checking sets the box's
 * mask bit in flags[0] and unchecking clears it. The result is saved to preferences unless no
 * system would remain.
 */
package app.actions;

import android.widget.CompoundButton;
import android.widget.Toast;

import ru.lordevio.navigation.MainActivity;

public final class SystemFlagCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final int[] flags;
    public final int mask;

    public SystemFlagCheckListener(MainActivity mainActivity, int[] iArr, int i) {
        this.activity = mainActivity;
        this.flags = iArr;
        this.mask = i;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        MainActivity mainActivity = this.activity;
        int[] iArr = this.flags;
        int i = this.mask;
        float[] fArr = MainActivity.PLAYBACK_SPEEDS;
        mainActivity.getClass();
        int i2;
        // For example, with flags[0] = 3 and mask 1, checking leaves 3 and unchecking gives 2.
        // Unchecking when flags[0] is 1 gives 0, which is refused.
        if (z) {
            i2 = iArr[0] | i;
        } else {
            i2 = iArr[0] & ~i;
        }
        if (i2 == 0) {
            // Re-checking fires this listener again with z true, which ORs the still-set bit back
            // in and saves the unchanged mask.
            compoundButton.setChecked(true);
            Toast.makeText(mainActivity, "Оставьте хотя бы одну систему", 0).show();
            return;
        }
        iArr[0] = i2;
        mainActivity.getSharedPreferences("mfd_clean", 0).edit().putInt("gnss_diagnostics_displayed_systems", i2).commit();
    }
}
