/*
 * Captures the arguments for showing a nearby-point view so the call can run later as a Runnable.
 * Mode 0 opens a single point, and any other mode opens the point list. Both receive the same
 * list, index, title, chart data and editable flag.
 */
package app.actions;

import java.util.List;

import ru.lordevio.navigation.MainActivity;

public final class ListActionRunnable implements Runnable {
    /**
     * PointActionCallback passes mode 1, which takes the list branch, for the runnable it hands to
     * showDirectionsMenu.
     */
    public final int mode;
    public final MainActivity activity;
    public final List items;
    public final String title;
    public final ChartData listener;
    /**
     * Position in items that the shown view starts at.
     */
    public final int index;
    /**
     * Not read here; it is handed on unchanged to whichever view the mode selects.
     */
    public final boolean editable;

    public ListActionRunnable(MainActivity mainActivity, List list, int i, String str, ChartData chartData, boolean z, int i2) {
        this.mode = i2;
        this.activity = mainActivity;
        this.items = list;
        this.index = i;
        this.title = str;
        this.listener = chartData;
        this.editable = z;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                List list = this.items;
                int i = this.index;
                String str = this.title;
                ChartData chartData = this.listener;
                boolean z = this.editable;
                float[] fArr = MainActivity.PLAYBACK_SPEEDS;
                mainActivity.showNearbyPoint(list, i, str, chartData, z);
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                List list2 = this.items;
                ChartData chartData2 = this.listener;
                int i2 = this.index;
                String str2 = this.title;
                boolean z2 = this.editable;
                float[] fArr2 = MainActivity.PLAYBACK_SPEEDS;
                mainActivity2.showNearbyPointList(list2, i2, str2, chartData2, z2);
                return;
        }
    }
}
