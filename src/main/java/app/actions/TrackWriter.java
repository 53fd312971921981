/*
 * Supplies GPX sections and a label from one payload whose type depends on kind. Kind 1 writes a
 * track from a segment list, other kinds write the journal's route points, and getSummary returns
 * the payload as a string.
 */
package app.actions;

import app.geo.LatLng;
import app.track.GpxSection;
import app.track.NavigationJournal;
import app.track.NavigationStore;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.lordevio.navigation.MainActivity;

public final class TrackWriter implements LabelProvider, GpxSection {
    public final int kind;
    public final Object payload;
    public TrackWriter(Object payload, int kind) { this.kind = kind; this.payload = payload; }
    @Override public String getSummary() {
        float[] speeds = MainActivity.PLAYBACK_SPEEDS;
        return (String) payload;
    }
    @Override public void writeTo(BufferedWriter w) throws IOException {
        switch (kind) {
            case 1: {
                w.write("  <trk><name>Активный трек</name>\n");
                // The segment list goes to NavigationStore, which writes the contents between the
                // opening and closing trk tags written here.
                NavigationStore.writeTrackSegments(w, (List) payload);
                w.write("  </trk>\n");
                break;
            }
            default: {
                NavigationJournal nav = (NavigationJournal) payload;
                // An empty route writes nothing, not even an empty rte element.
                if (!Collections.unmodifiableList(nav.routePoints).isEmpty()) {
                    w.write("  <rte><name>Маршрут</name>\n");
                    for (LatLng pt : Collections.unmodifiableList(nav.routePoints)) {
                        // Locale.US keeps the decimal point in coordinates whatever the device
                        // locale. Every point carries the same journal lastTime stamp.
                        w.write(String.format(Locale.US,
                                "    <rtept lat=\"%.8f\" lon=\"%.8f\"><time>%s</time></rtept>\n",
                                pt.lat, pt.lng, NavigationStore.formatTimestamp(nav.lastTime)));
                    }
                    w.write("  </rte>\n");
                }
                break;
            }
        }
    }
}
