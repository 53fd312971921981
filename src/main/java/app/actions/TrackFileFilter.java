/*
 * Accepts or rejects files by kind and toggles the shared multicast lock. Kind 10 accepts only
 * non-empty regular files whose lower-cased name contains ".gpx" or starts with
 * "navigation-state.json", each confirmed by a NavigationStore content check. Every other kind
 * defers to TrackJournal.isValidJournal.
 */
package app.actions;

import java.io.File;
import java.util.Locale;

import app.chart.TrackJournal;
import app.track.NavigationStore;
import sensor.transport.MulticastSupport;

public final class TrackFileFilter {
    public final int kind;

    public TrackFileFilter(int kindv) {
        kind = kindv;
    }

    public boolean accepts(File file) {
        switch (kind) {
            case 10:
                if (file != null && file.isFile() && file.length() > 0) {
                    String name = file.getName().toLowerCase(Locale.ROOT);

                    // The ".gpx" test comes first, so a name matching both patterns is judged only
                    // as GPX.
                    if (name.contains(".gpx")) {

                        return NavigationStore.isImportableGpx(file);
                    }

                    if (name.startsWith("navigation-state.json".toLowerCase(Locale.ROOT))) {

                        return NavigationStore.isValidNavigationState(file);
                    }
                }

                return false;
            default:
                return TrackJournal.isValidJournal(file);
        }
    }

    // Kind 12 acquires the multicast lock; any other kind releases it if held
    public void acquireWakeLock() {
        switch (kind) {
            case 12:
                MulticastSupport.multicastLock.acquire();
                break;
            default:
                // Release is attempted only while the lock is held, and any runtime failure during
                // release is ignored.
                try {
                    if (MulticastSupport.multicastLock.isHeld()) {
                        MulticastSupport.multicastLock.release();
                    }
                } catch (RuntimeException ignored) {

                }
                break;
        }
    }
}
