/*
 * Owns one open chart source with its rendering companions and a list of GridSlot entries whose
 * BlockGrid caches it can clear and count. openSession opens a separate byte source from the
 * ChartFile loader for each ReadSession. close clears every slot's cache under entriesLock and
 * then closes the shared reader. Both close and cachedCellCount read a slot's cache.cache as a
 * Map, which is what the GridDescriptor constructor of BlockGrid stores.
 */
package app.chart.cache;

import app.actions.Helpers;
import app.chart.ChartAcceptReport;
import app.chart.ChartSummary;
import app.chart.FileHandle;
import app.chart.ImageList;
import app.chart.MapCarrier;
import app.chart.ReadSession;
import app.chart.TextLibraryInfo;
import app.route.CommerceApi;
import license.ChartSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class GridSession {

    public final ChartFile session;
    public final File file;
    public final ChartSource reader;
    public final String name;
    public final String label;
    public final TextLibraryInfo renderer;
    public final ImageList theme;
    public final ChartSummary legend;
    public final CommerceApi tiles;
    public final CommerceApi overlay;
    public final ChartAcceptReport filter;
    public final List entries;
    public final MapCarrier options;
    public final Object readMutex;
    public final Object writeMutex;
    public final Object entriesLock;
    public final ReentrantReadWriteLock readWriteLock;
    public final ReentrantReadWriteLock cacheLock;
    public final String description;

    public GridSession(ChartFile session, ChartSource reader, String name, String label, TextLibraryInfo renderer, ImageList theme, ChartSummary legend, CommerceApi tiles, CommerceApi overlay, ChartAcceptReport filter, ArrayList entries, MapCarrier options, String description) {
        this.session = session;
        // session must be non-null, since its file is read here.
        this.file = session.file;
        this.reader = reader;
        this.name = name != null ? name : "";
        this.label = label != null ? label : "";
        this.renderer = renderer;
        this.theme = theme;
        this.legend = legend;
        this.tiles = tiles;
        this.overlay = overlay;
        this.filter = filter;
        // entries is stored through Helpers.unmodifiableCopy, and its elements are later read as
        // GridSlot.
        this.entries = Helpers.unmodifiableCopy(entries);
        this.options = options;
        this.readMutex = new Object();
        this.writeMutex = new Object();
        this.entriesLock = new Object();
        this.readWriteLock = new ReentrantReadWriteLock();
        this.cacheLock = new ReentrantReadWriteLock();
        this.description = description != null ? description : "";
    }

    public final void close() {
        // Slots that are null or have no cache are skipped; clearing happens under entriesLock so
        // it cannot interleave with cachedCellCount.
        synchronized (this.entriesLock) {
            for (GridSlot slot : (List<GridSlot>) entries) {
                if (slot == null || slot.cache == null) continue;
                ((Map) slot.cache.cache).clear();
            }
        }
        // An IOException from closing the reader is swallowed, so close returns normally even if
        // that fails.
        try { this.reader.close(); }
        catch (IOException ignored) {}
    }

    public final ReadSession openSession() {
        ChartSource readSource;
        try {
            // Each call opens a fresh source; an IOException is rethrown as IllegalStateException
            // with the original kept as its cause.
            readSource = this.session.loader.open();
        } catch (IOException error) {
            throw new IllegalStateException("CHART source session open failed: " + error.getMessage(), error);
        }
        try {
            File sourceFile = this.session.file;
            String sourcePath = this.session.sourcePath();
            String displayName = this.session.displayName();
            if (readSource == null) {
                throw new IllegalArgumentException("PC B09A60 byte source is required");
            }
            return new ReadSession(new FileHandle(sourceFile,
                    sourcePath,
                    displayName,
                    readSource.length(),
                    null,
                    readSource));
        } catch (RuntimeException error) {
            // A RuntimeException after opening, whether from the null check or from building
            // FileHandle or ReadSession, closes the new source before rethrowing so it is not left
            // open. On success the ReadSession holds it.
            if (readSource != null) {
                try { readSource.close(); } catch (IOException ignored) {}
            }
            throw error;
        }
    }

    /**
     * Sums the map sizes of every slot's cache under entriesLock; slots that are null or have no
     * cache add nothing, and no entries gives 0.
     */
    public final int cachedCellCount() {
        int total = 0;
        synchronized (this.entriesLock) {
            for (Object obj : entries) {
                GridSlot entry = (GridSlot) obj;
                if (entry == null || entry.cache == null) continue;
                total += ((Map) entry.cache.cache).size();
            }
        }
        return total;
    }
}
