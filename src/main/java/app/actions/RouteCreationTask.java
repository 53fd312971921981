/*
 * Starts manual route building between two points on the activity's navigation journal. On success
 * it switches the journal to mode 3, refreshes the map, hides the panel and prompts with a long
 * toast. On failure it only shows a short error toast.
 */
package app.actions;

import android.widget.Toast;

import app.geo.LatLng;
import app.track.NavigationJournal;
import ru.lordevio.navigation.MainActivity;

public final class RouteCreationTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final LatLng start;
    public final LatLng end;
    public final String name;

    public RouteCreationTask(MainActivity act, LatLng from, LatLng to, String nm, int mode) {
        this.mode = mode; activity = act; start = from; end = to; name = nm;
    }

    @Override public void run() {
        switch (mode) {
            // Mode 0 also clears the anchored flag; the other modes leave it as it is.
            case 0: {
                MainActivity act = activity;
                LatLng from = start, to = end;
                String nm = name;
                NavigationJournal r = act.route;
                // activateSegment reports failure by returning false, and this code then changes
                // nothing on the journal.
                if (!r.activateSegment(from, to)) {
                    Toast.makeText(act, "Не удалось создать маршрут", Toast.LENGTH_SHORT).show();
                } else {
                    // Flags and turn state are reset before the mode is set, so the editor starts
                    // without an active turn.
                    r.anchored = false; r.navigating = false; r.resetTurn();
                    r.mode = 3;
                    act.refreshMapView(); act.setPanelVisible(false);
                    // A null name is replaced by a generic word in the prompt.
                    Toast.makeText(act, "Маршрут к «" + (nm != null ? nm : "цели")
                            + "»: добавляйте повороты", Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Every mode other than 0 shows the prompt asking for turns from target to vessel, and
            // keeps the anchored flag.
            default: {
                MainActivity act = activity;
                LatLng from = start, to = end;
                String nm = name;
                NavigationJournal r = act.route;
                if (!r.activateSegment(from, to)) {
                    Toast.makeText(act, "Не удалось создать маршрут", Toast.LENGTH_SHORT).show();
                } else {
                    r.navigating = false; r.resetTurn();
                    r.mode = 3;
                    act.refreshMapView(); act.setPanelVisible(false);
                    Toast.makeText(act, "Маршрут к «" + (nm != null ? nm : "цели")
                            + "»: добавляйте повороты от цели к судну",
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
