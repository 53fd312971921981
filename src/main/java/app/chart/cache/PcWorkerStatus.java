/*
 * Builds fixed diagnostic text describing a chart render path whose pixels are not yet bound, in
 * three separate pieces. fromRenderState reduces a RenderSelection to one of two literal status
 * strings, using a null check and three boolean flags, and wraps the chosen string in an immutable
 * instance. describe appends a fixed, comma-separated list of unbound items to that status, and
 * drops the joining comma when the status is empty. buildDiagnosticReport is static and shares no
 * state with instances: it joins long literal sections, hex-formatted offsets and two ChartUtils
 * descriptions into one string. No method depends on another having been called first.
 */
package app.chart.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.chart.ChartUtils;
import app.chart.RenderSelection;

/**
 * An instance holds only the status string chosen when it was created. The class is final and its
 * single field is a final String, so an instance cannot change after construction and can be
 * shared between threads without copying. The static report builder neither reads nor writes any
 * instance, so the two halves of the class can be changed independently.
 */
public final class PcWorkerStatus {
    /**
     * This is the prefix that describe places in front of the fixed list of unbound items. The
     * field is public, so callers can read the raw status without the list attached. The
     * constructor does not check the value. A null value makes describe throw NullPointerException
     * at its length check. An empty string switches describe to the branch that returns the list
     * with no leading comma. Instances built by fromRenderState always hold one of its two
     * non-empty literals.
     */
    public final String status;

    /**
     * This public constructor lets callers outside the factory store any status, including text
     * that is neither of the two factory literals. describe then prepends that text unchanged,
     * with no trimming or validation. Passing null is accepted here but fails later, in describe.
     * Passing text that already contains commas shifts any comma-based split of describe's output.
     */
    public PcWorkerStatus(String status) {
        this.status = status;
    }

    /**
     * Maps a render selection to one of two fixed status strings and returns a new instance. A
     * null argument is allowed and yields the shorter extraction-scheduler status, as does any
     * selection in which flagged, present or valid is false. The only call made on the selection
     * is joinedFiles, and only in the proven case. The returned object is never null. It has the
     * same shape whichever branch was taken, so callers cannot tell the outcome apart except by
     * reading status or describe.
     */
    public static PcWorkerStatus fromRenderState(RenderSelection renderSelection) {
        // The && chain is evaluated left to right and stops at the first false operand, so the
        // null test must stay first; moving it later would dereference null. For example,
        // flagged=true, present=true and valid=false give false, which selects the provider-qmap
        // status. A non-null selection with all three flags true gives true. Each flag is read
        // exactly once, so a change to the selection after this line cannot alter the status
        // chosen below.
        boolean provenChain = renderSelection != null && renderSelection.flagged && renderSelection.present && renderSelection.valid;
        DiagnosticCounter counter = new DiagnosticCounter();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        counter.increment();
        // The ternary picks the long literal that ends in "records-binding" only for a proven
        // chain; any other input picks the shorter literal naming the extraction scheduler. Both
        // literals are non-empty, so describe always takes its comma-joining branch for instances
        // built here. If either literal were ever changed to an empty string, describe's output
        // for that case would lose its status prefix and its comma.
        String status = provenChain
                ? "missing-current-android-active-223B9E0-list84-item40-live-pixel-producer-to-selectedBaseOutputFrame-placement-closed-and-later-2244290-result-records-binding"
                : "missing-provider-qmap-tGeoNode-to-chart-extraction-scheduler-binding";
        // This reuses the provenChain local instead of testing the flags again. That also
        // guarantees renderSelection is non-null at the call, because provenChain can only be true
        // after the null test has passed. The call comes after the status string has already been
        // fixed, so nothing joinedFiles does can affect the status this method returns.
        if (provenChain) {
            renderSelection.joinedFiles();
        }
        new LinkedHashMap<>();
        new ArrayList<>();
        new LinkedHashMap<>();
        new ArrayList<>();
        new LinkedHashMap<>();
        new LinkedHashMap<>();
        new LinkedHashMap<>();
        new LinkedHashMap<>();
        // Each call returns a fresh instance; nothing is cached or interned here. The class does
        // not override equals, so two results built from the same selection compare equal only by
        // identity, even when their status strings match. Callers that need to compare outcomes
        // should compare the status field or describe's output.
        return new PcWorkerStatus(status);
    }

    /**
     * Static and without parameters, so it reads no instance state. The only computed parts are
     * Integer.toHexString on constants and the two ChartUtils calls near the end of the section
     * started below. Every call builds a new local StringBuilder, so concurrent calls never share
     * a buffer. Sections are separated by "; ". The separator is written either inside the last
     * literal of a section, at the start of the next chain, or as a standalone append between
     * chains. Each edit must keep exactly one separator between neighbouring sections.
     */
    public static String buildDiagnosticReport() {
        // The builder starts at its default capacity and grows automatically as each append
        // exceeds it. No capacity hint is given, so the very long literals below cause repeated
        // internal reallocation and copying. Nothing else holds the builder, and its contents
        // become visible to callers only through the toString at the end.
        StringBuilder builder = new StringBuilder();
        // The first section, for the tile-worker binding state, ends with ": " rather than "; ".
        // It therefore reads as a lead-in to the provider-source-binding text appended on the next
        // statement. Inserting another section between these two statements would leave that colon
        // dangling in front of unrelated text.
        builder.append("pc-tile-worker-binding-state is the strict diagnostic bridge from viewport request to the later tGeoNode selected output path, not the first base-map Render2D surface: ");
        // Integer.toHexString returns lowercase digits with no padding and no "0x"; the prefix
        // comes from the literal before each call. For example, 972 becomes "3cc", so the output
        // reads "manager+0x3cc", while 0x18 gives "18" and 0x1c gives "1c". The same sentence also
        // writes other hex values as uppercase literals, so a search for offsets in this report
        // has to ignore case.
        builder.append("android-provider-source-binding mirrors PC provider walkers: manager+0x")
                .append(Integer.toHexString(972))
                .append(" primary 27B70F0 and secondary 27B67D0 scan provider QMaps, gate node+0x")
                .append(Integer.toHexString(0x18))
                .append(", copy value+0x")
                .append(Integer.toHexString(0x18))
                .append("/+0x")
                .append(Integer.toHexString(0x1c))
                .append(", and feed sub_279E250 -> sub_27AB160 -> sub_27A5080. ")
                .append("When PcRuntimeSourceSelection confirms provider0 active row, exact selected CHART files, and primary presence, this diagnostic state is source-bound; visible selected output then remains blocked only at the later tGeoNodeData+0x44/current 24F3FA0/226AC30/226AF20 pixel publication stage");
        // This chain opens with "; " because the provider-source-binding text before it ends with
        // a bare word and no separator. Every part of this chain is a literal string; no values
        // are computed. Its last literal ends with "; ", which is why the chain appended next
        // starts directly with its key.
        builder.append("; pc-layer-manager-provider-map mirrors the confirmed tLayerManager selected-overlay QImage path: constructor keeps provider QMap at +0x8 and mutex at +0xC; ")
                .append("sub_1EB4400 registers layer providers through sub_1EB40D0; sub_1EB44F0 snapshots the grouped QMap; ")
                .append("sub_1EB45C0 walks 16-byte per-group provider records and calls provider vslot +0x38 for QPair<QSize,QImage>. ")
                .append("Fresh provider-vtable classification shows this path is mostly empty QImage providers, with tWaypointLayer the only confirmed non-empty pixmap-to-image implementation, so it must not be promoted to the base-map underlay. ")
                .append("Confirmed provider registration callsites now cover all 32 static sub_1EB4400 xrefs; unresolved layer classes remain marked unclassified instead of being promoted to Android stubs. ")
                .append("Fresh current-IDB dumps mfdapp_terrain_manager_layer_source_20260710 and mfdapp_terrain_manager_selected_setter_20260710 close the renderer-to-updater binding: ")
                .append("tChartRenderer slot 22344E0 copies the layer manager pair from +0xB4/+0xB8 into the inner renderer at +0x45C/+0x460 through 2230430, ")
                .append("then 2225980 mirrors the same pair into tTerrainManager+0x20/+0x24 and tGeoNodeCacheUpdater+0x18/+0x1C through 223EAD0 before 2239B00 publishes selected QImage work. ")
                .append("Android may bind this provider vslot path only for the selected overlay/billboard side. ")
                .append("The current base/underlay blocker remains the separate 2242AD0->2244290->2245890/2245A70->226AC30/226AF20 tile-frame raster publication path, which still needs a narrow current-record binding; ");
        // This chain has no leading separator, because the chain before it already closed with ";
        // " inside its last literal. It is pure literal text and ends with "; " itself, so the
        // chain that follows also starts without a separator. Moving these chains around requires
        // moving their separators with them.
        builder.append("pc-source-operation-bridge mirrors sub_279E250: it takes the provider/tGeoNode shared pair, writes the tGeoNode key from sub_BE03B0 into entry+0x04/+0x08/+0x0C, copies the pair into entry+0x10/+0x14, records operation mask +0x18 and renderer scene/source index +0x1C, then lets sub_27AB160/sub_27A5080 append/publish the prepared list. ")
                .append("This is a strict bridge diagnostic only; visible output is still blocked until the same entry is bound to the selected current sub_B0A5F0 (old sub_109A5F0) source/detail/file and selected tGeoNodeData image publication; ");
        // The offsets here are printed from decimal constants: 24 gives "18", 256 gives "100", 4
        // gives "4", 20 gives "14", 120 gives "78", 52 gives "34" and 36 gives "24". The two
        // key-record offsets are joined only by the literal "+0x", so the output reads
        // "record+0x14+0x34". The chain ends without a separator, which is why the next chain
        // supplies its own.
        builder.append("android-chart-source-extraction-binding is diagnostic-only and mirrors the confirmed PC chain current sub_B0A5F0 -> sub_1063C30/current sub_AFA600 -> current sub_B09A60 -> current sub_AFA210 (old labels sub_109A5F0/sub_108A600/sub_1099A60/sub_108A210). ")
                .append("It records source-cell QMap +0x")
                .append(Integer.toHexString(24))
                .append(", source mode +0x")
                .append(Integer.toHexString(256))
                .append(", viewport bounds a2+0x")
                .append(Integer.toHexString(4))
                .append(", grid descriptor a2+0x")
                .append(Integer.toHexString(20))
                .append(", source-state gate a2+0x")
                .append(Integer.toHexString(120))
                .append(", source key record+0x")
                .append(Integer.toHexString(20))
                .append("+0x")
                .append(Integer.toHexString(52))
                .append(", and block cache record+0x")
                .append(Integer.toHexString(36))
                .append(". ")
                .append("It does not draw raw CHART files; ")
                .append("visible output still requires the PC tGeoNode/provider pair to be bound to this scheduler and then to selected tGeoNodeData imagery");
        // This chain opens with "; " because the extraction-binding text before it ends with
        // "imagery" and has no separator. It contains only literals and closes with "; " inside
        // its last string. That lets the layout section that follows begin directly with its key.
        builder.append("; PcChartPreparedSceneReuseState records confirmed active PC zoom/pan behavior: D0D/event+0x88 drives source_update event+0x54 and scene event+0x64, ")
                .append("while D01/event+0x8A, UpdateCachedCharts, provider collectors, render-item materialize/append/publish, Get2DTile and Render2D stayed zero in the active UI trace. ")
                .append("Android pan/zoom must reuse prepared scene/source state and must not reload CHART/provider rows per gesture; ");
        // The constants print as 8 to "8", 12 to "c", 16 to "10", 20 to "14", 32 to "20" and 36 to
        // "24". The child offsets are printed in the order 56, 48, 64, 40, that is "38", "30",
        // "40", "28", so the list is not in ascending offset order. A reader must match each child
        // by its label rather than by position. The section ends with a standalone "; ".
        builder.append("android-tGeoNodeLayout mirrors sub_BE13D0/sub_BDEE80: root extent uses next-power-of-two width/height; ")
                .append("node fields are width+0x").append(Integer.toHexString(8))
                .append(", height+0x").append(Integer.toHexString(12))
                .append(", origin+0x").append(Integer.toHexString(16))
                .append("/+0x").append(Integer.toHexString(20))
                .append(", payload+0x").append(Integer.toHexString(32))
                .append("/+0x").append(Integer.toHexString(36))
                .append(", children low/low+0x").append(Integer.toHexString(56))
                .append(" low/high+0x").append(Integer.toHexString(48))
                .append(" high/low+0x").append(Integer.toHexString(64))
                .append(" high/high+0x").append(Integer.toHexString(40))
                .append("; ");
        // 12 prints as "c", so the output reads "size=0xc". The key fields after it are written as
        // literal uppercase-free offsets "10", "14" and "08". The section closes with its own ";
        // ", so the data-layout section appended next starts with its key.
        builder.append("android-tGeoNodeKey mirrors sub_BE03B0/sub_2315D10: size=0x")
                .append(Integer.toHexString(12))
                .append(" BE03B0 stores key[0]=tGeoNode originX+0x10, key[1]=originY+0x14,key[2]=width+0x08")
                .append("; ");
        // The values print as 116 to "74", 32 to "20", 36 to "24", 56 to "38", 60 to "3c", 108 to
        // "6c", 68 to "44", 96 to "60", 72 to "48" and 80 to "50". For example, the output
        // includes "selectedImageMap=+0x3c". The section ends without a separator, so the next
        // chain begins with "; ". The same decimal values reappear in the map sections at the end
        // of this method, and both places must be changed together to keep the report consistent.
        builder.append("pc-tGeoNodeData mirrors sub_232F790/sub_2317730: size=0x")
                .append(Integer.toHexString(116))
                .append(" keyOffsets=+0x")
                .append(Integer.toHexString(32))
                .append("/+0x")
                .append(Integer.toHexString(36))
                .append(" selectedTypeMap=+0x")
                .append(Integer.toHexString(56))
                .append(" selectedImageMap=+0x")
                .append(Integer.toHexString(60))
                .append(" selectedImageLock=+0x")
                .append(Integer.toHexString(108))
                .append(" selectedBillboardMap=+0x")
                .append(Integer.toHexString(68))
                .append(" selectedBillboardLock=+0x")
                .append(Integer.toHexString(96))
                .append(" selectedBillboardDirty=+0x")
                .append(Integer.toHexString(72))
                .append(" selectedBillboardReset=+0x")
                .append(Integer.toHexString(80))
                .append(" BE03D0 stores dataKey[0]=tGeoNode+0x10, dataKey[1]=tGeoNode+0x14");
        // This is the longest chain. It is entirely literal except for describeBillboardState and
        // describeBatchState, which are called on every build; their results are placed inline,
        // with "; " between them. If either returns null, StringBuilder.append(String) writes the
        // four characters "null" instead of failing. If either throws, nothing here catches it, so
        // the whole report fails and no partial text is returned. The chain ends with the raw
        // batch description and no trailing separator.
        builder.append("; pc-selected-image-publication-state tracks the confirmed current PC visible-output chain without drawing a fallback: ")
                .append("2239B00/22392C0 publish selected/base data through 24E87C0, 24F1010, 24F0CE0, 2251720, 2251420, and 22511C0. ")
                .append("Current-base dump proves QPair<QSize,QImage> records are built through 24F3FA0 and 24E9B30, with lambda 223F430 calling 1654960 for QImage lookup. ")
                .append("Fresh current-IDB dumps prove the layer-manager pair that feeds this lookup is copied from tChartRenderer+0xB4/+0xB8 through 22344E0 and 2230430 into the inner renderer +0x45C/+0x460, ")
                .append("then mirrored by 2225980/223EAD0 into tTerrainManager+0x20/+0x24 and tGeoNodeCacheUpdater+0x18/+0x1C before 2239B00 reads it. ")
                .append("Tile-frame raster/base pixels are separately materialized through 2244290 and current 226AC30/226AF20 before drawImage; ")
                .append("mfdapp_2244290_result_publication_20260710 closes the PC branch100/branch95 result-map reader, 0x0C result record layout, opacity source, and drawImage publication. ")
                .append("pcFullSpineTrace=pc_full_render_spine_20260711_095926 ")
                .append("analysis=render_submit_analysis_trace_20260712 ")
                .append("selectedPublish=2319B00:18 selectedWrite=2331720:18 selectedReset=23311C0:18 selectedMapLookup232FE10=156 ")
                .append("publishDataPtr=0x1A59A1F0 qimageLookup2330430=0 qimagePair24E3FA0=0 ")
                .append("payloadImageResolveA7DAE0=0 payloadTransform234AC30=0 payloadCrop234AF20=0 ")
                .append("item40UploadsForKey0x1A59A1F0=1024x1024x2,768x1024,1024x768,256x768 glFormatType=32993/33637 ")
                .append("pcConsumerTrace=pc_cpu_renderer_item40_consumer_launch_20260711_140926 key=0x1A5DAC60 ")
                .append("requestItems=1024x768/list84:12,512x256/list84:2,256x256/list84:1 ")
                .append("uploads=1024x768:3,512x256:3,256x256:1 glFormatType=32993/33637 ")
                .append("selectedSink2251420=43 selectedPost24F1010=80 selectedPost24F0CE0=80 ")
                .append("selectedStack06Join=item40RequestItem+0x50 ")
                .append("selectedFilter223C200=43/43 selectedSink2251420=43/43 ")
                .append("postJoined1024=3x12 postOverviewItems512_256=sink-only-in-captured-window ")
                .append("fullUploadJoin=item-to-item40QImage-to-1942AC0flag1-to-1E28B70=7/7 ")
                .append("fullUploadRows=1024x768:3,512x256:3,256x256:1 fullUploadFormat=qimage15-gl32993-33637 ")
                .append("consumerTraceBytesDump=missing ")
                .append("freshFullDumpTrace=pc_full_render_spine_20260712_174200 ")
                .append("freshFullDumpBytes=49/49 ")
                .append("preConvertQipre=48/49 ")
                .append("freshFullDumpRows=1024x1024:13,1024x768:6,1024x256:1,768x1024:3,768x512:3,512x1024:4,512x512:4,512x256:2,256x1024:2,256x768:1,256x512:2,256x256:8 ")
                .append("filteredFullDumpAlpha=opaque255 ")
                .append("filteredFullDumpPlacement=next22525B0GeoRect49/49,next2251640Key48/49,byte95=0,itemPlus4Rect ")
                .append("lifecycle=item40_lifecycle_analysis_trace_20260712:")
                .append("entryCycles49,requestBound49/49,selectedFilter49/49,fullUpload49/49,textureMake49/49,qimagePtrMatch49/49,")
                .append("total226A780=322,total2251640=322,publishCycles48/49,")
                .append("requestRectTo22525B0=49/49,producerInput=afterPop49/49,fillGate49/49,AFCBC0Passes1_2_3,AFCBC0Arg4_1:49,layerPasses0_1_2,afcbLayerQPainterLink49/49,")
                .append("itemFlags92_93_120_1_95_100_110_0,")
                .append("groupBy223B9E0EntryDueItemReuse wideViewportCoverage=13/49 ")
                .append("batchMatrixAnchors=x:14663680..14712832 step16384 y:5259264..5292032 step16384 scale:1.0 ")
                .append("remaining=bind-live-PC-equivalent-item40-BGRA4444-bytes-and-itemPlus4GeoRect-placement-to-Android-selected-frame ")
                .append("livePixelSourceState={pcItem40LivePixelSource ")
                .append("state=placement-closed-pixels-unbound ")
                .append("closed=closed-current-223A240-request-rect-to-22525B0-item40-placement ")
                .append("closedProducerInputs=closed-current-2242AD0-item40-producer-inputs-qformat15-list84-flags-and-size,closed-current-AFCBC0-1655280-item40-shared-qPainter-pass-link ")
                .append("evidence=item40_lifecycle_preconvert_analysis_20260712_174200")
                .append("{entryCycles=49 requestBound=49/49 selectedFilter=49/49 qimagePtrMatch=49/49 ")
                .append("fullUpload=49/49 textureMake=49/49 ")
                .append("requestRectTo22525B0=49/49 preRenderProducer=49/49 ")
                .append("preRenderCounts=2242AD0:49,afterPop:49,fillGate:49,AFCBC0:147,layerPass:147 ")
                .append("AFCBC0Passes=1/2/3 layerPasses=0/1/2 AFCBC0Arg4=1:49 afcbLayerQPainterLink=49/49 ")
                .append("preConvertRawTrace=pc_full_render_spine_20260712_174200 ")
                .append("qimageDataPixelsOffset=+0x24 ")
                .append("qipreRawDump=48/49 qipreRawCrcSizeToGl=48/49 ")
                .append("qipreQImageDataCall=48/49 ")
                .append("qipreBitsPtrToGlUpload=48/49 ")
                .append("qipreShapeToGlUpload=48/49 ")
                .append("wideViewportCoverage=13/49 ")
                .append("itemFlags=b92:1,b93:1,b95:0,b100:0,b110:0,b120:1 ")
                .append("list84Counts=1:8,2:4,3:1,4:7,5:2,6:5,7:4,8:1,10:2,11:2,12:4,13:9 ")
                .append("qformat=15 gl=32993/33637} ")
                .append("closedPreConvert=closed-current-item40-qipre-raw-crc-size-to-gl-upload ")
                .append("requiredLiveProducer=per-223B9E0-entry-cycle 2242AD0-after-pop/fill-gate plus AFCBC0 passes 1/2/3 and layer-manager passes 0/1/2 rendered into item+40 QImage bytesPerLine BGRA4444_REV bytes dimensions opacity placement=223A240-stack2..stack5 ")
                .append("forbiddenSources=old-PC-dump-raw,old-PC-dump-png,same-run-capture-as-runtime-surface,solid-item40-fill,ChartView-offscreen-item40-target,generic-Render2DChartFrame-promoted-to-selected-output ")
                .append("blockers=missing-current-live-2242AD0-AFCBC0-item40-qimage-BGRA4444-pixel-producer,missing-current-live-item40-BGRA4444-pixels-to-selectedBaseOutputFrame-binding} ")
                .append("crop226AF20=not-active-for-223B9E0-item40-capture ")
                .append("crop226AF20ReservedFor=2244290-branch95-100-items ")
                .append("meaning=selected-key-and-tBillboardBatch-publication-observed-but-active-item40-qimage-pixels-not-bound. ")
                .append("pc-tile-imagery-result-map-state records the recovered FCD800/FDF3F0/FDF2E0/FDF1C0 writer path and FDEC60/FC7700 QMap value semantics. ")
                .append("Result-map values are shared pairs, not pixels or colors: FCD800 creates tChartImageryData from a QIODevice/end value plus the FF2BF0 tChartRasterFeat shared pair, wraps it in tImageryData, sets opacity, ")
                .append("builds a key with FFB9F0 through the FEF100 entry source pair (tChartImageryData+0x0C -> entry/source+0x8 -> source QString +0x34), and stores the shared pair. ")
                .append("The current PC reader side is now closed by mfdapp_2244290_result_publication_20260710: 2241B90/FE0570 read the branch100 result map at this+31, ")
                .append("2241830/FE03F0 read the branch95 result map at this+32, 2245890/2245A70 append 0x0C records containing object/ref/opacity, ")
                .append("and 2244290 draws those records through 226AC30/226AF20 with QPainter opacity. ")
                .append("Fresh mfdapp_result_record_payload_object_bridge_20260710 closes the tImageryData payload-pair step: 2245A70 stores tImageryData at record[0], 226AC30 calls 99DAE0/A7DAE0 on it, 99DAE0 returns this+4, ")
                .append("and FFBA60 stores the tChartImageryData shared pair at tImageryData+4/+8 for B1B620. ")
                .append("The fresh active ANY009 runtime capture closes the request values for the visible frame and shows item+95=0 and item+100=0, so this 2244290 result-map reader path was not active in that capture; ")
                .append("it remains available for later items only after real 2245890/2245A70 records are bound. ")
                .append("The active current publication instead goes through 223B9E0 list84/item+40, as proven by pc_tile_list84_entries_20260710.tsv: list84 shared pairs feed 2237730 keys, 226A780 wraps item+40 QImage content, and 2251550/22512A0 plus 2251640/22515D0 publish it. ")
                .append("pc-tile-group-request-state records the current direct PC 223A240 request-to-item field mapping from mfdapp_tile_request_queue_direct_current_20260710 and mfdapp_tile_request_builder_223aed0_20260710. ")
                .append("The fresh mfdapp_request_tree_node_constructors_2238250_2238760_20260710 dump narrows 2238250/2238760 to std::map-style node insertion, so they must not be treated as request flag producers. ")
                .append("Fresh runtime capture pc_tile_current_image_path_launch_request_fields_20260710.tsv closes the active visible ANY009 request values: flags 0x81 produce item+93=1, item+120=1, item+95=0, item+100=0, item+110=0, and 2242AD0 therefore fills item+40 with RGB(184,176,56) before Render2D/layer passes while the 2244290 result-map branches are inactive for those captured items. ")
                .append("Fresh runtime capture pc_tile_list84_entries_20260710.tsv closes the active 223B9E0 publication shape: item+84/list84 has 1, 2, or 8 shared-pair entries; 223B9E0 uses 2237730 for the publish key, 226A780 to wrap item+40 QImage content, 2251550/22512A0 for the first mode4 store, and 2251640/22515D0 for the processed item+40 publication. ")
                .append("Fresh attach-delay runtime capture pc_tile_item40_texture_upload_runtime_attach_delay_20260710_10.tsv also proves the captured active item+40 uploads have item+109=0, so item+56/pass2 must not be drawn as a separate visible Android target unless a later runtime proves the PC item+56-to-item+40 composite active. ")
                .append("Fresh pixel dump capture pc_item40_pixel_dump_capture_20260710_11.tsv proves the published item+40 texture is a real GL upload surface (format 32993/type 33637), and the consumer trace now joins all seven active full uploads to request items; the lifecycle trace closes placement through the 223A240 request rect, but until live production bytes are bound, category8/DST_OUT cannot legally be treated as cutting the final PC destination. ")
                .append("pc-item40-live-pixel-source-state is the diagnostic contract for the active 223B9E0/list84 item+40 surface. ")
                .append("The placement half is closed by item40_lifecycle_analysis_trace_20260712: every captured 223A240 ctor-entry stack_2..stack_5 request rect matches the later 22525B0 item+0x04 geo rect, and every cycle has the pre-223B9E0 render producer shape 2242AD0 after-pop/fill-gate, AFCBC0 passes 1/2/3, and 1655280 layer passes 0/1/2. ")
                .append("The pixel half is still unbound: Android needs a live PC-equivalent producer for that rendered item+40 QImage bytes in GL_BGRA/GL_UNSIGNED_SHORT_4_4_4_4_REV form before PcSelectedImagePatch.fromPcItem40Bgra4444Rev may be called. ")
                .append("The producer-input half is also closed: the same analysis proves stable item flags b92/b93/b120=1 and b95/b100/b110=0, QImage format 15, list84 sizes, AFCBC0 pass order 1/2/3 with arg4=1, layer-manager passes 0/1/2, and a shared QPainter argument between AFCBC0 and 1655280 in 49/49 cycles. ")
                .append("The pre-convert pixel side is now closed by opt-in PC traces: the script reads pixels from QImageData+0x24, not +0x20, before 1942AC0 conversion. ")
                .append("The fresh full render spine trace pc_full_render_spine_20260712_174200 stores qipre_*.raw pre-convert item+40 files and proves CRC+size equality, QImageData+0x24 bits pointer match, and width/height/format match against the matched full GL upload in 48/49 grouped cycles. ")
                .append("Captured PC raw/PNG files are evidence only; a solid background, the disabled ChartView offscreen target, or a generic Render2DChartFrame cannot be treated as a selectedBaseOutputFrame pixel source")
                .append(". ")
                .append("The visible renderer does not draw the item+40 background as a substitute and must not publish selected/base pixels until the current list84/item+40 pixel binding and any later active result-record branches are bound. ")
                .append("pc-tile-result-map-provider-key-state records the closed PC key chain for current selected/base imagery result maps: 2244290 copies provider+120 through FC39E0 for reads; FD6C80 calls FCC980 with provider+8, the source list, and provider+120; FCC980/FCD240 pass that same QString into FCD800; FE0570 and FE03F0 normalize the lookup key through FC3960 before reading the branch100/branch95 QMaps. ")
                .append("Fresh mfdapp_provider_plus120_key_origin_20260710 also shows FD6B20 starts FD6CA0 with an empty root QString, FD6CA0 recursively filters the provider tree against provider+120 and builds child keys with '.', FCC6D0 returns shared pairs from the normalized-key map, FC3C30 is the compare/flag gate, FD6C30 clears through FCC610->FE8040 using provider+120, and FD6C40 only marks provider byte +116 dirty. ")
                .append("Fresh mfdapp_provider_nested_object_origin_20260710 and mfdapp_mapclient_ctor_provider_key_20260710 close the constructor side: FBE820 allocates the refcounted tChartMapClient, creates QString 'Chart', and calls FD4200; FD4200 assigns that argument into tChartMapClient+0x78; 2986960 stores the shared pair at tChartSearchThread+0x1C and copies/normalizes +0x78 for provider state. ")
                .append("FC7E40/FF01A0 is explicitly a different nested +0x7C/+0x80 pair, not the provider-key writer. ")
                .append("The current context side is closed too: tTileGenerator construction stores the FBE820 tChartMapClient shared pair at byte +0x28/+0x2C, 2244D30 passes that tTileGenerator this into 2242AD0, and 2242AD0 calls 2244290 with the same this before 2244290 reads this+0x28 and provider+0x78. ")
                .append("This still does not publish pixels on Android. ")
                .append("pc-tile-provider-result-map-index keeps the PC provider result-map key separate from Android viewport/source-cache memoization keys. ")
                .append("The PC side is closed as provider+120 QString 'Chart' from tChartMapClient+0x78 reached through tTileGenerator+0x28 before 2241B90/2241830. ")
                .append("Android now can log a provider-key index over source-cache raster candidates, but it still does not materialize PC 2245890/2245A70 0x0C result records or publish pixels. ")
                .append("Do not replace the viewport/scale memoization cacheKey or the CHART source label with this PC key. ")
                .append("pc-tile-payload-crop-destination records the recovered 226AF20 and 226AC30 selected/base image rectangle semantics from mfdapp_226af20_rect_helpers_20260710 and mfdapp_rect_state_low_helpers_20260710. ")
                .append("PC passes 226AF20 source rect state plus source QSize, destination rect state plus window QSize, and receives source/destination QRects. ")
                .append("226AC30 applies the source crop with QImage::copy and optional QImage::scaled before returning the prepared QImage. ")
                .append("The outer 2244290 drawImage then uses only the destination x/y and full prepared image source arguments 0,0,-1,-1 with the record opacity. ")
                .append("Rect-state helpers are now classified as min/max integer rectangles with explicit intersection/normalization before the QSize conversion. ")
                .append("Android therefore must publish an already PC-cropped/scaled current image patch, not invent a new source crop at ChartView. ")
                .append("pc-tile-feature-info-raster-bridge records the verified FCD800 stack layout from mfdapp_ffb410_stack_and_featureinfo. ")
                .append("PC FFB410 receives arg_0=end offset, arg_4=featureInfo+8, arg_8/arg_C=the FF2BF0 shared tChartRasterFeat pair. ")
                .append("The type-6 check is on arg_8, so Android must not treat featureInfo+8 as the raster-feature object. ")
                .append("FECCB0 is now closed as a deep copy path: it builds a refcounted tChartFeatureDefinition and FED8C0/276DFD0 copy the Chart::tFeatureDefinition body before FFB410 checks body+0. ")
                .append("The FCD800 owner object is now closed as tChartDataset: FC53F0 stores the FED2E0-built dataset at owner+8. ")
                .append("The FF2BF0 table loader is also closed: FF4490 calls FEF100 with a5==0 to fill dataset+0x58 from dataset+0x20, and FF2BF0 indexes that table. Keep this table separate from tChartSecondaryDataCacheRaster+0x58 raster bytes. ")
                .append("The FF4490/FEF100 input side is now closed too: FF0AF0 enumerates accepted top-level *.chart/*.lcm absolute paths, FF2D10 stores tChartMapSrvrAtlas shared pairs in dataset+0x20, and 1013430 opens atlas+0x24/+0x28 through 27730D0 as the primary source while atlas+0x18/+0x1C is opened through 27733E0 as the secondary source consumed by FEF100. FEF100 also writes the atlas/source pair into entry+0x8/+0xC; the current FFB9F0 dump proves the result key is tChartImageryData+0x0C -> entry/source+0x8 -> source QString +0x34, not a direct tRasterFeature header. The FFB410/B1B620 source-store bridge is closed by mfdapp_fef100_ffb410_publication_bridge_20260710: FFB410 stores the type6 shared pair at this+0x0C/+0x10, and B1B620 reaches the type6 body+8 source-store whose +0x24/+0x28/+0x2C are the primary atlas source. ")
                .append("The remaining implementation work is to bind featureInfo+8 offset/length semantics to the B1B620 read request and then tie the decoded image through 226AC30/226AF20 into the active selected/base publication path. ")
                .append("pc-item40-live-pixel-source-state is the diagnostic contract for the active 223B9E0/list84 item+40 surface. ")
                .append("The placement half is closed by item40_lifecycle_analysis_trace_20260712: every captured 223A240 ctor-entry stack_2..stack_5 request rect matches the later 22525B0 item+0x04 geo rect, and every cycle has the pre-223B9E0 render producer shape 2242AD0 after-pop/fill-gate, AFCBC0 passes 1/2/3, and 1655280 layer passes 0/1/2. ")
                .append("The pixel half is still unbound: Android needs a live PC-equivalent producer for that rendered item+40 QImage bytes in GL_BGRA/GL_UNSIGNED_SHORT_4_4_4_4_REV form before PcSelectedImagePatch.fromPcItem40Bgra4444Rev may be called. ")
                .append("The producer-input half is also closed: the same analysis proves stable item flags b92/b93/b120=1 and b95/b100/b110=0, QImage format 15, list84 sizes, AFCBC0 pass order 1/2/3 with arg4=1, layer-manager passes 0/1/2, and a shared QPainter argument between AFCBC0 and 1655280 in 49/49 cycles. ")
                .append("The pre-convert pixel side is now closed by opt-in PC traces: the script reads pixels from QImageData+0x24, not +0x20, before 1942AC0 conversion. ")
                .append("The fresh full render spine trace pc_full_render_spine_20260712_174200 stores qipre_*.raw pre-convert item+40 files and proves CRC+size equality, QImageData+0x24 bits pointer match, and width/height/format match against the matched full GL upload in 48/49 grouped cycles. ")
                .append("Captured PC raw/PNG files are evidence only; a solid background, the disabled ChartView offscreen target, or a generic Render2DChartFrame cannot be treated as a selectedBaseOutputFrame pixel source")
                .append(" ")
                .append("Android still cannot publish selected/base pixels until a live PC-equivalent producer supplies the active 223B9E0/list84 item+40 BGRA4444 pixels to selectedBaseOutputFrame. ")
                .append("The placement half of that binding is closed by the 223A240 request rect -> 22525B0 item+0x04 match; for later 2244290-active items the closed provider+120 Android key/index diagnostic still must be fed by current 2245890/2245A70 0x0C result records, featureInfo+8 read semantics, B1B620 source bytes, and a current Java selectedBaseOutputFrame record binding. ")
                .append("Visible Android output remains blocked until real PC 223B9E0/list84 item+40 BGRA4444 QImage surfaces, or an equivalent live Java producer, are bound to the selected tBillboardBatch/patched output. ")
                .append("The consumer trace joins all seven full flag=1 QImage-format-15 uploads to request items but does not dump their bytes; the filtered same-run capture pc_full_render_spine_20260712_174200 dumps 49/49 real full item40 uploads as opaque BGRA4444_REV rasters and joins 49/49 of them to the next 22525B0 item+0x04 geo rect, with 48/49 also carrying a same-key 2251640 texture publish. ")
                .append("The lifecycle analysis item40_lifecycle_analysis_trace_20260712 groups by 223B9E0 entry cycle, not by reusable item pointer, and proves request binding, selected filter, QImage pointer match, full upload, and 22525B0 placement for all 49 cycles. ")
                .append("It also proves the 223A240 ctor-entry rect matches the later 22525B0 item+0x04 geo rect in all 49 cycles; 226A780/2251640 are 322 inner publishes, with one full-upload cycle lacking a same-cycle 2251640 key. ")
                .append("The same analyzer now closes the producer-input skeleton: every cycle reaches 2242AD0 after-pop and fill-gate once, AFCBC0 runs passes 1/2/3 with arg4=1, 1655280 runs layer passes 0/1/2, and AFCBC0 shares the QPainter argument with the layer pass in all 49 cycles. ")
                .append("The same fresh trace closes the pre-convert item+40 QImage byte side for captured pairs: item40 QImageData+0x24, not +0x20, is the pixel buffer; qipre_*.raw dumps are real files in 48/49 cycles, and CRC+size, bits pointer, and shape match the matched full GL upload in those cycles. ")
                .append("pc-item40-live-pixel-source-state is the diagnostic contract for the active 223B9E0/list84 item+40 surface. ")
                .append("The placement half is closed by item40_lifecycle_analysis_trace_20260712: every captured 223A240 ctor-entry stack_2..stack_5 request rect matches the later 22525B0 item+0x04 geo rect, and every cycle has the pre-223B9E0 render producer shape 2242AD0 after-pop/fill-gate, AFCBC0 passes 1/2/3, and 1655280 layer passes 0/1/2. ")
                .append("The pixel half is still unbound: Android needs a live PC-equivalent producer for that rendered item+40 QImage bytes in GL_BGRA/GL_UNSIGNED_SHORT_4_4_4_4_REV form before PcSelectedImagePatch.fromPcItem40Bgra4444Rev may be called. ")
                .append("The producer-input half is also closed: the same analysis proves stable item flags b92/b93/b120=1 and b95/b100/b110=0, QImage format 15, list84 sizes, AFCBC0 pass order 1/2/3 with arg4=1, layer-manager passes 0/1/2, and a shared QPainter argument between AFCBC0 and 1655280 in 49/49 cycles. ")
                .append("The pre-convert pixel side is now closed by opt-in PC traces: the script reads pixels from QImageData+0x24, not +0x20, before 1942AC0 conversion. ")
                .append("The fresh full render spine trace pc_full_render_spine_20260712_174200 stores qipre_*.raw pre-convert item+40 files and proves CRC+size equality, QImageData+0x24 bits pointer match, and width/height/format match against the matched full GL upload in 48/49 grouped cycles. ")
                .append("Captured PC raw/PNG files are evidence only; a solid background, the disabled ChartView offscreen target, or a generic Render2DChartFrame cannot be treated as a selectedBaseOutputFrame pixel source")
                .append(". ")
                .append("226AC30/226AF20 remains for later 2244290 branch95/branch100 result-record items; ")
                .append(ChartUtils.describeBillboardState()).append("; ")
                .append(ChartUtils.describeBatchState());

        // Opens with "; " because the preceding chain ends with the batch-state text and has no
        // separator. Everything else here is literal. The chain closes with a standalone "; ", so
        // the payload-record section on the next statement begins directly with its key.
        builder.append("; ")
                .append("pc-tile-group-request-state records the current direct PC 223A240 request-to-item field mapping from mfdapp_tile_request_queue_direct_current_20260710 and mfdapp_tile_request_builder_223aed0_20260710. ")
                .append("The fresh mfdapp_request_tree_node_constructors_2238250_2238760_20260710 dump narrows 2238250/2238760 to std::map-style node insertion, so they must not be treated as request flag producers. ")
                .append("Fresh runtime capture pc_tile_current_image_path_launch_request_fields_20260710.tsv closes the active visible ANY009 request values: flags 0x81 produce item+93=1, item+120=1, item+95=0, item+100=0, item+110=0, and 2242AD0 therefore fills item+40 with RGB(184,176,56) before Render2D/layer passes while the 2244290 result-map branches are inactive for those captured items. ")
                .append("Fresh runtime capture pc_tile_list84_entries_20260710.tsv closes the active 223B9E0 publication shape: item+84/list84 has 1, 2, or 8 shared-pair entries; 223B9E0 uses 2237730 for the publish key, 226A780 to wrap item+40 QImage content, 2251550/22512A0 for the first mode4 store, and 2251640/22515D0 for the processed item+40 publication. ")
                .append("Fresh attach-delay runtime capture pc_tile_item40_texture_upload_runtime_attach_delay_20260710_10.tsv also proves the captured active item+40 uploads have item+109=0, so item+56/pass2 must not be drawn as a separate visible Android target unless a later runtime proves the PC item+56-to-item+40 composite active. ")
                .append("Fresh pixel dump capture pc_item40_pixel_dump_capture_20260710_11.tsv proves the published item+40 texture is a real GL upload surface (format 32993/type 33637), and the consumer trace now joins all seven active full uploads to request items; the lifecycle trace closes placement through the 223A240 request rect, but until live production bytes are bound, category8/DST_OUT cannot legally be treated as cutting the final PC destination. ")
                .append("pc-item40-live-pixel-source-state is the diagnostic contract for the active 223B9E0/list84 item+40 surface. ")
                .append("The placement half is closed by item40_lifecycle_analysis_trace_20260712: every captured 223A240 ctor-entry stack_2..stack_5 request rect matches the later 22525B0 item+0x04 geo rect, and every cycle has the pre-223B9E0 render producer shape 2242AD0 after-pop/fill-gate, AFCBC0 passes 1/2/3, and 1655280 layer passes 0/1/2. ")
                .append("The pixel half is still unbound: Android needs a live PC-equivalent producer for that rendered item+40 QImage bytes in GL_BGRA/GL_UNSIGNED_SHORT_4_4_4_4_REV form before PcSelectedImagePatch.fromPcItem40Bgra4444Rev may be called. ")
                .append("The producer-input half is also closed: the same analysis proves stable item flags b92/b93/b120=1 and b95/b100/b110=0, QImage format 15, list84 sizes, AFCBC0 pass order 1/2/3 with arg4=1, layer-manager passes 0/1/2, and a shared QPainter argument between AFCBC0 and 1655280 in 49/49 cycles. ")
                .append("The pre-convert pixel side is now closed by opt-in PC traces: the script reads pixels from QImageData+0x24, not +0x20, before 1942AC0 conversion. ")
                .append("The fresh full render spine trace pc_full_render_spine_20260712_174200 stores qipre_*.raw pre-convert item+40 files and proves CRC+size equality, QImageData+0x24 bits pointer match, and width/height/format match against the matched full GL upload in 48/49 grouped cycles. ")
                .append("Captured PC raw/PNG files are evidence only; a solid background, the disabled ChartView offscreen target, or a generic Render2DChartFrame cannot be treated as a selectedBaseOutputFrame pixel source")
                .append(". ")
                .append("The visible renderer does not draw the item+40 background as a substitute and must not publish selected/base pixels until the current list84/item+40 pixel binding and any later active result-record branches are bound.")
                .append("; ");
        // The constants print as 12 to "c", 0 to "0", 4 to "4", 8 to "8", 96 to "60" and 104 to
        // "68". The output therefore reads "record size 0xc", "payload pointer +0x0", "opacity
        // float +0x8" and "item+0x60 or item+0x68". Passing 0 yields a single "0", not "00". The
        // section ends with a period, so a separate separator has to follow it.
        builder.append("android-tile-payload-record mirrors current sub_2245A70/sub_2245890: record size 0x")
                .append(Integer.toHexString(12))
                .append(", payload pointer +0x")
                .append(Integer.toHexString(0))
                .append(", copied ref/shared pointer +0x")
                .append(Integer.toHexString(4))
                .append(", opacity float +0x")
                .append(Integer.toHexString(8))
                .append(". In current sub_2244290 the float comes from item+0x")
                .append(Integer.toHexString(96))
                .append(" or item+0x")
                .append(Integer.toHexString(104))
                .append(" and drives QPainter::setOpacity before drawImage.");
        // A standalone separator is needed because the section above ends with "." and no "; ".
        // The same pattern repeats before the payload-source, result-map, selected-image-map and
        // billboard-map sections. If a separator were deleted, two sections would run together
        // with no boundary.
        builder.append("; ");

        // The offsets print as 0 to "0", 4 to "4", 12 to "c", 8 to "8", 24 to "18" and 36 to "24".
        // For example, the metadata gate appears as "metadata+0x18" and the width/height word as
        // "metadata+0x24". All other text in the section is literal. It ends with a period, which
        // is why a standalone "; " follows.
        builder.append("pc-tile-payload-image-object mirrors sub_A7DAE0/sub_B1B620/sub_B1BA10/sub_B1BA30 before sub_226AC30 decode: ")
                .append("fresh mfdapp_result_record_payload_object_bridge_20260710 proves record[0] is tImageryData, sub_A7DAE0 returns tImageryData+4, ")
                .append("and FFBA60 stores the tChartImageryData shared pair at tImageryData+4/+8; ")
                .append("B1B620 uses object+0x")
                .append(Integer.toHexString(0))
                .append("/+0x")
                .append(Integer.toHexString(4))
                .append(" as the data-source offset/length request and object+0x")
                .append(Integer.toHexString(12))
                .append(" as the source/metadata branch, ")
                .append("sub_B1B620 lazily fills raw image cache pointer +0x")
                .append(Integer.toHexString(8))
                .append(", using qUncompress when metadata+0x")
                .append(Integer.toHexString(24))
                .append(" equals 1; sub_BFB600/BFB610 expose metadata kind/level and the current payload metadata gate accepts only kind 0/1 with level 1; ")
                .append("sub_B1BA10 reads high-word width and sub_B1BA30 reads low-word height from metadata+0x")
                .append(Integer.toHexString(36))
                .append(". fromRasterFeatureSourceCacheRecord binds only the confirmed type6 metadata/source slice; ")
                .append("current FCD800/FFB410 proves B1B620 source offset is the cell featurePayloadBaseOffset (record absolute minus payloadRelativeOffset), while source length is featureInfo+8. ")
                .append("It also carries 227CF50 raster header strings as diagnostics only: the current FEF100/FFB9F0 dump proves the result-map key goes through the atlas/source pair written to entry +0x8/+0xC and then source QString +0x34, ")
                .append("not direct tRasterFeature body +0x34. ")
                .append("The port still needs the real selected/base/current item binding before feeding raw bytes into PcTilePayloadImageDecoder.");
        // This separator ends the payload-image-object section. It is appended on its own because
        // that section's last literal closes with "PcTilePayloadImageDecoder." and no separator.
        builder.append("; ");

        // The small constants print as 0 to "0", 4 to "4", 12 to "c", 8 to "8", 36 to "24", 40 to
        // "28", 44 to "2c", 16 to "10", 72 to "48" and 64 to "40". The large decimal literals are
        // also printed as lowercase hex directly after "sub_" with no prefix. Editing one of them
        // therefore means supplying the decimal value of the label that should appear, not the
        // printed text.
        builder.append("pc-tile-payload-source-read models the strict sub_B1B620 source-read result before selected/base pixels can be decoded: ")
                .append("object+0x")
                .append(Integer.toHexString(0))
                .append("/+0x")
                .append(Integer.toHexString(4))
                .append(" form the data-source request; object+0x")
                .append(Integer.toHexString(12))
                .append(" leads through source store +0x")
                .append(Integer.toHexString(8))
                .append(" to source pointer/ref/mutex +0x")
                .append(Integer.toHexString(36))
                .append("/+0x")
                .append(Integer.toHexString(40))
                .append("/+0x")
                .append(Integer.toHexString(44))
                .append(" and the narrow current sub_")
                .append(Integer.toHexString(30614672))
                .append(" call inside current sub_")
                .append(Integer.toHexString(6010400))
                .append(". This is not the rejected general BF9A60/2372490 CHART feature-byte path; ")
                .append("it only validates the payload-image B1B620 byte result. ")
                .append("Current sub_")
                .append(Integer.toHexString(30614672))
                .append(" reads into request QByteArray +0x")
                .append(Integer.toHexString(4))
                .append(" using request offset +0x")
                .append(Integer.toHexString(12))
                .append(" and request length +0x")
                .append(Integer.toHexString(16))
                .append(". ")
                .append("The file-backed source context is current sub_")
                .append(Integer.toHexString(30595056))
                .append(" plus seek/read slots sub_")
                .append(Integer.toHexString(30591344))
                .append("/sub_")
                .append(Integer.toHexString(30590208))
                .append("; read is QIODevice::read with exact byte-count enforcement. ")
                .append("After that source-read fills the request bytes, current sub_")
                .append(Integer.toHexString(30594912))
                .append("(...,1) binds them as a raster-feature memory stream; ")
                .append("context +0x")
                .append(Integer.toHexString(72))
                .append(" is sub_")
                .append(Integer.toHexString(30591120))
                .append(" and context +0x")
                .append(Integer.toHexString(64))
                .append(" is sub_")
                .append(Integer.toHexString(30589968))
                .append(" memcpy from QByteArray+cursor.");
        // This separator closes the payload-source-read section, whose final literal ends with a
        // period. The large result-map chain appended next writes its own separators internally
        // and ends with "; ", which is why no standalone separator appears between it and the
        // updater-container section.
        builder.append("; ");

        // This chain consists only of literals and performs no computation, so its cost is a
        // sequence of appends into the growing builder. Section boundaries inside it are marked
        // only by the "; " or ". " at the end of each literal. Its final literal ends with "; ",
        // which lets the container section that follows start directly with its key.
        builder.append("pc-tile-imagery-result-map-state records the recovered FCD800/FDF3F0/FDF2E0/FDF1C0 writer path and FDEC60/FC7700 QMap value semantics. ")
                .append("Result-map values are shared pairs, not pixels or colors: FCD800 creates tChartImageryData from a QIODevice/end value plus the FF2BF0 tChartRasterFeat shared pair, wraps it in tImageryData, sets opacity, ")
                .append("builds a key with FFB9F0 through the FEF100 entry source pair (tChartImageryData+0x0C -> entry/source+0x8 -> source QString +0x34), and stores the shared pair. ")
                .append("The current PC reader side is now closed by mfdapp_2244290_result_publication_20260710: 2241B90/FE0570 read the branch100 result map at this+31, ")
                .append("2241830/FE03F0 read the branch95 result map at this+32, 2245890/2245A70 append 0x0C records containing object/ref/opacity, ")
                .append("and 2244290 draws those records through 226AC30/226AF20 with QPainter opacity. ")
                .append("Fresh mfdapp_result_record_payload_object_bridge_20260710 closes the tImageryData payload-pair step: 2245A70 stores tImageryData at record[0], 226AC30 calls 99DAE0/A7DAE0 on it, 99DAE0 returns this+4, ")
                .append("and FFBA60 stores the tChartImageryData shared pair at tImageryData+4/+8 for B1B620. ")
                .append("The fresh active ANY009 runtime capture closes the request values for the visible frame and shows item+95=0 and item+100=0, so this 2244290 result-map reader path was not active in that capture; ")
                .append("it remains available for later items only after real 2245890/2245A70 records are bound. ")
                .append("The active current publication instead goes through 223B9E0 list84/item+40, as proven by pc_tile_list84_entries_20260710.tsv: list84 shared pairs feed 2237730 keys, 226A780 wraps item+40 QImage content, and 2251550/22512A0 plus 2251640/22515D0 publish it. ")
                .append("pc-tile-group-request-state records the current direct PC 223A240 request-to-item field mapping from mfdapp_tile_request_queue_direct_current_20260710 and mfdapp_tile_request_builder_223aed0_20260710. ")
                .append("The fresh mfdapp_request_tree_node_constructors_2238250_2238760_20260710 dump narrows 2238250/2238760 to std::map-style node insertion, so they must not be treated as request flag producers. ")
                .append("Fresh runtime capture pc_tile_current_image_path_launch_request_fields_20260710.tsv closes the active visible ANY009 request values: flags 0x81 produce item+93=1, item+120=1, item+95=0, item+100=0, item+110=0, and 2242AD0 therefore fills item+40 with RGB(184,176,56) before Render2D/layer passes while the 2244290 result-map branches are inactive for those captured items. ")
                .append("Fresh runtime capture pc_tile_list84_entries_20260710.tsv closes the active 223B9E0 publication shape: item+84/list84 has 1, 2, or 8 shared-pair entries; 223B9E0 uses 2237730 for the publish key, 226A780 to wrap item+40 QImage content, 2251550/22512A0 for the first mode4 store, and 2251640/22515D0 for the processed item+40 publication. ")
                .append("Fresh attach-delay runtime capture pc_tile_item40_texture_upload_runtime_attach_delay_20260710_10.tsv also proves the captured active item+40 uploads have item+109=0, so item+56/pass2 must not be drawn as a separate visible Android target unless a later runtime proves the PC item+56-to-item+40 composite active. ")
                .append("Fresh pixel dump capture pc_item40_pixel_dump_capture_20260710_11.tsv proves the published item+40 texture is a real GL upload surface (format 32993/type 33637), and the consumer trace now joins all seven active full uploads to request items; the lifecycle trace closes placement through the 223A240 request rect, but until live production bytes are bound, category8/DST_OUT cannot legally be treated as cutting the final PC destination. ")
                .append("pc-item40-live-pixel-source-state is the diagnostic contract for the active 223B9E0/list84 item+40 surface. ")
                .append("The placement half is closed by item40_lifecycle_analysis_trace_20260712: every captured 223A240 ctor-entry stack_2..stack_5 request rect matches the later 22525B0 item+0x04 geo rect, and every cycle has the pre-223B9E0 render producer shape 2242AD0 after-pop/fill-gate, AFCBC0 passes 1/2/3, and 1655280 layer passes 0/1/2. ")
                .append("The pixel half is still unbound: Android needs a live PC-equivalent producer for that rendered item+40 QImage bytes in GL_BGRA/GL_UNSIGNED_SHORT_4_4_4_4_REV form before PcSelectedImagePatch.fromPcItem40Bgra4444Rev may be called. ")
                .append("The producer-input half is also closed: the same analysis proves stable item flags b92/b93/b120=1 and b95/b100/b110=0, QImage format 15, list84 sizes, AFCBC0 pass order 1/2/3 with arg4=1, layer-manager passes 0/1/2, and a shared QPainter argument between AFCBC0 and 1655280 in 49/49 cycles. ")
                .append("The pre-convert pixel side is now closed by opt-in PC traces: the script reads pixels from QImageData+0x24, not +0x20, before 1942AC0 conversion. ")
                .append("The fresh full render spine trace pc_full_render_spine_20260712_174200 stores qipre_*.raw pre-convert item+40 files and proves CRC+size equality, QImageData+0x24 bits pointer match, and width/height/format match against the matched full GL upload in 48/49 grouped cycles. ")
                .append("Captured PC raw/PNG files are evidence only; a solid background, the disabled ChartView offscreen target, or a generic Render2DChartFrame cannot be treated as a selectedBaseOutputFrame pixel source")
                .append(". ")
                .append("The visible renderer does not draw the item+40 background as a substitute and must not publish selected/base pixels until the current list84/item+40 pixel binding and any later active result-record branches are bound. ")
                .append("pc-tile-result-map-provider-key-state records the closed PC key chain for current selected/base imagery result maps: 2244290 copies provider+120 through FC39E0 for reads; FD6C80 calls FCC980 with provider+8, the source list, and provider+120; FCC980/FCD240 pass that same QString into FCD800; FE0570 and FE03F0 normalize the lookup key through FC3960 before reading the branch100/branch95 QMaps. ")
                .append("Fresh mfdapp_provider_plus120_key_origin_20260710 also shows FD6B20 starts FD6CA0 with an empty root QString, FD6CA0 recursively filters the provider tree against provider+120 and builds child keys with '.', FCC6D0 returns shared pairs from the normalized-key map, FC3C30 is the compare/flag gate, FD6C30 clears through FCC610->FE8040 using provider+120, and FD6C40 only marks provider byte +116 dirty. ")
                .append("Fresh mfdapp_provider_nested_object_origin_20260710 and mfdapp_mapclient_ctor_provider_key_20260710 close the constructor side: FBE820 allocates the refcounted tChartMapClient, creates QString 'Chart', and calls FD4200; FD4200 assigns that argument into tChartMapClient+0x78; 2986960 stores the shared pair at tChartSearchThread+0x1C and copies/normalizes +0x78 for provider state. ")
                .append("FC7E40/FF01A0 is explicitly a different nested +0x7C/+0x80 pair, not the provider-key writer. ")
                .append("The current context side is closed too: tTileGenerator construction stores the FBE820 tChartMapClient shared pair at byte +0x28/+0x2C, 2244D30 passes that tTileGenerator this into 2242AD0, and 2242AD0 calls 2244290 with the same this before 2244290 reads this+0x28 and provider+0x78. ")
                .append("This still does not publish pixels on Android. ")
                .append("pc-tile-provider-result-map-index keeps the PC provider result-map key separate from Android viewport/source-cache memoization keys. ")
                .append("The PC side is closed as provider+120 QString 'Chart' from tChartMapClient+0x78 reached through tTileGenerator+0x28 before 2241B90/2241830. ")
                .append("Android now can log a provider-key index over source-cache raster candidates, but it still does not materialize PC 2245890/2245A70 0x0C result records or publish pixels. ")
                .append("Do not replace the viewport/scale memoization cacheKey or the CHART source label with this PC key. ")
                .append("pc-tile-payload-crop-destination records the recovered 226AF20 and 226AC30 selected/base image rectangle semantics from mfdapp_226af20_rect_helpers_20260710 and mfdapp_rect_state_low_helpers_20260710. ")
                .append("PC passes 226AF20 source rect state plus source QSize, destination rect state plus window QSize, and receives source/destination QRects. ")
                .append("226AC30 applies the source crop with QImage::copy and optional QImage::scaled before returning the prepared QImage. ")
                .append("The outer 2244290 drawImage then uses only the destination x/y and full prepared image source arguments 0,0,-1,-1 with the record opacity. ")
                .append("Rect-state helpers are now classified as min/max integer rectangles with explicit intersection/normalization before the QSize conversion. ")
                .append("Android therefore must publish an already PC-cropped/scaled current image patch, not invent a new source crop at ChartView. ")
                .append("pc-tile-feature-info-raster-bridge records the verified FCD800 stack layout from mfdapp_ffb410_stack_and_featureinfo. ")
                .append("PC FFB410 receives arg_0=end offset, arg_4=featureInfo+8, arg_8/arg_C=the FF2BF0 shared tChartRasterFeat pair. ")
                .append("The type-6 check is on arg_8, so Android must not treat featureInfo+8 as the raster-feature object. ")
                .append("FECCB0 is now closed as a deep copy path: it builds a refcounted tChartFeatureDefinition and FED8C0/276DFD0 copy the Chart::tFeatureDefinition body before FFB410 checks body+0. ")
                .append("The FCD800 owner object is now closed as tChartDataset: FC53F0 stores the FED2E0-built dataset at owner+8. ")
                .append("The FF2BF0 table loader is also closed: FF4490 calls FEF100 with a5==0 to fill dataset+0x58 from dataset+0x20, and FF2BF0 indexes that table. Keep this table separate from tChartSecondaryDataCacheRaster+0x58 raster bytes. ")
                .append("The FF4490/FEF100 input side is now closed too: FF0AF0 enumerates accepted top-level *.chart/*.lcm absolute paths, FF2D10 stores tChartMapSrvrAtlas shared pairs in dataset+0x20, and 1013430 opens atlas+0x24/+0x28 through 27730D0 as the primary source while atlas+0x18/+0x1C is opened through 27733E0 as the secondary source consumed by FEF100. FEF100 also writes the atlas/source pair into entry+0x8/+0xC; the current FFB9F0 dump proves the result key is tChartImageryData+0x0C -> entry/source+0x8 -> source QString +0x34, not a direct tRasterFeature header. The FFB410/B1B620 source-store bridge is closed by mfdapp_fef100_ffb410_publication_bridge_20260710: FFB410 stores the type6 shared pair at this+0x0C/+0x10, and B1B620 reaches the type6 body+8 source-store whose +0x24/+0x28/+0x2C are the primary atlas source. ")
                .append("The remaining implementation work is to bind featureInfo+8 offset/length semantics to the B1B620 read request and then tie the decoded image through 226AC30/226AF20 into the active selected/base publication path. ")
                .append("pc-item40-live-pixel-source-state is the diagnostic contract for the active 223B9E0/list84 item+40 surface. ")
                .append("The placement half is closed by item40_lifecycle_analysis_trace_20260712: every captured 223A240 ctor-entry stack_2..stack_5 request rect matches the later 22525B0 item+0x04 geo rect, and every cycle has the pre-223B9E0 render producer shape 2242AD0 after-pop/fill-gate, AFCBC0 passes 1/2/3, and 1655280 layer passes 0/1/2. ")
                .append("The pixel half is still unbound: Android needs a live PC-equivalent producer for that rendered item+40 QImage bytes in GL_BGRA/GL_UNSIGNED_SHORT_4_4_4_4_REV form before PcSelectedImagePatch.fromPcItem40Bgra4444Rev may be called. ")
                .append("The producer-input half is also closed: the same analysis proves stable item flags b92/b93/b120=1 and b95/b100/b110=0, QImage format 15, list84 sizes, AFCBC0 pass order 1/2/3 with arg4=1, layer-manager passes 0/1/2, and a shared QPainter argument between AFCBC0 and 1655280 in 49/49 cycles. ")
                .append("The pre-convert pixel side is now closed by opt-in PC traces: the script reads pixels from QImageData+0x24, not +0x20, before 1942AC0 conversion. ")
                .append("The fresh full render spine trace pc_full_render_spine_20260712_174200 stores qipre_*.raw pre-convert item+40 files and proves CRC+size equality, QImageData+0x24 bits pointer match, and width/height/format match against the matched full GL upload in 48/49 grouped cycles. ")
                .append("Captured PC raw/PNG files are evidence only; a solid background, the disabled ChartView offscreen target, or a generic Render2DChartFrame cannot be treated as a selectedBaseOutputFrame pixel source")
                .append(" ")
                .append("Android still cannot publish selected/base pixels until a live PC-equivalent producer supplies the active 223B9E0/list84 item+40 BGRA4444 pixels to selectedBaseOutputFrame. ")
                .append("The placement half of that binding is closed by the 223A240 request rect -> 22525B0 item+0x04 match; for later 2244290-active items the closed provider+120 Android key/index diagnostic still must be fed by current 2245890/2245A70 0x0C result records, featureInfo+8 read semantics, B1B620 source bytes, and a current Java selectedBaseOutputFrame record binding.")
                .append("; ")
                .append("pc-tile-payload-crop-destination records the recovered 226AF20 and 226AC30 selected/base image rectangle semantics from mfdapp_226af20_rect_helpers_20260710 and mfdapp_rect_state_low_helpers_20260710. ")
                .append("PC passes 226AF20 source rect state plus source QSize, destination rect state plus window QSize, and receives source/destination QRects. ")
                .append("226AC30 applies the source crop with QImage::copy and optional QImage::scaled before returning the prepared QImage. ")
                .append("The outer 2244290 drawImage then uses only the destination x/y and full prepared image source arguments 0,0,-1,-1 with the record opacity. ")
                .append("Rect-state helpers are now classified as min/max integer rectangles with explicit intersection/normalization before the QSize conversion. ")
                .append("Android therefore must publish an already PC-cropped/scaled current image patch, not invent a new source crop at ChartView.")
                .append("; ")
                .append("pc-tile-payload-decode-probe is diagnostic-only for the current selected/base image path. ")
                .append("It records the strict PC chain 2244290 -> 2241B90/2241830 -> 2245890 -> A7DAE0 -> B1B620 -> 226AC30 -> 226AF20. ")
                .append("The producer record source is now closed on the PC side by mfdapp_2244290_result_publication_20260710 and narrowed by ")
                .append("pc-tile-group-request-state records the current direct PC 223A240 request-to-item field mapping from mfdapp_tile_request_queue_direct_current_20260710 and mfdapp_tile_request_builder_223aed0_20260710. ")
                .append("The fresh mfdapp_request_tree_node_constructors_2238250_2238760_20260710 dump narrows 2238250/2238760 to std::map-style node insertion, so they must not be treated as request flag producers. ")
                .append("Fresh runtime capture pc_tile_current_image_path_launch_request_fields_20260710.tsv closes the active visible ANY009 request values: flags 0x81 produce item+93=1, item+120=1, item+95=0, item+100=0, item+110=0, and 2242AD0 therefore fills item+40 with RGB(184,176,56) before Render2D/layer passes while the 2244290 result-map branches are inactive for those captured items. ")
                .append("Fresh runtime capture pc_tile_list84_entries_20260710.tsv closes the active 223B9E0 publication shape: item+84/list84 has 1, 2, or 8 shared-pair entries; 223B9E0 uses 2237730 for the publish key, 226A780 to wrap item+40 QImage content, 2251550/22512A0 for the first mode4 store, and 2251640/22515D0 for the processed item+40 publication. ")
                .append("Fresh attach-delay runtime capture pc_tile_item40_texture_upload_runtime_attach_delay_20260710_10.tsv also proves the captured active item+40 uploads have item+109=0, so item+56/pass2 must not be drawn as a separate visible Android target unless a later runtime proves the PC item+56-to-item+40 composite active. ")
                .append("Fresh pixel dump capture pc_item40_pixel_dump_capture_20260710_11.tsv proves the published item+40 texture is a real GL upload surface (format 32993/type 33637), and the consumer trace now joins all seven active full uploads to request items; the lifecycle trace closes placement through the 223A240 request rect, but until live production bytes are bound, category8/DST_OUT cannot legally be treated as cutting the final PC destination. ")
                .append("pc-item40-live-pixel-source-state is the diagnostic contract for the active 223B9E0/list84 item+40 surface. ")
                .append("The placement half is closed by item40_lifecycle_analysis_trace_20260712: every captured 223A240 ctor-entry stack_2..stack_5 request rect matches the later 22525B0 item+0x04 geo rect, and every cycle has the pre-223B9E0 render producer shape 2242AD0 after-pop/fill-gate, AFCBC0 passes 1/2/3, and 1655280 layer passes 0/1/2. ")
                .append("The pixel half is still unbound: Android needs a live PC-equivalent producer for that rendered item+40 QImage bytes in GL_BGRA/GL_UNSIGNED_SHORT_4_4_4_4_REV form before PcSelectedImagePatch.fromPcItem40Bgra4444Rev may be called. ")
                .append("The producer-input half is also closed: the same analysis proves stable item flags b92/b93/b120=1 and b95/b100/b110=0, QImage format 15, list84 sizes, AFCBC0 pass order 1/2/3 with arg4=1, layer-manager passes 0/1/2, and a shared QPainter argument between AFCBC0 and 1655280 in 49/49 cycles. ")
                .append("The pre-convert pixel side is now closed by opt-in PC traces: the script reads pixels from QImageData+0x24, not +0x20, before 1942AC0 conversion. ")
                .append("The fresh full render spine trace pc_full_render_spine_20260712_174200 stores qipre_*.raw pre-convert item+40 files and proves CRC+size equality, QImageData+0x24 bits pointer match, and width/height/format match against the matched full GL upload in 48/49 grouped cycles. ")
                .append("Captured PC raw/PNG files are evidence only; a solid background, the disabled ChartView offscreen target, or a generic Render2DChartFrame cannot be treated as a selectedBaseOutputFrame pixel source")
                .append(". ")
                .append("The visible renderer does not draw the item+40 background as a substitute and must not publish selected/base pixels until the current list84/item+40 pixel binding and any later active result-record branches are bound. ")
                .append("pc-tile-imagery-result-map-state records the recovered FCD800/FDF3F0/FDF2E0/FDF1C0 writer path and FDEC60/FC7700 QMap value semantics. ")
                .append("Result-map values are shared pairs, not pixels or colors: FCD800 creates tChartImageryData from a QIODevice/end value plus the FF2BF0 tChartRasterFeat shared pair, wraps it in tImageryData, sets opacity, ")
                .append("builds a key with FFB9F0 through the FEF100 entry source pair (tChartImageryData+0x0C -> entry/source+0x8 -> source QString +0x34), and stores the shared pair. ")
                .append("The current PC reader side is now closed by mfdapp_2244290_result_publication_20260710: 2241B90/FE0570 read the branch100 result map at this+31, ")
                .append("2241830/FE03F0 read the branch95 result map at this+32, 2245890/2245A70 append 0x0C records containing object/ref/opacity, ")
                .append("and 2244290 draws those records through 226AC30/226AF20 with QPainter opacity. ")
                .append("Fresh mfdapp_result_record_payload_object_bridge_20260710 closes the tImageryData payload-pair step: 2245A70 stores tImageryData at record[0], 226AC30 calls 99DAE0/A7DAE0 on it, 99DAE0 returns this+4, ")
                .append("and FFBA60 stores the tChartImageryData shared pair at tImageryData+4/+8 for B1B620. ")
                .append("The fresh active ANY009 runtime capture closes the request values for the visible frame and shows item+95=0 and item+100=0, so this 2244290 result-map reader path was not active in that capture; ")
                .append("it remains available for later items only after real 2245890/2245A70 records are bound. ")
                .append("The active current publication instead goes through 223B9E0 list84/item+40, as proven by pc_tile_list84_entries_20260710.tsv: list84 shared pairs feed 2237730 keys, 226A780 wraps item+40 QImage content, and 2251550/22512A0 plus 2251640/22515D0 publish it. ")
                .append("pc-tile-group-request-state records the current direct PC 223A240 request-to-item field mapping from mfdapp_tile_request_queue_direct_current_20260710 and mfdapp_tile_request_builder_223aed0_20260710. ")
                .append("The fresh mfdapp_request_tree_node_constructors_2238250_2238760_20260710 dump narrows 2238250/2238760 to std::map-style node insertion, so they must not be treated as request flag producers. ")
                .append("Fresh runtime capture pc_tile_current_image_path_launch_request_fields_20260710.tsv closes the active visible ANY009 request values: flags 0x81 produce item+93=1, item+120=1, item+95=0, item+100=0, item+110=0, and 2242AD0 therefore fills item+40 with RGB(184,176,56) before Render2D/layer passes while the 2244290 result-map branches are inactive for those captured items. ")
                .append("Fresh runtime capture pc_tile_list84_entries_20260710.tsv closes the active 223B9E0 publication shape: item+84/list84 has 1, 2, or 8 shared-pair entries; 223B9E0 uses 2237730 for the publish key, 226A780 to wrap item+40 QImage content, 2251550/22512A0 for the first mode4 store, and 2251640/22515D0 for the processed item+40 publication. ")
                .append("Fresh attach-delay runtime capture pc_tile_item40_texture_upload_runtime_attach_delay_20260710_10.tsv also proves the captured active item+40 uploads have item+109=0, so item+56/pass2 must not be drawn as a separate visible Android target unless a later runtime proves the PC item+56-to-item+40 composite active. ")
                .append("Fresh pixel dump capture pc_item40_pixel_dump_capture_20260710_11.tsv proves the published item+40 texture is a real GL upload surface (format 32993/type 33637), and the consumer trace now joins all seven active full uploads to request items; the lifecycle trace closes placement through the 223A240 request rect, but until live production bytes are bound, category8/DST_OUT cannot legally be treated as cutting the final PC destination. ")
                .append("pc-item40-live-pixel-source-state is the diagnostic contract for the active 223B9E0/list84 item+40 surface. ")
                .append("The placement half is closed by item40_lifecycle_analysis_trace_20260712: every captured 223A240 ctor-entry stack_2..stack_5 request rect matches the later 22525B0 item+0x04 geo rect, and every cycle has the pre-223B9E0 render producer shape 2242AD0 after-pop/fill-gate, AFCBC0 passes 1/2/3, and 1655280 layer passes 0/1/2. ")
                .append("The pixel half is still unbound: Android needs a live PC-equivalent producer for that rendered item+40 QImage bytes in GL_BGRA/GL_UNSIGNED_SHORT_4_4_4_4_REV form before PcSelectedImagePatch.fromPcItem40Bgra4444Rev may be called. ")
                .append("The producer-input half is also closed: the same analysis proves stable item flags b92/b93/b120=1 and b95/b100/b110=0, QImage format 15, list84 sizes, AFCBC0 pass order 1/2/3 with arg4=1, layer-manager passes 0/1/2, and a shared QPainter argument between AFCBC0 and 1655280 in 49/49 cycles. ")
                .append("The pre-convert pixel side is now closed by opt-in PC traces: the script reads pixels from QImageData+0x24, not +0x20, before 1942AC0 conversion. ")
                .append("The fresh full render spine trace pc_full_render_spine_20260712_174200 stores qipre_*.raw pre-convert item+40 files and proves CRC+size equality, QImageData+0x24 bits pointer match, and width/height/format match against the matched full GL upload in 48/49 grouped cycles. ")
                .append("Captured PC raw/PNG files are evidence only; a solid background, the disabled ChartView offscreen target, or a generic Render2DChartFrame cannot be treated as a selectedBaseOutputFrame pixel source")
                .append(". ")
                .append("The visible renderer does not draw the item+40 background as a substitute and must not publish selected/base pixels until the current list84/item+40 pixel binding and any later active result-record branches are bound. ")
                .append("pc-tile-result-map-provider-key-state records the closed PC key chain for current selected/base imagery result maps: 2244290 copies provider+120 through FC39E0 for reads; FD6C80 calls FCC980 with provider+8, the source list, and provider+120; FCC980/FCD240 pass that same QString into FCD800; FE0570 and FE03F0 normalize the lookup key through FC3960 before reading the branch100/branch95 QMaps. ")
                .append("Fresh mfdapp_provider_plus120_key_origin_20260710 also shows FD6B20 starts FD6CA0 with an empty root QString, FD6CA0 recursively filters the provider tree against provider+120 and builds child keys with '.', FCC6D0 returns shared pairs from the normalized-key map, FC3C30 is the compare/flag gate, FD6C30 clears through FCC610->FE8040 using provider+120, and FD6C40 only marks provider byte +116 dirty. ")
                .append("Fresh mfdapp_provider_nested_object_origin_20260710 and mfdapp_mapclient_ctor_provider_key_20260710 close the constructor side: FBE820 allocates the refcounted tChartMapClient, creates QString 'Chart', and calls FD4200; FD4200 assigns that argument into tChartMapClient+0x78; 2986960 stores the shared pair at tChartSearchThread+0x1C and copies/normalizes +0x78 for provider state. ")
                .append("FC7E40/FF01A0 is explicitly a different nested +0x7C/+0x80 pair, not the provider-key writer. ")
                .append("The current context side is closed too: tTileGenerator construction stores the FBE820 tChartMapClient shared pair at byte +0x28/+0x2C, 2244D30 passes that tTileGenerator this into 2242AD0, and 2242AD0 calls 2244290 with the same this before 2244290 reads this+0x28 and provider+0x78. ")
                .append("This still does not publish pixels on Android. ")
                .append("pc-tile-provider-result-map-index keeps the PC provider result-map key separate from Android viewport/source-cache memoization keys. ")
                .append("The PC side is closed as provider+120 QString 'Chart' from tChartMapClient+0x78 reached through tTileGenerator+0x28 before 2241B90/2241830. ")
                .append("Android now can log a provider-key index over source-cache raster candidates, but it still does not materialize PC 2245890/2245A70 0x0C result records or publish pixels. ")
                .append("Do not replace the viewport/scale memoization cacheKey or the CHART source label with this PC key. ")
                .append("pc-tile-payload-crop-destination records the recovered 226AF20 and 226AC30 selected/base image rectangle semantics from mfdapp_226af20_rect_helpers_20260710 and mfdapp_rect_state_low_helpers_20260710. ")
                .append("PC passes 226AF20 source rect state plus source QSize, destination rect state plus window QSize, and receives source/destination QRects. ")
                .append("226AC30 applies the source crop with QImage::copy and optional QImage::scaled before returning the prepared QImage. ")
                .append("The outer 2244290 drawImage then uses only the destination x/y and full prepared image source arguments 0,0,-1,-1 with the record opacity. ")
                .append("Rect-state helpers are now classified as min/max integer rectangles with explicit intersection/normalization before the QSize conversion. ")
                .append("Android therefore must publish an already PC-cropped/scaled current image patch, not invent a new source crop at ChartView. ")
                .append("pc-tile-feature-info-raster-bridge records the verified FCD800 stack layout from mfdapp_ffb410_stack_and_featureinfo. ")
                .append("PC FFB410 receives arg_0=end offset, arg_4=featureInfo+8, arg_8/arg_C=the FF2BF0 shared tChartRasterFeat pair. ")
                .append("The type-6 check is on arg_8, so Android must not treat featureInfo+8 as the raster-feature object. ")
                .append("FECCB0 is now closed as a deep copy path: it builds a refcounted tChartFeatureDefinition and FED8C0/276DFD0 copy the Chart::tFeatureDefinition body before FFB410 checks body+0. ")
                .append("The FCD800 owner object is now closed as tChartDataset: FC53F0 stores the FED2E0-built dataset at owner+8. ")
                .append("The FF2BF0 table loader is also closed: FF4490 calls FEF100 with a5==0 to fill dataset+0x58 from dataset+0x20, and FF2BF0 indexes that table. Keep this table separate from tChartSecondaryDataCacheRaster+0x58 raster bytes. ")
                .append("The FF4490/FEF100 input side is now closed too: FF0AF0 enumerates accepted top-level *.chart/*.lcm absolute paths, FF2D10 stores tChartMapSrvrAtlas shared pairs in dataset+0x20, and 1013430 opens atlas+0x24/+0x28 through 27730D0 as the primary source while atlas+0x18/+0x1C is opened through 27733E0 as the secondary source consumed by FEF100. FEF100 also writes the atlas/source pair into entry+0x8/+0xC; the current FFB9F0 dump proves the result key is tChartImageryData+0x0C -> entry/source+0x8 -> source QString +0x34, not a direct tRasterFeature header. The FFB410/B1B620 source-store bridge is closed by mfdapp_fef100_ffb410_publication_bridge_20260710: FFB410 stores the type6 shared pair at this+0x0C/+0x10, and B1B620 reaches the type6 body+8 source-store whose +0x24/+0x28/+0x2C are the primary atlas source. ")
                .append("The remaining implementation work is to bind featureInfo+8 offset/length semantics to the B1B620 read request and then tie the decoded image through 226AC30/226AF20 into the active selected/base publication path. ")
                .append("pc-item40-live-pixel-source-state is the diagnostic contract for the active 223B9E0/list84 item+40 surface. ")
                .append("The placement half is closed by item40_lifecycle_analysis_trace_20260712: every captured 223A240 ctor-entry stack_2..stack_5 request rect matches the later 22525B0 item+0x04 geo rect, and every cycle has the pre-223B9E0 render producer shape 2242AD0 after-pop/fill-gate, AFCBC0 passes 1/2/3, and 1655280 layer passes 0/1/2. ")
                .append("The pixel half is still unbound: Android needs a live PC-equivalent producer for that rendered item+40 QImage bytes in GL_BGRA/GL_UNSIGNED_SHORT_4_4_4_4_REV form before PcSelectedImagePatch.fromPcItem40Bgra4444Rev may be called. ")
                .append("The producer-input half is also closed: the same analysis proves stable item flags b92/b93/b120=1 and b95/b100/b110=0, QImage format 15, list84 sizes, AFCBC0 pass order 1/2/3 with arg4=1, layer-manager passes 0/1/2, and a shared QPainter argument between AFCBC0 and 1655280 in 49/49 cycles. ")
                .append("The pre-convert pixel side is now closed by opt-in PC traces: the script reads pixels from QImageData+0x24, not +0x20, before 1942AC0 conversion. ")
                .append("The fresh full render spine trace pc_full_render_spine_20260712_174200 stores qipre_*.raw pre-convert item+40 files and proves CRC+size equality, QImageData+0x24 bits pointer match, and width/height/format match against the matched full GL upload in 48/49 grouped cycles. ")
                .append("Captured PC raw/PNG files are evidence only; a solid background, the disabled ChartView offscreen target, or a generic Render2DChartFrame cannot be treated as a selectedBaseOutputFrame pixel source")
                .append(" ")
                .append("Android still cannot publish selected/base pixels until a live PC-equivalent producer supplies the active 223B9E0/list84 item+40 BGRA4444 pixels to selectedBaseOutputFrame. ")
                .append("The placement half of that binding is closed by the 223A240 request rect -> 22525B0 item+0x04 match; for later 2244290-active items the closed provider+120 Android key/index diagnostic still must be fed by current 2245890/2245A70 0x0C result records, featureInfo+8 read semantics, B1B620 source bytes, and a current Java selectedBaseOutputFrame record binding. ")
                .append("pc-tile-payload-crop-destination records the recovered 226AF20 and 226AC30 selected/base image rectangle semantics from mfdapp_226af20_rect_helpers_20260710 and mfdapp_rect_state_low_helpers_20260710. ")
                .append("PC passes 226AF20 source rect state plus source QSize, destination rect state plus window QSize, and receives source/destination QRects. ")
                .append("226AC30 applies the source crop with QImage::copy and optional QImage::scaled before returning the prepared QImage. ")
                .append("The outer 2244290 drawImage then uses only the destination x/y and full prepared image source arguments 0,0,-1,-1 with the record opacity. ")
                .append("Rect-state helpers are now classified as min/max integer rectangles with explicit intersection/normalization before the QSize conversion. ")
                .append("Android therefore must publish an already PC-cropped/scaled current image patch, not invent a new source crop at ChartView. ")
                .append("It still refuses to publish pixels until a real current 2245890/2245A70 result record, source bytes, crop/destination, and opacity are bound.; ")
                .append("pc-cpu-renderer-target-state is diagnostic-only for the current tCPUChartRenderer target lifecycle. ")
                .append("It records 2247860 owner image fields, the 2249BE0 selected/base tile item handoff, the 2249040 completion handoff, and the 2248D60 owner+92 screen-cache rebuild. ")
                .append("Android must not fake the exposed target color; it needs the real owner+36 inline QImage, owner+92 image cache, and draw sequence binding.; ");

        // The offsets print as 928 to "3a0", 932 to "3a4", 936 to "3a8", 940 to "3ac", 944 to
        // "3b0", 948 to "3b4" and 949 to "3b5". Neighbouring fields differ by 4, except
        // bucketMode, which sits 1 after suppress. The section ends without a separator, so a
        // standalone "; " follows it.
        builder.append("android-tGeoNodeCacheUpdater containers mirror sub_2318310/sub_231D890/sub_231F740: pending=+0x")
                .append(Integer.toHexString(928))
                .append(" requestList=+0x")
                .append(Integer.toHexString(932))
                .append(" prepare=+0x")
                .append(Integer.toHexString(936))
                .append(" linked=+0x")
                .append(Integer.toHexString(940))
                .append(" selected=+0x")
                .append(Integer.toHexString(944))
                .append(" suppress=+0x")
                .append(Integer.toHexString(948))
                .append(" bucketMode=+0x")
                .append(Integer.toHexString(949));
        builder.append("; ");

        // The values print as 108 to "6c", 56 to "38" and 60 to "3c", giving
        // "read-lock=tGeoNodeData+0x6c". These are the same decimal constants used for the lock
        // and map offsets in the data-layout section earlier. Changing an offset only here would
        // make the two sections of the report disagree.
        builder.append("pc-selected-image-map mirrors sub_2330430/sub_232FE10: read-lock=tGeoNodeData+0x")
                .append(Integer.toHexString(108))
                .append(" validate mode in map+0x")
                .append(Integer.toHexString(56))
                .append(" return prepared image shared pair from map+0x")
                .append(Integer.toHexString(60));
        // A standalone separator is used because the image-map section above ends with a hex digit
        // and no punctuation. Without it, the billboard section's key would be joined directly
        // onto that offset.
        builder.append("; ");
        // The values print as 96 to "60", 68 to "44", 72 to "48" and 80 to "50". The closing
        // sentence writes "+0x38/+0x3C" as a literal in uppercase; these are the same values as
        // the lowercase "38" and "3c" printed by the image-map section just above, so only the
        // case differs. The text ends with a period, which is therefore the last character of the
        // whole report.
        builder.append("pc-selected-billboard-map mirrors the visible selected output publication: current sub_2251720/sub_2251420 write-locks tGeoNodeData+0x")
                .append(Integer.toHexString(96))
                .append(", stores the tBillboardBatch shared pointer in map+0x")
                .append(Integer.toHexString(68))
                .append(", and marks dirty byte +0x")
                .append(Integer.toHexString(72))
                .append("; current sub_22511C0 writes reset/ready byte +0x")
                .append(Integer.toHexString(80))
                .append(". This is separate from upstream selected QImage maps +0x38/+0x3C.");
        // toString builds a new String from the builder's current contents; the builder is then
        // discarded with the method frame. The result has no trailing separator. Apart from the
        // two ChartUtils descriptions, every call returns the same text.
        return builder.toString();
    }

    /**
     * Returns the status followed by a fixed list: a first token containing a colon, then
     * comma-separated items. For example, status "abc" gives
     * "abc,pc-worker-output-unbound:direct-provider-query-disabled,...". An empty status gives the
     * list alone, beginning at "pc-worker-output-unbound". A null status throws
     * NullPointerException at the length check, because nothing guards it.
     */
    public String describe() {
        // Only an exactly empty string takes this branch; a status of one or more spaces takes the
        // other branch and yields those spaces, a comma, and then the list. Factory-built
        // instances never reach this branch, since both of their literals are non-empty. Only
        // instances created through the public constructor with "" do.
        if (status.length() == 0) {
            return "pc-worker-output-unbound:direct-provider-query-disabled,visible-pc-tile-image-not-bound,missing-layer-manager-provider-vslot-plus38-selected-overlay-qimage-binding,missing-real-tGeoNodeData-selected-billboard-batch-runtime-data,missing-current-sub24F3FA0-texture-cache-item-runtime-binding,missing-current-live-2242AD0-AFCBC0-item40-qimage-BGRA4444-pixel-producer,missing-current-live-item40-BGRA4444-pixels-to-selectedBaseOutputFrame-binding,missing-current-2244290-result-records-to-selectedBaseOutputFrame-binding,missing-current-2245890-result-records-to-android-provider-result-map-index-binding,missing-current-featureInfo-plus8-B1B620-payload-source-binding,missing-current-226AF20-crop-destination-application,missing-selected-billboard-pixel-source-binding";
        }
        // The list text here duplicates the literal in the empty-status branch character for
        // character. An edit to one must be copied to the other, or the same instance state would
        // be described differently depending on whether a status is present. Splitting this output
        // on commas yields the status as the first token, unless the status itself contains
        // commas.
        return status + ",pc-worker-output-unbound:direct-provider-query-disabled,visible-pc-tile-image-not-bound,missing-layer-manager-provider-vslot-plus38-selected-overlay-qimage-binding,missing-real-tGeoNodeData-selected-billboard-batch-runtime-data,missing-current-sub24F3FA0-texture-cache-item-runtime-binding,missing-current-live-2242AD0-AFCBC0-item40-qimage-BGRA4444-pixel-producer,missing-current-live-item40-BGRA4444-pixels-to-selectedBaseOutputFrame-binding,missing-current-2244290-result-records-to-selectedBaseOutputFrame-binding,missing-current-2245890-result-records-to-android-provider-result-map-index-binding,missing-current-featureInfo-plus8-B1B620-payload-source-binding,missing-current-226AF20-crop-destination-application,missing-selected-billboard-pixel-source-binding";
    }
}
