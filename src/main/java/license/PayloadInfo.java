/*
 * Immutable description of one payload: content type, version, body and logical sizes and chunk
 * count, plus a display label and a lookup key, both built from the layer code. toString joins
 * these values into one diagnostic line.
 */
package license;

import app.route.TextUtils2;

import java.util.Locale;

public final class PayloadInfo {

    public final ChartType type;
    public final int version;
    public final long bodySize;
    public final long logicalSize;
    public final int chunkCount;
    public final String displayName;
    public final String key;

    public PayloadInfo(
        final ChartType contentType,
        final int layerCode,
        final int artifactVersion,
        final long compressedSize,
        final long decryptedSize,
        final int transferChunks
    ) {
        type = contentType;
        version = artifactVersion;
        bodySize = compressedSize;
        logicalSize = decryptedSize;
        chunkCount = transferChunks;
        // The layer code itself is not kept; it only feeds the label here and the key below.
        displayName = MapContainer.levelLabel(contentType, layerCode);
        // The key joins the layer's name and the enum constant's name with an underscore, in the
        // form "<layerName>_<TYPE>".
        key = TextUtils2.layerName(layerCode) + "_" + contentType.name();
    }

    @Override
    public String toString() {
        final Locale locale = Locale.US;
        // The output has the form "TYPE key vN logical=L body=B chunks=C".
        return type
            + " "
            + key
            + " v"
            + version
            + " logical="
            + logicalSize
            + " body="
            + bodySize
            + " chunks="
            + chunkCount;
    }

}
