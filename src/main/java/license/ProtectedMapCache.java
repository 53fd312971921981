/*
 * Wraps an open MapContainer together with the length and modification time of its source and
 * index files, recorded at construction. isUnchanged compares those values and the canonical paths
 * against given files, so a caller can tell whether this cache still matches the disk. entries
 * turns each payload of the container into a ChartFile keyed by the container id in hex and the
 * layer name. close and clearSafely share the object lock and the closed flag, so clearing after
 * close does nothing.
 */
package license;

import app.actions.IssuerRegistry;
import app.actions.SourceHolder;
import app.chart.cache.ChartFile;
import app.diagnostics.DiagnosticsLog;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ProtectedMapCache implements Closeable {
    public final MapContainer store;
    public final File source, index;
    public final String keyPrefix;
    public final long sourceLength, sourceModified, indexLength, indexModified;
    public boolean closed;

    public ProtectedMapCache(File source, File index, MapContainer store) {
        this.source = source;
        this.index = index;
        this.sourceLength = source.length();
        this.sourceModified = source.lastModified();
        this.indexLength = index.length();
        this.indexModified = index.lastModified();
        this.store = store;
        // keyPrefix is the hex form of the container id and is shared by every chart key built in
        // entries.
        keyPrefix = ProtectedMapRepository.toHex(store.header.containerId.clone());
    }

    @Override public final synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        store.close();
    }

    public final synchronized void clearSafely() {
        if (closed) {
            return;
        }
        try {
            store.evictAll();
        } catch (IOException ignored) {
            // An eviction failure is only logged and never rethrown to the caller.
            DiagnosticsLog.logMessage("PROTECTED_MAP_CACHE_CLEAR_FAILED");
        }
    }

    public final ArrayList entries() {
        ArrayList chartFiles = new ArrayList();
        String settingsKey = store.displayName;
        for (PayloadInfo payload : (List<PayloadInfo>) store.infos()) {
            ChartType layer = payload.type;
            // Keys take the form mfdmap:<hex id>:<layer name>, for example mfdmap:0A1B:DETAIL.
            String key = "mfdmap:" + keyPrefix + ":" + layer.name();
            IssuerRegistry loader = new IssuerRegistry(this, layer);
            // Only the DETAIL layer gets a SourceHolder, and only when the container has a
            // navigation index.
            SourceHolder resourceBundleLoader = layer == ChartType.DETAIL && store.navigationIndex != null ? new
                SourceHolder(this, 10) : null;
            ChartFile chart = new ChartFile(source, payload.displayName, key, payload.logicalSize, true,
                loader, payload.key, settingsKey, settingsKey, keyPrefix, payload.displayName, settingsKey,
                store.copyright, resourceBundleLoader);
            chartFiles.add(chart);
        }
        return chartFiles;
    }

    public final boolean isUnchanged(File source, File index) {
        // Returns false once closed. Otherwise both canonical paths must match, and both files
        // must keep the recorded length and modification time.
        return !closed && ProtectedMapRepository.canonicalPath(this.source).equals(ProtectedMapRepository
            .canonicalPath(source)) && ProtectedMapRepository.canonicalPath(this.index).equals(ProtectedMapRepository
            .canonicalPath(index)) && sourceLength == source.length() && sourceModified == source.lastModified() &&
            indexLength == index.length() && indexModified == index.lastModified();
    }
}
