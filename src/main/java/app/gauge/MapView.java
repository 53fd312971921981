/*
 * A custom Android view that holds all the state for drawing a chart-style map: viewport, gesture
 * tracking, animations, caption text, scratch geometry buffers, bitmap and texture caches and the
 * lock objects that go with them. The constructor fills every field with a starting value. Unless
 * the view is built as an editor preview, it also starts two low-priority daemon threads: a text
 * prewarm thread, at most once per process, and a vessel-model loader, at most once per loader
 * object. The static helpers clamp values, order overlay items and chart targets, test two
 * segments for crossing, derive a viewport from a block of tiles and release cached entries.
 */
package app.gauge;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.ScaleGestureDetector;
import android.view.View;
import app.chart.ChartData;
import app.chart.ChartFeature;
import app.chart.ChartIndex;
import app.chart.ChartTarget;
import app.config.MapConfig;
import app.data.DataSource;
import app.engine.RenderEngine;
import app.geo.GeoUtils;
import app.geo.LatLng;
import app.geo.Viewport;
import app.layers.LayerBuilder;
import app.layers.LayerCache;
import app.layers.LayerHistory;
import app.layers.LayerSet;
import app.layers.LayerState;
import app.model.ModelSettings;
import app.ui.FrameCounter;
import app.ui.GestureAnimation;
import app.ui.ValueAnimation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import ru.lordevio.navigation.MainActivity;

/**
 * A view built with editorPreview true keeps only the default state and has no scale detector,
 * nested view or model loader. The full constructor path adds those three and starts background
 * loading.
 */
public final class MapView extends View {
    /**
     * Shared by every instance in the process and read or set only while holding PREWARM_LOCK in
     * the constructor. Because of this, only the first non-preview view ever starts the text
     * prewarm thread.
     */
    public static boolean prewarmStarted;
    /**
     * Both angles are converted to radians once, from 20 and 70 degrees, so callers never convert
     * them again.
     */
    public static final double NARROW_ANGLE_RAD = Math.toRadians(20.0);
    public static final double TILT_SPAN_RAD = Math.toRadians(70.0);
    /**
     * ARGB_8888 stores four bytes per pixel and keeps alpha. RGB_565 stores two bytes per pixel
     * and has no alpha, so it halves memory for opaque bitmaps.
     */
    public static final Bitmap.Config ARGB_CONFIG = Bitmap.Config.ARGB_8888;
    public static final Bitmap.Config RGB_565_CONFIG = Bitmap.Config.RGB_565;
    public static final Object PREWARM_LOCK = new Object();
    public int widthPx;
    public int heightPx;
    public int overlayColor;
    public boolean layoutReady;
    public int paddingLeftPx;
    public float pinchStartX;
    public boolean frameDirty;
    public LayerSet activeLayers;
    public int paddingTopPx;
    public float pinchStartY;
    public HandlerThread workerThread;
    public long lastFrameNanos;
    public LatLng pendingCenter;
    public float pinchStartSpan;
    public Handler workerHandler;
    public boolean firstLayout;
    public long lastDrawNanos;
    public long statsWindowStart;
    public int labelMode;
    public int frameCount;
    public long statsFrameTotal;
    public int droppedFrames;
    public long statsRenderNanos;
    public boolean labelsDirty;
    public int visibleTiles;
    public float pinchStartRotation;
    public long statsUploadNanos;
    public int labelCount;
    public long lastInvalidateNanos;
    public long statsWaitNanos;
    public long lastTouchNanos;
    public boolean hasFix;
    public float pinchLastSpan;
    public long statsDrawNanos;
    public int touchPointerId;
    public LatLng lastFixPosition;
    public boolean pinching;
    public long lastStatsPrintNanos;
    public int touchMode;
    public DrawPass drawPass;
    public HitTester hitTester;
    public float dragStartX;
    public DataSource dataSource;
    public float dragStartY;
    public long lastRenderNanos;
    public ValueAnimation zoomAnimation;
    public float dragLastX;
    public boolean rendering;
    public ValueAnimation panAnimation;
    public float dragLastY;
    public boolean detached;
    public ValueAnimation rotationAnimation;
    public float velocityX;
    public int renderGeneration;
    public ValueAnimation tiltAnimation;
    public float velocityY;
    public GestureAnimation flingAnimation;
    public boolean dragging;
    public RenderState renderState;
    public ValueAnimation fadeAnimation;
    public boolean scaling;
    public ChartData chartData;
    public ValueAnimation highlightAnimation;
    public boolean longPressed;
    public RenderEngine renderEngine;
    public MapConfig mapConfig;
    public boolean nightMode;
    public boolean flinging;
    public double anchorLat;
    public int selectedIndex;
    public double anchorLon;
    public boolean selectionVisible;
    public boolean rotateGesture;
    public boolean showGrid;
    public int hoverIndex;
    public boolean tiltGesture;
    public boolean showScale;
    public int dragIndex;
    public float anchorScreenX;
    public int labelLayer;
    public float anchorScreenY;
    public int markerLabelMode;
    public float rotationStart;
    public int hullMode;
    public float tiltStart;
    public int hullColor;
    public int alertColor;
    public int headingMode;
    public boolean editMode;
    public float labelScale;
    public float labelDepth;
    public boolean showCourseLine;
    public LayerState layerState;
    public LayerCache layerCache;
    public boolean showLabels;
    public float labelRotation;
    public LayerSet pendingLayers;
    public LayerCache pendingLayerCache;
    public boolean northUp;
    public boolean showCompass;
    public boolean showWind;
    public boolean showArrows;
    public boolean showTracks;
    public boolean showRoutes;
    public boolean hasCenter;
    public float centerOffsetX;
    public float cursorX;
    public float centerOffsetY;
    public float cursorY;
    public ValueAnimation bearingAnimation;
    public int courseMode;
    /**
     * Flag value 1 is Paint.ANTI_ALIAS_FLAG, so all three paints draw anti-aliased.
     */
    public final Paint paint = new Paint(1);
    public final Paint textPaint = new Paint(1);
    public final Paint strokePaint = new Paint(1);
    public final LabelRenderer labelIndex = new LabelRenderer();
    public final ViewProjection crossTrack = new ViewProjection();
    public final RectF drawBounds = new RectF();
    public final Rect drawBoundsPx = new Rect();
    public final RectF tileBounds = new RectF();
    public final Rect tileBoundsPx = new Rect();
    public final RectF textBounds = new RectF();
    public final RectF labelBounds = new RectF();
    public final Path shapePath = new Path();
    public final Path outlinePath = new Path();
    public final Path markerPath = new Path();
    /**
     * These final buffers, paths, rects and matrices are allocated once in the constructor, and
     * the same objects stay with the view for its whole life.
     */
    public final Matrix drawMatrix;
    public final float[] cornerPoints;
    public final float[] cornerScratch;
    public final float[] cornerProjected;
    public final Path trackPath;
    public final Path headingPath;
    public final Path coursePath;
    public final Path windPath;
    public final Path currentPath;
    public final RectF scaleBarRect;
    public final RectF compassRect;
    public final RectF infoRect;
    public final RectF buttonRect;
    public final RectF legendRect;
    public final RectF overlayRect;
    public final FrameTimeline frameTimeline;
    public final int[] insets;
    public final FrameCounter frameCounter;
    public final SelectionState selection;
    public final float[] gridLines;
    public final String[] cornerLabels;
    public final float[] cornerLabelWidths;
    public final Paint.FontMetrics labelMetrics;
    public final Paint.FontMetrics valueMetrics;
    public final Paint.FontMetrics unitMetrics;
    public ModelSettings modelSettings;
    public RenderState lastRenderState;
    public final ViewTask redrawTask;
    public final ViewTask layoutTask;
    public float lastHeadingDeg;
    public int headingTextKey;
    public String headingText;
    public String courseText;
    public String lastCourseText;
    public String sogText;
    public String lastSogText;
    public String windText;
    public String courseCaption;
    public String sogCaption;
    public String windCaption;
    public int courseTextKey;
    public float lastCourseDeg;
    public boolean textDirty;
    public int lastTextWidth;
    public final RectF textRect;
    public final String[] panelLabels;
    public final String[] panelValues;
    public final String[] panelUnits;
    public final String[] panelHints;
    public int panelKey;
    public float panelScale;
    public int panelLayoutKey;
    public boolean panelDirty;
    public int statusKey;
    public String statusText;
    public String speedText;
    public String distanceText;
    public String timeText;
    public String depthText;
    public final Paint.FontMetrics statusMetrics;
    public final Paint.FontMetrics speedMetrics;
    public final Paint.FontMetrics distanceMetrics;
    public final RectF statusRect;
    public final RectF speedRect;
    public final float[] ownPoint;
    public final float[] targetPoint;
    public final float[] lineSegment;
    public final float[] headingPoint;
    public final float[] coursePoint;
    public final float[] windPoint;
    public final float[] arrowSegment;
    /**
     * Not final, unlike the fixed-size arrays around it. It starts as a zero-length array, so code
     * that needs room must assign a larger array here.
     */
    public float[] trackPoints;
    public final float[] anchorPoint;
    public final float[] cursorPoint;
    public final float[] ringSegment;
    public final float[] gridSegment;
    public final float[] scaleSegment;
    public final float[] compassSegment;
    public final float[] tickSegment;
    public final Matrix inverseMatrix;
    public final float[] matrixValues;
    /**
     * Like trackPoints, this starts empty and is not final, so it can be replaced by a larger
     * array.
     */
    public float[] projectedPoints;
    public int trackStart;
    public int trackEnd;
    public RenderBatch currentBatch;
    public long batchTime;
    public RenderBatch pendingBatch;
    public final float[] visibleBounds;
    public final float[] vertexBuffer;
    public final BitmapCache bitmapCache;
    public final BitmapCache labelBitmapCache;
    public final BitmapCache iconBitmapCache;
    public final HashMap tileTextures;
    public final HashMap labelTextures;
    public final OverlayRegistry overlayRegistry;
    public ChartIndex chartIndex;
    /**
     * Volatile, so any thread that reads this field sees the latest Viewport reference. The center
     * field takes its value from the first viewport and does not follow later reassignments of
     * this field.
     */
    public volatile Viewport viewport;
    public LatLng center;
    public int columnCount;
    public int layoutMode;
    public int primaryColor;
    public int secondaryColor;
    public int overlayLabelMode;
    public int overlayStyle;
    public double baseRadius;
    public double centerLat;
    public double lastScale;
    public double centerLng;
    public boolean compassVisible;
    public int arrowMode;
    public int failedCount;
    public int arrowSize;
    public double courseValue;
    public double lastScaleKey;
    public long lastFixTime;
    public String currentText;
    public String currentLabel;
    public String leewayText;
    public int leewayKey;
    public float leewayAngle;
    public LayerBuilder layerBuilder;
    public LayerState pendingLayerState;
    public int gridWidth;
    public int gridHeight;
    /**
     * The constructor points both fields at the immutable Collections.EMPTY_LIST. Each must be
     * given a new list before anything is added to it, or the add throws
     * UnsupportedOperationException.
     */
    public List pendingItems;
    public List circles;
    public final HashSet dirtyItems;
    public final HashSet drawnKeys;
    public final float[] circleVertices;
    public boolean autoCenter;
    public Set alertIds;
    public int activeHandle;
    public int dragHandle;
    public float anchorX2;
    public float anchorX3;
    public float anchorY2;
    public double windDirection;
    public int lastWidth;
    public int lastHeight;
    public int alpha;
    public final RectF visibleRect;
    public final RectF clipRect;
    public final RectF dirtyRect;
    public boolean tooltips;
    public int panMode;
    public int panSteps;
    public int zoomSteps;
    public final LayerHistory trackHistory;
    public final LayerHistory routeHistory;
    public final ViewTask flingTask;
    public String statusKeyText;
    /**
     * Built below with accessOrder true, so iteration runs from the least recently used entry to
     * the most recently used one.
     */
    public final LinkedHashMap tileCache;
    public HashMap textCache;
    public HashMap iconCache;
    public HashMap shapeCache;
    public HashMap glyphCache;
    public final LinkedHashMap layerCaches;
    public final HashSet loadingKeys;
    public final HashSet failedKeys;
    public final HashSet visibleKeys;
    public final HashSet retainedKeys;
    public final HashSet evictedKeys;
    /**
     * The constructor points activeKeys at the same set object as currentKeys, so a change made
     * through either field shows in both.
     */
    public HashSet currentKeys;
    public HashSet pendingKeys;
    public HashSet activeKeys;
    public final double[] viewOrigin;
    public final ArrayList dirtyNodes;
    public final Object lock;
    public String debugText;
    public String debugTargets;
    public String debugTiming;
    public final Object bitmapLock;
    public String renderSummary;
    public String renderTargets;
    public boolean needsRedraw;
    /**
     * Volatile, so a write from one thread is seen by reads on any other thread. The constructor
     * starts it as true.
     */
    public volatile boolean attached;
    public final Object statsLock;
    public final LinkedHashMap overlayCaches;
    public final Object cacheLock;
    /**
     * The three final fields below are null on an editor-preview instance. Only the full
     * constructor path assigns real objects to them.
     */
    public final ScaleGestureDetector scaleDetector;
    public final MapView parentView;
    public final Model3dLoader gestureHandler;

    /**
     * Assigns every field in declaration-independent order, then returns early for editor
     * previews. Otherwise it enables focus, may start the process-wide text prewarm thread,
     * creates the scale detector and nested preview view, and may start the vessel-model loader
     * thread.
     */
    public MapView(MainActivity activity, boolean editorPreview) {
        super(activity, null);
        new Path();
        drawMatrix = new Matrix();
        cornerPoints = new float[8];
        cornerScratch = new float[8];
        cornerProjected = new float[8];
        trackPath = new Path();
        headingPath = new Path();
        coursePath = new Path();
        windPath = new Path();
        currentPath = new Path();
        scaleBarRect = new RectF();
        compassRect = new RectF();
        infoRect = new RectF();
        buttonRect = new RectF();
        legendRect = new RectF();
        overlayRect = new RectF();
        FrameTimeline timeline = new FrameTimeline();
        // The chained assignment sets the timeline to IDLE and keeps that same value for
        // lastRenderState further down.
        RenderState initialState = timeline.state = RenderState.IDLE;
        // Every stage timestamp starts at Long.MIN_VALUE, which compares below any real reading,
        // so no stage appears to have happened yet.
        timeline.requestedAt = Long.MIN_VALUE;
        timeline.startedAt = Long.MIN_VALUE;
        timeline.preparedAt = Long.MIN_VALUE;
        timeline.drawnAt = Long.MIN_VALUE;
        timeline.presentedAt = Long.MIN_VALUE;
        timeline.finishedAt = Long.MIN_VALUE;
        frameTimeline = timeline;
        insets = new int[4];
        frameCounter = new FrameCounter(0);
        selection = new SelectionState();
        gridLines = new float[32];
        cornerLabels = new String[4];
        cornerLabelWidths = new float[4];
        labelMetrics = new Paint.FontMetrics();
        valueMetrics = new Paint.FontMetrics();
        unitMetrics = new Paint.FontMetrics();
        modelSettings = ModelSettings.defaults();
        lastRenderState = initialState;
        // Each ViewTask gets this view and its own integer code: 0 here, 1 for layoutTask and 2
        // for flingTask.
        redrawTask = new ViewTask(this, 0);
        layoutTask = new ViewTask(this, 1);
        // NaN compares unequal to every float, itself included, so any equality test against the
        // first real heading reports a change. The same holds for the other NaN starting values
        // below.
        lastHeadingDeg = Float.NaN;
        headingTextKey = -1;
        headingText = "";
        courseText = "\u041a\u0443\u0440\u0441 --";
        lastCourseText = "\u041a\u0443\u0440\u0441 --";
        sogText = "SOG --";
        lastSogText = "SOG --";
        windText = "\u0412\u0435\u0442\u0435\u0440 --";
        courseCaption = "\u041a\u0443\u0440\u0441 --";
        sogCaption = "SOG --";
        windCaption = "\u0412\u0435\u0442\u0435\u0440 --";
        courseTextKey = -1;
        lastCourseDeg = Float.NaN;
        textDirty = true;
        // Integer.MIN_VALUE cannot match any real view width, so the first width check always
        // finds the width changed.
        lastTextWidth = Integer.MIN_VALUE;
        textRect = new RectF();
        panelLabels = new String[4];
        panelValues = new String[4];
        panelUnits = new String[4];
        panelHints = new String[4];
        panelKey = -1;
        panelScale = Float.NaN;
        panelLayoutKey = -1;
        panelDirty = true;
        statusKey = -1;
        statusText = "";
        speedText = "";
        distanceText = "";
        timeText = "";
        depthText = "";
        statusMetrics = new Paint.FontMetrics();
        speedMetrics = new Paint.FontMetrics();
        distanceMetrics = new Paint.FontMetrics();
        statusRect = new RectF();
        speedRect = new RectF();
        ownPoint = new float[2];
        targetPoint = new float[2];
        lineSegment = new float[4];
        headingPoint = new float[2];
        coursePoint = new float[2];
        windPoint = new float[2];
        this.arrowSegment = new float[4];
        // Zero-length start. Reading any index before a larger array is assigned throws
        // ArrayIndexOutOfBoundsException.
        trackPoints = new float[0];
        anchorPoint = new float[2];
        cursorPoint = new float[2];
        ringSegment = new float[4];
        gridSegment = new float[4];
        scaleSegment = new float[4];
        compassSegment = new float[4];
        tickSegment = new float[4];
        inverseMatrix = new Matrix();
        matrixValues = new float[9];
        projectedPoints = new float[0];
        trackStart = -1;
        trackEnd = -1;
        // Both the current and pending batch start as the shared RenderBatch.EMPTY instance.
        // batchTime starts at Long.MIN_VALUE, the same sentinel the frame timeline uses.
        RenderBatch emptyBatch = currentBatch = RenderBatch.EMPTY;
        this.batchTime = Long.MIN_VALUE;
        this.pendingBatch = emptyBatch;
        visibleBounds = new float[4];
        // 65536 floats take 256 KiB, reserved up front for every non-preview and preview instance
        // alike.
        this.vertexBuffer = new float[65536];
        bitmapCache = new BitmapCache(64, 0.75F, true, 0);
        labelBitmapCache = new BitmapCache(16, 0.75F, true, 1);
        iconBitmapCache = new BitmapCache(8, 0.75F, true, 2);
        tileTextures = new HashMap<>();
        labelTextures = new HashMap<>();
        overlayRegistry = new OverlayRegistry();
        chartIndex = new ChartIndex();
        // Every view starts on this one fixed viewport until the field is reassigned. center then
        // refers to the same LatLng object as viewport.center.
        viewport = new Viewport(new LatLng(42.9924, 131.7724), 120.0, 1.0F, 1.0F);
        center = viewport.center;
        columnCount = 0;
        layoutMode = 0;
        primaryColor = Colors.PRIMARY;
        secondaryColor = Colors.SECONDARY;
        overlayLabelMode = 1;
        overlayStyle = 0;
        baseRadius = 10.0;
        centerLat = 3.0;
        lastScale = 5.0;
        centerLng = 1.5;
        compassVisible = true;
        arrowMode = 2;
        failedCount = 180;
        arrowSize = 3;
        courseValue = Double.NaN;
        lastScaleKey = Double.NaN;
        lastFixTime = -1L;
        currentText = "\u0422\u0435\u0447\u0435\u043d\u0438\u0435 --";
        currentLabel = "\u0422\u0435\u0447\u0435\u043d\u0438\u0435 --";
        leewayText = "\u0411\u0435\u0437 \u0443\u0447\u0451\u0442\u0430 leeway";
        leewayKey = -1;
        leewayAngle = Float.NaN;
        layerBuilder = new LayerBuilder();
        pendingLayerState = new LayerState();
        gridWidth = LayoutDefaults.GRID_WIDTH;
        gridHeight = LayoutDefaults.GRID_HEIGHT;
        // A chained assignment, so both fields refer to the same immutable empty list.
        circles = pendingItems = Collections.EMPTY_LIST;
        dirtyItems = new HashSet<>();
        drawnKeys = new HashSet<>();
        circleVertices = new float[50];
        autoCenter = true;
        alertIds = Collections.EMPTY_SET;
        activeHandle = -1;
        dragHandle = -1;
        anchorX2 = 1.0F;
        anchorX3 = 1.0F;
        anchorY2 = 1.0F;
        windDirection = Double.NaN;
        lastWidth = 0;
        lastHeight = 0;
        alpha = 225;
        visibleRect = new RectF();
        clipRect = new RectF();
        dirtyRect = new RectF();
        tooltips = true;
        panMode = 0;
        panSteps = 0;
        zoomSteps = 0;
        trackHistory = new LayerHistory();
        routeHistory = new LayerHistory();
        flingTask = new ViewTask(this, 2);
        statusKeyText = "";
        // Access-ordered maps with small initial capacities. The third argument, true, is what
        // makes lookups move an entry to the end of the iteration order.
        tileCache = new LinkedHashMap<>(2, 0.75F, true);
        textCache = new HashMap<>();
        iconCache = new HashMap<>();
        shapeCache = new HashMap<>();
        glyphCache = new HashMap<>();
        layerCaches = new LinkedHashMap<>(3, 0.75F, true);
        loadingKeys = new HashSet<>();
        failedKeys = new HashSet<>();
        visibleKeys = new HashSet<>();
        retainedKeys = new HashSet<>();
        evictedKeys = new HashSet<>();
        currentKeys = new HashSet<>();
        pendingKeys = new HashSet<>();
        // An alias, not a copy: the active set starts as the very set that currentKeys holds.
        activeKeys = currentKeys;
        viewOrigin = new double[3];
        dirtyNodes = new ArrayList<>();
        lock = new Object();
        debugText = "";
        debugTargets = "";
        debugTiming = "";
        bitmapLock = new Object();
        renderSummary = "";
        renderTargets = "";
        needsRedraw = true;
        attached = true;
        statsLock = new Object();
        overlayCaches = new LinkedHashMap<>(48, 0.75F, true);
        cacheLock = new Object();
        // An editor preview stops here. It gets no focus, no prewarm thread, no scale detector, no
        // nested view and no model loader, which is also what ends the nesting started further
        // down.
        if (editorPreview) {
            scaleDetector = null;
            parentView = null;
            gestureHandler = null;
            return;
        }
        setFocusable(true);
        // scaledDensity includes the user's font-size setting. The prewarm runnable receives it so
        // it can size text the same way the view does.
        float density = getResources().getDisplayMetrics().scaledDensity;
        boolean startPrewarm = false;
        // The text prewarm thread is started only once per process.
        synchronized (PREWARM_LOCK) {
            if (!prewarmStarted) {
                prewarmStarted = true;
                startPrewarm = true;
            }
        }
        // The thread starts outside the synchronized block, so PREWARM_LOCK is held only for the
        // flag check and flip.
        if (startPrewarm) {
            Thread prewarmThread = new Thread(new TextPrewarmRunnable(density), "pc-text-render-prewarm");
            // As a daemon thread it cannot keep the process alive, and minimum priority keeps it
            // from competing with the UI thread.
            prewarmThread.setDaemon(true);
            prewarmThread.setPriority(Thread.MIN_PRIORITY);
            prewarmThread.start();
        }

        // The listener receives this view, so scale events coming from the detector reach this
        // instance.
        scaleDetector = new ScaleGestureDetector(activity, new MapScaleListener(this));
        // The nested view is built with editorPreview true, so it returns early and never builds a
        // nested view of its own; construction is therefore only one level deep.
        parentView = new MapView(activity, true);
        Model3dLoader loader = new Model3dLoader(activity);
        gestureHandler = loader;
        TileLoadRunnable vesselRunnable = new TileLoadRunnable(this, 1);
        // A cheap check without the lock skips the loader thread once loading has been claimed or
        // textures already exist.
        if (!loader.loaded && loader.textures == null) {
            synchronized (loader) {
                // The condition is checked again under the loader's monitor, because another view
                // may have claimed the load between the first check and acquiring the lock.
                // Returning here is safe because nothing follows in the constructor.
                if (loader.loaded || loader.textures != null) {
                    return;
                }
                // Setting loaded while still holding the lock means only one caller gets past the
                // recheck and starts the loader thread.
                loader.loaded = true;
            }
            // vesselRunnable, created above for this view with code 1, is handed to the loader
            // thread along with the loader itself.
            Thread vesselThread = new Thread(new VesselModelLoader(loader, vesselRunnable), "pc-vessel3d-loader");
            vesselThread.setDaemon(true);
            vesselThread.setPriority(Thread.MIN_PRIORITY);
            vesselThread.start();
        }
    }

    /**
     * NaN and infinite input give 0.5; any other value is clamped to the range 0 to 1. For
     * example, 1.3 becomes 1.0, -0.2 becomes 0.0 and NaN becomes 0.5.
     */
    public static float clampFraction(float value) {
        if (!Float.isNaN(value) && !Float.isInfinite(value)) {
            return Math.max(0.0F, Math.min(1.0F, value));
        }
        return 0.5F;
    }

    /**
     * NaN or infinite input returns the fallback unclamped; finite input is clamped to the range
     * min to max. For example, (12, 0, 10, 5) gives 10, and (NaN, 0, 10, 5) gives 5.
     */
    public static double clampOrDefault(double value, double min, double max, double fallback) {
        if (!Double.isFinite(value)) {
            return fallback;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * NaN, infinite, zero or negative input returns the fallback unchecked; anything else is
     * clamped to the range 0.25 to 6. For example, 8 becomes 6, 0.1 becomes 0.25, and -1 returns
     * the fallback.
     */
    public static float clampZoom(float value, float fallback) {
        if (!Float.isNaN(value) && !Float.isInfinite(value) && !(value <= 0.0F)) {
            return Math.max(0.25F, Math.min(6.0F, value));
        }
        return fallback;
    }

    /**
     * A comparator that decides at the first key that differs, in this order: kind 2 against other
     * kinds, layer, feature rank (kind 0 only), grouping, group keys and indices or display order,
     * priority, kind, and finally sequence.
     */
    public static int compareItems(OverlayItem first, OverlayItem second) {
        int featureOrder = 0;
        if (first == second) {
            return 0;
        }
        // Null items sort after non-null ones: a null first argument gives 1, and a null second
        // argument falls through to -1.
        if (first != null) {
            if (second != null) {
                int secondRank = 2;
                int firstKind = first.kind;
                int secondKind = second.kind;
                // If exactly one item has kind 2, kind alone decides the order and every later key
                // is skipped.
                if ((firstKind == 2 || secondKind == 2) && firstKind != secondKind) {
                    return compareInts(firstKind, secondKind);
                }
                int layerOrder = comparePriorities(first.layer, second.layer);
                if (layerOrder != 0) {
                    return layerOrder;
                }
                // Feature rank applies only when both items are kind 0 and both carry a feature. A
                // feature that is both secondary and primary takes rank 1, because the secondary
                // test is checked first.
                if (firstKind == 0 && secondKind == 0) {
                    ChartFeature firstFeature = first.feature;
                    if (firstFeature != null) {
                        ChartFeature secondFeature = second.feature;
                        if (secondFeature != null) {
                            boolean firstSecondary = isSecondaryFeature(firstFeature);
                            boolean secondSecondary = isSecondaryFeature(secondFeature);
                            boolean firstPrimary = isPrimaryFeature(firstFeature);
                            boolean secondPrimary = isPrimaryFeature(secondFeature);
                            // Primary features sort first, then secondary ones, then the rest.
                            int firstRank;
                            if (firstSecondary) {
                                firstRank = 1;
                            } else if (firstPrimary) {
                                firstRank = 0;
                            } else {
                                firstRank = 2;
                            }
                            // secondRank already holds 2 from its declaration, so a feature that
                            // is neither secondary nor primary keeps that rank without an else
                            // branch.
                            if (secondSecondary) {
                                secondRank = 1;
                            } else if (secondPrimary) {
                                secondRank = 0;
                            }
                            if (firstRank != secondRank) {
                                featureOrder = compareInts(firstRank, secondRank);
                            }
                        }
                    }
                }
                if (featureOrder != 0) {
                    return featureOrder;
                }
                // Priority is computed here but applied only after the grouping keys or display
                // order have tied, so those outrank it.
                int priorityOrder = comparePriorities(first.priority, second.priority);
                boolean secondGrouped = second.grouped;
                boolean firstGrouped = first.grouped;
                // When both items are grouped, the order runs through group key, subgroup key,
                // group index, sub-index and item index. When neither is grouped, display order
                // alone is compared before falling back to priority.
                if (firstGrouped == secondGrouped) {
                    if (firstGrouped) {
                        int groupKeyOrder = compareKeys(first.groupKey, second.groupKey);
                        if (groupKeyOrder != 0) {
                            return groupKeyOrder;
                        }
                        int subgroupKeyOrder = compareKeys(first.subgroupKey, second.subgroupKey);
                        if (subgroupKeyOrder != 0) {
                            return subgroupKeyOrder;
                        }
                        int groupIndexOrder = compareInts(first.groupIndex, second.groupIndex);
                        if (groupIndexOrder != 0) {
                            return groupIndexOrder;
                        }
                        int subIndexOrder = compareInts(first.subIndex, second.subIndex);
                        if (subIndexOrder != 0) {
                            return subIndexOrder;
                        }
                        int itemIndexOrder = compareInts(first.itemIndex, second.itemIndex);
                        if (itemIndexOrder != 0) {
                            return itemIndexOrder;
                        }
                    } else {
                        int firstOrder = first.displayOrder;
                        int secondOrder = second.displayOrder;
                        if (firstOrder != secondOrder) {
                            return compareInts(firstOrder, secondOrder);
                        }
                    }
                    if (priorityOrder != 0) {
                        return priorityOrder;
                    }
                    int kindOrder = compareInts(firstKind, secondKind);
                    if (kindOrder != 0) {
                        return kindOrder;
                    }
                    // Sequence is the last tie-breaker, so two distinct items that match on every
                    // other key are ordered by sequence alone.
                    return compareInts(first.sequence, second.sequence);
                }
                // When grouping differs, the grouped item sorts first: an ungrouped first item
                // gives 1, and a grouped first item falls through to -1.
                if (!firstGrouped) {
                    return 1;
                }
            }
            return -1;
        }
        return 1;
    }

    /**
     * Uses the same ordering as compareItems after its kind, layer and feature stages: grouping
     * keys or display order, then priority. It has no kind or sequence tie-breaker, so targets
     * that tie on everything return 0. Nulls sort last, and grouped targets sort before ungrouped
     * ones.
     */
    public static int compareTargets(ChartTarget first, ChartTarget second) {
        if (first != second) {
            if (first != null) {
                if (second != null) {
                    int priorityOrder = comparePriorities(first.priority, second.priority);
                    boolean secondGrouped = second.grouped;
                    boolean firstGrouped = first.grouped;
                    if (firstGrouped == secondGrouped) {
                        if (firstGrouped) {
                            int groupKeyOrder = compareKeys(first.groupKey, second.groupKey);
                            if (groupKeyOrder != 0) {
                                return groupKeyOrder;
                            }
                            int subgroupKeyOrder = compareKeys(first.subgroupKey, second.subgroupKey);
                            if (subgroupKeyOrder != 0) {
                                return subgroupKeyOrder;
                            }
                            int groupIndexOrder = compareInts(first.groupIndex, second.groupIndex);
                            if (groupIndexOrder != 0) {
                                return groupIndexOrder;
                            }
                            int subIndexOrder = compareInts(first.subIndex, second.subIndex);
                            if (subIndexOrder != 0) {
                                return subIndexOrder;
                            }
                            int itemIndexOrder = compareInts(first.itemIndex, second.itemIndex);
                            if (itemIndexOrder != 0) {
                                return itemIndexOrder;
                            }
                        } else {
                            int firstOrder = first.displayOrder;
                            int secondOrder = second.displayOrder;
                            if (firstOrder != secondOrder) {
                                return compareInts(firstOrder, secondOrder);
                            }
                        }
                        if (priorityOrder != 0) {
                            return priorityOrder;
                        }
                        return 0;
                    }
                    if (!firstGrouped) {
                        return 1;
                    }
                }
                return -1;
            }
            return 1;
        }
        return 0;
    }

    // True when segment (ax1, ay1)-(ax2, ay2) and segment (bx1, by1)-(bx2, by2) cross or touch.
    public static boolean segmentsIntersect(float ax1, float ay1, float ax2, float ay2, float bx1, float by1, float bx2, float by2) {
        // The first pair gives the sides of the A line on which B's endpoints lie, and the second
        // pair gives the sides of the B line on which A's endpoints lie.
        double sideB1 = cross(ax1, ay1, ax2, ay2, bx1, by1);
        double sideB2 = cross(ax1, ay1, ax2, ay2, bx2, by2);
        double sideA1 = cross(bx1, by1, bx2, by2, ax1, ay1);
        double sideA2 = cross(bx1, by1, bx2, by2, ax2, ay2);
        // Each pair must not share a strict sign. A zero value counts on either side, so an
        // endpoint lying on the other segment's line is treated as meeting it.
        return (sideB1 <= 0.0 && sideB2 >= 0.0 || sideB1 >= 0.0 && sideB2 <= 0.0)
                && (sideA1 <= 0.0 && sideA2 >= 0.0 || sideA1 >= 0.0 && sideA2 <= 0.0);
    }

    /**
     * Null or empty text gives "-". When the render-targets marker appears after the first
     * character, the text is cut to start at the marker; otherwise it is returned whole. For
     * example, "a;pcRender2DTargets=3" becomes "pcRender2DTargets=3".
     */
    public static String trimToRenderTargets(String text) {
        if (text != null && text.length() != 0) {
            int indexOf = text.indexOf("pcRender2DTargets=");
            return indexOf > 0 ? text.substring(indexOf) : text;
        }
        return "-";
    }

    public static int floorToMultiple(double value, int step) {
        // The value is floored to a multiple of step in long arithmetic, then clamped to the int
        // range. For example, (517.3, 256) gives 2*256 = 512, and (-10, 256) gives -256. With step
        // 0 the division is infinite or NaN, and the result is 0.
        return (int) Math.max(-2147483648L, Math.min(2147483647L, (long) Math.floor(value / step) * step));
    }

    // Builds a viewport covering all tiles when they share one size and form a block of at most 4x4 tiles.
    public static Viewport viewportForTiles(List list) {
        // Returns null when the list is empty, the first tile is null or has a size of zero or
        // less, any tile is null or has a different size, or the bounding block fails the span
        // checks.
        if (!list.isEmpty()) {
            TileKey firstTile = (TileKey) list.get(0);
            if (firstTile != null) {
                int size = firstTile.size;
                if (size > 0) {
                    long minX = firstTile.x;
                    long minY = firstTile.y;
                    long tileSize = size;
                    long maxX = minX + tileSize;
                    long maxY = minY + tileSize;
                    // The first tile is visited again here, which does not change the bounds it
                    // already set. Tiles need not touch each other; only their shared bounding box
                    // is checked.
                    for (TileKey tile : (List<TileKey>) list) {
                        if (tile != null && tile.size == size) {
                            long tileX = tile.x;
                            minX = Math.min(minX, tileX);
                            long tileY = tile.y;
                            minY = Math.min(minY, tileY);
                            maxX = Math.max(maxX, tileX + tileSize);
                            maxY = Math.max(maxY, tileY + tileSize);
                            continue;
                        }
                        return null;
                    }
                    long spanX = maxX - minX;
                    long spanY = maxY - minY;
                    long maxSpan = 4L * tileSize;
                    // Each span must be positive, at most four tiles long and a whole number of
                    // tiles. Tiles that are not aligned to the tile grid fail the last test.
                    if (spanX > 0L && spanY > 0L && spanX <= maxSpan && spanY <= maxSpan && spanX % tileSize == 0L && spanY % tileSize == 0L) {
                        // Scale is the tile size relative to 256. For example, two 512-pixel tiles
                        // side by side give scale 2.0 and spans 1024 and 512, so the viewport
                        // measures 512 by 256.
                        double scale = size / 256.0;
                        double lat = GeoUtils.yToLat((minY + maxY) * 0.5);
                        double lon = GeoUtils.xToLon((minX + maxX) * 0.5);
                        LatLng centerPoint = new LatLng(lat, lon);
                        return new Viewport(centerPoint, scale, (float) (spanX / scale), (float) (spanY / scale));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Calls release on every non-null value and then empties the map; a null map is ignored. Every
     * value must be a BitmapEntry, or the cast throws ClassCastException partway through, before
     * clear runs.
     */
    public static void releaseEntries(HashMap map) {
        if (map == null) {
            return;
        }
        for (BitmapEntry entry : (Collection<BitmapEntry>) map.values()) {
            if (entry != null) {
                entry.release();
            }
        }
        map.clear();
    }

    /**
     * The same steps as releaseEntries, except that values are TextureEntry objects and dispose is
     * called on each.
     */
    public static void disposeEntries(HashMap map) {
        if (map == null) {
            return;
        }
        for (TextureEntry entry : (Collection<TextureEntry>) map.values()) {
            if (entry != null) {
                entry.dispose();
            }
        }
        map.clear();
    }

    /**
     * Returns the first list produced by splitIntoGroups, or an immutable empty list when there
     * are no groups.
     */
    public static List firstGroup(List list) {
        List groups = splitIntoGroups(list);
        if (groups.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        return (List) groups.get(0);
    }
}
