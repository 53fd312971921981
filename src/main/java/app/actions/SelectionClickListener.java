/*
 * Opens the nearby-point list at the tapped row after closing the chooser dialog. The list, title,
 * chart data and editable flag are carried through unchanged.
 */
package app.actions;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import ru.lordevio.navigation.MainActivity;

public final class SelectionClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final List items;
    public final String title;
    public final ChartData listener;
    public final boolean editable;

    public SelectionClickListener(MainActivity mainActivity, AlertDialog alertDialog, List list, String str, ChartData chartData, boolean z) {
        this.activity = mainActivity;
        this.dialog = alertDialog;
        this.items = list;
        this.title = str;
        this.listener = chartData;
        this.editable = z;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        MainActivity mainActivity = this.activity;
        AlertDialog alertDialog = this.dialog;
        List list = this.items;
        String str = this.title;
        ChartData chartData = this.listener;
        boolean z = this.editable;
        float[] fArr = MainActivity.PLAYBACK_SPEEDS;
        mainActivity.getClass();
        // The chooser is dismissed first so it does not remain on screen above the view opened
        // next.
        alertDialog.dismiss();
        // The adapter position i is used as the index into items, so the adapter rows must follow
        // the list's order.
        mainActivity.showNearbyPointList(list, i, str, chartData, z);
    }
}
