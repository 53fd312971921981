package app.chart;

import app.geo.MapView;
import app.route.PayloadSource;

import java.io.File;
import java.io.IOException;

/** Turns a raster record of a chart file into a screen patch for a view. */
public abstract class RasterDecoder {

    /**
     * Reads the record's payload from file, decodes it and places it on the view's screen by its
     * Mercator placement. Failures are returned, not thrown.
     */
    public static DecodeResult decode(RasterRecord record, File file, MapView view, int index, String label) {
        if (record.data == null || record.placement == null) {
            return new DecodeResult(false, null, "raster record without payload or placement: " + label);
        }
        try {
            PayloadDescriptor descriptor = PayloadDescriptor.fromRecord(record.data, false);
            PayloadSource source = PayloadSource.readFromFile(descriptor, file);
            PreparedImage image = PreparedImage.decodeFromPayload(record.offsetX, record.offsetY, source, label);
            RasterParams placement = record.placement;
            int bottom = placement.bottom == placement.y ? placement.y + placement.height : placement.bottom;
            float left = view.worldXToScreenX(placement.x);
            float right = view.worldXToScreenX(placement.x + placement.width);
            float top = view.mercYToScreenY(Math.max(placement.y, bottom));
            float lower = view.mercYToScreenY(Math.min(placement.y, bottom));
            PatchImage patch = PatchImage.create(index, image, Math.min(left, right), Math.min(top, lower),
                    Math.max(left, right), Math.max(top, lower));
            return new DecodeResult(true, patch, descriptor.describe());
        } catch (IOException | RuntimeException error) {
            return new DecodeResult(false, null, label + ": " + error.getMessage());
        }
    }
}
