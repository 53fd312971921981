/*
 * Copies each GNSS status callback into the sky view's per-satellite arrays. It then sets the
 * count and status text and asks the view to recompute, describe itself and redraw.
 */
package app.actions;

import android.location.GnssStatus;

import app.gauge.SkyView;
import ru.lordevio.navigation.ui.GnssDiagnosticsActivity;

/**
 * Feeds GNSS satellite status into the sky view of the diagnostics screen. Registered by
 * GnssDiagnosticsActivity with mode 1; the mode is kept as the screen passes it.
 */
public final class GnssStatusListener extends GnssStatus.Callback {
    public final GnssDiagnosticsActivity activity;
    public final int mode;

    public GnssStatusListener(GnssDiagnosticsActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        SkyView skyView = activity.skyView;
        // Without a sky view, or while it is inactive, the update is dropped.
        if (skyView == null || !skyView.active) {
            return;
        }
        // Satellites beyond the view's capacity are dropped.
        int count = Math.min(status.getSatelliteCount(), skyView.azimuths.length);
        boolean hasSnr = false;
        for (int i = 0; i < count; i++) {
            int svid = status.getSvid(i);
            skyView.satLabels[i] = String.valueOf(svid);
            skyView.constellations[i] = status.getConstellationType(i);
            skyView.azimuths[i] = SkyView.finiteOrZero(status.getAzimuthDegrees(i));
            skyView.elevations[i] = SkyView.finiteOrZero(status.getElevationDegrees(i));
            float cn0 = status.getCn0DbHz(i);
            // A non-finite or non-positive C/N0 is stored as 0, and hasSnrData is true only if at
            // least one satellite has a positive value.
            skyView.snrs[i] = Float.isFinite(cn0) && cn0 > 0f ? cn0 : 0f;
            hasSnr |= skyView.snrs[i] > 0f;
            skyView.usedInFix[i] = status.usedInFix(i);
            skyView.sortKeys[i] = svid;
        }
        // Entries past the new count keep their values from earlier callbacks; they are not
        // cleared here.
        skyView.satelliteCount = count;
        skyView.hasSnrData = hasSnr;
        skyView.statusText = count == 0 ? "Спутники не видны" : "Спутников в статусе: " + count;
        skyView.recomputeSatellites();
        skyView.updateContentDescription();
        skyView.invalidate();
    }
}
