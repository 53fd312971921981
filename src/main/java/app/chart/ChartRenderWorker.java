/*
 * Turns map-view requests into chart frames on a background render thread and hands the UI the
 * newest finished frame. requestFrame builds a ChartSnapshot from the view and a copy of the
 * settings, and under `lock` either returns publishedFrame or stores the snapshot in
 * pendingRequest and wakes waiters with notifyAll. renderFrame builds a FrameRequest from the
 * provider's feature layers and a selected base output assembled from cached raster records,
 * checking a StaleCheck between stages and returning cancelledFrame when it fires. setPaused,
 * applySettings and reset change the same lock-guarded fields and notify waiters, so any code
 * waiting on `lock` re-reads them.
 */
package app.chart;

import android.util.Log;

import app.actions.Helpers;
import app.actions.ViewRefreshRunnable;
import app.chart.cache.BottomSheet;
import app.chart.cache.ChartFile;
import app.chart.cache.PcWorkerStatus;
import app.geo.MapView;
import app.geo.TileRanges;
import app.route.TextUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ChartRenderWorker {

    /**
     * Monitor for every request and publish field below; each method that changes them calls
     * notifyAll on it before releasing.
     */
    public final Object lock = new Object();
    public final BottomSheet host;
    /**
     * Replaced as a whole by applySettings and copied out by settingsSnapshot, both under `lock`,
     * so no caller ever holds the live instance.
     */
    public RenderOptions settings = new RenderOptions();
    /**
     * Set once by startWorker and never cleared in this class, so at most one render thread is
     * started per instance.
     */
    public boolean started;
    public boolean paused;
    /**
     * Newest requested snapshot still waiting; each enqueue overwrites it, so only the latest
     * request survives a burst of pans.
     */
    public ChartSnapshot pendingRequest;
    /**
     * Compared by identity, together with activeGeneration, in isActiveFor; reset to null and 0 by
     * reset.
     */
    public ChartSnapshot activeRequest;
    public long activeGeneration;
    /**
     * Time of the latest enqueue or resume, in milliseconds; zero when nothing is pending.
     */
    public long publishTime;
    /**
     * Set only when pendingRequest goes from null to a snapshot, so it keeps the start of the wait
     * while later requests replace the pending one.
     */
    public long firstPendingTime;
    /**
     * Incremented on every enqueue and on each stage of reset; requestFrame passes it as the
     * generation of the placeholder frame.
     */
    public long requestSeq;
    /**
     * Starts as an empty FrameRequest and is replaced by an empty one on reset and on a settings
     * change.
     */
    public FrameRequest publishedFrame = new FrameRequest();
    /**
     * Diagnostics string of the last enqueued snapshot, or the published signature once a pending
     * request is dropped; requestFrame compares it to avoid enqueueing the same request twice.
     */
    public String requestKey = "";
    /**
     * Throttle state for shouldLog: time and signature of the last logged enqueue, plus how many
     * enqueues were suppressed since then.
     */
    public long lastCheckTime;
    public String lastSignature = "";
    public int suppressedPanCount;

    public ViewRefreshRunnable palette;


    /**
     * Registers a RenderWorker with mode 0 as the host's pending task and runs it straight away
     * only if the host reported ready.
     */
    public ChartRenderWorker(BottomSheet host) {
        this.host = host;
        Runnable task = new RenderWorker(this, 0);
        boolean execute;
        // The task is stored and `ready` is read in one block on host.monitor, so the decision to
        // run matches the state the task was stored under.
        synchronized (host.monitor) {
            host.pendingTask = task;
            execute = host.ready;
        }
        // The task runs after host.monitor is released, so its work never holds the host's lock.
        if (execute) {
            task.run();
        }
    }

    /**
     * Null and empty both map to "-", so log fields are never blank; for example "" gives "-" and
     * "abc" stays "abc".
     */
    public static String orDash(String value) {
        return value == null || value.length() == 0 ? "-" : value;
    }

    /**
     * A frame counts as having content if its feature set has any data or, failing that, its item
     * group does; a null frame or null parts count as empty.
     */
    public static boolean hasContent(FrameRequest frame) {
        if (frame == null) {
            return false;
        }
        FeatureSet featureSet2 = frame.featureSet;
        if (featureSet2 != null
                && featureSet2.hasAny()) {
            return true;
        }
        ItemGroup itemGroup = frame.group;
        return itemGroup != null
                && itemGroup.hasContent();
    }

    /**
     * Builds a deterministic string of every render option, so two settings objects give the same
     * key only when all listed fields match; null settings are treated as defaults.
     */
    public static String settingsKey(RenderOptions settings) {
        if (settings == null) {
            settings = new RenderOptions();
        }
        // The source is looked up from the normalized detailLimit, and a fixed literal stands in
        // for its description when the lookup returns null.
        ChartSource source = ChartSource.lookup(ChartSource.normalize(settings.detailLimit));
        // Booleans become 1 or 0 and scales use two decimals under Locale.US, so the separator is
        // always a dot; showLabels true with labelScale 1.0 gives "|a1" and "|is1.00".
        // matchesSettings compares frame signatures against this key after "|settings=".
        return "b0" + "n0" + "g0"
                + (source == null ? "pal=legacyB27900" : source.describe())
                + String.format(
                java.util.Locale.US,
                "|a%d|l%d|i%d|t%d|d%d|s%d|is%.2f|ss%.2f|ls%.2f|ds%.2f|dd%d",
                settings.showLabels ? 1 : 0,
                settings.showSymbols ? 1 : 0,
                settings.showOutlines ? 1 : 0,
                settings.showFills ? 1 : 0,
                settings.showTiles ? 1 : 0,
                settings.showRoads ? 1 : 0,
                settings.labelScale,
                settings.symbolScale,
                settings.lineScale,
                settings.textScale,
                RenderOptions.clampMode(settings.scaleMode));
    }
    /**
     * Renders one snapshot in three stages (provider layers, selected base output, diagnostic
     * logging) and checks for staleness before the first two stages and before publishing.
     * request.detail must be non-null, because it is dereferenced unconditionally near the end.
     */
    public final FrameRequest renderFrame(ChartSnapshot request, long generation) {
        // The same check object is handed to the provider render, so the provider can observe the
        // stale state while this method runs.
        StaleCheck cancelCheck = new StaleCheck(this, request, generation);
        int selectedDisplayScale = request.displayScale;
        // Computed up front as fallback status text for when neither the layers nor the selected
        // output supply a label.
        PcWorkerStatus status = PcWorkerStatus.fromRenderState(request.detail);

        // Start cancellation: stop stale worker before provider render.
        if (cancelCheck.isReady()) {
            return cancelledFrame(request, generation, "before-provider-render2d");
        }

        BottomSheet provider = host;
        // With no host, an empty feature set carrying a missing-provider reason stands in, so the
        // rest of the method can still read featureSet2 without null checks.
        FeatureSet featureSet2 = provider == null ? FeatureSet.empty("-", "missing-chart-provider") : provider.renderLayers(request.sourceRef, null, request.detail, request.displayScale, request.prepared, cancelCheck, true, null);

        // Cancellation checkpoint - after provider render, before selected base output.
        if (cancelCheck.isReady()) {
            return cancelledFrame(request, generation, "after-provider-render2d");
        }

        // The selected base output is chosen from several branches below; every branch assigns
        // selectedBaseOutputPixels2242ad0 exactly once, and the code after the last checkpoint
        // relies on that.
        BottomSheet activeItem40 = host;
        ItemGroup selectedBaseOutputPixels2242ad0;
        if (activeItem40 == null) {
            selectedBaseOutputPixels2242ad0 = ItemGroup.ofMissing("missing-chart-provider");
        } else {
            MapView view = request.sourceRef;
            RenderSelection selection = request.detail;
            int displayScale = request.displayScale;
            String selectedSources = selection == null ? "-" : selection.joinedFiles();
            // A request already flagged as cancelled gets a missing group here rather than an
            // early return; the checkpoint after this block then decides whether to return a
            // cancelled frame.
            if (BottomSheet.isCancelled(cancelCheck)) {
                selectedBaseOutputPixels2242ad0 = ItemGroup.ofMissing("pc-render2d-worker-stale-request-cancelled");
            } else {
                // The scale derived here feeds both the view tile ranges and the source cache key,
                // so a scale change produces cache misses.
                double viewScale = BottomSheet.viewScale(selection, view, displayScale);
                // The patch list starts empty, so the first two branches never produce output.
                List patches = Collections.EMPTY_LIST;
                if (!patches.isEmpty()) {
                    String state = String.format(Locale.US,
                            "CHART_RESULT_PATCH-active-223B9E0-list84-item40-tile-background-only patches=%d tileRawSpan=0x%X tileOrigin=%08X,%08X argb=%08X selectedSources=%s displayScale=%d",
                            patches.size(), 65536, 49152, 0, -4673480, selectedSources, displayScale);
                    Log.i("MfdClean", "pc-selected-base-output state=".concat(state));
                    selectedBaseOutputPixels2242ad0 = new ItemGroup(patches, state, "", false, "");
                } else if (!patches.isEmpty()) {
                    String state = String.format(Locale.US,
                            "TEST_20260712_live-223B9E0-item40-tile-surfaces placements=%d background=%08X selectedSources=%s displayScale=%d source=current-Render2D-to-PC-item40-surface not-old-dump not-solid-patch",
                            patches.size(), 0, selectedSources, displayScale);
                    Log.i("MfdClean", "pc-selected-base-output state=".concat(state));
                    if (patches.isEmpty()) {
                        selectedBaseOutputPixels2242ad0 = ItemGroup.ofMissing("missing-live-item40-tile-surface-placement");
                    } else {
                        selectedBaseOutputPixels2242ad0 = new ItemGroup(patches, state, "", false, "TEST_20260712:223B9E0:item40:live-render2d");
                    }
                } else if (!Boolean.getBoolean("mfd.pc.disableLiveItem40QPainterSurface")
                        && !"1".equals(System.getenv("MFD_PC_DISABLE_LIVE_ITEM40_QPAINTER_SURFACE"))) {
                    // This branch runs unless the system property is "true" or the environment
                    // variable is "1"; with neither set, the output is an item group with an empty
                    // patch list and its flag set to true.
                    String state = String.format(Locale.US,
                            "pc-live-item40-qPainter-surface path=2242AD0->AFCBC0->1655280 background=%08X selectedSources=%s displayScale=%d source=current-Render2D-frame-no-old-dump",
                            0, BottomSheet.truncate(260, selectedSources), displayScale);
                    Log.i("MfdClean", "pc-selected-base-output state=".concat(state));
                    selectedBaseOutputPixels2242ad0 = new ItemGroup(patches, state, "", true, "live-item40-qPainter-current-render2d");
                } else {
                    // Reached only when the live surface path is switched off; without a selection
                    // the source list is the empty patch list, and the raster search is skipped.
                    List sourceNames = selection == null ? patches : selection.files;
                    if (view != null && !sourceNames.isEmpty()) {
                        // Raw tile ranges are used for the world-space visibility test, while the
                        // scaled view ranges only form part of the cache key.
                        TileRanges rawRanges = BottomSheet.rawTileRanges(view);
                        TileRanges viewRanges = BottomSheet.tileRanges(view, viewScale);
                        // NaN stands in when there is no selection, so the cache key for the
                        // no-selection case never equals one built from a real selection.
                        double selectionScale = selection == null ? Double.NaN : selection.minX;
                        // The patch list is capped at 8, checked in both the source loop and the
                        // record loop, so no further source or record is examined once 8 are
                        // collected.
                        ArrayList<PatchImage> decodedPatches = new ArrayList<>();
                        // Holds only the first diagnostic event of the pass, either a miss, a
                        // cache hit or a decode result, for the summary log.
                        String firstNote = "";
                        int decoded = 0;
                        int failed = 0;
                        int cacheHit = 0;
                        int placementRecords = 0;
                        int cacheMiss = 0;
                        int rasterRecords = 0;
                        int screenVisible = 0;
                        int rawVisible = 0;
                        for (String sourceName : (List<String>) sourceNames) {
                            if (decodedPatches.size() >= 8) {
                                break;
                            }
                            // A source missing from the catalog, or found without a file, is
                            // counted as a cache miss in the else branch below.
                            ChartFile chartFile = activeItem40.catalog.findChart(sourceName);
                            if (chartFile != null && chartFile.file != null) {
                                // The key combines file, view tile ranges, view scale and
                                // selection scale, so a change in any one of them looks up a
                                // different entry.
                                String cacheKey = BottomSheet.sourceCacheKey(BottomSheet.fileKey(chartFile), viewRanges, viewScale, selectionScale);
                                SourceEntry entry;
                                // sourceCache is read under host.cacheLock, the same lock
                                // requestFrame takes to bump requestCount.
                                synchronized (activeItem40.cacheLock) {
                                    entry = (SourceEntry) activeItem40.sourceCache.get(cacheKey);
                                }
                                // A missing entry only records a miss and skips the source;
                                // nothing in this method fills the source cache.
                                if (entry == null) {
                                    cacheMiss++;
                                    if (firstNote.length() == 0) {
                                        firstNote = Helpers.concat("source-cache-miss:", sourceName);
                                    }
                                    continue;
                                }
                                cacheHit++;
                                rasterRecords += entry.records.size();
                                // Each record yields at most one patch: every path after the first
                                // intersecting raw range breaks out of the range loop.
                                for (RasterRecord record : (List<RasterRecord>) entry.records) {
                                    if (decodedPatches.size() >= 8) {
                                        break;
                                    }
                                    if (record != null && record.data != null) {
                                        RasterParams placement = record.placement;
                                        if (placement != null) {
                                            placementRecords++;
                                            // The placement rectangle spans x to x+width; bottom
                                            // falls back to y+height when it equals y. For example
                                            // x=10, width=5, y=20, bottom=20, height=8 gives
                                            // 10..15 by 20..28.
                                            int left = placement.x;
                                            int right = placement.width + left;
                                            int top = placement.y;
                                            int bottom = placement.bottom;
                                            if (bottom == top) {
                                                bottom = placement.height + top;
                                            }
                                            // With no raw ranges the record is skipped entirely
                                            // and counts as neither visible nor failed.
                                            if (rawRanges != null && !rawRanges.isEmpty()) {
                                                for (int index = 0; index < rawRanges.rows.length; index++) {
                                                    int[] range = rawRanges.getRow(index);
                                                    // Both rectangles are normalized with min and max,
                                                    // so corners given in either order still compare
                                                    // correctly.
                                                    int minX = Math.min(left, right);
                                                    int maxX = Math.max(left, right);
                                                    int minY = Math.min(top, bottom);
                                                    int maxY = Math.max(top, bottom);
                                                    int rangeMinX = Math.min(range[0], range[2]);
                                                    int rangeMaxX = Math.max(range[0], range[2]);
                                                    int rangeMinY = Math.min(range[1], range[3]);
                                                    int rangeMaxY = Math.max(range[1], range[3]);
                                                    // Overlap is strict, so rectangles that only touch
                                                    // do not count: a record spanning 0..10 against a
                                                    // range spanning 10..20 fails maxX > rangeMinX.
                                                    if (minX < rangeMaxX && maxX > rangeMinX && minY < rangeMaxY && maxY > rangeMinY) {
                                                        rawVisible++;
                                                        // World corners are projected to screen, and min and
                                                        // max are taken again because the projected y order
                                                        // can flip.
                                                        float screenLeft = view.worldXToScreenX(left);
                                                        float screenRight = view.worldXToScreenX(right);
                                                        float screenBottom = view.mercYToScreenY(bottom);
                                                        float screenTop = view.mercYToScreenY(top);
                                                        float screenMinX = Math.min(screenLeft, screenRight);
                                                        float screenMinY = Math.min(screenBottom, screenTop);
                                                        float screenMaxX = Math.max(screenLeft, screenRight);
                                                        float screenMaxY = Math.max(screenBottom, screenTop);
                                                        float viewWidth = view.width;
                                                        float viewHeight = view.height;
                                                        // The screen test is also strict against 0..width
                                                        // and 0..height, so a patch ending exactly at the
                                                        // left or top edge is left out.
                                                        if (screenMinX < viewWidth && screenMaxX > 0.0F && screenMinY < viewHeight && screenMaxY > 0.0F) {
                                                            screenVisible++;
                                                            // The raster key extends the source key with the
                                                            // viewport centre to seven decimals, resolution,
                                                            // size and the record's raster geometry, so a cached
                                                            // patch is reused only for the same view and record
                                                            // at that precision.
                                                            String rasterKey = String.format(Locale.US,
                                                                    "%s|viewport=%.7f,%.7f,%.6f,%.0fx%.0f|raster=%d:%d:%d:%d:%d:%d:%d:%d",
                                                                    cacheKey, view.center.lat, view.center.lng, view.resolution,
                                                                    view.width, view.height, record.offsetX, record.offsetY,
                                                                    record.rasterWidth, record.rasterHeight, placement.level,
                                                                    placement.x, placement.y, placement.bottom);
                                                            PatchImage cached;
                                                            // patchCache is synchronized on itself, not on
                                                            // cacheLock, so the two caches are guarded by
                                                            // different monitors.
                                                            synchronized (activeItem40.patchCache) {
                                                                cached = (PatchImage) activeItem40.patchCache.get(rasterKey);
                                                            }
                                                            // A valid cached patch is used without decoding;
                                                            // invalid or absent entries fall through to a fresh
                                                            // decode.
                                                            if (cached != null && cached.isValid()) {
                                                                decodedPatches.add(cached);
                                                                decoded++;
                                                                if (firstNote.length() == 0) {
                                                                    StringBuilder builder = new StringBuilder("cache-hit-patch:");
                                                                    String patchSource = cached.source;
                                                                    // An empty source name is shown as "-" in the note;
                                                                    // the name itself is assumed non-null.
                                                                    if (patchSource.length() == 0) {
                                                                        patchSource = "-";
                                                                    }
                                                                    firstNote = builder.append(String.format(Locale.US,
                                                                            "patch mode=%d type=%d key=%d/%d size=%dx%d opacity=%.3f dst=%.1f,%.1f..%.1f,%.1f pixels=%d source=%s",
                                                                            100, cached.index, cached.originX, cached.originY,
                                                                            cached.width, cached.height, cached.alpha,
                                                                            cached.left, cached.top, cached.right, cached.bottom,
                                                                            cached.pixels.length, patchSource)).toString();
                                                                }
                                                                break;
                                                            }
                                                            try {
                                                                // Decodes the record from the chart file for the
                                                                // current view; the tag passed along names the
                                                                // source and the cache entry id.
                                                                DecodeResult result = RasterDecoder.decode(record, chartFile.file, view, record.index,
                                                                        "pc2245890-current-raster:" + sourceName + ":" + entry.id);
                                                                // Only a successful result with a valid patch is
                                                                // kept and cached under the raster key; every other
                                                                // outcome is counted as failed, and both paths end
                                                                // the range loop.
                                                                if (result.ok) {
                                                                    PatchImage patch = (PatchImage) result.value;
                                                                    if (patch != null && patch.isValid()) {
                                                                        decodedPatches.add(patch);
                                                                        decoded++;
                                                                        synchronized (activeItem40.patchCache) {
                                                                            activeItem40.patchCache.put(rasterKey, patch);
                                                                        }
                                                                        if (firstNote.length() == 0) {
                                                                            firstNote = result.describe();
                                                                        }
                                                                        break;
                                                                    }
                                                                }
                                                                failed++;
                                                                if (firstNote.length() == 0) {
                                                                    firstNote = result.describe();
                                                                }
                                                                break;
                                                            } catch (RuntimeException e) {
                                                                failed++;
                                                                if (firstNote.length() == 0) {
                                                                    firstNote = "exception:" + e.getMessage();
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Catalog misses share the cacheMiss counter with cache-entry
                                // misses, so the summary does not tell the two apart except
                                // through the first note.
                                cacheMiss++;
                                if (firstNote.length() == 0) {
                                    firstNote = Helpers.concat("catalog-miss:", sourceName);
                                }
                            }
                        }
                        // Every visited source adds to cacheHit or cacheMiss, and the list is
                        // non-empty here, so this summary is logged whenever the raster search
                        // runs.
                        if (cacheHit > 0 || cacheMiss > 0 || rasterRecords > 0 || !decodedPatches.isEmpty()) {
                            String payloadState = decodedPatches.isEmpty() ? "missing" : "ready";
                            int selectedCount = sourceNames.size();
                            int patchCount = decodedPatches.size();
                            // The first note is capped at 1200 characters so a long exception
                            // message cannot flood the log line.
                            String firstText = firstNote.length() == 0 ? "-" : BottomSheet.truncate(1200, firstNote);
                            StringBuilder builder = new StringBuilder("pc-selected-base-raster-payload state=");
                            builder.append(payloadState);
                            builder.append(" selectedSources=");
                            builder.append(selectedCount);
                            builder.append(" displayScale=");
                            TextUtils2.appendInts(builder, displayScale, " cacheHit=", cacheHit, " cacheMiss=");
                            TextUtils2.appendInts(builder, cacheMiss, " rasterRecords=", rasterRecords, " placementRecords=");
                            TextUtils2.appendInts(builder, placementRecords, " rawVisible=", rawVisible, " screenVisible=");
                            TextUtils2.appendInts(builder, screenVisible, " decoded=", decoded, " failed=");
                            TextUtils2.appendInts(builder, failed, " patches=", patchCount, " limit=8 first=");
                            Log.i("MfdClean", builder.append(firstText).toString());
                        }
                        // The decoded patches, possibly none, replace the empty list so that the
                        // check below decides between a ready output and the missing fallback.
                        patches = decodedPatches;
                    }
                    // Any decoded patch makes the output an item group carrying those patches and
                    // a state line naming the count, sources and display scale.
                    if (!patches.isEmpty()) {
                        String state = "PC_RUNTIME_20260714_2244290_2245890_B1B620_226AC30_raster-payload-selected-output patches="
                                + patches.size() + " selectedSources=" + selectedSources + " displayScale=" + displayScale
                                + " source=current-live-source-cache-raster-records not-old-converter not-fixture not-solid-fill";
                        Log.i("MfdClean", "pc-selected-base-output state=".concat(state));
                        selectedBaseOutputPixels2242ad0 = new ItemGroup(patches, state, "", false, "");
                    } else {
                        List fixturePatches = Collections.EMPTY_LIST;
                        if (!fixturePatches.isEmpty()) {
                            PcWorkerStatus fixture = BottomSheet.loadFixture("outputs/chart_2d_reverse_20260710/pc_full_render_spine_20260712_174200");
                            if (fixture == null) {
                                fixture = BottomSheet.loadFixture("/sdcard/Android/data/com.example.charts/files/pc_item40_fixtures/pc_full_render_spine_20260712_174200");
                                if (fixture == null) {
                                    fixture = BottomSheet.loadFixture("/storage/emulated/0/Android/data/com.example.charts/files/pc_item40_fixtures/pc_full_render_spine_20260712_174200");
                                    if (fixture == null) {
                                        File dumps = new File("outputs/chart_2d_reverse_20260710/pc_full_render_spine_20260712_121955/item40_pixel_dumps");
                                        if (!dumps.isDirectory()) {
                                            dumps = new File("/sdcard/Android/data/com.example.charts/files/pc_item40_fixtures/pc_full_render_spine_20260712_121955/item40_pixel_dumps");
                                            if (!dumps.isDirectory()) {
                                                dumps = new File("/storage/emulated/0/Android/data/com.example.charts/files/pc_item40_fixtures/pc_full_render_spine_20260712_121955/item40_pixel_dumps");
                                                if (!dumps.isDirectory()) {
                                                    dumps = null;
                                                }
                                            }
                                        }
                                        if (dumps != null) {
                                            fixture = new PcWorkerStatus("20260712_121955");
                                        } else {
                                            fixture = null;
                                        }
                                    }
                                }
                            }
                            String fixtureName;
                            if (fixture == null) {
                                fixtureName = "unknown";
                            } else {
                                fixtureName = fixture.status;
                            }
                            int fixtureCount = fixturePatches.size();
                            String state = Helpers.appendTwo(new StringBuilder("PC_TRACE_FIXTURE_").append(fixtureName)
                                    .append("-active-223B9E0-item40-qipre-BGRA4444_REV patches=").append(fixtureCount)
                                    .append(" selectedSources=").append(selectedSources).append(" displayScale=").append(displayScale)
                                    .append(" source=pc_full_render_spine_"), fixtureName, " not-old-converter not-synthetic");
                            Log.i("MfdClean", "pc-selected-base-output state=".concat(state));
                            selectedBaseOutputPixels2242ad0 = new ItemGroup(fixturePatches, state, "", false, "");
                        } else {
                            // The final fallback when no patch was produced: logs a one-line
                            // missing state and yields a missing group with a fixed reason.
                            Log.i("MfdClean",
                                    "pc-selected-base-output-short state=missing quiet=true selectedSources="
                                    + BottomSheet.truncate(260, selectedSources) + " displayScale=" + displayScale
                                    + " activeItem40=placement-closed-pixels-unbound closed=closed-current-223A240-request-rect-to-22525B0-item40-placement,closed-current-2242AD0-item40-producer-inputs-qformat15-list84-flags-and-size,closed-current-AFCBC0-1655280-item40-shared-qPainter-pass-link required=live-BGRA4444_REV-item40-producer forbidden=old-dump-or-solid-fill blocker=missing-current-android-active-223B9E0-list84-item40-live-pixel-producer-to-selectedBaseOutputFrame-placement-closed-and-later-2244290-result-records-binding");
                            selectedBaseOutputPixels2242ad0 = ItemGroup.ofMissing("missing-current-android-active-223B9E0-list84-item40-live-pixel-producer-to-selectedBaseOutputFrame-placement-closed-and-later-2244290-result-records-binding");
                        }
                    }
                }
            }
        }

        // Cancellation checkpoint - after selected output patch composition, before publish.
        if (cancelCheck.isReady()) {
            return cancelledFrame(request, generation, "after-selected-output");
        }

        // The layer label wins when present; otherwise the text is empty if the output has
        // content, or falls back to the status text.
        String renderStatus = featureSet2.label.length() == 0
                ? (!selectedBaseOutputPixels2242ad0.hasContent() ? status.describe() : "")
                : featureSet2.label;
        // sourceState is resolved in order of rising precedence: status text or output subtitle,
        // then any non-empty output subtitle, then the layer label. Ready layers with no label
        // clear it, so with subtitle "x", layers ready and an empty label, the result is "".
        String sourceState = !selectedBaseOutputPixels2242ad0.hasContent()
                ? (selectedBaseOutputPixels2242ad0.subtitle.length() == 0 ? status.describe() : selectedBaseOutputPixels2242ad0.subtitle)
                : "";
        if (selectedBaseOutputPixels2242ad0.subtitle.length() != 0) {
            sourceState = selectedBaseOutputPixels2242ad0.subtitle;
        }
        boolean renderReady = featureSet2.hasAny();
        if (renderReady && featureSet2.label.length() == 0) {
            sourceState = "";
        } else if (featureSet2.label.length() != 0) {
            sourceState = featureSet2.label;
        }
        String timelineFrame = host.sourceLabel;

        // The published frame carries the request's scales, diagnostics and key with the resolved
        // sourceState, output group and layers.
        FrameRequest sourceFrame2 = FrameRequest.create(request.rawScale, request.diagnostics, generation, request.displayScale, request.sourceKey, request.detail.describe(), sourceState, selectedBaseOutputPixels2242ad0, featureSet2);

        Locale locale = Locale.US;
        // The 23 slots must match the 23 placeholders in order and type: a %d needs an integer and
        // a %.4f or %.6f a floating value, or String.format throws
        // IllegalFormatConversionException.
        Object[] objArr = new Object[23];
        objArr[0] = generation;
        objArr[1] = request.rawScale;
        objArr[2] = request.sourceScale;
        objArr[3] = request.mpp;
        objArr[4] = request.displayScale;
        objArr[5] = orDash(request.detail.kind);
        RenderSelection displayPolicy2 = request.detail;
        objArr[6] = displayPolicy2.detail;
        objArr[7] = orDash(displayPolicy2.source);
        objArr[8] = Boolean.toString(request.detail.valid);
        objArr[9] = Boolean.toString(renderReady);
        objArr[10] = featureSet2.width;
        objArr[11] = featureSet2.height;
        objArr[12] = featureSet2.depth;
        objArr[13] = featureSet2.slots.size();
        objArr[14] = featureSet2.definitions.size();
        objArr[15] = featureSet2.count;
        objArr[16] = request.detail.joinedFiles();
        objArr[17] = orDash(featureSet2.name);
        objArr[18] = Boolean.toString(selectedBaseOutputPixels2242ad0.hasContent());
        objArr[19] = orDash(selectedBaseOutputPixels2242ad0.title);
        objArr[20] = orDash(selectedBaseOutputPixels2242ad0.subtitle);
        objArr[21] = orDash(renderStatus);
        objArr[22] = orDash(sourceState);
        Log.i("MfdClean",
                String.format(
                        locale,
                        "pc-source-transition gen=%d mpp=%.4f rawSceneScale=%.6f effectiveSourceScale=%.6f displayScale=%d sourceScaleBridge=%s detail=%s primary=%s primaryPresent=%s sourceGate=request_scene_scale+0x70 displayScaleRole=diagnostic_only renderReady=%s decodedArea=%d decodedLine=%d decodedPoint=%d screenAreas=%d screenLines=%d pathDraw=%d requestedSource=%s drawnSource=%s selectedOutputReady=%s selectedOutputState=%s selectedOutputBlocker=%s requestedRenderBlocker=%s blocker=%s",
                        objArr));
        // The 18 slots follow the 18 placeholders of the format below, under the same order and
        // type rules.
        Object[] objArr2 = new Object[18];
        objArr2[0] = generation;
        objArr2[1] = request.rawScale;
        objArr2[2] = request.detail.detail;
        objArr2[3] = request.detail.joinedFiles();
        objArr2[4] = Boolean.toString(request.detail.valid);
        objArr2[5] = orDash(featureSet2.name);
        objArr2[6] = Boolean.toString(featureSet2.enabled);
        objArr2[7] = featureSet2.width;
        objArr2[8] = featureSet2.height;
        objArr2[9] = featureSet2.depth;
        objArr2[10] = featureSet2.slots.size();
        objArr2[11] = featureSet2.definitions.size();
        objArr2[12] = featureSet2.features.size();
        objArr2[13] = featureSet2.records.size();
        objArr2[14] = Boolean.toString(selectedBaseOutputPixels2242ad0.hasContent());
        objArr2[15] = orDash(selectedBaseOutputPixels2242ad0.title);
        objArr2[16] = orDash(selectedBaseOutputPixels2242ad0.subtitle);
        objArr2[17] = orDash(sourceState);
        Log.i("MfdClean",
                String.format(
                        locale,
                        "pc-visible-source-state gen=%d mpp=%.4f detail=%s selectedFile=%s primaryPresent=%s drawnSource=%s ready=%s areaRecords=%d lineRecords=%d pointRecords=%d screenAreas=%d screenLines=%d screenPointIcons=%d screenPointLabels=%d selectedOutputReady=%s selectedOutputState=%s selectedOutputBlocker=%s blocker=%s",
                        objArr2));
        long frameGeneration = generation;
        // Short status for the compact frame log, driven only by whether the provider layers
        // returned any data.
        String blockerPart = renderReady ? "strict-render2d-chart-live" : "strict-blocked";
        int frameDisplayScale = request.displayScale;
        double frameMpp = request.rawScale;
        String pointRecords = request.detail.joinedFiles();
        String iconRecordsText = Boolean.toString(renderReady);
        int areaRecords2 = featureSet2.slots.size();
        int screenLines2 = featureSet2.definitions.size();
        int pointRecords2 = featureSet2.features.size();
        int symbolRecords = featureSet2.records.size();
        boolean selectedOutPixels2 = selectedBaseOutputPixels2242ad0.hasContent();
        // The blocker is flattened to one line by replacing CR and LF with spaces, shown as "-"
        // when empty, and capped at 700 characters: a 1000-character value becomes its first 697
        // characters plus "...".
        String selectedOutBlocker2 = sourceState == null || sourceState.length() == 0
                ? "-" : sourceState.replace('\n', ' ')
                .replace('\r', ' ');
        if (selectedOutBlocker2 != null) {
            selectedOutBlocker2 = selectedOutBlocker2.length() > 700
                    ? selectedOutBlocker2.substring(0, 700 - 3) + "..." : selectedOutBlocker2;
        }
        String countsPctText = iconRecordsText;
        Log.i("MfdClean",
                String.format(
                        locale,
                        "pc-map-frame-short gen=%d status=%s displayScale=%d mpp=%.4f source=%s renderReady=%s areas=%d lines=%d icons=%d labels=%d selectedOutputReady=%s blocker=%s",
                        frameGeneration, blockerPart, frameDisplayScale, frameMpp,
                        pointRecords, countsPctText, areaRecords2, screenLines2, pointRecords2, symbolRecords,
                        Boolean.toString(selectedOutPixels2),
                        selectedOutBlocker2));
        // The frame is returned even when neither layers nor output have content.
        return sourceFrame2;
    }

    /**
     * True only when the frame has layer data, a fresh snapshot of this view with the current
     * settings matches the frame entry, and the frame signature ends with the current settings
     * key; any settings change therefore invalidates older frames.
     */
    public final boolean matchesSettings(MapView view, FrameRequest frame) {
        BottomSheet provider = this.host;
        if (provider == null || view == null || !hasContent(frame)) {
            return false;
        }
        FeatureSet featureSet = frame.featureSet;
        if (featureSet == null || !featureSet.hasAny()) {
            return false;
        }
        // The snapshot uses a copy of the settings, and its prepared options supply the key
        // compared below.
        ChartSnapshot request = ChartSnapshot.create(
                view,
                settingsSnapshot(),
                provider);
        if (!request.matchesEntry(frame)) {
            return false;
        }
        String frameSignature = frame.signature;

        return frameSignature != null && frameSignature.endsWith("|settings=" + settingsKey(request.prepared));
    }

    /**
     * Tolerates a null request or detail by using 0, empty strings and "-"; the frame carries the
     * cancelled reason as its layer reason, group reason and source state.
     */
    public final FrameRequest cancelledFrame(ChartSnapshot request, long generation, String reason) {
        String displayScale = request != null && request.detail != null ? request.detail.joinedFiles() : "-";
        String status = "pc-render2d-worker cancelled stale request at " + orDash(reason);
        FeatureSet includedSourceCount = FeatureSet.empty(displayScale, "pc-render2d-worker-stale-request-cancelled");
        ItemGroup staleGroup = ItemGroup.ofMissing("pc-render2d-worker-stale-request-cancelled");

        return FrameRequest.create(request == null ? 0.0 : request.rawScale, request == null ? "" : request.diagnostics, generation, request == null ? 0 : request.displayScale, request != null ? request.sourceKey : "", "", "pc-render2d-worker-stale-request-cancelled", staleGroup, includedSourceCount);
    }

    /**
     * Has no lock of its own; in this class it is called only while holding `lock`, which keeps
     * the check and the set of `started` atomic.
     */
    public final void startWorker() {
        if (started) {
            return;
        }
        started = true;
        // RenderWorker mode 1 runs on a named daemon thread, which does not keep the JVM alive on
        // its own.
        Thread thread = new Thread(new RenderWorker(this, 1), "MfdClean-PC-Render2D");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns the frame the caller should draw now, and enqueues a render of this view when
     * neither the published, pending nor active work already covers it.
     */
    public final FrameRequest requestFrame(MapView sourceFrame) {
        // A null view only reads the current published frame; nothing is enqueued.
        if (sourceFrame == null) {
            synchronized (lock) {
                return publishedFrame;
            }
        }
        // The snapshot is built before taking `lock`; settingsSnapshot locks briefly by itself.
        ChartSnapshot sourceScale = ChartSnapshot.create(
                sourceFrame,
                settingsSnapshot(),
                host);

        FrameRequest result;
        synchronized (lock) {
            // A matching published signature means the frame on screen is already this request, so
            // the method falls through and returns it.
            if (!sourceScale.diagnostics.equals(publishedFrame.signature)) {
                // The same request was already enqueued, so it is not enqueued again.
                if (sourceScale.diagnostics.equals(requestKey)) {
                    return publishedFrame;
                }
                ChartSnapshot pending = pendingRequest;
                // A snapshot equal to the pending one in content, prepared options and resolved
                // view is a duplicate, and the published frame is returned.
                if (pending == null || !(sourceScale.matchesSnapshot(pending) && sourceScale.hasSamePrepared(pending)
                        && ChartSnapshot.isSameView(sourceScale.resolvedSource, pending.resolvedSource))) {
                    ChartSnapshot active = activeRequest;
                    // The same equality test against the request being rendered avoids queueing
                    // work that is already running.
                    if (active == null || !(sourceScale.matchesSnapshot(active) && sourceScale.hasSamePrepared(active)
                            && ChartSnapshot.isSameView(sourceScale.resolvedSource, active.resolvedSource))) {
                        // A published frame that still covers the requested view is kept instead of enqueueing.
                        reuse:
                        {
                            // Reuse needs published content whose entry matches; when sizes
                            // differ, the published metadata must also be at least as large as the
                            // new view within half a pixel, so 799.6 still covers 800.
                            if (hasContent(publishedFrame) && sourceScale.matchesEntry(publishedFrame)) {
                                if (sourceScale.hasDifferentSize(publishedFrame)) {
                                    FrameRequest published = publishedFrame;
                                    if (published == null) {
                                        break reuse;
                                    }
                                    FeatureSet featureSet = published.featureSet;
                                    if (featureSet == null) {
                                        break reuse;
                                    }
                                    MapView metadata = featureSet.metadata;
                                    if (metadata == null) {
                                        break reuse;
                                    }
                                    MapView resolved = sourceScale.resolvedSource;
                                    if (resolved == null || !(metadata.width + 0.5F >= resolved.width)
                                            || !(metadata.height + 0.5F >= resolved.height)) {
                                        break reuse;
                                    }
                                }
                                // A view at least 0.92 inside the published frame keeps that
                                // frame; otherwise the code falls through and enqueues a new
                                // render.
                                if (sourceScale.isInside(publishedFrame, 0.92f)) {
                                    boolean partlyOutsideView = sourceScale.isPartlyOutside(publishedFrame);
                                    boolean sameSourceFrame = false;
                                    FrameRequest published = publishedFrame;
                                    if (published != null
                                            && published.featureSet != null
                                            && published.featureSet.metadata != null
                                            && sourceScale.resolvedSource != null) {
                                        sameSourceFrame = ChartSnapshot.isSameView(sourceScale.resolvedSource, published.featureSet.metadata);
                                    }
                                    // When the view extends past the published frame, the host is
                                    // told about the view together with the published frame's
                                    // metadata.
                                    if (partlyOutsideView) {
                                        host.notifyRender(sourceScale.sourceRef, publishedFrame.featureSet.metadata, sourceScale.detail, sourceScale.displayScale);
                                    }
                                    // Partly outside, from a different source frame and less than
                                    // 0.2 inside: a render is enqueued, but the old frame is still
                                    // returned so the screen keeps showing it.
                                    if (partlyOutsideView
                                            && !sameSourceFrame
                                            && !sourceScale.isInside(publishedFrame, 0.2f)) {
                                        requestSeq++;
                                        long now = System.currentTimeMillis();
                                        if (pendingRequest == null) {
                                            firstPendingTime = now;
                                        }
                                        pendingRequest = sourceScale;
                                        publishTime = now;
                                        requestKey = sourceScale.diagnostics;
                                        BottomSheet provider = host;
                                        if (provider != null) {
                                            synchronized (provider.cacheLock) {
                                                provider.requestCount++;
                                            }
                                        }
                                        startWorker();
                                        lock.notifyAll();
                                        return publishedFrame;
                                    }
                                    // The published frame already covers this view, so a pending
                                    // request equal to it is dropped and requestKey moves to the
                                    // published signature.
                                    ChartSnapshot current = pendingRequest;
                                    if (current != null && sourceScale.matchesSnapshot(current)) {
                                        pendingRequest = null;
                                        firstPendingTime = 0L;
                                        publishTime = 0L;
                                        requestKey = publishedFrame.signature;
                                        lock.notifyAll();
                                    }
                                    return publishedFrame;
                                }
                            }
                        }

                        // Enqueue path: the newest snapshot replaces any pending one, and
                        // firstPendingTime is set only when the slot was empty.
                        requestSeq++;
                        long now = System.currentTimeMillis();
                        if (pendingRequest == null) {
                            firstPendingTime = now;
                        }
                        pendingRequest = sourceScale;
                        publishTime = now;
                        this.requestKey = sourceScale.diagnostics;

                        // The host's request counter is bumped under host.cacheLock, nested inside
                        // `lock`.
                        BottomSheet provider = this.host;
                        if (provider != null) {
                            synchronized (provider.cacheLock) {
                                provider.requestCount++;
                            }
                        }

                        FrameRequest frame;
                        // Old content stays on screen while the new render runs; with no content
                        // yet, a placeholder frame using requestSeq as its generation is published
                        // at once.
                        if (hasContent(publishedFrame)) {
                            frame = publishedFrame;
                        } else {
                            frame = pendingFrame(sourceScale, requestSeq);
                            publishedFrame = frame;
                        }
                        startWorker();
                        lock.notifyAll();

                        FrameRequest latest = publishedFrame;
                        // Labels which policy applied: holding the last frame, or showing the
                        // empty placeholder.
                        String selectionName = frame == latest && hasContent(latest) ? "hold-last-published-frame-until-newest-publishes" : "pending-empty-until-first-frame";
                        // Repeated enqueues are throttled by shouldLog; the suppressed count is
                        // reported in the next logged line and reset only when that line is
                        // written.
                        boolean shouldLog = shouldLog(sourceScale, now);
                        int suppressedCount = suppressedPanCount;
                        if (shouldLog) {
                            suppressedPanCount = 0;
                        }
                        if (shouldLog) {
                            Locale locale = Locale.US;
                            Object[] args = new Object[7];
                            args[0] = requestSeq;
                            args[1] = sourceScale.displayScale;
                            args[2] = sourceScale.rawScale;
                            RenderSelection detail = sourceScale.detail;
                            args[3] = detail.detail;
                            args[4] = detail.joinedFiles();
                            args[5] = selectionName;
                            args[6] = suppressedCount;
                            Log.i("MfdClean",
                                    String.format(locale,
                                            "pc-render2d-worker enqueue-short gen=%d displayScale=%d mpp=%.4f detail=%s source=%s displayPolicy=%s suppressedPanRequests=%d",
                                            args));
                        }
                        // Returns either the held published frame or the new placeholder,
                        // whichever was chosen above.
                        return frame;
                    }
                }
                // Reached for duplicates of the pending or active request.
                return publishedFrame;
            }
            result = publishedFrame;
        }
        return result;
    }

    /**
     * Clears all request state, calls host.clearCache outside `lock`, then clears the state again,
     * so any request enqueued during the cache clear is discarded as well.
     */
    public final void reset() {
        // Each clearing stage bumps requestSeq and replaces publishedFrame with an empty frame
        // before notifying waiters.
        synchronized (lock) {
            requestSeq++;
            pendingRequest = null;
            activeRequest = null;
            activeGeneration = 0L;
            publishTime = 0L;
            firstPendingTime = 0L;
            requestKey = "";
            publishedFrame = new FrameRequest();
            lock.notifyAll();
        }
        try {
            // clearCache runs without holding `lock`, so requestFrame is not blocked while the
            // cache empties.
            host.clearCache();
            synchronized (lock) {
                requestSeq++;
                String sourceLabel = host.sourceLabel;

                publishedFrame = new FrameRequest();
                pendingRequest = null;
                activeRequest = null;
                activeGeneration = 0L;
                publishTime = 0L;
                firstPendingTime = 0L;
                requestKey = "";
                lock.notifyAll();
            }
        } catch (Exception e) {
            // If clearCache throws, the same clearing still runs, leaving the worker in its reset
            // state either way.
            synchronized (lock) {
                requestSeq++;
                String sourceLabel = e.getMessage();

                publishedFrame = new FrameRequest();
                pendingRequest = null;
                activeRequest = null;
                activeGeneration = 0L;
                publishTime = 0L;
                firstPendingTime = 0L;
                requestKey = "";
                lock.notifyAll();
            }
        }
    }

    /**
     * Builds the placeholder shown before the first real frame: an empty feature set tagged as
     * pending and a missing group whose reason is the status text.
     */
    public final FrameRequest pendingFrame(ChartSnapshot frame, long generation) {
        RenderSelection renderSelection = frame.detail;
        PcWorkerStatus status = PcWorkerStatus.fromRenderState(renderSelection);
        FeatureSet renderedFeatures = FeatureSet.empty(renderSelection.joinedFiles(), "pc-render2d-worker-pending-newest-request");
        ItemGroup pendingSelectedOutput = ItemGroup.ofMissing(status.describe());

        String pendingDetailLabel = host.sourceLabel;

        // An empty layer label falls back to the status text, so the placeholder never carries a
        // blank state.
        String pendingLocalized = renderedFeatures.label.length() == 0 ? status.describe() : renderedFeatures.label;
        return FrameRequest.create(frame.rawScale, frame.diagnostics, generation, frame.displayScale, frame.sourceKey, "", pendingLocalized, pendingSelectedOutput, renderedFeatures);
    }

    /**
     * Checks by identity that the snapshot is the active one with the same generation and still
     * equals the pending request. It reads the shared fields without locking, so a consistent
     * answer depends on the caller holding `lock`.
     */
    public final boolean isActiveFor(ChartSnapshot snapshot, long generation) {
        return snapshot != null
                && pendingRequest != null
                && activeRequest == snapshot && activeGeneration == generation && snapshot.matchesSnapshot(pendingRequest) && snapshot.hasSamePrepared(pendingRequest);
    }

    /**
     * Setting the same value again returns at once without notifying anyone.
     */
    public final void setPaused(boolean paused) {
        synchronized (lock) {
            if (this.paused == paused) {
                return;
            }
            this.paused = paused;
            // On resume with work pending, publishTime restarts from now, firstPendingTime is
            // filled only if it was unset, and the render thread is started if it never was.
            if (!paused && pendingRequest != null) {
                publishTime = System.currentTimeMillis();
                if (firstPendingTime <= 0L) {
                    firstPendingTime = publishTime;
                }
                startWorker();
            }
            lock.notifyAll();
        }
    }

    /**
     * Stores a copy of the new settings, or defaults for null, and clears publishedFrame and
     * requestKey so the next requestFrame cannot return a frame rendered with the old options.
     */
    public final void applySettings(RenderOptions settings) {
        boolean localPaletteChanged;
        RenderOptions next = settings == null ? new RenderOptions() : settings.copy();
        RenderOptions previous;
        DirtyCommandReport dirty;
        synchronized (lock) {
            previous = this.settings.copy();
            // Only a change in the normalized detailLimit is reported as dirty; other changes
            // still replace the settings but are logged as unchanged.
            localPaletteChanged = ChartSource.normalize(previous.detailLimit) != ChartSource.normalize(next.detailLimit);

            StringBuilder sb = new StringBuilder();
            if (localPaletteChanged) {
                if (sb.length() != 0) {
                    sb.append(',');
                }
                sb.append("RuntimePalette-sub_1005F6B0-sub_10064120-local-style-color-refresh");
            }
            if (sb.length() == 0) {
                sb.append("settings-unchanged-no-dirty-command");
            }
            String bit9DirtyBits = sb.toString();

            // The report carries the dirty text and four false flags, and is only described in the
            // log line below.
            dirty = new DirtyCommandReport(bit9DirtyBits, false, false, false, false);
            this.settings = next;
            String sourceLabel = host.sourceLabel;

            publishedFrame = new FrameRequest();
            requestKey = "";
        }
        Locale locale = Locale.US;

        // Both keys are computed and logged after `lock` is released, using the copies taken
        // inside it.
        String previousKey = settingsKey(previous);
        String nextKey = settingsKey(next);
        String dirtyDescription = dirty.describe();
        Log.i("MfdClean", TextUtils2.concatStrings("pc-dirty-command settings previous=", previousKey, " next=", nextKey, " ").append(dirtyDescription).toString());
    }

    /**
     * Returns a copy taken under `lock`, so callers can change it freely and never see a
     * half-applied update.
     */
    public final RenderOptions settingsSnapshot() {
        synchronized (lock) {
            return settings.copy();
        }
    }

    /**
     * Called under `lock` from requestFrame. A request with the same display scale, source key and
     * files as the last logged one within 1200 ms is suppressed and counted; logging at 1000 ms
     * suppresses a repeat at 1500 and allows one at 2200.
     */
    public final boolean shouldLog(ChartSnapshot frame, long now) {
        String signature = frame.displayScale + "|" + frame.sourceKey + "|" + frame.detail.joinedFiles();
        boolean issameFrame = signature.equals(this.lastSignature);

        boolean timeSinceLastCheck = now - this.lastCheckTime >= 1200L;
        if (issameFrame && !timeSinceLastCheck) {
            suppressedPanCount++;
            return false;
        }
        // Only a logged request updates the signature and time, so a steady stream of repeats is
        // logged about once per 1200 ms.
        this.lastSignature = signature;
        this.lastCheckTime = now;
        return true;
    }
}
