package app.chart.cache;

import android.util.Log;

import app.actions.RouteChangeChecker;
import app.chart.ChartAcceptReport;
import app.chart.ChartHeader2;
import app.chart.ChartHeaders;
import app.chart.ChartSummary;
import app.chart.DefinitionTableLoader;
import app.chart.FeatureSet;
import app.chart.Gate;
import app.chart.IconDecoder;
import app.chart.ImageList;
import app.chart.RenderOptions;
import app.chart.RenderSelection;
import app.chart.TextLibraryInfo;
import app.geo.GeoUtils;
import app.geo.MapView;
import app.geo.TileRanges;
import app.route.BoundingBox;
import app.route.BridgeRegistry;
import app.route.Chart;
import app.route.NavigationIndex;
import app.route.OperatorCatalog;
import app.route.VesselSettings;
import app.ui.MapScreen;
import license.ChartSource;
import license.ProtectedMapRepository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The chart session holder: the catalog of CHART files found under the maps folder grouped into
 * map sets, the sessions opened on them, and the caches and hand-offs of the chart render worker.
 * sessionGeneration moves on whenever the map set changes, which cancels work started before.
 */
public final class BottomSheet {
    public final ChartIndex catalog;

    public final Object monitor = new Object();
    public Runnable pendingTask;
    public boolean ready;

    public final Object cacheLock = new Object();
    public final HashMap sourceCache = new HashMap();
    public final LruMap patchCache = new LruMap(32);
    public int requestCount;
    public String sourceLabel = "";

    public final Object sessionLock = new Object();
    public int sessionGeneration;
    public final HashMap openSessions = new HashMap();
    public final HashSet pendingSessions = new HashSet();
    /** The scope the map view's frame requests render in: one per map set, made anew with the generation. */
    public volatile RequestScope requestScope = new RequestScope(16, 0, 0, false, true);
    /** The screen that shows the charts; asked to give up memory when a frame runs out of it. */
    public volatile MapScreen screen;

    public BottomSheet(File mapsDirectory, ProtectedMapRepository repository) {
        this.catalog = new ChartIndex(mapsDirectory, repository);
    }

    /**
     * Scans the maps folder again and groups the CHART files, with the charts of the licensed map
     * containers, into map sets by their list title.
     * The selected set is kept when it still exists, otherwise the first one is selected. Marks
     * the provider ready and runs the task that waited for it.
     */
    public final void reload() {
        ArrayList retired;
        synchronized (sessionLock) {
            ChartIndex index = catalog;
            index.charts.clear();
            index.mapFiles.clear();
            index.licenseFiles.clear();
            index.groups.clear();
            if (index.root != null) {
                index.scanDirectory(index.root);
            }
            // The licensed containers open behind the licence checks; their charts join the catalog.
            if (index.store != null) {
                try {
                    index.charts.addAll((List) index.store.reload(index.mapFiles).primary);
                } catch (IllegalStateException closed) {
                    Log.w("MfdClean", "protected map repository is closed", closed);
                }
            }
            LinkedHashMap<String, ArrayList> byTitle = new LinkedHashMap<>();
            for (Object raw : index.charts) {
                ChartFile chart = (ChartFile) raw;
                ArrayList members = byTitle.get(chart.title);
                if (members == null) {
                    members = new ArrayList();
                    byTitle.put(chart.title, members);
                }
                members.add(chart);
            }
            String source = index.root == null ? "" : index.root.getPath();
            for (Map.Entry<String, ArrayList> group : byTitle.entrySet()) {
                index.groups.add(new ChartGroup(group.getKey(), group.getKey(),
                        "Карт: " + group.getValue().size(), source, group.getValue()));
            }
            String previous = index.activeGroup;
            index.activeGroup = "";
            index.entries.clear();
            if (!index.selectGroup(previous) && !index.groups.isEmpty()) {
                index.selectGroup(((ChartGroup) index.groups.get(0)).key);
            }
            retired = retireSessions();
        }
        closeAll(retired);
        catalog.closeHandles();
        clearCache();
        Runnable task;
        synchronized (monitor) {
            ready = true;
            task = pendingTask;
        }
        if (task != null) {
            task.run();
        }
    }

    /** Selects the map set with key; true when the selection changed, which retires all sessions. */
    public final boolean selectMapSet(String key) {
        ArrayList retired = null;
        boolean changed;
        synchronized (sessionLock) {
            changed = catalog.selectGroup(key);
            if (changed) {
                retired = retireSessions();
            }
        }
        if (changed) {
            closeAll(retired);
            clearCache();
        }
        return changed;
    }

    /** The charts of the selected map set. */
    public final List availableMaps() {
        synchronized (sessionLock) {
            return Collections.unmodifiableList(new ArrayList(catalog.entries));
        }
    }

    public final void clearCache() {
        synchronized (cacheLock) {
            sourceCache.clear();
            sourceLabel = "";
        }
        synchronized (patchCache) {
            patchCache.clear();
        }
    }

    /** Called with sessionLock held: moves the generation on and hands back the open sessions. */
    private ArrayList retireSessions() {
        sessionGeneration++;
        requestScope = new RequestScope(16, sessionGeneration, 0, false, true);
        ArrayList retired = new ArrayList(openSessions.values());
        openSessions.clear();
        pendingSessions.clear();
        sessionLock.notifyAll();
        return retired;
    }

    private static void closeAll(List sessions) {
        for (Object raw : sessions) {
            if (raw != null) ((GridSession) raw).close();
        }
    }

    /**
     * Opens a session on a CHART file, or returns the one already open: the file head, its icon
     * master (object 0x58) and its feature definition table (object 0x50). A session opened while
     * the map set changed is closed and refused.
     */
    public final GridSession openSession(ChartFile chart) throws IOException {
        String key = chart.sourcePath();
        int generation;
        synchronized (sessionLock) {
            GridSession open = (GridSession) openSessions.get(key);
            if (open != null) return open;
            generation = sessionGeneration;
            pendingSessions.add(key);
        }
        ChartSource source = chart.loader.open();
        GridSession session;
        try {
            int headLength = (int) Math.min(8192L, source.length());
            byte[] head = new byte[headLength];
            source.readFully(0L, head, 0, headLength);
            ChartHeader2 header = ChartHeaders.parseChart(head, chart.displayName(), source.length());
            ImageList images = header.objectValues.containsKey(0x58)
                    ? IconDecoder.buildIndex(IconDecoder.readIconMaster(source, header, key)) : null;
            ChartSummary legend = header.objectValues.containsKey(0x50)
                    ? DefinitionTableLoader.loadTable(source, header.baseOffset + header.objectValue(0x50),
                    header.chartVersion, key) : null;
            TextLibraryInfo text = null;
            session = new GridSession(chart, source, header.nameA, chart.displayName(), text, images, legend,
                    null, null, new ChartAcceptReport(true, "opened"), new ArrayList(), null,
                    header.describeHeader());
        } catch (RuntimeException failure) {
            source.close();
            synchronized (sessionLock) {
                pendingSessions.remove(key);
            }
            throw new IOException("CHART session open failed: " + failure.getMessage(), failure);
        }
        GridSession existing = null;
        synchronized (sessionLock) {
            pendingSessions.remove(key);
            if (generation == sessionGeneration) {
                existing = (GridSession) openSessions.get(key);
                if (existing == null) {
                    openSessions.put(key, session);
                    return session;
                }
            }
        }
        session.close();
        if (existing != null) return existing;
        throw new IOException("Map set changed while opening " + chart.displayName());
    }

    /**
     * Builds the feature set of one frame from the sessions of the selected files. Files that are
     * missing from the catalog or fail to open are named in the returned label.
     */
    public final FeatureSet renderLayers(MapView view, ChartFile only, RenderSelection selection, int displayScale,
                                         RenderOptions options, Gate cancel, boolean live, String reason) {
        String files = selection == null ? "-" : selection.joinedFiles();
        if (isCancelled(cancel)) {
            return FeatureSet.empty(files, "pc-render2d-worker-stale-request-cancelled");
        }
        if (selection == null || selection.files.isEmpty()) {
            return FeatureSet.empty(files, "no-chart-for-view");
        }
        int opened = 0;
        StringBuilder blockers = new StringBuilder();
        for (Object raw : selection.files) {
            String name = (String) raw;
            if (only != null && !only.displayName().equalsIgnoreCase(name)) continue;
            ChartFile chart = only != null ? only : catalog.findChart(name);
            try {
                if (chart == null) throw new IOException("not in the map set");
                openSession(chart);
                opened++;
            } catch (IOException failure) {
                if (blockers.length() != 0) blockers.append(',');
                blockers.append(name).append(':').append(failure.getMessage());
            }
            if (isCancelled(cancel)) {
                return FeatureSet.empty(files, "pc-render2d-worker-stale-request-cancelled");
            }
        }
        synchronized (cacheLock) {
            sourceLabel = String.format(Locale.US, "sources=%d/%d ds=%d%s", opened, selection.files.size(),
                    displayScale, reason == null ? "" : " " + reason);
        }
        String label = blockers.length() != 0 ? "chart-open-blocked:" + truncate(500, blockers.toString())
                : "no-cell-features:" + files;
        return new FeatureSet(opened > 0, 0, 0, 0, 0, files, label, view, Collections.EMPTY_LIST,
                Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST, false);
    }

    /**
     * A frame of the map view's node worker: the chart layers of the view, unless the request's
     * scope belongs to an earlier map set.
     */
    public final FeatureSet renderSnapshot(MapView view, MapView published, RenderSelection selection, int displayScale,
                                           RenderOptions options, Gate cancel, boolean live, RequestScope scope) {
        if (scope != null && scope.generation != sessionGeneration) {
            return FeatureSet.empty(selection == null ? "-" : selection.joinedFiles(), "stale-world-node-map-set");
        }
        return renderLayers(view, null, selection, displayScale, options, cancel, live, "world-node");
    }

    /**
     * The view moved partly out of the published frame: the sessions of its files are opened in
     * the background so the next frame does not wait for them.
     */
    public final void notifyRender(MapView view, MapView published, RenderSelection selection, int displayScale) {
        if (selection == null) return;
        final ArrayList charts = new ArrayList();
        synchronized (sessionLock) {
            for (Object raw : selection.files) {
                ChartFile chart = catalog.findChart((String) raw);
                if (chart != null && !openSessions.containsKey(chart.sourcePath())
                        && !pendingSessions.contains(chart.sourcePath())) {
                    charts.add(chart);
                }
            }
        }
        if (charts.isEmpty()) return;
        Thread prewarm = new Thread(() -> {
            for (Object raw : charts) {
                try {
                    openSession((ChartFile) raw);
                } catch (IOException ignored) {
                    // The next render reports the file as blocked.
                }
            }
        }, "MfdClean-chart-prewarm");
        prewarm.setDaemon(true);
        prewarm.start();
    }

    /**
     * The routing data of an area (auto-routing, route check): the navigation index of the
     * detailed licensed charts of the selected map set, queried through the request's scope, with
     * the operator no-go zones and the low bridge of the area added. Failures come back as a
     * chart that is not ready, never as null. An area that no navigation index covers gets a chart
     * with neither coverage nor blockers, which the planner takes for an empty stretch.
     */
    public final Chart routeForBounds(BoundingBox bounds, VesselSettings settings, RouteChangeChecker checker,
                                      RequestScope scope) {
        String settingsError = settings.copy().validationMessage();
        if (settingsError.length() != 0) return Chart.failure(bounds, settingsError, "navigation-index-settings");
        if (bounds.isEmpty) {
            return Chart.failure(bounds, "Не задан участок подробной карты", "navigation-index-empty-window");
        }
        if (checker.isChanged()) return Chart.failure(bounds, "Расчет отменен", "navigation-index-cancelled");
        ChartFile indexed = null;
        VisibleRowSet layer;
        synchronized (sessionLock) {
            // A scope of an earlier map set reads nothing from the new one.
            if (scope.generation != sessionGeneration) {
                return Chart.failure(bounds, "Набор карт изменился во время расчета", "navigation-index-map-set-changed");
            }
            layer = catalog.selectRows("BASE_DETAIL");
            if (layer.visibleRows.isEmpty() || !layer.allPresent) {
                return Chart.failure(bounds, "Для автопрокладки отсутствует полный подробный слой карты", layer.describe());
            }
            // The detailed files of the set share one navigation index; two different ones are not mixed.
            for (Object raw : layer.visibleRows) {
                ActiveRow row = (ActiveRow) raw;
                ChartFile file = row.file.length() == 0 ? null : catalog.findChart(row.file);
                if (file == null || !file.external || file.layer == null) continue;
                if (indexed != null && !indexed.sourcePath().equals(file.sourcePath())) {
                    return Chart.failure(bounds, "В наборе карты найдено несколько разных навигационных индексов",
                            layer.describe());
                }
                indexed = file;
            }
        }
        if (indexed == null) return noChart(bounds, "navigation-index-missing " + layer.describe());
        try {
            NavigationIndex index = scope.openIndex(indexed);
            if (!index.coverage.intersects(bounds)) {
                return noChart(bounds, "navigation-index-outside-coverage layer=" + truncate(96, indexed.displayName()));
            }
            Chart tile = index.query(bounds, checker);
            if (!tile.isReady()) return tile;
            Chart copy = Chart.mutableCopy(tile);
            OperatorCatalog.collectOperators(copy, bounds);
            BridgeRegistry.warnLowBridge(copy, bounds);
            copy.source = "navigationIndex=true layer=" + truncate(96, indexed.displayName()) + " tile="
                    + index.cellSize + "m bounds=" + bounds.format();
            return new Chart(copy);
        } catch (IOException e) {
            Log.e("MfdClean", "navigation index read failed", e);
            return Chart.failure(bounds, "Не удалось проверить навигационный индекс карты",
                    "navigation-index-io=" + e.getClass().getSimpleName());
        } catch (RuntimeException e) {
            Log.e("MfdClean", "navigation index decode failed", e);
            return Chart.failure(bounds, "Навигационный индекс карты поврежден",
                    "navigation-index-runtime=" + e.getClass().getSimpleName());
        }
    }

    /** No detailed chart for the area: not ready, with no coverage and no blocker. */
    private static Chart noChart(BoundingBox bounds, String detail) {
        Chart chart = new Chart();
        chart.bounds = bounds;
        chart.setError("Для этого участка нет полного набора данных карты");
        chart.source = detail;
        return new Chart(chart);
    }

    /** The view a frame is prepared for: the requested view with a quarter of its size added on each side. */
    public final MapView resolveSource(MapView view, int displayScale) {
        if (view == null || displayScale <= 0) return view;
        float width = Math.min(4096f, view.width * 1.5f);
        float height = Math.min(4096f, view.height * 1.5f);
        return new MapView(view.center, view.resolution, width, height);
    }

    public static boolean isCancelled(Gate cancel) {
        return cancel != null && cancel.isReady();
    }

    /** The effective source scale of the selection, or the view's resolution without one. */
    public static double viewScale(RenderSelection selection, MapView view, int displayScale) {
        if (selection != null && selection.minY > 0) return selection.minY;
        return view == null ? 0.0 : view.resolution;
    }

    /** The view's Mercator box, split in two rows where it crosses the antimeridian. */
    public static TileRanges rawTileRanges(MapView view) {
        return ranges(view, 0.0);
    }

    /** The view's Mercator box widened to whole 256-pixel tiles at scale. */
    public static TileRanges tileRanges(MapView view, double scale) {
        return ranges(view, scale > 0 ? 256.0 * scale : 0.0);
    }

    private static TileRanges ranges(MapView view, double tile) {
        if (view == null || !(view.resolution > 0)) return new TileRanges(TileRanges.EMPTY);
        double centerX = GeoUtils.lngToMercatorX(view.center.lng);
        double centerY = GeoUtils.latToMercatorY(view.center.lat);
        double halfWidth = view.width * 0.5 * view.resolution;
        double halfHeight = view.height * 0.5 * view.resolution;
        double minX = centerX - halfWidth, maxX = centerX + halfWidth;
        double minY = centerY - halfHeight, maxY = centerY + halfHeight;
        if (tile > 0) {
            minX = Math.floor(minX / tile) * tile;
            minY = Math.floor(minY / tile) * tile;
            maxX = Math.ceil(maxX / tile) * tile;
            maxY = Math.ceil(maxY / tile) * tile;
        }
        int top = TileRanges.ceilToInt(maxY), bottom = TileRanges.floorToInt(minY);
        int left = TileRanges.floorToInt(minX), right = TileRanges.ceilToInt(maxX);
        if (left < TileRanges.minTile) {
            return new TileRanges(new int[][]{{TileRanges.minTile, bottom, right, top},
                    {left - TileRanges.minTile + TileRanges.maxTile, bottom, TileRanges.maxTile, top}});
        }
        if (right > TileRanges.maxTile) {
            return new TileRanges(new int[][]{{left, bottom, TileRanges.maxTile, top},
                    {TileRanges.minTile, bottom, right - TileRanges.maxTile + TileRanges.minTile, top}});
        }
        return new TileRanges(new int[][]{{left, bottom, right, top}});
    }

    public static String sourceCacheKey(String fileKey, TileRanges ranges, double viewScale, double selectionScale) {
        StringBuilder key = new StringBuilder(fileKey);
        for (int[] row : ranges.rows) {
            key.append('|').append(row[0]).append(',').append(row[1]).append(',').append(row[2]).append(',').append(row[3]);
        }
        return key.append(String.format(Locale.US, "|scale=%.6f/%.6f", viewScale, selectionScale)).toString();
    }

    /** Path, length and modification time: a replaced file gets a new key. */
    public static String fileKey(ChartFile chart) {
        File file = chart.file;
        return chart.sourcePath() + "|" + chart.length + "|" + (file == null ? 0L : file.lastModified());
    }

    public static String truncate(int max, String text) {
        if (text == null) return "";
        return text.length() <= max ? text : text.substring(0, Math.max(0, max - 3)) + "...";
    }

    /** A recorded render trace folder; null when path is no folder. */
    public static PcWorkerStatus loadFixture(String path) {
        File folder = new File(path);
        return folder.isDirectory() ? new PcWorkerStatus(folder.getName()) : null;
    }
}
