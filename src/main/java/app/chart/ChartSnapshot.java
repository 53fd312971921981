/*
 * Captures one render state for a chart view and answers whether a later snapshot or a cached
 * FrameRequest can be reused. The state holds scale values, the source view and its resolved
 * counterpart, the chart file selection and a pipe-delimited key. create derives all of it from a
 * MapView, RenderOptions and optional BottomSheet map data. The comparison methods then test scale
 * tolerance, key equality, frame size and how far the view center sits inside a cached frame. The
 * sourceKey built in create is compared by exact string equality, so every field formatted into it
 * takes part in matching.
 */
package app.chart;

import app.chart.cache.ActiveRow;
import app.chart.cache.BottomSheet;
import app.chart.cache.ChartIndex;
import app.chart.cache.DetailResolver;
import app.chart.cache.VisibleRowSet;
import app.geo.GeoBounds;
import app.geo.MapView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public final class ChartSnapshot {
    /**
     * View resolution as given, which may be zero, negative or non-finite; matchesSnapshot and
     * matchesEntry compare it within a tolerance.
     */
    public final double rawScale;
    public final double sourceScale;
    public final double mpp;
    public final int displayScale;
    public final MapView sourceRef;
    public final MapView resolvedSource;
    public final String sourceKey;
    public final RenderSelection detail;
    public final RenderOptions prepared;
    public final String diagnostics;

    public ChartSnapshot(double rawScale, double sourceScale, double mpp, int displayScale,
            MapView source, MapView resolvedSource, String sourceKey,
            RenderSelection detail, DirtyCommandReport ignoredReport,
            RenderOptions prepared, GeoBounds ignoredCoverage, String diagnostics, String ignoredSourceLabel) {
        this.rawScale = rawScale;
        this.sourceScale = sourceScale;
        this.mpp = mpp;
        this.displayScale = displayScale;
        this.sourceRef = source;
        // Falls back to the original view, so this field is null only when both views passed in
        // are null.
        this.resolvedSource = resolvedSource != null ? resolvedSource : source;
        this.sourceKey = sourceKey;
        this.detail = detail;
        // Stores the result of copy() rather than the caller's object; a null options argument
        // throws here.
        this.prepared = prepared.copy();
        this.diagnostics = diagnostics;
    }

    public static ChartSnapshot create(MapView view, RenderOptions options, BottomSheet mapData) {
        double rawScale = view.resolution;
        // Non-positive, NaN or infinite resolutions collapse to 0, so each scale derived below is
        // either positive and finite or exactly 0.
        double scale = view.resolution > 0 && !Double.isNaN(view.resolution)
                && !Double.isInfinite(view.resolution) ? view.resolution : 0.0;
        // Converts the scale into whole steps of 0.005, at least 1 for any positive scale: 0.0625
        // gives 12.5, rounded to 13, and 0.001 gives 0.2, rounded to 0 then raised to 1; an
        // invalid scale gives 0.
        int displayScale = scale > 0 && !Double.isNaN(scale) && !Double.isInfinite(scale)
                ? Math.max(1, (int) Math.round(scale / 0.005)) : 0;
        double sourceScale = scale > 0 && !Double.isNaN(scale) && !Double.isInfinite(scale)
                ? scale : 0;
        RenderSelection detail;
        // Without map data no catalog is consulted. The selection gets an empty id, no files,
        // present set to false and fixed notes saying the row and resolver are unavailable. The
        // scale band still comes from sourceScale.
        if (mapData == null) {
            ScaleBand band = ChartUtils.resolveScaleBand(sourceScale);
            detail = new RenderSelection(sourceScale, band.effectiveScale, band.scaleGroup, "", false,
                    Collections.<String>emptyList(), false, band.scaleBridge, band.cellExtractScale,
                    band.cellExtractDynamic, band.cellExtractBridge,
                    "provider0ActiveRow unavailable", "catalogResolver unavailable", false);
        } else {
            String scaleGroup = ChartUtils.resolveScaleBand(sourceScale).scaleGroup;
            ChartIndex catalog = mapData.catalog;
            // Rows are chosen by the scale group of the current band, so zooming across a band
            // boundary can change the file list and hence the sourceKey.
            VisibleRowSet visibleRows = catalog.selectRows(scaleGroup);
            ActiveRow activeRow = DetailResolver.resolve(catalog.entries, DetailResolver.TIDESCURRENTS_BATHYMETRY);
            
            String actualReport = visibleRows.describe() + "; " + activeRow.describe();
            
            ArrayList<String> files = visibleRows.visibleFiles();
            boolean allSelectedFilesPresent = visibleRows.allPresent;

            ScaleBand band = ChartUtils.resolveScaleBand(sourceScale);
            
            ArrayList<String> unique = RenderSelection.uniqueNonEmpty(files);
            ArrayList<String> d0d = unique;
            // The first listed file becomes the selected id. present needs every selected file
            // present and a non-empty id, so an empty list yields id "" and present false.
            String selectedIdForJava = d0d.isEmpty() ? "" : d0d.get(0);
            boolean present = allSelectedFilesPresent && selectedIdForJava.length() != 0;
            
            detail = new RenderSelection(sourceScale, band.effectiveScale, band.scaleGroup, selectedIdForJava, present,
                    unique, allSelectedFilesPresent, band.scaleBridge,
                    band.cellExtractScale, band.cellExtractDynamic, band.cellExtractBridge,
                    visibleRows.describe(), actualReport, true);
        }
        DirtyCommandReport dirty = new DirtyCommandReport(
                "ordinary-pan-zoom-sub_27990A0-sets-D0D-and-CFA",
                true, false, true, false);

        String selectionKey = detail.source;
        // Empty values become "-". Spaces become underscores and '|' becomes '/', so a value
        // cannot add a separator to the pipe-delimited key built below; the catalog text is
        // treated the same way.
        String sourceKeyText = selectionKey.length() == 0 ? "-" : selectionKey.replace(' ', '_').replace('|', '/');
        String joinedFiles = detail.joinedFiles();
        String filesText = joinedFiles != null && joinedFiles.length() != 0 ? joinedFiles : "-";
        String catalogResolver = detail.note;
        String catalogText = catalogResolver != null && catalogResolver.length() != 0
                ? catalogResolver.replace(' ', '_').replace('|', '/') : "-";
        String bridge = detail.kind;
        String bridgeText = bridge != null && bridge.length() != 0 ? bridge : "-";
        String cellBridge = detail.label;
        String cellBridgeText = cellBridge != null && cellBridge.length() != 0 ? cellBridge : "-";
        // This string is stored as sourceKey and compared verbatim by matchesSnapshot and
        // matchesEntry, so changing any field or its format here changes which cached frames
        // match.
        String javaPartition = String.format(Locale.US,
                "pc-chart-provider-file|record-file-binding=provider0_active_row_exact_file|sourceKey=%s|detail=%s|rawSceneScale=%.6f|effectiveSourceScale=%.6f|cellExtractScaleArgC=%.6f|cellExtractArgCDynamic=%s|selectedFiles=%s:%s|provider0RowsBound=%s|runtimeQStringForCatalog=%s|catalogResolver=%s|sourceGate=request_scene_scale+0x70|thresholds=sceneScale_detail_0p0625_to_64,regional_128_to_1177p83425414,overview_1294p01841621_to_8192|sourceScaleBridge=%s|cellExtractScaleBridge=%s|displayScaleRole=cmSetDisplayScale_diagnostic_only|reject=GEN_and_foreign_source_gate",
                sourceKeyText, detail.detail, detail.minX, detail.minY,
                detail.rendererSlot, Boolean.toString(detail.typeLikeB43), filesText,
                detail.present ? "present" : "missing", Boolean.toString(detail.flagged),
                Boolean.toString(false), catalogText, bridgeText, cellBridgeText);

        // With map data the source view is resolved for the display scale; without it the original
        // view is used.
        MapView resolvedSource = mapData == null ? view : mapData.resolveSource(view, displayScale);
        GeoBounds coverage = view.computeBounds();
        String viewSize = String.format(Locale.US, "%.0fx%.0f", view.width, view.height);
        // Sizes are formatted as whole numbers, so 1024.4 by 768.6 gives "1024x769"; a null
        // resolved view reuses the view size.
        String preparedSize = resolvedSource == null ? viewSize
                : String.format(Locale.US, "%.0fx%.0f", resolvedSource.width, resolvedSource.height);

        // Combines the sanitized scale, the key above, the center to six decimals, both sizes and
        // the options' settings key into one pipe-separated diagnostics string.
        final String diagnosticsText = String.format(Locale.US,
                "pc|rawScale=%.6f|sourceScale=%.6f|ds=%d|sourceMatrix=%s|mpp=%.4f|center=%s|view=%s|prepared=%s|settings=%s",
                scale, detail.minY, displayScale, javaPartition, rawScale,
                String.format(Locale.US, "%.6f,%.6f", view.center.lat, view.center.lng),
                viewSize,
                preparedSize,
                ChartRenderWorker.settingsKey(options));
                
        final String sourceLabel = String.format(Locale.US,
                "source=MFDApp/Chart/source-groups/AFA600/B09A60 rawSceneScale=%.6f effectiveSourceScale=%.6f displayScale=%d sourceScaleBridge=%s sourceMatrix=%s selectedPcFiles=%s coverage=[%.6f,%.6f..%.6f,%.6f] dirtyCommand=%s quietRuntimeDiagnostics=true",
                scale, detail.minY, displayScale, ChartRenderWorker.orDash(detail.kind), javaPartition,
                detail.joinedFiles(), coverage.startAngle, coverage.minEdge, coverage.endAngle, coverage.maxEdge, dirty.describe());

        return new ChartSnapshot(rawScale, sourceScale, detail.minY, displayScale, view, resolvedSource, javaPartition, detail, dirty, options, coverage, diagnosticsText, sourceLabel);
    }

    /**
     * Two snapshots share prepared options when their settings keys are equal; a null argument
     * gives false.
     */
    public final boolean hasSamePrepared(ChartSnapshot o) {
        return o != null && ChartRenderWorker.settingsKey(prepared).equals(ChartRenderWorker.settingsKey(o.prepared));
    }

    /**
     * The tolerance comes from the other snapshot, so the check is not symmetric: with o.rawScale
     * 10 it is 0.02, while any o.rawScale below 5 hits the 0.01 floor. Display scale, key and
     * joined file list must also match exactly.
     */
    public final boolean matchesSnapshot(ChartSnapshot o) {
        if (o == null || displayScale != o.displayScale) return false;
        final double lodHysteresis = 0.002;
        double base = Math.max(0.01, o.rawScale * lodHysteresis);
        if (Math.abs(rawScale - o.rawScale) > base) return false;
        if (!sourceKey.equals(o.sourceKey)) return false;
        return detail.joinedFiles().equals(o.detail.joinedFiles());
    }

    public final boolean matchesEntry(FrameRequest e) {
        if (e == null) return false;
        if (displayScale != e.displayScale) return false;
        // A cached request with a non-positive or non-finite scale never matches; this snapshot's
        // own rawScale is not checked here.
        if (e.rawScale <= 0 || Double.isNaN(e.rawScale) || Double.isInfinite(e.rawScale)) return false;
        double baseline = e.rawScale;
        final double lodHysteresis = 0.002;
        double tolerance = Math.max(0.01, baseline * lodHysteresis);
        if (Math.abs(rawScale - baseline) > tolerance) return false;
        if (!sourceKey.equals(e.sourceKey)) return false;
        // A request without a feature-set name accepts any file list; otherwise the name must
        // equal the joined file list.
        return e.featureSet == null || e.featureSet.name == null || e.featureSet.name.length() == 0
                || e.featureSet.name.equals(detail.joinedFiles());
    }

    public final boolean isInside(FrameRequest e, float threshold) {
        // Any missing piece or unusable resolution on either side gives false rather than an
        // exception.
        if (e == null || e.featureSet == null || e.featureSet.metadata == null || sourceRef == null
                || e.featureSet.metadata.resolution <= 0 || sourceRef.resolution <= 0
                || Double.isNaN(e.featureSet.metadata.resolution) || Double.isNaN(sourceRef.resolution)
                || Double.isInfinite(e.featureSet.metadata.resolution)
                || Double.isInfinite(sourceRef.resolution)) return false;
        double baseline = e.featureSet.metadata.resolution;
        double sub = sourceRef.resolution;
        // The source view's size is rescaled into pixels of the cached frame by the ratio of
        // resolutions: width 800 at resolution 1 against a frame at resolution 2 gives 400.
        float sw = (float) (sourceRef.width * sub / baseline);
        float sh = (float) (sourceRef.height * sub / baseline);
        float mw = e.featureSet.metadata.width;
        float mh = e.featureSet.metadata.height;
        // Slack is half the extra frame size on each side: frame width 1000 with sw 400 gives sx
        // 300, and a frame smaller than the view gives 0.
        float sx = Math.max(0.0f, (mw - sw) * 0.5f);
        float sy = Math.max(0.0f, (mh - sh) * 0.5f);
        // Both axes need at least two pixels of slack
        if (sx < 2.0f || sy < 2.0f) return false;
        // The threshold is clamped to 0..1 and scales the slack: with sx 300 and threshold 0.5,
        // the view center may sit up to 150 pixels from the frame's middle horizontally.
        threshold = Math.max(0, Math.min(1, threshold));
        float cx = e.featureSet.metadata.latLngToScreenX(sourceRef.center);
        float cy = e.featureSet.metadata.latLngToScreenY(sourceRef.center);
        float centerDx = Math.abs(cx - mw * 0.5f);
        float centerDy = Math.abs(cy - mh * 0.5f);
        return centerDx <= sx * threshold && centerDy <= sy * threshold;
    }

    public final boolean hasDifferentSize(FrameRequest e) {
        if (e == null || e.featureSet == null || e.featureSet.metadata == null || resolvedSource == null) return false;
        return Math.abs(resolvedSource.width - e.featureSet.metadata.width) > 0.5f
                || Math.abs(resolvedSource.height - e.featureSet.metadata.height) > 0.5f;
    }

    public final boolean isPartlyOutside(FrameRequest e) {
        if (e == null || e.featureSet == null || e.featureSet.metadata == null || sourceRef == null
                || e.featureSet.metadata.resolution <= 0 || sourceRef.resolution <= 0
                || Double.isNaN(e.featureSet.metadata.resolution) || Double.isNaN(sourceRef.resolution)
                || Double.isInfinite(e.featureSet.metadata.resolution)
                || Double.isInfinite(sourceRef.resolution)) return false;
        double baseline = e.featureSet.metadata.resolution;
        double sub = sourceRef.resolution;
        float sw = (float) (sourceRef.width * sub / baseline);
        float sh = (float) (sourceRef.height * sub / baseline);
        float mw = e.featureSet.metadata.width;
        float mh = e.featureSet.metadata.height;
        float sx = Math.max(0.0f, (mw - sw) * 0.5f);
        float sy = Math.max(0.0f, (mh - sh) * 0.5f);
        // Unlike isInside, this returns false only when both axes lack two pixels of slack; an
        // axis without slack is ignored in the test below.
        if (sx < 2.0f && sy < 2.0f) return false;
        // The margin always evaluates to 0.08, so the result is true once the center has moved at
        // least 8% of an axis's slack, for example 24 pixels when sx is 300.
        float margin = Math.max(0.0f, Math.min(1, 0.08f));
        float cx = e.featureSet.metadata.latLngToScreenX(sourceRef.center);
        float cy = e.featureSet.metadata.latLngToScreenY(sourceRef.center);
        float centerDx = Math.abs(cx - mw * 0.5f);
        float centerDy = Math.abs(cy - mh * 0.5f);
        return (sx >= 2.0f && centerDx >= sx * margin)
                || (sy >= 2.0f && centerDy >= sy * margin);
    }

    public final boolean isOffCenter(FrameRequest e) {
        if (e == null || e.featureSet == null || e.featureSet.metadata == null || sourceRef == null) return false;

        float cx = e.featureSet.metadata.latLngToScreenX(sourceRef.center);
        float cy = e.featureSet.metadata.latLngToScreenY(sourceRef.center);
        float mw = e.featureSet.metadata.width;
        float mh = e.featureSet.metadata.height;
        // The center counts as off only when it projects more than 95% of the frame size from the
        // middle, well past the frame edge at 50%: with width 1000 the limit is 950. The floor of
        // 1 keeps a limit for zero-size frames.
        float screenMargin = 0.95f;
        float dx = Math.max(1, mw * screenMargin);
        float dy = Math.max(1, mh * screenMargin);

        return Math.abs(cx - mw * 0.5f) > dx || Math.abs(cy - mh * 0.5f) > dy;
    }

    /**
     * Views are the same when resolutions differ by at most max(0.01, 0.2% of b's), sizes differ
     * by at most half a pixel, and a's center projects within half a pixel of b's middle. The
     * tolerance uses b, so swapping the arguments can change the result.
     */
    public static boolean isSameView(MapView a, MapView b) {
        if (a == null || b == null) return false;
        if (a.resolution <= 0 || b.resolution <= 0) return false;
        float centerX = b.width * 0.5f;
        float centerY = b.height * 0.5f;
        if (Double.isNaN(a.resolution) || Double.isNaN(b.resolution) || Double.isInfinite(a.resolution) || Double.isInfinite(b.resolution)) {
            return false;
        }
        double scaleEpsilon = Math.max(0.01, b.resolution * 0.002);
        if (Math.abs(a.resolution - b.resolution) > scaleEpsilon) {
            return false;
        }
        if (Math.abs(a.width - b.width) > 0.5f || Math.abs(a.height - b.height) > 0.5f) {
            return false;
        }
        float px = b.latLngToScreenX(a.center);
        float py = b.latLngToScreenY(a.center);
        return Math.abs(px - centerX) <= 0.5f && Math.abs(py - centerY) <= 0.5f;
    }
}
