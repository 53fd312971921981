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
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;
import actions.MapListener;
import app.actions.ActionRunnable4;
import app.actions.Helpers;
import app.actions.IssuerRegistry;
import app.actions.RouteCreationTask;
import app.actions.SettingRow;
import app.actions.SettingsItemHandler;
import app.actions.TransformState;
import app.ais.RecordComparator;
import app.ais.VesselRegistry;
import app.ais.VesselSnapshot;
import app.base.FrameClock;
import app.basemap.BaseMap;
import app.basemap.ShapeIndex;
import app.chart.ChartData;
import app.chart.ChartIndex;
import app.chart.ChartRenderWorker;
import app.chart.ChartSnapshot;
import app.chart.ChartTarget;
import app.chart.FeatureSet;
import app.chart.FrameRequest;
import app.chart.GlyphShape;
import app.chart.ItemGroup;
import app.chart.LineSegment;
import app.chart.MapObject;
import app.chart.PatchImage;
import app.chart.PcPointIcon;
import app.chart.PointLabel;
import app.chart.RenderOptions;
import app.chart.Span;
import app.chart.cache.BottomSheet;
import app.chart.cache.RequestScope;
import app.config.MapConfig;
import app.data.DataQuery;
import app.data.DataSource;
import app.engine.RenderEngine;
import app.fix.GpsState;
import app.fix.Task;
import app.geo.GeoUtils;
import app.geo.LatLng;
import app.geo.ScaleBar;
import app.geo.ScaleLevel;
import app.layers.LayerBuilder;
import app.layers.LayerCache;
import app.layers.LayerHistory;
import app.layers.LayerSet;
import app.layers.LayerState;
import app.model.ModelSettings;
import app.overlay.OverlayLayer;
import app.route.Hazard;
import app.route.Measurement;
import app.route.TextUtils2;
import app.text.LabelLayout;
import app.track.Decryptor;
import app.track.HeadingState;
import app.track.NavigationJournal;
import app.track.PositionState;
import app.track.SmoothedValue;
import app.track.SpeedState;
import app.track.Track;
import app.track.TrackPoint;
import app.track.Waypoint;
import app.ui.FrameCounter;
import app.ui.GestureAnimation;
import app.ui.MapScreen;
import app.ui.ValueAnimation;
import app.weather.GridBounds;
import control.MapController;
import grid.CellKey;
import model.ScaleZoom;
import nav.NavMath;
import nav.RouteInfo;
import render.ChartRenderer;
import render.TileSet;
import style.RenderStyle;
import track.TrackLayer;
import track.TrackState;
import track.TrackStore;
import ui.CameraStateListener;
import ui.MapChangeListener;
import ui.MapPanel;
import util.Listener;
import ru.lordevio.navigation.MainActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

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
    public final ViewProjection hitTester = new ViewProjection();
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
    public final GeoArcOverlay crossTrack = new GeoArcOverlay();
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
    public final MapViewRunnable redrawTask;
    public final MapViewRunnable layoutTask;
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
    public volatile app.geo.MapView projection;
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
    public final MapViewRunnable flingTask;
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
        redrawTask = new MapViewRunnable(this, 0);
        layoutTask = new MapViewRunnable(this, 1);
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
        projection = new app.geo.MapView(new LatLng(42.9924, 131.7724), 120.0, 1.0F, 1.0F);
        center = projection.center;
        columnCount = 0;
        layoutMode = 0;
        primaryColor = ColorPalette.PRIMARY_BLUE;
        secondaryColor = ColorPalette.PRIMARY_ORANGE;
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
        flingTask = new MapViewRunnable(this, 2);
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
        settings = navFix = speedState = new SpeedState();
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
        // The parts of the view that call back into the activity reach it through these.
        labelTextPaintA = labelTextPaintB = activityHolder = labelStrokePaint = hostBridge = new MapListener(activity);
        cameraStateListener = new CameraStateListener(activity);
        mapChangeListener = new MapChangeListener(activity);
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
                    return tileComparatorNumeric(firstKind, secondKind);
                }
                int layerOrder = compareNegativesLast(first.layer, second.layer);
                if (layerOrder != 0) {
                    return layerOrder;
                }
                // Feature rank applies only when both items are kind 0 and both carry a feature. A
                // feature that is both secondary and primary takes rank 1, because the secondary
                // test is checked first.
                if (firstKind == 0 && secondKind == 0) {
                    GlyphShape firstFeature = first.feature;
                    if (firstFeature != null) {
                        GlyphShape secondFeature = second.feature;
                        if (secondFeature != null) {
                            boolean firstSecondary = isDepthRelated(firstFeature);
                            boolean secondSecondary = isDepthRelated(secondFeature);
                            boolean firstPrimary = isLandArea(firstFeature);
                            boolean secondPrimary = isLandArea(secondFeature);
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
                                featureOrder = tileComparatorNumeric(firstRank, secondRank);
                            }
                        }
                    }
                }
                if (featureOrder != 0) {
                    return featureOrder;
                }
                // Priority is computed here but applied only after the grouping keys or display
                // order have tied, so those outrank it.
                int priorityOrder = compareNegativesLast(first.priority, second.priority);
                boolean secondGrouped = second.grouped;
                boolean firstGrouped = first.grouped;
                // When both items are grouped, the order runs through group key, subgroup key,
                // group index, sub-index and item index. When neither is grouped, display order
                // alone is compared before falling back to priority.
                if (firstGrouped == secondGrouped) {
                    if (firstGrouped) {
                        int groupKeyOrder = tileComparatorUnsigned(first.groupKey, second.groupKey);
                        if (groupKeyOrder != 0) {
                            return groupKeyOrder;
                        }
                        int subgroupKeyOrder = tileComparatorUnsigned(first.subgroupKey, second.subgroupKey);
                        if (subgroupKeyOrder != 0) {
                            return subgroupKeyOrder;
                        }
                        int groupIndexOrder = tileComparatorNumeric(first.groupIndex, second.groupIndex);
                        if (groupIndexOrder != 0) {
                            return groupIndexOrder;
                        }
                        int subIndexOrder = tileComparatorNumeric(first.subIndex, second.subIndex);
                        if (subIndexOrder != 0) {
                            return subIndexOrder;
                        }
                        int itemIndexOrder = tileComparatorNumeric(first.itemIndex, second.itemIndex);
                        if (itemIndexOrder != 0) {
                            return itemIndexOrder;
                        }
                    } else {
                        int firstOrder = first.displayOrder;
                        int secondOrder = second.displayOrder;
                        if (firstOrder != secondOrder) {
                            return tileComparatorNumeric(firstOrder, secondOrder);
                        }
                    }
                    if (priorityOrder != 0) {
                        return priorityOrder;
                    }
                    int kindOrder = tileComparatorNumeric(firstKind, secondKind);
                    if (kindOrder != 0) {
                        return kindOrder;
                    }
                    // Sequence is the last tie-breaker, so two distinct items that match on every
                    // other key are ordered by sequence alone.
                    return tileComparatorNumeric(first.sequence, second.sequence);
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
                    int priorityOrder = compareNegativesLast(first.priority, second.priority);
                    boolean secondGrouped = second.grouped;
                    boolean firstGrouped = first.grouped;
                    if (firstGrouped == secondGrouped) {
                        if (firstGrouped) {
                            int groupKeyOrder = tileComparatorUnsigned(first.groupKey, second.groupKey);
                            if (groupKeyOrder != 0) {
                                return groupKeyOrder;
                            }
                            int subgroupKeyOrder = tileComparatorUnsigned(first.subgroupKey, second.subgroupKey);
                            if (subgroupKeyOrder != 0) {
                                return subgroupKeyOrder;
                            }
                            int groupIndexOrder = tileComparatorNumeric(first.groupIndex, second.groupIndex);
                            if (groupIndexOrder != 0) {
                                return groupIndexOrder;
                            }
                            int subIndexOrder = tileComparatorNumeric(first.subIndex, second.subIndex);
                            if (subIndexOrder != 0) {
                                return subIndexOrder;
                            }
                            int itemIndexOrder = tileComparatorNumeric(first.itemIndex, second.itemIndex);
                            if (itemIndexOrder != 0) {
                                return itemIndexOrder;
                            }
                        } else {
                            int firstOrder = first.displayOrder;
                            int secondOrder = second.displayOrder;
                            if (firstOrder != secondOrder) {
                                return tileComparatorNumeric(firstOrder, secondOrder);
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
        double sideB1 = crossProduct(ax1, ay1, ax2, ay2, bx1, by1);
        double sideB2 = crossProduct(ax1, ay1, ax2, ay2, bx2, by2);
        double sideA1 = crossProduct(bx1, by1, bx2, by2, ax1, ay1);
        double sideA2 = crossProduct(bx1, by1, bx2, by2, ax2, ay2);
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
    public static app.geo.MapView viewportForTiles(List list) {
        // Returns null when the list is empty, the first tile is null or has a size of zero or
        // less, any tile is null or has a different size, or the bounding block fails the span
        // checks.
        if (!list.isEmpty()) {
            GridCell firstTile = (GridCell) list.get(0);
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
                    for (GridCell tile : (List<GridCell>) list) {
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
                        double lat = GeoUtils.mercatorYToLat((minY + maxY) * 0.5);
                        double lon = GeoUtils.xToLng((minX + maxX) * 0.5);
                        LatLng centerPoint = new LatLng(lat, lon);
                        return new app.geo.MapView(centerPoint, scale, (float) (spanX / scale), (float) (spanY / scale));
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
        for (ResourceHandle entry : (Collection<ResourceHandle>) map.values()) {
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
        for (PageRef entry : (Collection<PageRef>) map.values()) {
            if (entry != null) {
                entry.release();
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

    /*
     * A custom Android View whose instance fields hold map drawing and gesture state, paired with
     * static helpers that work out which grid cells and features to draw and do the geometry. The cell
     * helpers convert the projection centre to Mercator, take the frame extent as width or height
     * times resolution, and step across it in multiples of the cell size. Cells can then be sorted by
     * distance, merged into small clusters or refined as a quadtree. filterLists uses those cells as
     * keys into a page map and keeps the matching features. The static helpers share no state; every
     * input is a parameter.
     */
    /**
     * Every field is public and mutable and written from outside; apart from projection, none is
     * volatile and no locking is shown, so reads and writes are expected on one thread.
     */

    /**
     * Lower clamp used by getTileSizeForZoom: a zoom of 0 becomes 0.02, so the scaled value is 16
     * and the limit is 256, which ends the search at the 16 floor.
     */
    private static final double MIN_SCALE = 0.02;

    public boolean redraw;
    public int itemLimit;
    public boolean dirty2;
    public boolean antialiasing;
    public VesselRegistry alarmLayer;
    public boolean active;
    public int markerCount;
    public int darkColorSet;
    public float zoomFactor;
    public int renderMode;
    public float cursorSize;
    public int labelCacheHits;
    public int clipBottom;
    public int maxLabelY;
    public float clipRadius;
    public TrackPoint animator;
    public float cachedScale;
    public final Rect srcRect = new Rect();
    public final RectF boundsEnd = new RectF();
    public final Matrix matrix = new Matrix();
    public final RectF tempBounds = new RectF();
    public final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    public final Paint.FontMetrics labelFontMetrics = new Paint.FontMetrics();
    public float[] scratchD;
    public float[] cachedPoints;
    public float[] scratchA;
    public float[] scratchB;
    public float[] scratchL;
    public final float[] edgeBuffer = new float[4];
    public final float[] hullBuffer = new float[4];
    public final float[] lineBuffer = new float[65536];
    public float[] clipBuffer;
    public float[] boundsBuffer;
    public final float[] dragPoints = new float[4];
    public final HashMap cacheMap = new HashMap();
    public final HashMap bucketMap = new HashMap();
    public int leftInset;
    public int bottomInset;
    public double zoomLevel;
    public String distanceLabel;
    public HashMap lastBillboardMap = new HashMap();

    /**
     * Collects every object referenced by the pages of the given cells into identity sets, so an
     * object shared by several cells is counted once and equal-but-distinct objects stay separate.
     * Cells with no page are skipped. The result then keeps only members of geos, in geos order.
     */
    public static PathSet filterLists(ArrayList gridCells, Map glyphPages, FeatureSet geos) {
        IdentityHashMap visibleGlyphSet = new IdentityHashMap();
        IdentityHashMap visiblePointSet = new IdentityHashMap();
        IdentityHashMap visibleAreaSet = new IdentityHashMap();
        IdentityHashMap visibleStrings = new IdentityHashMap();

        for (Object key : gridCells) {
            PathSet chunk = (PathSet) glyphPages.get((GridCell) key);
            if (chunk == null) continue;
            for (GlyphShape gs : (List<GlyphShape>) chunk.points) visibleGlyphSet.put(gs, Boolean.TRUE);
            for (MapObject point : (List<MapObject>) chunk.lines) visiblePointSet.put(point, Boolean.TRUE);
            for (PcPointIcon area : (List<PcPointIcon>) chunk.areas) visibleAreaSet.put(area, Boolean.TRUE);
            for (PointLabel label : (List<PointLabel>) chunk.markers) visibleStrings.put(label, Boolean.TRUE);
        }

        ArrayList primary = new ArrayList(visibleGlyphSet.size());
        ArrayList point = new ArrayList(visiblePointSet.size());
        ArrayList area = new ArrayList(visibleAreaSet.size());
        ArrayList marker = new ArrayList(visibleStrings.size());

        // Iterating geos instead of the sets keeps the original draw order and drops page entries
        // that geos does not contain.
        for (GlyphShape object : (List<GlyphShape>) geos.slots) {
            if (visibleGlyphSet.containsKey(object)) primary.add(object);
        }
        for (MapObject object : (List<MapObject>) geos.definitions) {
            if (visiblePointSet.containsKey(object)) point.add(object);
        }
        for (PcPointIcon object : (List<PcPointIcon>) geos.features) {
            if (visibleAreaSet.containsKey(object)) area.add(object);
        }
        for (PointLabel object : (List<PointLabel>) geos.records) {
            if (visibleStrings.containsKey(object)) marker.add(object);
        }

        return new PathSet(primary, point, area, marker);
    }

    /**
     * Accepts the half-open range [0, 360): 360 itself, negatives, NaN and infinities return
     * false.
     */
    public static boolean isValidDegrees(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v) && v >= 0 && v < 360;
    }

    /**
     * Returns an empty list for a null view or a non-positive size. Otherwise it lists every cell
     * overlapping the frame, nearest to the centre first.
     */
    public static List getTilesForBounds(app.geo.MapView view, int size) {
        if (view == null || size <= 0) return Collections.EMPTY_LIST;

        // Get center as Mercator coordinates
        LatLng c = view.center;
        double centerMercator = GeoUtils.lngToMercatorX(c.lng);
        double centerMercatorY = GeoUtils.latToMercatorY(c.lat);

        // Half of the frame extent in world units
        double halfWidth = view.width * view.resolution * 0.5;
        double halfHeight = view.height * view.resolution * 0.5;

        // Compute tile coordinates by aligning to dynamic size boundaries
        int tx0 = floorToMultiple(centerMercator - halfWidth, size);
        // Nudging the far edge one ulp toward negative infinity keeps an edge that lies exactly on
        // a boundary from selecting one more column or row that would only touch the frame.
        int tx1 = floorToMultiple(Math.nextAfter(halfWidth + centerMercator, Double.NEGATIVE_INFINITY), size);
        int ty0 = floorToMultiple(centerMercatorY - halfHeight, size);
        int ty1 = floorToMultiple(Math.nextAfter(halfHeight + centerMercatorY, Double.NEGATIVE_INFINITY), size);

        ArrayList result = new ArrayList<>();
        // Counters are long so adding size near Integer.MAX_VALUE cannot wrap before the bound
        // test; values are narrowed back to int only when building the cell. Cells come out row by
        // row, which the sort then reorders.
        for (long iy = ty0; iy <= ty1; iy += (long) size) {
            for (long ix = tx0; ix <= tx1; ix += (long) size) {
                result.add(new GridCell((int) ix, (int) iy, size));
            }
        }

        // Sort tiles by distance to the view center
        Collections.sort(result, new DistanceComparator(centerMercator, centerMercatorY));
        return result;
    }

    /**
     * Rounds to the nearest whole degree and wraps into 0..359 with a three-digit pad. For
     * example, -90 gives "270°", 359.6 rounds to 360 and gives "000°", and NaN or an infinity
     * gives "---°".
     */
    public static String formatDegrees(double v) {
        if (!Double.isFinite(v)) return "---°";
        int deg = (int) Math.floorMod(Math.round(v), 360L);
        return String.format(Locale.US, "%03d°", deg);
    }

    // Greedily groups equal-sized, edge-adjacent tiles into clusters of at most 16
    // that span no more than four tiles per axis.
    public static List clusterTiles(List huff) {
        if (huff == null || huff.isEmpty()) return Collections.EMPTY_LIST;

        ArrayList arr = new ArrayList<>(huff.size());
        Iterator iter = huff.iterator();
        while (iter.hasNext()) {
            GridCell idx = (GridCell) iter.next();
            if (idx != null && idx.size > 0) arr.add(idx);
        }
        if (arr.isEmpty()) return Collections.EMPTY_LIST;

        ArrayList clusters = new ArrayList<>();
        while (!arr.isEmpty()) {
            ArrayList cluster = new ArrayList<>(16);
            cluster.add(arr.remove(0));
            boolean merged = true;

            while (cluster.size() < 16 && merged) {
                merged = false;
                for (int i = 0; i < arr.size(); ++i) {
                    GridCell tile = (GridCell) arr.get(i);
                    if (!cluster.isEmpty() && tile != null && ((GridCell) cluster.get(0)).size == tile.size) {
                        // The bounding box starts from the candidate and grows over the members.
                        // For example, with size 10 and members at x = 0, 10, 20 and 30 on one
                        // row, a candidate at x = 40 gives an extent of 50, which is over 40, so
                        // it is rejected.
                        long sz = tile.size;
                        long minX = tile.x;
                        long minY = tile.y;
                        long maxX = minX + sz;
                        long maxY = minY + sz;
                        boolean complete = true;
                        boolean adjacent = false;

                        for (Iterator itr = cluster.iterator(); itr.hasNext(); ) {
                            GridCell clusterTile = (GridCell) itr.next();
                            if (clusterTile == null || clusterTile.size != tile.size) {
                                complete = false;
                                break;
                            }
                            minX = Math.min(minX, clusterTile.x);
                            minY = Math.min(minY, clusterTile.y);
                            maxX = Math.max(maxX, clusterTile.x + sz);
                            maxY = Math.max(maxY, clusterTile.y + sz);
                            if ((clusterTile.y == tile.y && (clusterTile.x + sz == tile.x || tile.x + sz == clusterTile.x))
                                    || (clusterTile.x == tile.x && (clusterTile.y + sz == tile.y || tile.y + sz == clusterTile.y))) {
                                adjacent = true;
                            }
                        }

                        // The limit is computed in long so 4 × size cannot overflow int for the
                        // largest cells.
                        long maxExtent = 4L * sz;
                        if (complete && adjacent && maxX - minX <= maxExtent && maxY - minY <= maxExtent) {
                            cluster.add(tile);
                            arr.remove(i);
                            merged = true;
                            // After an accepted cell the scan restarts from index 0, because the
                            // box has changed and earlier candidates may now qualify.
                            break;
                        }
                    }
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    // Quadtree refinement: splits tiles near the center until the detail criterion is met.
    public static void subdivideTiles(GridCell node, int depth, double detailScale, double distanceFactor, double centerX,
                                      double centerY, double nearRadius, double left, double top, double right, double bottom,
                                      ArrayList out) {
        if (node == null) return;
        double nx = node.x;
        double nsz = node.size;
        double ny = node.y;
        // Skip nodes fully outside the visible tile range
        if (!(nx + nsz >= left && nx <= right && ny + nsz >= top && ny <= bottom)) return;

        // The ratio is squared in the test, so each level down cuts the detail term by a factor of
        // four. For example, a root of size 67108864 with detailScale 1e6, a centred node,
        // distanceFactor 0 and nearRadius 10 gives 1e6 > 0 and splits.
        double scaleRatio = nsz / 67108864.0;

        // Offset of the node center from the view center
        double dx = node.size * 0.5 + node.x - centerX;
        double dy = node.size * 0.5 + node.y - centerY;

        if (depth < 22 && node.size > 16
                && detailScale * scaleRatio * scaleRatio > (dy * dy + dx * dx) * (1.0 - distanceFactor) + (nearRadius * nearRadius - 100.0)) {
            GridCell[] children;
            if (node.size <= 16) {
                children = new GridCell[0];
            } else {
                int half = node.size >> 1;
                children = new GridCell[]{
                        new GridCell(node.x, node.y, half),
                        new GridCell(node.x + half, node.y, half),
                        new GridCell(node.x, node.y + half, half),
                        new GridCell(node.x + half, node.y + half, half)
                };
            }
            for (GridCell child : children) {
                subdivideTiles(child, (depth + 1), detailScale, distanceFactor, centerX, centerY, nearRadius, left, top, right, bottom, out);
            }
        } else {
            out.add(node);
        }
    }

    /**
     * Negative input gives "--". Under an hour it prints minutes:seconds (59 → "0:59", 3599 →
     * "59:59"). Under a day it prints hours and zero-padded minutes with the suffixes shown (3600
     * → "1ч 00м"). Beyond that it prints days and hours (90061 → "1д 1ч").
     */
    public static String formatDuration(long sec) {
        if (sec < 0) return "--";
        long minutes = sec / 60;
        if (minutes < 60) return String.format(Locale.US, "%d:%02d", minutes, sec % 60);
        long hours = minutes / 60;
        if (hours < 24) return String.format(Locale.US, "%dч %02dм", hours, minutes % 60);
        return (hours / 24) + "д " + (hours % 24) + "ч";
    }

    /**
     * On success it writes the cell-aligned bounds as out[0..3] = minX, maxX, minY, maxY. It
     * returns false, leaving out untouched, for a null view, a non-positive size, a short array,
     * or a clip area that is empty after clamping.
     */
    public static boolean tileGridFromProjection(app.geo.MapView view, int size, RectF clipBounds, int[] out) {
        if (view == null || size <= 0 || out.length < 4) return false;

        // Get clip bounds with margin
        float left = Math.max(-4.0f, clipBounds.left);
        float top = Math.max(-4.0f, clipBounds.top);
        float right = Math.min(view.width + 4.0f, clipBounds.right);
        float bottom = Math.min(4.0f + view.height, clipBounds.bottom);
        if (right < left || bottom < top) return false;

        // Convert to Mercator coordinates
        LatLng c = view.center;
        double centerMercator = GeoUtils.lngToMercatorX(c.lng);
        double centerMercatorY = GeoUtils.latToMercatorY(c.lat);

        // Compute world-space bounds
        double halfWidth = view.width * 0.5;
        double xStart = (left - halfWidth) * view.resolution + centerMercator;
        double xEnd = Helpers.lerp(right, halfWidth, view.resolution, centerMercator);
        double halfHeight = view.height * 0.5;
        // Screen y grows downward while world y grows upward, so the top edge maps to the larger
        // world y. That is why min and max are taken below rather than assuming an order.
        double yStart = centerMercatorY - (top - halfHeight) * view.resolution;
        double yEnd = centerMercatorY - (bottom - halfHeight) * view.resolution;

        // Align to tile grid
        out[0] = floorToMultiple(Math.min(xStart, xEnd), size);
        out[1] = floorToMultiple(Math.nextAfter(Math.max(xStart, xEnd), Double.NEGATIVE_INFINITY), size);
        out[2] = floorToMultiple(Math.min(yEnd, yStart), size);
        out[3] = floorToMultiple(Math.nextAfter(Math.max(yEnd, yStart), Double.NEGATIVE_INFINITY), size);
        return true;
    }

    /**
     * A plain signed three-way compare, with the same result as Integer.compare.
     */
    public static int tileComparatorNumeric(int a, int b) {
        if (a == b) return 0;
        return a < b ? -1 : 1;
    }

    // Returns the interned parent of a tile, caching the lookup.
    public static GridCell internParent(GridCell tile, HashMap interned, HashMap parents) {
        GridCell cached = (GridCell) parents.get(tile);
        if (cached != null) return cached;
        GridCell parent = tile.grow();
        if (parent == null) return null;
        GridCell existing = (GridCell) interned.get(parent);
        if (existing == null) {
            interned.put(parent, parent);
        } else {
            parent = existing;
        }
        parents.put(tile, parent);
        return parent;
    }

    // Orders values ascending, with negative values placed last.
    public static int compareNegativesLast(int a, int b) {
        // For example, 0 sorts before 3, and both sort before any negative value.
        if (a == b) return 0;
        if (a < 0) return 1;
        if (b < 0) return -1;
        return a < b ? -1 : 1;
    }

    /**
     * Compares the 32 bits as unsigned, like Integer.compareUnsigned, so -1 counts as 4294967295
     * and sorts after every non-negative value.
     */
    public static int tileComparatorUnsigned(int a, int b) {
        long la = a & 0xFFFFFFFFL;
        long lb = b & 0xFFFFFFFFL;
        if (la == lb) return 0;
        return la < lb ? -1 : 1;
    }

    /**
     * The zoom is clamped to [0.02, 200000], scaled by 800 and squared to form a limit. The size
     * is halved from 67108864 until 4.0675… × size² no longer exceeds the limit, with 16 as the
     * floor. For example, zoom 1 gives a limit of 640000: 512 yields 1066270, which is over the
     * limit, while 256 yields 266564, so the result is 256. A NaN zoom makes the comparison false
     * at once and returns 67108864.
     */
    public static int getTileSizeForZoom(double zoom) {
        double scaled = Math.max(MIN_SCALE, Math.min(200000.0, zoom)) * 800.0;
        double limit = scaled * scaled;
        int tileSize;
        for (tileSize = 67108864; tileSize > 16; tileSize >>= 1) {
            double s = tileSize;
            if (!(4.06750189085869 * s * s > limit)) {
                break;
            }
        }
        return Math.max(16, tileSize);
    }

    /**
     * The test is inclusive and the tolerance widens every side (a negative tolerance narrows it).
     * A null or empty rect is always false, whatever the tolerance.
     */
    public static boolean containsPoint(RectF rect, float px, float py, float tolerance) {
        if (rect == null || rect.isEmpty()) return false;
        return px >= rect.left - tolerance
                && px <= rect.right + tolerance
                && py >= rect.top - tolerance
                && py <= rect.bottom + tolerance;
    }

    /**
     * Cohen–Sutherland style outcode: bit 1 is left of minX, 2 right of maxX, 4 below minY, 8
     * above maxY. A point on the boundary or inside gives 0, and so does NaN, because every
     * comparison with NaN is false. For example, a point left of and below the box gives 5.
     */
    public static int computeOutcode(double px, double py, double minX, double minY, double maxX, double maxY) {
        int code = 0;
        if (px < minX) {
            code |= 1;
        } else if (px > maxX) {
            code |= 2;
        }
        if (py < minY) {
            code |= 4;
        } else if (py > maxY) {
            code |= 8;
        }
        return code;
    }

    /**
     * Returns 0 for a point inside or on the rect, and otherwise the squared gap to the nearest
     * edge, avoiding a square root. For example, (0, 0) against (3, 4, 5, 6) gives 9 + 16 = 25.
     */
    public static float distanceSquaredToRect(float px, float py, RectF rect) {
        float dx = 0f;
        if (px < rect.left) {
            dx = rect.left - px;
        } else if (px > rect.right) {
            dx = px - rect.right;
        }
        float dy = 0f;
        if (py < rect.top) {
            dy = rect.top - py;
        } else if (py > rect.bottom) {
            dy = py - rect.bottom;
        }
        return dy * dy + dx * dx;
    }

    /**
     * Gives the direction in degrees, in (-180, 180], of the line from pointer index 0 to pointer
     * index 1. It uses pointer indices, not pointer ids, and returns 0 for a single touch.
     */
    public static float getRotationAngle(MotionEvent event) {
        if (event.getPointerCount() < 2) return 0f;
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    // Appends line segments between sampled points, skipping short segments and breaking at invalid or paused points.
    public static void appendPolylineSegments(PolylineBuilder routeSegment, List pts, int stride, double minSegment) {
        if (pts == null || pts.size() < 2) return;

        double minDist2 = minSegment * minSegment;
        int lastIdx = pts.size() - 1;
        int prevIdx = -1;
        int i = 0;
        TrackPoint prev = null;

        while (true) {
            TrackPoint tp = (TrackPoint) pts.get(i);
            // An invalid sample becomes a null anchor, so the next step has no previous point and
            // no segment bridges it.
            if (!isValidPoint(tp)) {
                tp = null;
            } else if (prev != null) {
                boolean ok = true;
                // Checks every index skipped by the stride, plus the current one, so a pause or a
                // bad point anywhere between two samples breaks the line. For example, with stride
                // 3 and samples at 0 and 3, indices 1, 2 and 3 are checked.
                for (int j = prevIdx + 1; j <= i; j++) {
                    TrackPoint seg = (TrackPoint) pts.get(j);
                    if (!isValidPoint(seg) || seg.isPaused) {
                        ok = false;
                    }
                }

                if (ok) {
                    double dx = tp.mercatorX - prev.mercatorX;
                    double dy = tp.mercatorY - prev.mercatorY;
                    double distSq = dy * dy + dx * dx;

                    // Short segments keep the old anchor, so distance builds up across samples.
                    // For example, with minSegment 0.5, a step of squared length 0.1 is skipped
                    // until the squared distance from the anchor reaches 0.25. The last sample is
                    // exempt, but any segment with squared length ≤ 1e-4 is never emitted.
                    if (i != lastIdx && !(distSq >= minDist2)) {
                        // Too close: keep the previous anchor point
                        tp = prev;
                    } else if (distSq > 1.0E-4 && isValidPoint(prev) && isValidPoint(tp)) {
                        if (!routeSegment.hasPoint) {
                            routeSegment.lastX = prev.mercatorX;
                            routeSegment.lastY = prev.mercatorY;
                            routeSegment.hasPoint = true;
                        }

                        // Grows the buffer to at least twice its length, so repeated appends cost
                        // amortised constant time.
                        int required = (routeSegment.count + 1) * 4;
                        if (routeSegment.data.length < required) {
                            int newLen = Math.max(required, routeSegment.data.length * 2);
                            routeSegment.data = Arrays.copyOf(routeSegment.data, newLen);
                        }

                        int idx = routeSegment.count;
                        routeSegment.data[idx * 4] = (float) (prev.mercatorX - routeSegment.lastX);
                        routeSegment.data[idx * 4 + 1] = (float) (prev.mercatorY - routeSegment.lastY);
                        routeSegment.data[idx * 4 + 2] = (float) (tp.mercatorX - routeSegment.lastX);
                        routeSegment.data[idx * 4 + 3] = (float) (tp.mercatorY - routeSegment.lastY);
                        routeSegment.count = idx + 1;
                    }
                }
            }

            // The stride is clamped to at least 1 and the next index to lastIdx, so the loop
            // always advances and ends on the final point. For example, 10 points with stride 4
            // visit 0, 4, 8, 9.
            if (i == lastIdx) return;
            int next = Math.min(lastIdx, Math.max(1, stride) + i);
            prevIdx = i;
            prev = tp;
            i = next;
        }
    }

    /**
     * Rejects null, NaN and infinite coordinates.
     */
    public static boolean isValidPoint(TrackPoint tp) {
        return tp != null && Double.isFinite(tp.mercatorX) && Double.isFinite(tp.mercatorY);
    }

    /**
     * The z component of (b − a) × (c − a), with the products taken in double. It is 0 when the
     * points are collinear, and its sign gives the side of line ab that c is on.
     */
    public static double crossProduct(float ax, float ay, float bx, float by, float cx, float cy) {
        return (double) (bx - ax) * (cy - ay) - (double) (by - ay) * (cx - ax);
    }

    /**
     * quad holds four vertices as x, y pairs in order, and (i + 1) & 3 wraps from the last vertex
     * back to the first. The point is inside when no two edge cross products have opposite signs
     * beyond ±0.0001, so points on an edge count as inside. This works for convex quads of either
     * winding.
     */
    public static boolean isPointInQuad(float px, float py, float[] quad) {
        boolean hasPositive = false;
        boolean hasNegative = false;

        for (int i = 0; i < 4; i++) {
            float x1 = quad[i * 2];
            float y1 = quad[i * 2 + 1];
            float x2 = quad[((i + 1) & 3) * 2];
            float y2 = quad[((i + 1) & 3) * 2 + 1];

            double cross = (py - y1) * (x2 - x1) - (px - x1) * (y2 - y1);
            hasPositive |= cross > 0.0001;
            hasNegative |= cross < -0.0001;

            if (hasPositive && hasNegative) return false;
        }
        return true;
    }

    /**
     * Counts the multiples of step within [start, end], capped at 100000. For example, start 0.5,
     * end 3.2 and step 1 give ceil 1 and floor 3, so 3 lines. A reversed range or a non-positive
     * step gives 0, and NaN inputs end as 0 through the int cast.
     */
    public static int computeGridLines(double start, double end, double step) {
        if (end <= start || step <= 0.0) return 0;
        double startIdx = Math.ceil(start / step);
        double endIdx = Math.floor(end / step);
        double count = endIdx - startIdx + 1.0;
        return count <= 0.0 ? 0 : (count >= 100000.0 ? 100000 : (int) count);
    }

    /**
     * Rounds outward so the integer rect fully covers the float bounds. For example, (1.2, 3.7,
     * 4.1, 5.0) becomes (1, 3, 5, 5). Null or empty bounds add nothing.
     */
    public static void addDirtyRect(ArrayList list, RectF bounds) {
        if (bounds != null && !bounds.isEmpty()) {
            list.add(new Rect((int) Math.floor(bounds.left), (int) Math.floor(bounds.top),
                    (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom)));
        }
    }

    /**
     * Tests whether the box grown by margin on each side overlaps rect. The comparisons are
     * strict, so boxes that only touch do not count, and a null or empty rect is false.
     */
    public static boolean intersectsCircle(float left, float top, float right, float bottom, float margin, RectF rect) {
        if (rect == null || rect.isEmpty()) return false;
        return (right + margin) > rect.left
                && (left - margin) < rect.right
                && (bottom + margin) > rect.top
                && (top - margin) < rect.bottom;
    }

    /**
     * Skips null holders and null or recycled bitmaps, then asks each remaining bitmap to prepare
     * for drawing before the frame that uses it.
     */
    public static void prepareBitmaps(PageSet tiles) {
        if (tiles == null) return;
        Iterator it = tiles.pages.iterator();
        while (it.hasNext()) {
            BitmapHolder tb = (BitmapHolder) it.next();
            if (tb != null) {
                Bitmap bitmap = tb.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) bitmap.prepareToDraw();
            }
        }
    }

    /**
     * Each ring is a list of runs of Spans, joined into one contour, with Span.start used as x and
     * Span.end as y. Repeated consecutive points are dropped. A ring is closed only once it has a
     * lineTo, and the method returns true if any ring did. A ring with only one distinct point
     * leaves a lone moveTo in the path.
     */
    public static boolean buildPath(Path outPath, List rings) {
        if (outPath == null || rings == null) return false;
        boolean emitted = false;
        Iterator it = rings.iterator();
        while (it.hasNext()) {
            List ring = (List) it.next();
            if (ring == null || ring.isEmpty()) continue;
            boolean started = false;
            boolean closed = false;
            int lastX = 0;
            int lastY = 0;
            Iterator jt = ring.iterator();
            while (jt.hasNext()) {
                List run = (List) jt.next();
                if (run == null || run.isEmpty()) continue;
                Iterator kt = run.iterator();
                while (kt.hasNext()) {
                    Span s = (Span) kt.next();
                    if (s == null) continue;
                    if (!started) {
                        outPath.moveTo((float) s.start, (float) s.end);
                        started = true;
                    } else if (s.start != lastX || s.end != lastY) {
                        outPath.lineTo((float) s.start, (float) s.end);
                        closed = true;
                    }
                    lastX = s.start;
                    lastY = s.end;
                }
            }
            if (closed) outPath.close();
            emitted |= started && closed;
        }
        return emitted;
    }

    /**
     * The same overlap test as intersectsCircle, but the margin grows rect instead of the box.
     * Touching edges are again excluded.
     */
    public static boolean intersectsCircleStrict(float left, float top, float right, float bottom, float margin, RectF rect) {
        if (rect == null || rect.isEmpty()) return false;
        return right > rect.left - margin
                && left < rect.right + margin
                && bottom > rect.top - margin
                && top < rect.bottom + margin;
    }

    /**
     * True for pathMode 2 or 3, or when the label, upper-cased with Locale.US so the result does
     * not depend on the device locale, contains any listed keyword as a substring. A null shape or
     * label falls through to an empty string and returns false.
     */
    public static boolean isDepthRelated(GlyphShape gs) {
        if (gs != null && (gs.pathMode == 2 || gs.pathMode == 3)) {
            return true;
        }
        String upperKey = gs != null && gs.label != null ? gs.label.toUpperCase(Locale.US) : "";
        return upperKey.contains("DEPARE")
                || upperKey.contains("DEPTH_AREA")
                || upperKey.contains("DEPTH AREA")
                || upperKey.contains("DRGARE")
                || upperKey.contains("DREDGED")
                || upperKey.contains("ITDARE")
                || upperKey.contains("INTERTIDAL")
                || upperKey.contains("DRYARE")
                || upperKey.contains("DRYING");
    }

    /*
     * Draws one map layer at a time onto an Android Canvas and returns per-layer counts. For each
     * layer it chooses between two paths. A direct path batches line segments into drawLines calls
     * when the layer holds only segments. A general path builds typed draw ops once per layer and
     * caches them. When the caller passes a FeatureSet's own lists, those are swapped for the set's
     * per-layer lists. The one Paint, the lineBuffer and the two layer-keyed caches are reused on
     * every call. Each path therefore resets the paint's alpha, shader and xfermode before it returns,
     * and the public counters record flushes, cache hits and culled segments.
     */
  /**
   * Counts every canvas.drawLines call made by drawLayer, on both the direct segment path and the
   * op path.
   */
  public int drawLinesCalls;
  /**
   * Counts batches flushed early because the next segment's stroke width or color differed from
   * the batch in progress.
   */
  public int styleFlushes;
  public boolean drawPending;
  /**
   * Counts batches flushed because 16384 segments were already pending in lineBuffer.
   */
  public int bufferFlushes;
    public ReadingGroup dataSet;
  /**
   * Counts segments skipped by isOutside instead of being added to a batch.
   */
  public int culledSegments;
  /**
   * Miss counts also grow when cacheKey returns an empty string, because in that case nothing is
   * stored.
   */
  public int opCacheHits;
  public int opCacheMisses;
  /**
   * Same scheme as the op counters, but for the filtered segment lists of the direct path.
   */
  public int segmentCacheHits;
  public int segmentCacheMisses;
  public boolean labelsEnabled;
  public int surfaceWidth;
  public int surfaceHeight;
  public float density;
  public float textScale;
  public DataQuery dataQuery;
  public DataSource primarySource;
  public boolean layoutDirty;
  public DataSource secondarySource;
  public boolean touchActive;
  public final RectF boundsRect = new RectF();
  public final Path scratchPath = new Path();
  public final Path clipPath = new Path();
  public int[] location;
  public String[] titleLines;
  public String[] subtitleLines;
  public float labelOffset;
  public float[] pointBuffer;
  public float[] mappedPoints;
  public float[] pathPoints;
  public float[] mappedCorners;
  public float[] srcQuad;
  public float[] dstQuad;
  public final float[] arrowPoints = new float[4];
  public float[] tickPoints;
  public float[] dashPattern;
  public int scheduledFrames;
  public long lastFrameTime;
  public PendingRender pendingRender;
  public float[] labelPoints;
  /**
   * Maps an Integer layer to its built op list. Entries are valid only for opCacheKey and are all
   * dropped when the key from cacheKey changes.
   */
  public final HashMap opCache = new HashMap();
  /**
   * Maps an Integer layer to the segment list from filterSegments, under the same key-and-clear
   * scheme as opCache but keyed by segmentCacheKey.
   */
  public final HashMap segmentCache = new HashMap();
  public RenderOptions renderOptions;
  /**
   * drawLayer projects labels through this viewport when the caller passes a null viewport;
   * volatile, so a write from another thread is seen by the next read.
   */
  public volatile app.geo.MapView currentViewport;
    public float lastTouchX;
    public float lastTouchY;
  /**
   * Key under which the current opCache entries were built; compared with equals on every
   * general-path draw.
   */
  public String opCacheKey;
  /**
   * Key under which the current segmentCache entries were built, handled the same way.
   */
  public String segmentCacheKey;

  // Maps content prepared for one viewport onto the viewport it is drawn in.
  public static void applyViewportTransform(Canvas canvas, app.geo.MapView prepared, app.geo.MapView current) {
    if (prepared != null && current != null) {
      double drawMpp = current.resolution;
      // Nothing is applied unless both meters-per-pixel values are finite and positive, which
      // keeps the scale division well defined.
      if (!(drawMpp <= 0.0) && !Double.isNaN(drawMpp) && !Double.isInfinite(drawMpp)) {
        double preparedMpp = prepared.resolution;
        if (!(preparedMpp <= 0.0) && !Double.isNaN(preparedMpp) && !Double.isInfinite(preparedMpp)) {
          // Ratio of the two resolutions: prepared at 2 m/px and drawn at 1 m/px gives scale 2, so
          // the prepared content is shown twice as large.
          float scale = (float) (preparedMpp / drawMpp);
          LatLng preparedCenter = prepared.center;
          float centerX = current.latLngToScreenX(preparedCenter);
          float centerY = current.latLngToScreenY(preparedCenter);
          float preparedWidth = prepared.width;
          // Places the prepared image's middle on the projected center; for example, centerX 400,
          // width 800 and scale 2 give translateX 400 - 800 = -400.
          float translateX = centerX - scale * preparedWidth * 0.5F;
          float preparedHeight = prepared.height;
          float translateY = centerY - scale * preparedHeight * 0.5F;
          // A scale within 0.0001 of 1 and a shift under a quarter pixel on each axis count as no
          // change, so no matrix is concatenated.
          boolean identity = Math.abs(scale - 1.0F) < 0.0001F && Math.abs(translateX) < 0.25F && Math.abs(translateY) < 0.25F;
          if (!identity) {
            Matrix matrix = new Matrix();
            // Row-major 3x3 matrix with uniform scale and translation only, so there is no
            // rotation or skew.
            matrix.setValues(new float[]{scale, 0.0F, translateX, 0.0F, scale, translateY, 0.0F, 0.0F, 1.0F});
            canvas.concat(matrix);
          }
          String.format(Locale.US,
              "pcRender2DViewportAffine identity=%s preparedCenter=%.6f,%.6f preparedMpp=%.6f drawMpp=%.6f scale=%.6f translate=%.2f,%.2f preparedSize=%.0fx%.0f drawSize=%.0fx%.0f",
              Boolean.toString(identity), Double.valueOf(preparedCenter.lat), Double.valueOf(preparedCenter.lng), Double.valueOf(preparedMpp),
              Double.valueOf(drawMpp), Float.valueOf(scale), Float.valueOf(translateX), Float.valueOf(translateY),
              Float.valueOf(preparedWidth), Float.valueOf(preparedHeight), Float.valueOf(current.width), Float.valueOf(current.height));
        }
      }
    }
  }

  /**
   * True for a null-safe shape with pathMode 1. Otherwise the upper-cased label must contain one
   * of three markers; a null label is treated as empty and gives false.
   */
  public static boolean isLandArea(GlyphShape shape) {
    if (shape == null) return false;
    if (shape.pathMode == 1) return true;
    // Locale.US keeps upper-casing the same on every device; under a Turkish locale, for instance,
    // 'i' would not become 'I'.
    String label = shape.label == null ? "" : shape.label.toUpperCase(Locale.US);
    return label.contains("LNDARE") || label.contains("LAND_AREA") || label.contains("LAND AREA");
  }

  // Smallest power of two from 32 up to 256 that holds the requested size.
  public static int atlasSizeFor(int requested) {
    // Doubles from 32 until the size covers the request or reaches 256; a request of 100 goes 32,
    // 64, 128 and returns 128.
    int size = 32;
    while (size < requested && size < 256) {
      size <<= 1;
    }
    // The clamp also lifts zero or negative requests to 32, and caps anything larger at 256.
    return Math.max(32, Math.min(256, size));
  }

  /**
   * Estimates a square atlas side by padding each image by 2 in width and height. It takes the
   * larger of the widest padded image and the square root of the total padded area. Two 30x30
   * images pad to 32x32, giving area 2048 and sqrt 45.25, which rounds up to 46 and then 64. Null
   * entries are skipped. An empty list gives 32.
   */
  public static int atlasSize(ArrayList images) {
    int count = images.size();
    int index = 0;
    long area = 0L;
    int maxWidth = 32;
    while (index < count) {
      Object item = images.get(index);
      index++;
      MapTile image = (MapTile) item;
      if (image == null) {
        continue;
      }
      int width = image.getWidth() + 2;
      int height = image.getHeight() + 2;
      maxWidth = Math.max(maxWidth, width);
      // The area is summed as a long so that many large images cannot overflow an int.
      area += (long) width * height;
    }
    return Math.min(256, atlasSizeFor(Math.max(maxWidth, (int) Math.ceil(Math.sqrt(Math.max(1L, area))))));
  }

  public static boolean isAreaType(int mode) {
    // The same four layer numbers for which FeatureSet holds dedicated per-layer lists in
    // drawLayer.
    return mode == 1 || mode == 2 || mode == 3 || mode == 8;
  }

  public static void disposeAll(List items) {
    // Null entries are skipped. A null list throws NullPointerException from the enhanced for
    // loop.
    for (PageRef item : (List<PageRef>) items) {
      if (item != null) {
        item.release();
      }
    }
  }

  public static void recycleOwnedBitmaps(Collection images) {
    if (images != null) {
      for (MapTile image : (Collection<MapTile>) images) {
        // Only bitmaps the image owns are recycled; bitmaps it borrows are left for their owner,
        // and already recycled ones are skipped.
        if (image != null && image.isPlaceholder) {
          Bitmap bitmap = image.bitmap;
          if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
          }
        }
      }
    }
  }

  // Drops one reference from each shared bitmap and recycles it once unused.
  public static void releaseSharedBitmaps(List bitmaps) {
    if (bitmaps != null) {
      for (BitmapHolder shared : (List<BitmapHolder>) bitmaps) {
        if (shared != null) {
          // Locking each BitmapHolder makes the decrement and the recycle one step for any other
          // code that locks the same object.
          synchronized (shared) {
            int refCount = shared.refCount;
            // The count never drops below zero. An entry already at zero still has its bitmap
            // recycled and cleared, and the null check makes a repeated call do nothing.
            if (refCount > 0) {
              refCount--;
              shared.refCount = refCount;
            }
            if (shared.refCount == 0) {
              Bitmap bitmap = shared.bitmap;
              if (bitmap != null && !bitmap.isRecycled()) {
                shared.bitmap.recycle();
              }
              // Clearing the field lets other holders see that the bitmap is gone instead of
              // reaching a recycled one.
              shared.bitmap = null;
            }
          }
        }
      }
    }
  }

  // Cohen-Sutherland region code of a point relative to the rectangle.
  public static int outCode(double x, double y, RectF rect) {
    // Bits 1 and 2 mark left and right of the rectangle, and bits 4 and 8 mark above and below it.
    // With rect 0,0,100,100, the point (150, -10) gives 2|4 = 6, and a point inside gives 0.
    int code;
    if (x < rect.left) {
      code = 1;
    } else if (x > rect.right) {
      code = 2;
    } else {
      code = 0;
    }
    if (y < rect.top) {
      return code | 4;
    }
    return y > rect.bottom ? code | 8 : code;
  }

  /**
   * Conservative bounding-box test. It is true only when the segment's box lies wholly beyond the
   * bounds grown by a margin, so a diagonal that misses a corner can still be kept. A null segment
   * or empty bounds always give false, and such segments are drawn.
   */
  public static boolean isOutside(LineSegment segment, RectF bounds, int width) {
    if (segment != null && !bounds.isEmpty()) {
      // The margin is at least 2 and grows with stroke width, so thick lines whose edge reaches
      // into view are kept; width 4 gives margin 6, so maxX -7 against left 0 is culled.
      float margin = Math.max(2.0F, width + 2.0F);
      int x1 = segment.x1;
      int x2 = segment.x2;
      float minX = Math.min(x1, x2);
      float maxX = Math.max(x1, x2);
      int y1 = segment.y1;
      int y2 = segment.y2;
      float minY = Math.min(y1, y2);
      float maxY = Math.max(y1, y2);
      if (maxX < bounds.left - margin || minX > bounds.right + margin || maxY < bounds.top - margin || minY > bounds.bottom + margin) {
        return true;
      }
    }
    return false;
  }

  // Packs both coordinates, rounded to quarter units, into one key.
  public static long quantizedKey(double x, double y) {
    int quantizedX = (int) Math.round(x * 4.0);
    // y goes in the low 32 bits, masked to stop sign extension, and x in the high 32 bits. Since
    // the halves do not overlap, the XOR acts as an OR. For example, x = 1.3 becomes 5 and y =
    // -0.5 becomes -2.
    return ((int) Math.round(y * 4.0) & 0xffffffffL) ^ ((long) quantizedX << 32);
  }

  public static float clamp(float value, float min, float max) {
    // If min is greater than max, the result is always min.
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Resolves which lists belong to the layer, then draws through the direct segment path or the
   * cached op path. Returns counts of shapes, segments, rasters and labels drawn.
   */
  public final SymbolStats drawLayer(Canvas canvas, app.geo.MapView viewport, RectF bounds, List shapes, List segments, int layer, FrameRequest request, boolean fullDetail) {
    // The empty list also stands in for the shape, raster and label lists of any layer other than
    // 1, 2, 3 or 8.
    List labels = Collections.EMPTY_LIST;
    FeatureSet features = request.featureSet;
    boolean usePrimaryLabels = features != null && labels == features.records;
    List layerShapes;
    List layerSegments;
    List layerRasters;
    if (features != null) {
      layerShapes = shapes;
      // Lists are compared by identity, so a caller that passes a filtered copy keeps its own
      // lists and none of the per-layer substitution happens.
      if (shapes == features.slots) {
        layerSegments = segments;
        if (segments == features.definitions && labels == features.features && (labels == features.records || labels == features.visibleRecords)) {
          // The whole feature set was passed in: use its per-layer lists.
          if (layer == 1) {
            layerShapes = features.kind1Slots;
          } else if (layer == 2) {
            layerShapes = features.kind2Slots;
          } else if (layer == 3) {
            layerShapes = features.kind3Slots;
          } else if (layer == 8) {
            layerShapes = features.kind8Slots;
          } else {
            // Layers outside 1, 2, 3 and 8 get no shapes from the feature set.
            layerShapes = labels;
          }
          // Segments come from segmentsFor(layer), while shapes, rasters and labels come from
          // fixed per-layer fields.
          layerSegments = segmentsFor(features, layer);
          if (layer == 1) {
            layerRasters = features.features1;
          } else if (layer == 2) {
            layerRasters = features.features2;
          } else if (layer == 3) {
            layerRasters = features.features3;
          } else if (layer == 8) {
            layerRasters = features.features8;
          } else {
            layerRasters = labels;
          }
          if (usePrimaryLabels) {
            if (layer == 1) {
              labels = features.records1;
            } else if (layer == 2) {
              labels = features.records2;
            } else if (layer == 3) {
              labels = features.records3;
            } else if (layer == 8) {
              labels = features.records8;
            }
          } else {
            if (layer == 1) {
              labels = features.visible1;
            } else if (layer == 2) {
              labels = features.visible2;
            } else if (layer == 3) {
              labels = features.visible3;
            } else if (layer == 8) {
              labels = features.visible8;
            }
          }
        } else {
          layerRasters = labels;
        }
      } else {
        layerSegments = segments;
        layerRasters = labels;
      }
    } else {
      layerShapes = shapes;
      layerSegments = segments;
      layerRasters = labels;
    }
    general:
    {
      // Segments alone on this layer can be drawn directly, without building draw ops.
      if (layerSegments != null) {
        // The direct path needs at least one segment tagged with exactly this layer; otherwise the
        // general path handles the layer.
        boolean hasSegments = false;
        for (Object item : layerSegments) {
          LineSegment segment = (LineSegment) item;
          if (segment != null && segment.layer == layer) {
            hasSegments = true;
            break;
          }
        }
        if (!hasSegments) {
          break general;
        }
        if (layerShapes != null) {
          for (GlyphShape shape : (List<GlyphShape>) layerShapes) {
            if (shape == null) {
              continue;
            }
            int shapeLayer = shape.lineJoin;
            if (shapeLayer >= layer && shapeLayer <= layer) {
              // An optional shape does not block the direct path when renderOptions exists and
              // hides optional shapes, because it would not be drawn anyway.
              if (shape.smooth) {
                RenderOptions options = renderOptions;
                if (options != null && !options.showRoads) {
                  continue;
                }
              }
              break general;
            }
          }
        }
        if (layerRasters != null) {
          for (Object item : layerRasters) {
            PcPointIcon raster = (PcPointIcon) item;
            if (raster != null && raster.mode == layer) {
              break general;
            }
          }
        }
        if (labels != null) {
          for (Object item : labels) {
            PointLabel label = (PointLabel) item;
            if (label != null && label.mode == layer) {
              break general;
            }
          }
        }
        RenderOptions options = renderOptions;
        // The direct path is used when there are no options at all or when fastSegments is on;
        // otherwise even a segment-only layer goes through draw ops.
        if (options == null || options.showOutlines) {
          FeatureSet featureSet = request.featureSet;
          // Again compared by identity, so only the feature set's own segment lists count as
          // coming from it.
          boolean fromFeatures = featureSet != null && (layerSegments == featureSet.definitions || layerSegments == segmentsFor(featureSet, layer));
          if (fromFeatures) {
            List batches;
            if (layer == 1) {
              batches = featureSet.reserved1;
            } else if (layer == 2) {
              batches = featureSet.reserved2;
            } else if (layer == 3) {
              batches = featureSet.reserved3;
            } else if (layer == 8) {
              batches = featureSet.reserved4;
            } else {
              batches = Collections.EMPTY_LIST;
            }
            List altBatches;
            if (layer == 1) {
              altBatches = featureSet.reserved5;
            } else if (layer == 2) {
              altBatches = featureSet.reserved6;
            } else if (layer == 3) {
              altBatches = featureSet.reserved7;
            } else if (layer == 8) {
              altBatches = featureSet.reserved8;
            } else {
              altBatches = Collections.EMPTY_LIST;
            }
            // The alternate batches win when they are non-empty and either the primary list is
            // empty or they are shorter; for example, 10 primary against 4 alternate picks the
            // alternate.
            if (!altBatches.isEmpty() && (batches.isEmpty() || altBatches.size() < batches.size())) {
              batches = altBatches;
            }
            if (!batches.isEmpty()) {
              SymbolStats stats = new SymbolStats();
              if (!batches.isEmpty()) {
                paint.setXfermode(null);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                for (Object batch : batches) {
                  if (batch != null) {
                    throw new ClassCastException();
                  }
                }
                paint.setAlpha(255);
              }
              stats.waypointCount = 0;
              return stats;
            }
          }
          List lines;
          // Segments not taken from the feature set start empty, so they always go through the
          // cache-or-filter step below.
          if (!fromFeatures) {
            lines = Collections.EMPTY_LIST;
          } else {
            lines = segmentsFor(request.featureSet, layer);
          }
          if (lines.isEmpty()) {
            // The request is left out of the key when the segments did not come from its feature
            // set.
            String key = cacheKey(fromFeatures ? request : null, fullDetail);
            if (key.length() != 0) {
              // A new key discards every layer's cached list at once, not just this layer's.
              if (!key.equals(segmentCacheKey)) {
                segmentCacheKey = key;
                segmentCache.clear();
              }
              Integer cacheLayer = layer;
              lines = (List) segmentCache.get(cacheLayer);
              if (lines != null) {
                segmentCacheHits++;
              } else {
                segmentCacheMisses++;
                lines = filterSegments(layerSegments, layer);
                segmentCache.put(cacheLayer, lines);
              }
            } else {
              // An empty key disables caching, so the segments are filtered again on every call.
              segmentCacheMisses++;
              lines = filterSegments(layerSegments, layer);
            }
          }
          if (lines.isEmpty()) {
            return new SymbolStats();
          }
          SymbolStats stats = new SymbolStats();
          int drawn;
          if (!lines.isEmpty()) {
            paint.setXfermode(null);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            Iterator lineIterator = lines.iterator();
            // The sentinel width and styled = false force the first segment to set both stroke
            // width and color.
            int currentWidth = Integer.MIN_VALUE;
            int pending = 0;
            drawn = 0;
            boolean styled = false;
            int currentColor = 0;
            float[] buffer = lineBuffer;
            while (lineIterator.hasNext()) {
              LineSegment line = (LineSegment) lineIterator.next();
              if (line == null) {
                continue;
              }
              // Widths of zero or below are drawn as 1 pixel, and culling uses the same width.
              int width = Math.max(1, line.width);
              if (isOutside(line, bounds, width)) {
                culledSegments++;
                continue;
              }
              int color = line.color;
              // Flush the batch before the stroke style changes.
              if ((!styled || currentWidth != width || currentColor != color) && pending > 0) {
                canvas.drawLines(buffer, 0, pending * 4, paint);
                drawLinesCalls++;
                styleFlushes++;
                pending = 0;
              }
              if (!styled || currentWidth != width) {
                paint.setStrokeWidth(width);
                currentWidth = width;
              }
              if (!styled || currentColor != color) {
                paint.setColor(color);
                // Alpha comes from the color's top byte; for example, 0x80FF0000 draws at 128.
                paint.setAlpha(color >>> 24 & 0xff);
                currentColor = color;
              }
              // Flushing at 16384 pending keeps the write offset within the first 65536 floats of
              // lineBuffer.
              if (pending >= 16384) {
                canvas.drawLines(buffer, 0, pending * 4, paint);
                drawLinesCalls++;
                bufferFlushes++;
                pending = 0;
              }
              int offset = pending * 4;
              buffer[offset] = line.x1;
              buffer[offset + 1] = line.y1;
              buffer[offset + 2] = line.x2;
              buffer[offset + 3] = line.y2;
              pending++;
              drawn++;
              styled = true;
            }
            if (pending > 0) {
              canvas.drawLines(buffer, 0, pending * 4, paint);
              drawLinesCalls++;
            }
            // Alpha is restored because the paint is shared and later drawing would otherwise
            // inherit the last segment's transparency.
            paint.setAlpha(255);
          } else {
            drawn = 0;
          }
          stats.waypointCount = drawn;
          return stats;
        }
      }
    }
    // General path: ops for the layer are built by buildDrawOps from all four lists and cached
    // under the same key rules as the segment cache.
    String key = cacheKey(request, fullDetail);
    List ops;
    if (key.length() != 0) {
      if (!key.equals(opCacheKey)) {
        opCacheKey = key;
        opCache.clear();
      }
      Integer cacheLayer = layer;
      ops = (List) opCache.get(cacheLayer);
      if (ops != null) {
        opCacheHits++;
      } else {
        opCacheMisses++;
        ops = buildDrawOps(layerShapes, layerSegments, layerRasters, labels, layer, fullDetail);
        opCache.put(cacheLayer, ops);
      }
    } else {
      opCacheMisses++;
      ops = buildDrawOps(layerShapes, layerSegments, layerRasters, labels, layer, fullDetail);
    }
    if (ops.isEmpty()) {
      return new SymbolStats();
    }
    for (DrawOp op : (List<DrawOp>) ops) {
      if (op == null) {
        continue;
      }
      int kind = op.kind;
      if (kind == 0 || kind == 2) {
        break;
      }
    }
    if (!fullDetail) {
      for (DrawOp op : (List<DrawOp>) ops) {}
    }
    SymbolStats stats = new SymbolStats();
    // Ops are walked in order, and consecutive ops of the same kind are handled as one run.
    // Setting index to end - 1 makes the loop's increment land on the first op of the next run.
    for (int index = 0; index < ops.size(); index++) {
      DrawOp op = (DrawOp) ops.get(index);
      int kind = op.kind;
      if (kind == 0) {
        // Run of plain shapes.
        int end;
        for (end = index + 1; end < ops.size() && ((DrawOp) ops.get(end)).kind == 0; end++) {}
        for (; index < end; index++) {
          GlyphShape shape = ((DrawOp) ops.get(index)).shape;
          // Each plain shape is filled before it is stroked, so the outline is drawn over the
          // fill.
          drawFill(canvas, shape);
          drawStroke(canvas, shape, bounds);
          stats.totalCount++;
          stats.tally(shape);
        }
        index = end - 1;
      } else if (kind == 1) {
        // Run of line segments, batched into drawLines calls.
        int end;
        for (end = index + 1; end < ops.size() && ((DrawOp) ops.get(end)).kind == 1; end++) {}
        // Segment runs can appear more than once among the ops, so each run adds to the running
        // total instead of replacing it.
        int previous = stats.waypointCount;
        int drawn;
        if (index < end) {
          paint.setXfermode(null);
          paint.setShader(null);
          paint.setStyle(Paint.Style.STROKE);
          int position = Math.max(0, index);
          int currentWidth = Integer.MIN_VALUE;
          drawn = 0;
          int pending = 0;
          boolean styled = false;
          int currentColor = 0;
          float[] buffer = lineBuffer;
          while (position < end && position < ops.size()) {
            DrawOp segmentOp = (DrawOp) ops.get(position);
            if (segmentOp != null && segmentOp.kind == 1) {
              LineSegment line = segmentOp.segment;
              if (line != null) {
                int width = Math.max(1, line.width);
                if (isOutside(line, bounds, width)) {
                  culledSegments++;
                } else {
                  int color = line.color;
                  if ((!styled || currentWidth != width || currentColor != color) && pending > 0) {
                    canvas.drawLines(buffer, 0, pending * 4, paint);
                    drawLinesCalls++;
                    styleFlushes++;
                    pending = 0;
                  }
                  if (!styled || currentWidth != width) {
                    paint.setStrokeWidth(width);
                    currentWidth = width;
                  }
                  if (!styled || currentColor != color) {
                    paint.setColor(color);
                    paint.setAlpha(color >>> 24 & 0xff);
                    currentColor = color;
                  }
                  if (pending >= 16384) {
                    canvas.drawLines(buffer, 0, pending * 4, paint);
                    drawLinesCalls++;
                    bufferFlushes++;
                    pending = 0;
                  }
                  int offset = pending * 4;
                  buffer[offset] = line.x1;
                  buffer[offset + 1] = line.y1;
                  buffer[offset + 2] = line.x2;
                  buffer[offset + 3] = line.y2;
                  pending++;
                  drawn++;
                  styled = true;
                }
              }
            }
            position++;
          }
          if (pending > 0) {
            canvas.drawLines(buffer, 0, pending * 4, paint);
            drawLinesCalls++;
          }
          paint.setAlpha(255);
        } else {
          drawn = 0;
        }
        stats.waypointCount = previous + drawn;
        index = end - 1;
      } else if (kind == 2) {
        // Single shape that may be scaled around its pivot.
        GlyphShape shape = op.shape;
        if (shape != null) {
          float scale = getSymbolScale();
          // Scaling happens only for shapes with a path whose scale differs from 1 by at least
          // 0.0001, and it is done around the shape's tileX, tileY point.
          if (shape.hasPath && !(Math.abs(scale - 1.0F) < 0.0001F)) {
            int save = canvas.save();
            try {
              canvas.scale(scale, scale, shape.tileX, shape.tileY);
              drawFill(canvas, shape);
              drawStroke(canvas, shape, bounds);
            } finally {
              // Restoring in finally stops an exception while drawing from leaving the canvas
              // scaled for later ops.
              canvas.restoreToCount(save);
            }
          } else {
            drawFill(canvas, shape);
            drawStroke(canvas, shape, bounds);
          }
        }
        stats.totalCount++;
        stats.tally(op.shape);
      } else if (kind == 3) {
        // Run of raster patches, drawn with bitmap filtering.
        int end;
        for (end = index + 1; end < ops.size() && ((DrawOp) ops.get(end)).kind == 3; end++) {}
        int previous = stats.routeCount;
        int drawn;
        if (index >= end) {
          drawn = 0;
        } else {
          paint.setXfermode(null);
          paint.setShader(null);
          paint.setAlpha(255);
          // The paint's previous filter-bitmap setting is saved and put back in finally, so the
          // forced filtering applies only to this run of rasters.
          boolean filterBitmap = paint.isFilterBitmap();
          paint.setFilterBitmap(true);
          try {
            int position = Math.max(0, index);
            drawn = 0;
            for (; position < end && position < ops.size(); position++) {
              DrawOp rasterOp = (DrawOp) ops.get(position);
              if (rasterOp != null && rasterOp.kind == 3) {
                PcPointIcon raster = rasterOp.raster;
                if (raster != null) {
                  drawPointIcon(canvas, viewport, raster);
                  drawn++;
                }
              }
            }
          } finally {
            paint.setFilterBitmap(filterBitmap);
          }
        }
        stats.routeCount = previous + drawn;
        index = end - 1;
      } else if (kind == 4) {
        PointLabel label = op.label;
        // Because of short-circuiting, reserveLabelSpace is called only for labels that need space
        // and only when decluttering is enabled. Labels that need space are dropped when
        // decluttering is off.
        if (label != null && label.text.length() != 0 && (!label.needsSpace || isDeclutterEnabled() && reserveLabelSpace(label))) {
          app.geo.MapView target;
          if (viewport == null) {
            // With no viewport passed, labels are projected through the shared currentViewport.
            target = this.projection;
          } else {
            target = viewport;
          }
          float x = target.worldXToScreenX(label.mercatorX) + label.offsetX;
          float y = target.mercYToScreenY(label.mercatorY);
          float offsetY = label.offsetY;
          drawLabel(canvas, label, x - label.offsetX, y + offsetY - offsetY);
        }
        stats.trackCount++;
      }
    }
    // Final reset so the shared paint leaves this method with no xfermode, no shader and full
    // alpha, whatever the last op set.
    paint.setXfermode(null);
    paint.setShader(null);
    paint.setAlpha(255);
    return stats;
  }

    /*
     * Draws a map on an Android View: tiles placed through a Projection and, in render mode 1, warped
     * through the ViewTransform matrix, plus point icons, labels, overlay images and an active route
     * with navigation guidance. It also feeds a background HandlerThread with tile node requests.
     * Those requests share sets of requested, loaded and failed tiles and a workerScheduled flag, all
     * guarded by nodeLock, so only one WorkerTask is posted at a time. Selection, highlight and
     * stale-fix state are plain fields, reset by small helpers that call invalidate to redraw. Paint,
     * Path, RectF and float-array scratch objects are allocated once and reused, so each draw call
     * overwrites what the last one left in them.
     */
    public int labelColor;
    public int followMode;
    public int textColor;
    /**
     * Set under nodeLock when a WorkerTask is queued. While it is true, new selections are only
     * merged and no second task is posted. It is cleared again if posting fails.
     */
    public boolean workerScheduled;
    public Measurement measurement;
    /**
     * Copied into every TileSelection built by requestWorldNodes.
     */
    public long generation;
    public int fillColor;
    public int gridColor;
    public boolean trackHighlightActive;
    public LatLng highlightPoint;
    public Measurement actionTarget;
    public int selectionMode;
    public boolean selectionActive;
    public int accentColor;
    public float mapRotation;
    public float tilt;
    public boolean tracking;
    public boolean resumed;
    public final RectF iconRect = new RectF();
    public final RectF tempRect = new RectF();
    public final RectF dstRect = new RectF();
    public final float[] srcPoints = new float[8];
    public final float[] dstPoints = new float[8];
    public float[] scratchPoints;
    public final RectF selectionBounds = new RectF();
    public final RectF selectionTarget = new RectF();
    public final RectF markerBounds = new RectF();
    public final RectF cursorBounds = new RectF();
    public int gestureState;
    public int[] screenLocation;
    public FrameClock frameClock;
    public ZoomState zoomState;
    public float[] labelWidths;
    public String[] labelLines;
    public float[] lineWidths;
    public MapViewRunnable staleCheckTask;
    public String subtitleText;
    public float textSize;
    public int trackColor = ColorPalette.PRIMARY_BLUE;
    public int markerColor;
    public String cachedLabel;
    public LatLng centerPoint;
    public float[] cachedCurve;
    public final float[] segmentStart = new float[4];
    public final float[] segmentEnd = new float[2];
    public float[] labelPoint;
    public float[] iconPoint;
    public float[] arrowPoint;
    public float[] tempPoint;
    public PositionMarker positionMarker;
    public int centerTileX;
    public int centerTileY;
    public double centerX;
    public double centerY;
    public long lastFixNanos;
    public String mapId;
    public int mapStyle;
    public float zoom;
    public int routeColor = ColorPalette.PRIMARY_ORANGE;
    public List highlightTrack = Collections.EMPTY_LIST;
    public List selectedItems;
    public final HashSet selectedIds = new HashSet();
    public final HashSet selectedKeys = new HashSet();
    public final LinkedHashMap nodeCache = new LinkedHashMap();
    /**
     * Tiles already handed to the worker. A tile found here, in loadedTiles or in failedTiles is
     * never queued again.
     */
    public final HashSet requestedTiles = new HashSet();
    /**
     * Last wanted tile set recorded for nodeKey. It is compared with each new request so pending
     * work is rebuilt only on change.
     */
    public final HashSet lastTileSet = new HashSet();
    public final HashSet lastTileList = new HashSet();
    public final HashSet loadedTiles = new HashSet();
    public HashSet failedTiles;
    public final ArrayList pendingJobs = new ArrayList();
    /**
     * Guards nodeKey, the tile sets, pendingJobs, workerScheduled and the worker thread and
     * handler fields.
     */
    public final Object nodeLock = new Object();
    public String nodeKey;
    public boolean resetPending;
    public volatile boolean nodesEnabled;
    /**
     * When this is null, requestWorldNodes returns at once.
     */
    public MapView nodeHost;

    /**
     * Falls back to a scale of 2.0 when no render options are set, then passes the value through
     * clampZoom with 2.0 as its second argument.
     */
    public final float getMarkerScale() {
        RenderOptions options = renderOptions;
        return clampZoom(options == null ? 2.0F : options.symbolScale, 2.0F);
    }

    /**
     * Keeps the inset between 0 and the view height. For example, an inset of 500 on a 400 px view
     * gives 400, and a negative inset gives 0.
     */
    public final int getBottomInset() {
        return Math.max(0, Math.min(bottomInset, getHeight()));
    }

    /**
     * Anchor offsets are scaled with the icon so the anchor pixel lands on the projected point.
     * For example, anchor (8, 16) at scale 2 shifts the icon 16 px left and 32 px up. A null
     * projection argument falls back to the view's own projection.
     */
    public final void drawPointIcon(Canvas canvas, app.geo.MapView projection, PcPointIcon icon) {
        if (icon == null) {
            return;
        }
        String resource = icon.key;
        Bitmap bitmap = loadBitmap(icon, resource);
        RectF rect = iconRect;
        if (projection == null) {
            projection = this.projection;
        }
        float scale = pointIconScale();
        float offsetX = icon.anchorX * scale;
        float offsetY = icon.anchorY * scale;
        float left = projection.worldXToScreenX(icon.mercatorX) - offsetX;
        float top = projection.mercYToScreenY(icon.mercatorY) - offsetY;
        if (rect == null) {
            rect = new RectF();
        }
        rect.set(left, top, icon.width * scale + left, icon.height * scale + top);
        canvas.drawBitmap(bitmap, null, rect, paint);
        // Bitmaps without a resource key are not cached and can be released right away.
        if (resource.length() == 0) {
            bitmap.recycle();
        }
    }

    /**
     * Returns an empty string for a null label. A label without a value, or with a NaN or infinite
     * value, gets its plain text. Depths and heights are converted by unit index and then
     * formatted.
     */
    public final String formatLabel(PointLabel label) {
        if (label == null) {
            return "";
        }
        if (label.hasValue) {
            double value = label.value;
            if (!Double.isNaN(value) && !Double.isInfinite(value)) {
                if (label.depthPath) {
                    RenderOptions options = renderOptions;
                    int units = GeoUtils.validHeightUnit(options != null ? options.colorMode : 0);
                    // An invalid depth yields an empty string instead of a number.
                    if (!app.fix.NmeaParser.isValidDepth(value)) {
                        return "";
                    }
                    int unit = GeoUtils.validHeightUnit(units);
                    if (unit == 1) {
                        // metres to feet
                        value /= 0.3048;
                    } else if (unit == 2) {
                        // metres to fathoms
                        value /= 1.8288;
                    }
                    // Unit 1 is rounded to a whole number. For example, 10 m becomes 32.8 and then
                    // "33"; other units go through formatDepth.
                    if (GeoUtils.validHeightUnit(units) == 1) {
                        return Long.toString(Math.round(value));
                    }
                    return GeoUtils.formatOneDecimal(value);
                }
                RenderOptions options = renderOptions;
                int units = GeoUtils.validHeightUnit(options != null ? options.colorMode : 0);
                // Heights are first passed through convertHeight and then divided like depths. For
                // example, 18.288 in unit 2 becomes 10 before formatting.
                double converted = GeoUtils.nonNegative(value);
                int unit = GeoUtils.validHeightUnit(units);
                if (unit == 1) {
                    converted /= 0.3048;
                } else if (unit == 2) {
                    converted /= 1.8288;
                }
                return GeoUtils.formatOneDecimal(converted);
            }
        }
        return label.text;
    }

    /**
     * Returns without redrawing when the hazards a route check marked and their keys are already
     * empty. Otherwise the hazards become a shared empty list, and both key sets are cleared
     * before invalidate.
     */
    public final void clearSelection() {
        if (circles.isEmpty() && dirtyItems.isEmpty()) {
            return;
        }
        circles = hazards = Collections.emptyList();
        dirtyItems.clear();
        drawnKeys.clear();
        invalidate();
    }

    /**
     * The bitmap is read under the slot and image locks. The source rectangle is then read under
     * the slot lock again, and drawing stops if either step finds nothing. Using min and max of
     * the projected corners keeps the rectangle ordered whichever way the projection maps each
     * axis.
     */
    public final void drawTile(Canvas canvas, TileSlot slot, GridCell key) {
        if (slot == null || !slot.hasImage() || key == null) {
            return;
        }
        Bitmap bitmap = null;
        synchronized (slot) {
            Tile image = slot.task;
            if (image != null) {
                synchronized (image) {
                    if (image.isLoaded()) {
                        bitmap = image.bitmap;
                    }
                }
            }
        }
        if (bitmap == null) {
            return;
        }
        boolean hasSource;
        synchronized (slot) {
            Tile image = slot.task;
            hasSource = image != null && image.fillSourceRect(key, srcRect);
        }
        if (!hasSource) {
            return;
        }
        float x1 = projection.worldXToScreenX(key.x);
        float x2 = projection.worldXToScreenX(key.right());
        float y1 = projection.mercYToScreenY(key.bottom());
        float y2 = projection.mercYToScreenY(key.y);
        // Flat tiles overlap by a fraction of a pixel to hide seams between them.
        float outset = renderMode == 1 ? 0.0F : 0.35F;
        dstRect.set(Math.min(x1, x2) - outset, Math.min(y1, y2) - outset, Math.max(x1, x2) + outset,
                Math.max(y1, y2) + outset);
        // In render modes other than 1 the tile is drawn straight into its rectangle. Mode 1 maps
        // the rectangle's corners through the view transform and draws the bitmap with a
        // perspective matrix.
        if (renderMode != 1) {
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            return;
        }
        Rect source = srcRect;
        RectF dest = dstRect;
        if (bitmap.isRecycled() || dest == null || dest.isEmpty()) {
            return;
        }
        float srcLeft = source == null ? 0.0F : source.left;
        float srcTop = source == null ? 0.0F : source.top;
        float srcRight = source == null ? bitmap.getWidth() : source.right;
        float srcBottom = source == null ? bitmap.getHeight() : source.bottom;
        // Corners go in the order top-left, top-right, bottom-right, bottom-left in both arrays,
        // so setPolyToPoly pairs each source corner with the matching destination corner.
        float[] src = srcPoints;
        src[0] = srcLeft;
        src[1] = srcTop;
        src[2] = srcRight;
        src[3] = srcTop;
        src[4] = srcRight;
        src[5] = srcBottom;
        src[6] = srcLeft;
        src[7] = srcBottom;
        float[] quad = dstPoints;
        quad[0] = dest.left;
        quad[1] = dest.top;
        quad[2] = dest.right;
        quad[3] = dest.top;
        quad[4] = dest.right;
        quad[5] = dest.bottom;
        quad[6] = dest.left;
        quad[7] = dest.bottom;
        ViewProjection transform = hitTester;
        if (quad.length >= 2) {
            transform.matrix.mapPoints(quad);
        }
        // A NaN or infinite corner would make the mapping meaningless, so the tile is skipped.
        for (float coordinate : quad) {
            if (Float.isNaN(coordinate) || Float.isInfinite(coordinate)) {
                return;
            }
        }
        Matrix matrix = this.matrix;
        matrix.reset();
        // With four point pairs, setPolyToPoly returns false when no matrix can map them, and the
        // tile is then not drawn.
        if (!matrix.setPolyToPoly(src, 0, quad, 0, 4)) {
            return;
        }
        if (source == null) {
            canvas.drawBitmap(bitmap, matrix, paint);
            return;
        }
        // Push each corner one pixel away from the centre so neighbouring tiles meet without gaps.
        float centerX = (quad[0] + quad[2] + quad[4] + quad[6]) * 0.25F;
        float centerY = (quad[1] + quad[3] + quad[5] + quad[7]) * 0.25F;
        for (int index = 0; index < quad.length; index += 2) {
            float dx = quad[index] - centerX;
            float dy = quad[index + 1] - centerY;
            float length = (float) Math.sqrt(dy * dy + dx * dx);
            if (length > 0.001F) {
                // The factor moves a corner exactly one pixel further out. For example, a corner
                // 10 px from the centre gets factor 1.1 and ends up 11 px away. Corners within
                // 0.001 px of the centre stay put, which avoids dividing by almost zero.
                float factor = (1.0F + length) / length;
                quad[index] = dx * factor + centerX;
                quad[index + 1] = dy * factor + centerY;
            }
        }
        Path clip = clipPath;
        clip.rewind();
        clip.moveTo(quad[0], quad[1]);
        clip.lineTo(quad[2], quad[3]);
        clip.lineTo(quad[4], quad[5]);
        clip.lineTo(quad[6], quad[7]);
        clip.close();
        // The matrix draws the whole bitmap, but only the source sub-rectangle belongs to this
        // tile. The clip keeps the rest off screen, and restoreToCount removes the clip for later
        // drawing.
        int save = canvas.save();
        canvas.clipPath(clip);
        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restoreToCount(save);
    }

    /**
     * Labels with a value need labels enabled and must be within range. Plain text labels follow
     * layer visibility only.
     */
    public final boolean isLabelVisible(PointLabel label) {
        if (label.hasValue) {
            return isLabelsEnabled() && withinDistanceLimit(label);
        }
        return isLayerVisible();
    }

    /**
     * Gathers the wanted tiles from the request, from the given list and, when the snapshot
     * matches this key and tile list, from the tiles its lines and points refer to. Under nodeLock
     * it records changed sets and rebuilds pending work. It then queues each missing image or
     * label tile once, packs them into a TileSelection, and posts at most one WorkerTask.
     */
    public final void requestWorldNodes(TileCollector request, List tiles, TileEntry snapshot, FrameRequest frame,
            app.geo.MapView targetProjection, Measurement target, boolean immediate, int level, String key) {
        String safeKey = key;
        if (!nodesEnabled || nodeHost == null || frame.sourceKey.length() == 0) {
            return;
        }
        app.geo.MapView projection = this.projection;
        // Either an action target or a target projection is required.
        if (projection == null || (target == null && targetProjection == null)) {
            return;
        }
        HashSet<GridCell> wanted = new HashSet<>();
        wanted.addAll(request.orderedItems);
        for (GridCell tile : (List<GridCell>) tiles) {
            if (tile != null) {
                wanted.add(tile);
            }
        }
        // A null key is compared as an empty string.
        if (key == null) {
            safeKey = "";
        }
        if (snapshot != null && snapshot.key.equals(safeKey) && snapshot.paths.equals(tiles)) {
            for (TileRequest line : (List<TileRequest>) snapshot.tiles) {
                if (line != null) {
                    GridCell tile = line.ancestor;
                    if (tile != null) {
                        wanted.add(tile);
                    }
                }
            }
            for (TileEntry2 point : (List<TileEntry2>) snapshot.labels) {
                if (point != null) {
                    GridCell tile = point.ancestor;
                    if (tile != null) {
                        wanted.add(tile);
                    }
                }
            }
        }
        HashSet<GridCell> tileSet = new HashSet<>();
        tileSet.addAll(tiles);
        synchronized (nodeLock) {
            // Only the current nodeKey is updated, and pending work is rebuilt only when the
            // wanted set or the tile set differs from the last recorded one.
            if (safeKey.equals(nodeKey) && (!lastTileSet.equals(wanted) || !lastTileList.equals(tileSet))) {
                lastTileSet.clear();
                lastTileSet.addAll(wanted);
                lastTileList.clear();
                lastTileList.addAll(tileSet);
                rebuildPending(wanted, tiles, safeKey);
            }
        }
        ArrayList missing = request.history;
        if (missing.isEmpty()) {
            return;
        }
        ArrayList<GridCell> queued = new ArrayList<>();
        HashSet<GridCell> imageTiles = new HashSet<>();
        HashSet<GridCell> labelTiles = new HashSet<>();
        synchronized (nodeLock) {
            if (!key.equals(nodeKey)) {
                return;
            }
            int size = missing.size();
            for (int index = 0; index < size; index++) {
                GridCell tile = (GridCell) missing.get(index);
                // Skips tiles already requested, loaded or failed, so repeated frames do not queue
                // the same tile twice.
                if (requestedTiles.contains(tile) || loadedTiles.contains(tile) || failedTiles.contains(tile)) {
                    continue;
                }
                boolean isImage = request.pendingCells.contains(tile);
                boolean isLabel = request.confirmedCells.contains(tile);
                if (!isImage && !isLabel) {
                    continue;
                }
                queued.add(tile);
                if (isImage) {
                    imageTiles.add(tile);
                }
                if (isLabel) {
                    labelTiles.add(tile);
                }
                // Marked as requested at queue time, so a later call does not queue the tile again
                // before the worker finishes.
                requestedTiles.add(tile);
            }
            if (queued.isEmpty()) {
                return;
            }
            // Without a target, the frame's title, source name and subtitle are used. With a
            // target, its title is used and the other two are empty.
            TileSelection selection = new TileSelection(generation, key, frame, projection, targetProjection,
                    target == null ? frame.displayScale : target.index, target == null ? frame.sourceKey : "",
                    target == null ? frame.detail : "", immediate, level, renderOptions, queued, tiles,
                    imageTiles, labelTiles, new CancelableRef());
            if (selection.cells.isEmpty()) {
                selection.selected.isEmpty();
            }
            mergeItem(selection);
            if (workerScheduled) {
                return;
            }
            workerScheduled = true;
        }
        Handler handler;
        synchronized (nodeLock) {
            // Reuses the worker while its thread is alive. Otherwise a new thread is started, and
            // a new handler is built on its looper and stored for later calls.
            if (workerHandler != null && workerThread != null && workerThread.isAlive()) {
                handler = workerHandler;
            } else {
                HandlerThread thread = new HandlerThread("pc-world-node-worker", 1);
                thread.start();
                workerThread = thread;
                handler = new Handler(thread.getLooper());
                workerHandler = handler;
            }
        }
        // post returns false when the looper can no longer take messages, and the cleanup below
        // then runs.
        if (handler != null && handler.post(new TileLoadRunnable(this, 0))) {
            return;
        }
        // The worker could not be started: drop everything that was queued for it.
        synchronized (nodeLock) {
            // Clearing requestedTiles lets the same tiles be requested again on a later call.
            workerScheduled = false;
            cancelPendingItems();
            pendingJobs.clear();
            requestedTiles.clear();
        }
    }

    /**
     * Returns selection mode to 0 and empties both rectangles. Unlike clearSelection, it does not
     * invalidate the view.
     */
    public final void resetSelection() {
        selectionMode = 0;
        selectionActive = false;
        selectionBounds.setEmpty();
        selectionTarget.setEmpty();
    }

    /**
     * Each valid image is copied into a fresh ARGB bitmap and stretched into its rectangle with
     * its own opacity. The finally block restores the shared paint's alpha and recycles the bitmap
     * even if drawing throws.
     */
    public final void drawOverlayImages(Canvas canvas, FrameRequest frame) {
        if (frame == null) {
            return;
        }
        ItemGroup overlay = frame.group;
        if (overlay == null) {
            return;
        }
        ArrayList images = overlay.items;
        if (images.isEmpty()) {
            return;
        }
        for (Object item : Collections.unmodifiableList(images)) {
            PatchImage image = (PatchImage) item;
            if (image == null || !image.isValid()) {
                continue;
            }
            Paint paint = this.paint;
            // The paint is shared, so any transfer mode, shader or filtering left by earlier
            // drawing is removed first.
            paint.setXfermode(null);
            paint.setShader(null);
            paint.setFilterBitmap(false);
            int[] pixels = image.pixels.clone();
            Bitmap bitmap = Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888);
            int alpha = paint.getAlpha();
            try {
                RectF rect = new RectF(image.left, image.top, image.right, image.bottom);
                // Opacity runs from 0 to 1 and is turned into 0 to 255 and clamped. For example,
                // 0.5 gives Math.round(127.5), which is 128.
                paint.setAlpha(Math.max(0, Math.min(255, Math.round(image.alpha * 255.0F))));
                canvas.drawBitmap(bitmap, null, rect, paint);
            } finally {
                paint.setAlpha(alpha);
                bitmap.recycle();
            }
        }
    }

    /**
     * Cancels any pending check, so at most one is posted, and schedules a new one only while
     * tracking and resumed. For example, a fix 2 s old gives (3,000,000,000 + 999,999) / 1,000,000
     * = 3000 ms. A fix 7 s old gives 0, raised to the 1 ms minimum. If the clock reads earlier
     * than the last fix, nothing is posted.
     */
    public final void scheduleStaleCheck() {
        MapViewRunnable task = staleCheckTask;
        removeCallbacks(task);
        if (tracking && resumed) {
            long now = SystemClock.elapsedRealtimeNanos();
            long lastFix = lastFixNanos;
            if (now >= lastFix) {
                // Fire once the last fix is five seconds old, rounded up to whole milliseconds.
                postDelayed(task, Math.max(1L, (Math.max(0L, 5000000000L - (now - lastFix)) + 999999L) / 1000000L));
            }
        }
    }

    /**
     * Returns without redrawing when nothing is highlighted. Otherwise the track is replaced by a
     * shared empty list and the view is invalidated.
     */
    public final void clearTrackHighlight() {
        if (highlightTrack.isEmpty() && !trackHighlightActive && highlightPoint == null) {
            return;
        }
        highlightTrack = Collections.emptyList();
        trackHighlightActive = false;
        highlightPoint = null;
        invalidate();
    }

    /**
     * Picks the next point from navigation, or uses 1 if the route has started, or 0 otherwise. An
     * index outside the point list turns navigation off. An optional start leg is drawn
     * separately, and the remaining path is stroked in two passes. The next point is ringed, then
     * the destination link and a length label are drawn.
     */
    public final void drawActiveRoute(Canvas canvas, NavigationJournal route) {
        List points = Collections.unmodifiableList(route.routePoints);
        if (!route.routesEnabled || points.isEmpty()) {
            return;
        }
        boolean navigating = route.isNavigating();
        int nextIndex;
        if (navigating) {
            nextIndex = route.currentRouteIndex();
        } else if (route.anchored) {
            nextIndex = 1;
        } else {
            nextIndex = 0;
        }
        if (navigating && (nextIndex < 0 || nextIndex >= points.size())) {
            navigating = false;
        }
        boolean hasStartLeg = route.anchored && points.size() >= 2;
        boolean onStartLeg = navigating && hasStartLeg && nextIndex <= 1;
        Path path = this.path;
        boolean drawPath;
        if (hasStartLeg && (!navigating || onStartLeg)) {
            // While navigating, the start leg runs from the focus node; otherwise it runs from the
            // first point. The main path then starts at index 1.
            drawRoute(canvas, navigating ? resolveFocusNode() : (LatLng) points.get(0), (LatLng) points.get(1));
            drawPath = points.size() > 2;
            if (drawPath) {
                buildPath(points, 1, 1);
            } else {
                path.rewind();
                segmentOpen = false;
            }
        } else if (navigating) {
            drawPath = nextIndex < points.size();
            LatLng focus = resolveFocusNode();
            path.rewind();
            segmentOpen = false;
            if (nextIndex >= 0 && nextIndex < points.size() && focus != null) {
                float[] start = segmentStart;
                boolean hasStart = projectNode(focus, start);
                for (int index = nextIndex; index < points.size(); index++) {
                    LatLng point = (LatLng) points.get(index);
                    float[] end = segmentEnd;
                    // A point that cannot be projected breaks the path, and the next projectable
                    // point starts a new piece, so no line is drawn across the gap.
                    if (!projectNode(point, end)) {
                        segmentOpen = false;
                        hasStart = false;
                    } else if (!hasStart) {
                        start[0] = end[0];
                        start[1] = end[1];
                        hasStart = true;
                    } else {
                        addSegment(start[0], start[1], end[0], end[1]);
                        start[0] = end[0];
                        start[1] = end[1];
                    }
                }
            }
        } else {
            drawPath = points.size() > 1;
            buildPath(points, 1, 0);
        }
        if (drawPath) {
            // A wider translucent 6 dp stroke goes under a solid 3 dp stroke, which gives the
            // route an outline.
            strokePath(canvas, path, ColorPalette.withAlpha(routeColor, 230), dpToPx(6));
            strokePath(canvas, path, routeColor, dpToPx(3));
        }
        // Off the start leg, a thin 1 dp line links the focus node to the next point.
        if (navigating && !onStartLeg) {
            drawSegment(resolveFocusNode(), (LatLng) points.get(nextIndex));
            strokePath(canvas, path, ColorPalette.withAlpha(routeColor, 235), dpToPx(1));
        }
        if (navigating) {
            // While navigating, the series starts at nextIndex; otherwise it starts at 0.
            drawNodeSeries(canvas, points, nextIndex, routeColor);
            LatLng next = (LatLng) points.get(nextIndex);
            int color = routeColor;
            float[] target = targetPoint;
            if (projectNode(next, target)) {
                float x = target[0];
                float y = target[1];
                // The point is marked if it lies within 16 dp outside the view. It gets two rings:
                // a 9 dp outer ring and a 7 dp inner ring in full colour.
                float margin = dpToPx(16);
                float minEdge = -margin;
                // Mark the next route point only when it is on or near the screen.
                if (!(x < minEdge) && !(x > getWidth() + margin) && !(y < minEdge) && !(y > getHeight() + margin)) {
                    Paint paint = this.paint;
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(2));
                    paint.setColor(ColorPalette.withAlpha(color, 245));
                    canvas.drawCircle(x, y, dpToPx(9), paint);
                    paint.setStrokeWidth(dpToPx(3));
                    paint.setColor(color);
                    canvas.drawCircle(x, y, dpToPx(7), paint);
                }
            }
        } else {
            drawNodeSeries(canvas, points, 0, routeColor);
        }
        // Links the last route point to a separate destination when one is set.
        LatLng destination = route.pendingPoint;
        if (destination != null && !points.isEmpty()) {
            drawSegment(canvas, (LatLng) points.get(points.size() - 1), destination);
        }
        // The label sits on the last point and shows one of two prefixes, chosen by whether
        // navigation is active, followed by the formatted route length.
        drawMarkerLabel(canvas, (LatLng) points.get(points.size() - 1),
                (navigating ? "\u0414\u043e \u0446\u0435\u043b\u0438 " : "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 ")
                        .concat(GeoUtils.formatDistance(route.routeLength(), getMapType())),
                routeColor);
    }

    /**
     * Drops the action target and sets resetPending. It then releases bitmaps and clears every
     * cache before requesting a redraw.
     */
    public final void resetAll() {
        actionTarget = null;
        resetPending = true;
        recycleBitmaps();
        clearBitmapCache();
        clearCache();
        clearAll();
        clearTextCaches();
        invalidate();
    }

    /*
     * Draws the map view's floating information card for one AIS vessel, and keeps the set of vessels
     * flagged for dangerous approach plus a cache of bitmaps. setDangerMmsis replaces the flagged set
     * and requests a redraw. drawInfoCard later reads that set, the vessel registry, the own-position
     * state in settings and the projection to build and place the card. Layout results are written
     * back into shared fields such as infoBounds and closeBounds, and scratch objects like path and
     * screenPoint are reused across frames rather than allocated while drawing. clearCache frees every
     * cached bitmap before emptying the cache.
     */

    public TransformState transformState;
    public VesselRegistry vesselRegistry;
    /**
     * MMSI of the vessel whose card is drawn; drawInfoCard treats 0 as no selection and draws
     * nothing.
     */
    public int focusedMmsi;
    /**
     * Switches the card between a short form, which shows speed and course beside the vessel, and
     * a detailed form pinned to the top-left corner, which adds type, status, position, dimensions
     * and more.
     */
    public boolean markersEnabled;
    /**
     * Height in pixels kept free at the bottom of the view; both the card's vertical room and its
     * lowest allowed position subtract it.
     */
    public int bottomReserve;
    public float panOffsetX;
    public int viewportWidth;
    public float panOffsetY;
    public int viewportHeight;
    public TrackPoint trackPoint;
    public boolean trackingEnabled;
    public final RectF alarmBounds = new RectF();
    public final Path path = new Path();
    /**
     * Screen rectangle of the last drawn info card, rewritten on every drawInfoCard call that gets
     * past the vessel checks.
     */
    public final RectF infoBounds = new RectF();
    /**
     * A 34 dp square in the card's top-right corner where the chevron is drawn, recomputed
     * together with infoBounds.
     */
    public final RectF closeBounds = new RectF();
    public final Paint.FontMetrics cachedMetrics = new Paint.FontMetrics();
    public boolean layoutPending;
    public final float[] projectedPoint = new float[2];
    /**
     * Scratch output for mapPoint; holds the vessel's view coordinates while the short card is
     * placed.
     */
    public final float[] screenPoint = new float[2];
    public float[] startPoint;
    public float[] endPoint;
    public float[] routePoints;
    public float[] mappedPoint;
    public final Matrix viewMatrix = new Matrix();
    public float[] pathBuffer;
    public MapItem pressedItem;
    public long pressTime;
    public MapItem lastTappedItem;
    /**
     * Supplies the own position (mPoint) used for distance and bearing when it reports itself
     * active.
     */
    public SpeedState settings;
    public int activeRouteIndex;
    /**
     * Must be true, together with a non-null registry and a non-zero focusedMmsi, for any card to
     * be drawn.
     */
    public boolean labelFocused;
    /**
     * Read-only set of flagged MMSIs; setDangerMmsis stores an empty set rather than null, so
     * drawInfoCard can call contains once that method has run.
     */
    public final LinkedHashMap labelCache = new LinkedHashMap();
    public final HashSet pendingTiles = new HashSet();


    /**
     * Copies the given MMSIs into a new unmodifiable set, so later changes to the caller's set do
     * not affect drawing; null and empty input both yield the shared empty set. invalidate
     * schedules a redraw so the warning line appears or disappears on the next frame.
     */
    public final void setDangerMmsis(Set mmsis) {
        if (mmsis == null || mmsis.isEmpty()) {
            alertIds = Collections.EMPTY_SET;
        } else {
            alertIds = Collections.unmodifiableSet(new HashSet(mmsis));
        }
        invalidate();
    }

    public final void clearCache() {
        // Recycles each bitmap before the map is cleared, skipping nulls and bitmaps already
        // recycled, so native pixel memory is released instead of waiting for the garbage
        // collector.
        for (Bitmap bmp : (Collection<Bitmap>) tileCache.values()) {
            if (bmp != null && !bmp.isRecycled()) bmp.recycle();
        }
        tileCache.clear();
    }

    /**
     * Builds a list of text lines for the focused vessel, sizes and places a card around them,
     * then draws the background, border, chevron, title and lines. It returns without drawing when
     * nothing is focused. When the vessel is missing, class B or not recent, it calls resetState
     * first.
     */
    public final void drawInfoCard(Canvas canvas) {
        int mmsi = itemLimit;
        if (!dirty || alarmLayer == null || mmsi == 0) {
            return;
        }

        // Captured once so the recency check and the last-position age use the same clock reading.
        final long NOW = System.currentTimeMillis();
        VesselSnapshot vessel = null;
        // Linear scan; the first snapshot with a matching MMSI wins.
        Iterator iterator = alarmLayer.snapshot.iterator();
        while (iterator.hasNext()) {
            VesselSnapshot candidate = (VesselSnapshot) iterator.next();
            if (candidate.mmsi == mmsi) {
                vessel = candidate;
                break;
            }
        }
        // The recency limit passed to isRecent is 15 minutes, that is 900000 ms.
        if (vessel == null || vessel.classB || !vessel.isRecent(NOW, 15 * 60_000L)) {
            resetState();
            return;
        }

        ArrayList<String> lines = new ArrayList<>();
        // The call sign is appended after two spaces only when it is non-empty, e.g. "MMSI 123
        // ABC".
        lines.add("MMSI " + vessel.mmsi + (vessel.callSign.length() == 0 ? "" : "  " + vessel.callSign));
        if (alertIds.contains(vessel.mmsi)) lines.add("Внимание: опасное сближение");
        // The short form shows only the speed and course line under the MMSI line.
        if (!markersEnabled) {
            lines.add(formatVesselMotion(vessel));
        } else {
            int type = vessel.shipType;
            String typeLabel;
            // Negative values read as no data and 0 as unspecified. Listed single codes and
            // decades map to fixed labels, and any other value, such as 56 or 100, becomes "Тип "
            // plus the number through Helpers.appendNumber. Both 31/32 and 52 yield the same
            // label.
            if (type < 0) {
                typeLabel = "Нет данных";
            } else if (type == 0) {
                typeLabel = "Тип не указан";
            } else if (type >= 20 && type <= 29) {
                typeLabel = "Экраноплан";
            } else if (type == 30) {
                typeLabel = "Рыболовное";
            } else if (type == 31 || type == 32) {
                typeLabel = "Буксир";
            } else if (type == 33) {
                typeLabel = "Дноуглубительное";
            } else if (type == 34) {
                typeLabel = "Водолазные работы";
            } else if (type == 35) {
                typeLabel = "Военное";
            } else if (type == 36) {
                typeLabel = "Парусное";
            } else if (type == 37) {
                typeLabel = "Прогулочное";
            } else if (type >= 40 && type <= 49) {
                typeLabel = "Высокоскоростное";
            } else if (type == 50) {
                typeLabel = "Лоцманское";
            } else if (type == 51) {
                typeLabel = "Поисково-спасательное";
            } else if (type == 52) {
                typeLabel = "Буксир";
            } else if (type == 53) {
                typeLabel = "Портовый тендер";
            } else if (type == 54) {
                typeLabel = "С противозагрязнительным оборудованием";
            } else if (type == 55) {
                typeLabel = "Правоохранительное";
            } else if (type == 58) {
                typeLabel = "Медицинское";
            } else if (type >= 60 && type <= 69) {
                typeLabel = "Пассажирское";
            } else if (type >= 70 && type <= 79) {
                typeLabel = "Грузовое";
            } else if (type >= 80 && type <= 89) {
                typeLabel = "Танкер";
            } else if (type >= 90 && type <= 99) {
                typeLabel = "Прочее";
            } else {
                typeLabel = Helpers.appendInt(type, "Тип ");
            }
            lines.add("Тип: " + typeLabel);

            int status = vessel.navStatus;
            // Starts as the no-data label so negative statuses, which break out of the default
            // branch, keep it; unlisted non-negative values such as 9 get "Статус " plus the
            // number.
            String statusLabel = "Нет данных";
            switch (status) {
                case 0:
                    statusLabel = "На ходу с двигателем";
                    break;
                case 1:
                    statusLabel = "На якоре";
                    break;
                case 2:
                    statusLabel = "Не управляется";
                    break;
                case 3:
                    statusLabel = "Ограничена в маневре";
                    break;
                case 4:
                    statusLabel = "Ограничена осадкой";
                    break;
                case 5:
                    statusLabel = "У причала";
                    break;
                case 6:
                    statusLabel = "На мели";
                    break;
                case 7:
                    statusLabel = "Занята промыслом";
                    break;
                case 8:
                    statusLabel = "Под парусом";
                    break;
                case 11:
                    statusLabel = "Буксировка кормой";
                    break;
                case 12:
                    statusLabel = "Буксировка бортом";
                    break;
                case 14:
                    statusLabel = "AIS-SART активен";
                    break;
                case 15:
                    statusLabel = "Не определен";
                    break;
                default:
                    if (status < 0) {
                        break;
                    }
                    statusLabel = Helpers.appendInt(status, "Статус ");
                    break;
            }
            lines.add("Статус: " + statusLabel);
            lines.add(formatVesselMotion(vessel));
            lines.add(String.format(Locale.US, "Широта: %.6f", vessel.position.lat));
            lines.add(String.format(Locale.US, "Долгота: %.6f", vessel.position.lng));
            // Distance and bearing are added only when settings reports active and an own position
            // is known.
            if (settings != null && settings.isActive()) {
                SpeedState s = settings;
                if (s.sensor != null) {
                    double dist = LatLng.distance(s.sensor, vessel.position);
                    // Initial great-circle bearing from own position to the vessel
                    LatLng origin = s.sensor;
                    double lat1 = Math.toRadians(origin.lat);
                    double lat2 = Math.toRadians(vessel.position.lat);
                    double dLon = Math.toRadians(vessel.position.lng - origin.lng);
                    double bearingY = Math.sin(dLon) * Math.cos(lat2);
                    double sinLat2CosLat1 = Math.sin(lat2) * Math.cos(lat1);
                    double cosLat2SinLat1 = Math.cos(lat2) * Math.sin(lat1);
                    // atan2 returns -180..180 degrees; adding 360 and taking the remainder maps
                    // the result onto 0..360, so -90 becomes 270 and 45 stays 45.
                    double brng = (Math.toDegrees(Math.atan2(bearingY,
                            sinLat2CosLat1 - Math.cos(dLon) * cosLat2SinLat1)) + 360.0) % 360.0;
                    lines.add("Дистанция: " + GeoUtils.formatDistance(dist, getMapType())
                              + String.format(Locale.US, "  Пеленг: %.0f\u00b0", brng));
                }
            }
            if (vessel.imo > 0L) lines.add("IMO: " + vessel.imo);
            // Negative dimension fields are clamped to 0 before adding, so length is bow plus
            // stern and beam is port plus starboard.
            int length = Math.max(0, vessel.dimBow) + Math.max(0, vessel.dimStern);
            int beam = Math.max(0, vessel.dimPort) + Math.max(0, vessel.dimStarboard);
            String size = length > 0
                    ? GeoUtils.formatShortDistance(length, getMapType())
                    : "";
            String beamText = beam > 0
                    ? GeoUtils.formatShortDistance(beam, getMapType())
                    : "";
            // Joins both parts with " x " when both exist and otherwise shows whichever exists;
            // length 30 with beam 0 gives just the length.
            String dimensions = size.length() > 0 && beamText.length() > 0
                    ? size + " x " + beamText
                    : (size.length() > 0 ? size : beamText);
            double metadataDraught = vessel.draught;
            // A NaN draught means absent. The line is added if either dimensions or draught exist,
            // and the draught is prefixed with two spaces only when a size part precedes it.
            if (dimensions.length() > 0 || !Double.isNaN(metadataDraught)) {
                String sizeLine = dimensions.length() == 0 ? "" : "Размер: " + dimensions;
                if (!Double.isNaN(metadataDraught)) {
                    // The unit mode for the draught comes from renderOptions.colorMode, with 0
                    // used when renderOptions is null.
                    int heightUnitMode = GeoUtils.validHeightUnit(renderOptions == null ? 0 : renderOptions.colorMode);
                    sizeLine += (sizeLine.length() == 0 ? "" : "  ")
                                + "Осадка: " + GeoUtils.formatHeight(metadataDraught, heightUnitMode);
                }
                lines.add(sizeLine);
            }
            if (vessel.destination.length() > 0) lines.add("Назначение: " + vessel.destination);
            String eta = "";
            // A date is shown only for month 1..12 and day 1..31; the time is appended only when
            // hour and minute are also in range, otherwise just day and month appear.
            if (vessel.etaMonth >= 1 && vessel.etaMonth <= 12
                && vessel.etaDay >= 1 && vessel.etaDay <= 31) {
                if (vessel.etaHour >= 0 && vessel.etaHour <= 23
                    && vessel.etaMinute >= 0 && vessel.etaMinute <= 59) {
                    eta = String.format(Locale.US, "%02d.%02d %02d:%02d UTC",
                        vessel.etaDay, vessel.etaMonth, vessel.etaHour, vessel.etaMinute);
                } else {
                    eta = String.format(Locale.US, "%02d.%02d", vessel.etaDay, vessel.etaMonth);
                }
            }
            if (eta.length() > 0) lines.add("ETA: " + eta);
            // Clamped at 0, so a timestamp ahead of the clock shows "0 с назад"; 125 s shows "2
            // мин назад" and 7300 s shows "2 ч назад".
            long seconds = Math.max(0L, (NOW - vessel.timestamp) / 1000L);
            String age = seconds < 60L ? seconds + " с назад"
                      : seconds < 3600L ? (seconds / 60L) + " мин назад"
                                        : (seconds / 3600L) + " ч назад";
            lines.add("Последняя позиция: " + age);
        }

        float pad = dpToPx(12);
        // The right edge sits 12 dp from the view edge, or further left by bottomInset plus 8 dp
        // if that is smaller.
        float rightAfterProgress = getWidth() - pad;
        if (bottomInset > 0) {
            rightAfterProgress = Math.min(rightAfterProgress, getWidth() - bottomInset - dpToPx(8));
        }
        // At least 140 dp wide, so on narrow views the card may extend past the computed right
        // edge.
        float contentRight = Math.max(dpToPx(140), rightAfterProgress - pad);
        float cardWidth = Math.min(markersEnabled ? dpToPx(350) : dpToPx(245), contentRight);
        textPaint.setTextSize(spToPx(12));
        textPaint.setFakeBoldText(false);
        Paint.FontMetrics labelMetrics = textPaint.getFontMetrics();
        float lineHeight = labelMetrics.descent - labelMetrics.ascent + dpToPx(3);
        float titleHeight = spToPx(18) + dpToPx(6);
        float maxBottom = getHeight() - bottomReserve - pad * 2;
        // Number of lines that fit: the available height (at least 96 dp) minus 18 dp of padding
        // and the title, divided by the line height and floored, never below 1.
        int maxText = Math.max(1, (int) Math.floor(
                (Math.max(dpToPx(96), maxBottom) - dpToPx(18) - titleHeight) / lineHeight));
        // With 10 lines and room for 6, the list shrinks to 6 and the sixth becomes "...", leaving
        // 5 real lines.
        if (lines.size() > maxText) {
            while (lines.size() > maxText) lines.remove(lines.size() - 1);
            lines.set(lines.size() - 1, "...");
        }

        float cardHeight = dpToPx(18) + titleHeight + lines.size() * lineHeight;
        float left;
        float top;
        // The detailed form pins to the top-left. The short form sits 22 dp right of the vessel,
        // flips to its left if it would overflow, and is centred vertically on it.
        if (markersEnabled) {
            left = pad;
            top = pad;
        } else {
            // Requires projection to be set, since it is dereferenced directly here.
            mapPoint(projection.latLngToScreenX(vessel.position),
                     projection.latLngToScreenY(vessel.position), screenPoint);
            float sx = screenPoint[0], sy = screenPoint[1];
            left = sx + dpToPx(22);
            if (left + cardWidth > rightAfterProgress) left = sx - cardWidth - dpToPx(22);
            left = Math.max(pad, Math.min(left, rightAfterProgress - cardWidth));
            top = sy - cardHeight * 0.5f;
        }
        // The final clamp keeps the card within pad of the left, the right edge and the bottom
        // reserve; because max is applied last, the pad bound wins when the view is too short or
        // narrow.
        left = Math.max(pad, Math.min(left, rightAfterProgress - cardWidth));
        top = Math.max(pad, Math.min(top, getHeight() - bottomReserve - cardHeight - pad));
        infoBounds.set(left, top, left + cardWidth, top + cardHeight);

        // Night mode swaps to a dark translucent background with light text; the border is orange
        // in the detailed form and translucent green in the short form.
        int bg = nightMode ? Color.argb(242, 20, 35, 40) : Color.argb(244, 250, 252, 252);
        int fg = nightMode ? Color.rgb(240, 245, 246) : Color.rgb(18, 35, 39);
        int muted = nightMode ? Color.rgb(190, 207, 211) : Color.rgb(65, 83, 88);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bg);
        canvas.drawRoundRect(infoBounds, dpToPx(6), dpToPx(6), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(1));
        paint.setColor(markersEnabled ? Color.rgb(245, 164, 36)
                                      : Color.argb(190, 37, 105, 83));
        canvas.drawRoundRect(infoBounds, dpToPx(6), dpToPx(6), paint);

        float textPad = dpToPx(12);
        float textLeft = left + textPad;
        float closeSize = dpToPx(34);
        // Inset 3 dp from the card's top and right edges.
        closeBounds.set(infoBounds.right - closeSize - dpToPx(3), infoBounds.top + dpToPx(3),
                infoBounds.right - dpToPx(3), infoBounds.top + closeSize + dpToPx(3));

        // Chevron pointing up when expanded, down when collapsed
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(fg);
        float centerX = closeBounds.centerX();
        float centerY = closeBounds.centerY();
        float arm = dpToPx(5);
        Path chevron = path;
        chevron.rewind();
        float half = arm * 0.5F;
        // The tip points up in the detailed form and down otherwise; the shared path is rewound
        // and reused.
        if (markersEnabled) {
            chevron.moveTo(centerX - arm, centerY + half);
            chevron.lineTo(centerX, centerY - half);
            chevron.lineTo(centerX + arm, centerY + half);
        } else {
            chevron.moveTo(centerX - arm, centerY - half);
            chevron.lineTo(centerX, centerY + half);
            chevron.lineTo(centerX + arm, centerY - half);
        }
        canvas.drawPath(chevron, paint);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(fg);
        textPaint.setTextSize(spToPx(15));
        textPaint.setFakeBoldText(true);
        Paint.FontMetrics titleMetrics = textPaint.getFontMetrics();
        // Ascent is negative, so subtracting it puts the baseline where the glyph tops sit textPad
        // below the card's top.
        float y = infoBounds.top + textPad - titleMetrics.ascent;
        float maxTextWidth = cardWidth - textPad * 2.0F;
        String shipName = vessel.shipName.length() > 0 ? vessel.shipName : "MMSI " + vessel.mmsi;
        // The title falls back to the MMSI when the name is empty, and it is narrowed by closeSize
        // so it does not run under the chevron.
        canvas.drawText(ellipsize(shipName, maxTextWidth - closeSize), textLeft, y, textPaint);
        textPaint.setFakeBoldText(false);
        textPaint.setTextSize(spToPx(12));
        textPaint.setColor(muted);
        // Body lines start below the title block and reuse the 12 sp metrics measured earlier,
        // matching the lineHeight used for sizing.
        y = infoBounds.top + textPad + titleHeight - labelMetrics.ascent;
        for (String line : lines) {
            canvas.drawText(ellipsize(line, maxTextWidth), textLeft, y, textPaint);
            y += lineHeight;
        }
    }


    /*
     * A custom Android view that owns a map viewport (the volatile projection, center, follow and
     * auto-center flags, insets, rotation) and rebuilds it when motion state, marker parameters,
     * render settings, insets or a requested center change, each time setting needsRedraw and calling
     * invalidate. It also keeps label and grid options in fixed ranges and places labels by scoring
     * candidate rectangles against fixed obstacle rects. Pending TileSelection requests are merged and
     * ordered in dirtyNodes. computeLayout classifies the visible grid cells, plus look-ahead cells,
     * into a TileCollector and caches the result in a TileSnapshot. The fields activeSet, activeSet2,
     * generation and activeKey are read under lock, and updateMatrix runs before any point is mapped
     * through hitTester.
     */
    public float minDistSq;
    public float anchorX;
    public float anchorY;
    public long dataVersion2;
    public int selectionState;
    public long lastUpdateTime;
    public float rotation;
    public TileSnapshot cachedLayout;
    public Measurement cachedVessel;
    public SettingRow firstRow;
    public SettingRow secondRow;
    public SettingRow thirdRow;
    public SettingRow fourthRow;
    public SettingsItemHandler itemHandler;
    public LabelLayout labelLayout;
    public SettingRow fifthRow;
    public boolean hasZoom;
    public ChartRenderWorker chartState;
    public SettingRow sixthRow;
    public BaseMap overlayManager;
    public boolean debugMode;
    public boolean angleChanged;
    public double panFactorX;
    public int layoutState;
    public double panFactorY;
    public boolean centerPinned;
    public int auxIndex;
    public float auxScale;
    public int auxWidth;
    public int auxHeight;
    public float auxOffset;
    public int topInset;
    public boolean followMode2;
    public final Path primaryPath = new Path();
    public final Path secondaryPath = new Path();
    public final RectF footerBounds = new RectF();
    public final RectF plotBoundsRect = new RectF();
    public final RectF arrowRect = new RectF();
    public AxisStyle axisStyle;
    public TransformState axisRenderer;
    public boolean cacheValid;
    public long frameTime;
    public final Paint.FontMetrics fontMetricsSmall = new Paint.FontMetrics();
    public final float[] pointBuf = new float[2];
    public float[] anchorBuffer;
    public final float[] anchorBuffer2 = new float[4];
    public float[] scratchC;
    public final Matrix transform = new Matrix();
    public int lastZoom;
    public int cachedZoom;
    public Polyline hoverItem;
    public int primarySymbol;
    public int secondarySymbol;
    public double rangeLimit;
    public double stepLimit;
    public double rangeOffset;
    public double stepOffset;
    public boolean gridVisible;
    public int gridMode;
    public int gridInterval;
    public int gridLevel;
    public SpeedState speedState;
    public float[] pointScratch;
    public int contentRight = -1;
    public int contentBottom = -1;
    public int backgroundAlpha;
    public final RectF clipRect2 = new RectF();
    public final RectF clipRectTwo = new RectF();
    public final RectF clipRectThree = new RectF();
    public final HashSet activeSet = new HashSet();
    public HashSet activeSet2;
    public String activeKey;
    public MapView hostView;
    public MapOverlay mapOverlay;

    public final void setMotionState(SpeedState state) {
        // A null state is replaced by a fresh SpeedState, so the isActive() calls here and in
        // updateMapParams never see null.
        speedState = state == null ? new SpeedState() : state;
        // The own-ship state is read as settings and navFix by the drawing code.
        settings = navFix = speedState;
        cacheValid = true;
        frameTime = tileFlags(SystemClock.elapsedRealtimeNanos());
        updateCenterPoint();
        // Recenters only while auto-centering is on and motion is active; clearing centerPinned
        // marks the center as derived from resolveFocusNode rather than set by the user.
        if (autoCenter && speedState.isActive()) {
            center = resolveFocusNode();
            centerPinned = false;

            // The matrix and map refresh run only when updateViewport reports a change, but
            // invalidate below always runs so the new speed state is drawn anyway.
            if (updateViewport()) {
                needsRedraw = true;
                updateViewProjection();
                refreshMap();
            }
        }
        invalidate();
    }

    public final void cancelPendingItems() {
        // Cancels the handle of every pending request but leaves the entries in dirtyNodes; null
        // entries are skipped.
        ArrayList pending = this.dirtyNodes;
        int size = pending.size();
        int index = 0;
        while (index < size) {
            Object obj = pending.get(index);
            index++;
            TileSelection item = (TileSelection) obj;
            if (item != null) {
                item.handle.cancel();
            }
        }
    }

    public final String ellipsize(String text, float maxWidth) {
        // Null is treated as empty text; empty text or a non-positive width gives "".
        String trimmed = text != null ? text : "";
        if (maxWidth <= 0f || trimmed.length() == 0) {
            return "";
        } else if (textPaint.measureText(trimmed) <= maxWidth) {
            return trimmed;
        } else {
            float ellipsisWidth = textPaint.measureText("...");
            // If the ellipsis alone is wider than the limit, nothing can be shown, so the result
            // is "".
            if (ellipsisWidth > maxWidth) {
                return "";
            } else {
                // breakText counts the leading characters that fit in the width left after the
                // ellipsis; for example, a 50 px limit and a 12 px "..." leave 38 px for the head.
                int count = textPaint.breakText(trimmed, true, Math.max(0f, maxWidth - ellipsisWidth), null);
                if (count <= 0) {
                    return "...";
                } else {
                    // Trailing spaces are trimmed so the ellipsis does not follow a gap.
                    String head = trimmed.substring(0, Math.max(0, count)).trim();
                    return head + "...";
                }
            }
        }
    }

    public final List getVisibleItems(app.geo.MapView range, app.geo.MapView baseMap, int zoom) {
        List items = getTilesForBounds(range, zoom);
        // Culling only happens when the map is rotated or tilted; otherwise the list from
        // getTilesForBounds is returned unchanged.
        if (!items.isEmpty() && (isRotated() || hitTester.isTilted())) {
            // The slack is 4% of the larger side; on a 1080x1920 view it is 76.8 px, so cells just
            // off screen are kept.
            float margin = Math.max(getWidth(), getHeight()) * 0.04f;
            float minX = -margin;
            float minY = -margin;
            float maxX = getWidth() + margin;
            float maxY = getHeight() + margin;
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                GridCell item = (GridCell) iterator.next();
                // Cells are tested in screen space against the padded rectangle through baseMap
                // and removed in place, so the list from getTilesForBounds must support
                // Iterator.remove.
                if (!intersectsViewport(item, baseMap, minX, minY, maxX, maxY)) {
                    iterator.remove();
                }
            }
        }

        return items;
    }

    public final void updateMapParams(int symbolIndex, int secondarySymbolIndex, int color, int secondaryColorValue,
            int count, int mode, double rangeValue, double stepValue, double rangeOffsetValue, double stepOffsetValue,
            boolean followFlag) {
        // Both change flags are computed before any field is overwritten, because they compare the
        // old stored values with the new arguments.
        boolean modeChanged = this.followMode != (mode == 1 ? 1 : 0);
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        boolean sourceChanged = Double.compare(this.rangeLimit, rangeValue) != 0
            || Double.compare(this.stepLimit, stepValue) != 0
            || Double.compare(this.rangeOffset, rangeOffsetValue) != 0
            || Double.compare(this.stepOffset, stepOffsetValue) != 0
            || this.followMode2 != followFlag;
        this.primarySymbol = MarkerSymbols.clampSymbolIndex(symbolIndex);
        this.secondarySymbol = MarkerSymbols.clampSymbolIndex(secondarySymbolIndex);
        this.primaryColor = MarkerSymbols.nearestPaletteColor(color, MarkerSymbols.COLOR_DARK);
        this.secondaryColor = MarkerSymbols.nearestPaletteColor(secondaryColorValue, MarkerSymbols.COLOR_LIGHT);
        // Counts outside 1..4 fall back to 1, not to the nearest bound; 5 becomes 1.
        this.markerCount = count < 1 || count > 4 ? 1 : count;
        this.followMode = mode == 1 ? 1 : 0;
        this.rangeLimit = clampOrDefault(rangeValue, 1.0, 500.0, 10.0);
        this.stepLimit = clampOrDefault(stepValue, 0.5, 250.0, 3.0);
        // The offsets' upper bounds and fallbacks depend on the rangeLimit and stepLimit just
        // stored, so these two lines must stay after the limit assignments.
        this.rangeOffset = clampOrDefault(rangeOffsetValue, 0.0, this.rangeLimit, this.rangeLimit * 0.5);
        this.stepOffset = clampOrDefault(stepOffsetValue, 0.0, this.stepLimit, 0.5 * this.stepLimit);
        this.followMode2 = followFlag;
        // The marker, true-scale and antenna-offset code reads the same settings under these names.
        columnCount = primarySymbol; darkColorSet = secondarySymbol; lastHeight = primaryColor; maxLabelY = secondaryColor;
        baseRadius = spanX = rangeLimit; centerLat = spanY = stepLimit; focusX = rangeOffset; focusY = stepOffset;
        offsetCenter = followMode2;
        updateCenterPoint();

        // The projection is recentered on the focus node only when one of the range, step, offset
        // or follow values changed; a change of symbol, color or count alone never moves the map.
        if (autoCenter && speedState.isActive() && sourceChanged) {
            projection = projection.withCenter(resolveFocusNode());
            needsRedraw = true;
            refreshMap();
        }

        // A flip between follow mode 1 and 0 changes the view transform, so the matrix is rebuilt
        // before the map refresh.
        if (modeChanged) {
            updateViewProjection();
            needsRedraw = true;
            refreshMap();
        }
        invalidate();
    }

    public final void mergeItem(TileSelection item) {
        // A request with no cells is dropped without touching dirtyNodes.
        if (!item.cells.isEmpty()) {
            // LinkedHashSet keeps the new item's cells first, in order, and appends cells from
            // matching pending requests without duplicates.
            LinkedHashSet cellSet = new LinkedHashSet(item.cells);
            HashSet keys2 = new HashSet(item.markedCells);
            HashSet keys3 = new HashSet(item.pinnedCells);
            ArrayList refs = new ArrayList();
            refs.add(item.handle);
            int merged = 0;

            Iterator iterator = dirtyNodes.iterator();
            while (iterator.hasNext()) {
                TileSelection existing = (TileSelection) iterator.next();
                // Requests count as duplicates only when every key field matches; each match is
                // folded into this one and removed from dirtyNodes.
                if (existing != null && existing.timestamp == item.timestamp
                    && existing.style == item.style && existing.lastPosition == item.lastPosition
                    && existing.visible == item.visible && existing.flags == item.flags
                    && existing.zoom == item.zoom && existing.name.equals(item.name)
                    && existing.suffix.equals(item.suffix) && existing.language.equals(item.language)) {
                    cellSet.addAll(existing.cells);
                    keys2.addAll(existing.markedCells);
                    keys3.addAll(existing.pinnedCells);
                    refs.add(existing.handle);
                    iterator.remove();
                    ++merged;
                }
            }

            if (merged > 0) {
                // keep the first handle that is still live, cancel the others
                CancelableRef selected = item.handle;

                // refs starts with the new item's own handle, so that handle wins whenever it is
                // still live; if none is live, the new item's handle is kept.
                for (Object refObj : refs) {
                    CancelableRef ref = (CancelableRef) refObj;
                    if (ref != null) {
                        boolean live;
                        // The live check reads target and cancelled under the ref's own monitor so
                        // both fields come from one consistent moment.
                        synchronized (ref) {
                            live = ref.target != null && !ref.cancelled;
                        }
                        if (live) {
                            selected = ref;
                            break;
                        }
                    }
                }

                // Every handle except the chosen one is cancelled, so exactly one handle per
                // merged request can still complete.
                for (Object refObj : refs) {
                    CancelableRef ref = (CancelableRef) refObj;
                    if (ref != null && ref != selected) {
                        ref.cancel();
                    }
                }

                // The merged request keeps the new item's metadata but carries the union of cells,
                // marked and pinned cells, and the surviving handle.
                item = new TileSelection(item.timestamp, item.name, item.style, item.position, item.lastPosition, item.zoom, item.suffix, item.language, item.visible, item.flags, item.filter, new ArrayList(cellSet), item.selected, keys2, keys3, selected);
            }

            if (!item.cells.isEmpty()) {
                if (!item.hasSelected()) {
                    dirtyNodes.add(item);
                } else {
                    // Selected requests are inserted after the run of selected requests at the
                    // head; with dirtyNodes as [S1, S2, U1], a new selected item goes to index 2,
                    // keeping selected items first and in arrival order.
                    int insertAt;
                    for (insertAt = 0; insertAt < dirtyNodes.size() && ((TileSelection) dirtyNodes.get(insertAt)).hasSelected(); ++insertAt) {
                    }

                    dirtyNodes.add(insertAt, item);
                }
            }
        }
    }

    public final void setLabelOptions(int mode, int tableIndex, int styleIndex, int level) {
        LabelRenderer index = this.labelIndex;
        int contourCount = 0;
        // Any mode other than 1 or 2 is stored as 0.
        if (mode != 1 && mode != 2) {
            mode = 0;
        }
        // A table index is valid only if it is below the length of the longest of the three
        // GeoUtils tables; a missing table counts as length 0, and any out-of-range index becomes
        // -1.
        if (tableIndex != -1) {
            double[] contourA = GeoUtils.getTable(0);
            int count = contourA == null ? 0 : contourA.length;
            double[] contourB = GeoUtils.getTable(1);
            int count2 = contourB == null ? 0 : contourB.length;
            double[] contourC = GeoUtils.getTable(2);
            if (contourC != null) {
                contourCount = contourC.length;
            }

            int maxContours = Math.max(count, Math.max(count2, contourCount));
            if (tableIndex < 0 || tableIndex >= maxContours) {
                tableIndex = -1;
            }
        } else {
            tableIndex = -1;
        }

        // Style indexes outside 0..8 fall back to 2.
        if (styleIndex < 0 || styleIndex >= 9) {
            styleIndex = 2;
        }

        // The level is clamped to 1..4, so 0 becomes 1 and 7 becomes 4.
        int clampedLevel = Math.max(1, Math.min(4, level));
        // The view is invalidated only when one of the four stored values actually changes.
        if (index.selectedIndex != mode || index.lastIndex != tableIndex || index.rangeStyle != styleIndex || index.textStyle != clampedLevel) {
            index.selectedIndex = mode;
            index.lastIndex = tableIndex;
            index.rangeStyle = styleIndex;
            index.textStyle = clampedLevel;
            this.invalidate();
        }
    }

    public final void setMapStyle(boolean showGrid, int mode, int interval, int level) {
        // Unknown grid modes fall back to 2.
        if (mode != 0 && mode != 1 && mode != 2) {
            mode = 2;
        }

        int[] gridValues = app.track.GeoUtils.INTERVAL_STEPS;
        int resolvedInterval = 180;

        // The interval must exactly equal one of the first ten INTERVAL_STEPS entries; any other
        // value becomes 180.
        for (int index = 0; index < 10; index++) {
            if (interval == gridValues[index]) {
                resolvedInterval = gridValues[index];
                break;
            }
        }

        // A matched entry of 0 is also replaced by 180, so the stored interval is never 0.
        int normalizedInterval = resolvedInterval != 0 ? resolvedInterval : 180;
        int clampedLevel = app.track.GeoUtils.clampLevel(level);
        // Invalidates only on a real change, so repeated calls with the same values cost nothing.
        if (gridVisible != showGrid || gridMode != mode || gridInterval != normalizedInterval || gridLevel != clampedLevel) {
            gridVisible = showGrid;
            gridMode = mode;
            gridInterval = normalizedInterval;
            gridLevel = clampedLevel;
            // The heading vector is drawn from these.
            compassVisible = showGrid; arrowMode = mode; failedCount = normalizedInterval; arrowSize = clampedLevel;
            invalidate();
        }
    }

    public final int getBackgroundColor() {
        int base = nightMode ? Color.rgb(12, 20, 26) : Color.rgb(248, 251, 252);
        // The night or day base color is kept and only its alpha is replaced by backgroundAlpha,
        // which Color.argb expects in 0..255.
        return Color.argb(backgroundAlpha, Color.red(base), Color.green(base), Color.blue(base));
    }

    public final void setSettings(RenderOptions renderSettings) {
        // Null settings become a fresh RenderOptions; otherwise the result of copy() is stored
        // instead of the caller's instance.
        renderOptions = renderSettings == null ? new RenderOptions() : renderSettings.copy();
        updateTrackText();
        // Dropping the cached vessel and both cache sets forces everything to rebuild under the
        // new options.
        cachedVessel = null;
        needsRedraw = true;
        resetCaches();
        clearTextCaches();
        invalidate();
    }

    public final boolean isSettled(long sampleTs) {
        SpeedState current = this.speedState;
        // Only counts as settled when a speed state exists, filtering is in use and maxSpeed is at
        // least 0.65, and the sample is recent according to GeoUtils.isRecent.
        return current != null && current.useFiltered && current.maxSpeed >= 0.65f
            && app.track.GeoUtils.isWithinTimeDelta(sampleTs, current.timestamp, 0L, 0L, 10000000000L);
    }

    public final boolean isSelected(TileSelection item) {
        // A detached view, a null item or an item without a position is never selected.
        if (attached && item != null && item.position != null) {
            boolean matched = false;

            // generation and activeKey are compared under lock so both values belong to the same
            // update.
            synchronized (lock) {
                if (item.timestamp == generation && item.name.equals(activeKey)) {
                    matched = true;
                }

                return matched;
            }
        } else {
            return false;
        }
    }

    public final void setContentInsets(int startPadding, int topPadding, int endPadding, int bottomPadding) {
        // Negative start and top insets become 0, and end and bottom are raised to at least start
        // and top; for example (10, -5, 4, 20) becomes (10, 0, 10, 20).
        int sanitizedStart = Math.max(0, startPadding);
        int sanitizedTop = Math.max(0, topPadding);
        int sanitizedEnd = Math.max(sanitizedStart, endPadding);
        int sanitizedBottom = Math.max(sanitizedTop, bottomPadding);
        // The matrix is rebuilt only when an inset changes, since the insets feed into it.
        if (leftInset != sanitizedStart || topInset != sanitizedTop || contentRight != sanitizedEnd || contentBottom != sanitizedBottom) {
            leftInset = sanitizedStart;
            topInset = sanitizedTop;
            contentRight = sanitizedEnd;
            contentBottom = sanitizedBottom;
            this.updateViewProjection();
            this.invalidate();
        }
    }

    public final boolean shouldAnimate(long timestampMs) {
        SpeedState current = this.speedState;
        // Requires an active speed state and a recent sample; the check uses both the device wall
        // clock and the state's referenceTime.
        return current != null && current.isActive()
            && app.track.GeoUtils.isWithinTimeDelta(timestampMs, speedState.lastTime, System.currentTimeMillis(), speedState.sampleCount, 10000000000L);
    }

    public final TileCollector computeLayout(app.geo.MapView baseBounds, int zoom, List baseItems, String styleName) {
        // With no base cells the cached snapshot is cleared and an empty collector is returned.
        if (!baseItems.isEmpty()) {
            List extraItems = Collections.EMPTY_LIST;
            app.geo.MapView map = this.projection;
            // Look-ahead cells are gathered only when the angle changed, a center and a zoom are
            // known, and both the bounds and the projection exist.
            if (baseBounds != null && this.angleChanged && this.hasCenter && this.hasZoom && map != null) {
                // look ahead by a third of the viewport in the panning direction
                double pan = map.width * map.resolution / 3.0;
                double centerX = GeoUtils.lngToMercatorX(map.center.lng) + this.panFactorX * pan;
                double centerY = GeoUtils.latToMercatorY(map.center.lat) + this.panFactorY * pan;
                LatLng shiftedCenter = new LatLng(GeoUtils.mercatorYToLat(centerY), GeoUtils.xToLng(centerX));
                app.geo.MapView shifted = map.withCenter(shiftedCenter);
                app.geo.MapView expanded = this.hitTester.expandBounds(shifted);
                float staticWidth = map.width / 3.0F;
                // The shifted bounds are widened by a third of the view width on each side; a 900
                // px view adds 300 px per side, 600 in total.
                expanded = new app.geo.MapView(expanded.center, expanded.resolution, expanded.width + staticWidth * 2.0F, expanded.height + staticWidth * 2.0F);
                // Tilted views collect targets through the tilted path; otherwise the grid cells
                // are culled with the shifted projection.
                if (this.hitTester.isTilted()) {
                    extraItems = this.collectVisibleTargets(expanded, shifted);
                } else {
                    extraItems = this.getVisibleItems(expanded, shifted, zoom);
                }
            }

            List filteredExtra;
            if (!extraItems.isEmpty()) {
                HashSet baseSet = new HashSet(baseItems);
                List unique = new ArrayList(extraItems.size());

                for (Object obj : extraItems) {
                    GridCell item = (GridCell) obj;
                    // baseSet.add returns false for a cell already among the base cells or already
                    // taken, so each extra appears once and never repeats a base cell.
                    if (item != null && baseSet.add(item)) {
                        unique.add(item);
                    }
                }

                filteredExtra = unique.isEmpty() ? Collections.EMPTY_LIST : unique;
            } else {
                filteredExtra = extraItems;
            }

            int s1;
            int s2;
            // Only the sizes are read here, under lock, to test the cache cheaply before copying
            // the sets.
            synchronized (lock) {
                s1 = activeSet.size();
                s2 = activeSet2.size();
            }

            long stamp = dataVersion2;
            TileSnapshot snapshot = cachedLayout;
            if (snapshot != null) {
                String effectiveName = styleName == null ? "" : styleName;
                // The snapshot is reused only when the style name, dataVersion2, both set sizes
                // and both cell lists all match; any change builds a new layout.
                if (snapshot.name.equals(effectiveName) && snapshot.timestamp == stamp && snapshot.zoomLevel == s1 && snapshot.flags == s2 && snapshot.cells.equals(baseItems) && snapshot.labels.equals(filteredExtra)) {
                    return snapshot.collector;
                }
            }

            HashSet setA;
            HashSet setB;
            // The sets are copied under lock so classification below runs without holding it.
            synchronized (lock) {
                setA = new HashSet(activeSet);
                setB = new HashSet(activeSet2);
            }

            // The version is read before classifying and stored with the snapshot, so an update
            // that arrives during classification makes the next call miss the cache.
            long version = dataVersion2;
            int sizeA = setA.size();
            int sizeB = setB.size();
            TileCollector collector = new TileCollector();
            HashMap prevMap = cacheForKeyAlt(styleName);
            HashMap newCache = cacheForKey(styleName);
            HashMap zoomDeltaMap = new HashMap();
            HashMap parentMap = new HashMap();

            // Every base cell is first mapped to itself so the classification calls see the whole
            // base set from the start.
            for (GridCell item : (List<GridCell>) baseItems) {
                if (item != null) {
                    zoomDeltaMap.put(item, item);
                }
            }

            for (GridCell item : (List<GridCell>) baseItems) {
                this.classifyTargetChain(collector, item, prevMap, newCache, setA, setB, zoomDeltaMap, parentMap);
                // A base cell is expanded only if classification put it in removed or visited.
                if (!collector.removed.contains(item) && !collector.visited.contains(item)) {
                    continue;
                }

                this.expandNodes(collector, item, prevMap, newCache, setA, setB, zoomDeltaMap, parentMap);
            }

            for (GridCell item : (List<GridCell>) filteredExtra) {
                // Extra cells are added only if absent, so an entry already made for a base cell
                // is not replaced.
                if (item != null && zoomDeltaMap.get(item) == null) {
                    zoomDeltaMap.put(item, item);
                }
            }

            // Unlike base cells, every extra cell is both classified and expanded.
            for (GridCell item : (List<GridCell>) filteredExtra) {
                this.classifyTargetChain(collector, item, prevMap, newCache, setA, setB, zoomDeltaMap, parentMap);
                this.expandNodes(collector, item, prevMap, newCache, setA, setB, zoomDeltaMap, parentMap);
            }

            this.cachedLayout = new TileSnapshot(styleName, baseItems, filteredExtra, version, sizeA, sizeB, collector);
            return collector;
        } else {
            this.cachedLayout = null;
            return new TileCollector();
        }
    }

    public final void setCenter(LatLng location) {
        if (location != null) {
            // An explicit center turns auto-centering off and pins the center so motion updates no
            // longer move it.
            this.autoCenter = false;
            this.center = location;
            this.centerPinned = true;
            app.geo.MapView recentered = this.projection.withCenter(location);
            // Resolution is capped at 20: a more zoomed-out view is brought in to 20, while a
            // finer one is kept.
            double resolution = Math.min(this.projection.resolution, 20.0);
            this.projection = new app.geo.MapView(recentered.center, resolution, recentered.width, recentered.height);
            this.needsRedraw = true;
            this.refreshMap();
            this.refreshMap();
            this.invalidate();
        }
    }

    public final void placeCandidate(float candidateLeft, float candidateTop, float targetX, float targetY, float labelWidth, float labelHeight, float minLeft, float minTop, float maxLeft, float maxTop, float margin, RectF extraArrow, RectF extraIcon) {
        // The candidate is first clamped into the allowed area, then rejected if it overlaps any
        // of the three clip rects, the arrow rect or the two extra rects.
        float left = clamp(candidateLeft, minLeft, maxLeft);
        float top = clamp(candidateTop, minTop, maxTop);
        float right = left + labelWidth;
        float bottom = top + labelHeight;
        if (!intersectsCircle(left, top, right, bottom, margin, clipRect2) && !intersectsCircle(left, top, right, bottom, margin, clipRectTwo) && !intersectsCircle(left, top, right, bottom, margin, clipRectThree) && !intersectsCircle(left, top, right, bottom, margin, arrowRect) && !intersectsCircle(left, top, right, bottom, margin, extraArrow) && !intersectsCircle(left, top, right, bottom, margin, extraIcon)) {
            float dx = left - targetX;
            float dy = top - targetY;
            // Candidates are scored by the squared distance from their top-left corner to the
            // target; target (100,100) and corner (130,60) give 900 + 1600 = 2500.
            float distanceSq = dy * dy + dx * dx;
            if (distanceSq < bestLabelScore) {
                bestLabelScore = distanceSq;
                bestLabelX = left;
                bestLabelY = top;
            }
        }
    }

    public final void mapPoint(float x, float y, float[] dst) {
        // A null or short buffer is ignored; otherwise the matrix is refreshed first so the point
        // is mapped with the current transform.
        if (dst != null && dst.length >= 2) {
            this.updateViewProjection();
            ViewProjection projector = this.hitTester;
            if (dst.length >= 2) {
                dst[0] = x;
                dst[1] = y;
                // The point is mapped in place, so dst holds the transformed x and y on return.
                projector.matrix.mapPoints(dst, 0, dst, 0, 1);
            }
        }
    }

    public final void fitBounds(List points) {
        if (points != null && !points.isEmpty()) {
            // A single point goes through setCenter and gets its resolution cap.
            if (points.size() == 1) {
                this.setCenter((LatLng) points.get(0));
            } else {
                double minMx = Double.POSITIVE_INFINITY;
                double maxMx = Double.NEGATIVE_INFINITY;
                double minMy = Double.POSITIVE_INFINITY;
                double maxMy = Double.NEGATIVE_INFINITY;

                for (LatLng point : (List<LatLng>) points) {
                    // Null points are skipped; if all are null the bounds stay infinite and the
                    // finite check below rejects the call.
                    if (point != null) {
                        double mx = GeoUtils.lngToMercatorX(point.lng);
                        double my = GeoUtils.latToMercatorY(point.lat);
                        minMx = Math.min(minMx, mx);
                        maxMx = Math.max(maxMx, mx);
                        minMy = Math.min(minMy, my);
                        maxMy = Math.max(maxMy, my);
                    }
                }

                if (!Double.isNaN(minMx) && !Double.isInfinite(minMx) && !Double.isNaN(maxMx) && !Double.isInfinite(maxMx) && !Double.isNaN(minMy) && !Double.isInfinite(minMy) && !Double.isNaN(maxMy) && !Double.isInfinite(maxMy)) {
                    // Resolution is the larger span over 78% of the usable size, times 1.18, with
                    // a floor of 0.5; a 1000-unit span on a 1000 px width gives 1000/780 × 1.18 ≈
                    // 1.51.
                    double resolution = Math.max(0.5, Math.max((maxMx - minMx) / Math.max(1.0, getWidth() * 0.78), (maxMy - minMy) / Math.max(1.0, (getHeight() - this.bottomInset) * 0.78)) * 1.18);
                    // The center is the midpoint in Mercator space, converted back to latitude and
                    // longitude.
                    LatLng newCenter = new LatLng(GeoUtils.mercatorYToLat((minMy + maxMy) * 0.5), GeoUtils.xToLng((minMx + maxMx) * 0.5));
                    this.autoCenter = false;
                    this.center = newCenter;
                    this.centerPinned = true;
                    // The new projection uses the view size, with at least 1 px per side.
                    this.projection = new app.geo.MapView(newCenter, resolution, Math.max(1, getWidth()), Math.max(1, getHeight()));
                    this.needsRedraw = true;
                    this.refreshMap();
                    this.refreshMap();
                    this.invalidate();
                }
            }
        }
    }

    public final void placeAround(RectF item, float targetX, float targetY, float labelWidth, float labelHeight, float minLeft, float minTop, float maxLeft, float maxTop, float margin, RectF extraArrow, RectF extraIcon) {
        // A null or empty rect yields no candidates.
        if (item != null && !item.isEmpty()) {
            float centeredLeft = item.centerX() - labelWidth * 0.5f;
            float centeredTop = item.centerY() - 0.5f * labelHeight;
            // Six candidates are tried: left and right of the rect at the target's y, centered
            // above and below, then left and right centered vertically; placeCandidate keeps the
            // nearest one that does not overlap.
            this.placeCandidate(item.left - margin - labelWidth, targetY, targetX, targetY, labelWidth, labelHeight, minLeft, minTop, maxLeft, maxTop, margin, extraArrow, extraIcon);
            this.placeCandidate(item.right + margin, targetY, targetX, targetY, labelWidth, labelHeight, minLeft, minTop, maxLeft, maxTop, margin, extraArrow, extraIcon);
            this.placeCandidate(centeredLeft, item.top - margin - labelHeight, targetX, targetY, labelWidth, labelHeight, minLeft, minTop, maxLeft, maxTop, margin, extraArrow, extraIcon);
            this.placeCandidate(centeredLeft, item.bottom + margin, targetX, targetY, labelWidth, labelHeight, minLeft, minTop, maxLeft, maxTop, margin, extraArrow, extraIcon);
            this.placeCandidate(item.left - margin - labelWidth, centeredTop, targetX, targetY, labelWidth, labelHeight, minLeft, minTop, maxLeft, maxTop, margin, extraArrow, extraIcon);
            this.placeCandidate(item.right + margin, centeredTop, targetX, targetY, labelWidth, labelHeight, minLeft, minTop, maxLeft, maxTop, margin, extraArrow, extraIcon);
        }
    }

    public final boolean isRotated() {
        // Rotation below 0.01 in either direction counts as unrotated.
        return Math.abs(HeadingState.angleDifference(this.rotation, 0.0F)) > 0.01F;
    }

    public final boolean isVisibleItem(GridCell item) {
        synchronized (lock) {
            return this.activeSet.contains(item);
        }
    }

    public final float spToPx(int sp) {
        // scaledDensity also applies the user's font scale, so text grows with that setting.
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }

    public final String getDebugState() {
        // Each flag is a letter plus 0 or 1; with no render options the a, l and s flags read as
        // 1.
        StringBuilder builder = new StringBuilder()
            .append(renderOptions != null && !renderOptions.showLabels ? "a0" : "a1")
            .append(renderOptions != null && !renderOptions.showSymbols ? "l0" : "l1")
            .append(isIdleState() ? "i1" : "i0")
            .append(isLayerVisible() ? "t1" : "t0")
            .append(isLabelsEnabled() ? "d1" : "d0");
        return builder.append(renderOptions != null && !renderOptions.showRoads ? "s0" : "s1").toString();
    }

    public final int dpToPx(int dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel; 1 dp at density 2.625 gives 3.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public final double getScale() {
        // A positive cachedZoom is used directly; otherwise a size is derived from the
        // projection's resolution.
        double mapTextureSize = (double) (cachedZoom <= 0 ? getTileSizeForZoom(projection.resolution) : cachedZoom);
        double sourceDensity = Math.max(1, dpToPx(1));
        // With a size of 512 and 1 dp equal to 3 px the scale is 512/256 × 3 = 6; the result never
        // drops below 0.01.
        return Math.max(0.01, mapTextureSize / 256.0 * sourceDensity);
    }

    public final boolean isLabelsEnabled() {
        // With no options this is true; otherwise it reads showTiles.
        return renderOptions == null || renderOptions.showTiles;
    }

    public final void updateCenter() {
        if (this.autoCenter) {
            // In follow mode 1 with a laid-out view, the screen center is mapped through hitTester
            // and the projection is recentered on the matching LatLng before auto-centering ends.
            if (this.followMode == 1 && this.getWidth() > 0 && this.getHeight() > 0) {
                this.updateViewProjection();
                this.hitTester.setPointAt((float) this.getWidth() * 0.5F, (float) this.getHeight() * 0.5F, this.pointBuf, 0);
                this.projection = this.projection.withCenter(this.projection.screenToLatLng(this.pointBuf[0], this.pointBuf[1]));
                this.needsRedraw = true;
            }

            // Auto-centering is always switched off, and the matrix is rebuilt because the center
            // or mode may have changed.
            this.autoCenter = false;
            this.updateViewProjection();
        }
    }

    /*
     * Draws two map overlays, a GPS-fix panel and a navigation panel with course, speed and wind
     * lines, and decides which grid cells of map tiles are visible under a rotated, tilted camera.
     * Navigation text is rebuilt only when its inputs change, and ellipsized lines are cached against
     * a version counter, the available width and the compact flag. Panel positions are held as
     * fractions, and commitMarker writes them back to the host activity's settings. Tile visibility
     * runs in three stages: coarse selection through getTilesForBounds and addTargetsFor, an exact
     * screen-space quad test in intersectsViewport, then sorting. updateRefreshSchedule keeps at most
     * one delayed layoutTask posted, timed to the label table's next expiry.
     */
    /**
     * Most fields are public and shared between the drawing and layout paths. Several are scratch
     * buffers or cached strings that are overwritten on each frame instead of being reallocated, so
     * these methods are not reentrant.
     */
    public boolean showDelta;
    public long animStartTime;
    /**
     * Expiry time of the layoutTask currently posted, or 0 when none is posted. It is compared
     * with the value of now passed to updateRefreshSchedule.
     */
    public long scheduledRefreshAt;
    public boolean refreshEnabled;
    public boolean activeOnly;
    public MapListener activityHolder;
    public boolean autoRecycle;
    public boolean clipped;
    public boolean overlayDirty;
    /**
     * Incremented on every rebuild of the navigation text. When it differs from cachedTextVersion,
     * drawNavPanel ellipsizes its lines again.
     */
    public int textVersion;
    public float navPanelX;
    public float navPanelY;
    public boolean cachedCompact;
    public float gpsPanelY;
    /**
     * Navigation object used in the last text rebuild. It is compared by identity, so a new object
     * forces a rebuild even when its values are equal.
     */
    public Decryptor cachedNavState;
    public boolean animating;
    public boolean dirty3;
    public boolean gestureActive;
    public boolean panning;
    public MapListener hostBridge;
    public final RectF bounds = new RectF();
    /**
     * Eight floats holding the four projected corners of a cell, overwritten by every
     * intersectsViewport call.
     */
    public final float[] quadPoints = new float[8];
    public final RectF gpsPanelBounds = new RectF();
    public final RectF navPanelBounds = new RectF();
    public final Checks labelPlacer = new Checks();
    public final int[] colorBuffer = new int[4];
    public TransformState panelLayout;
    public GpsState mapSource;
    public String courseLine;
    public String courseLineCompact;
    public String speedLine;
    public String speedLineCompact;
    public String windLine;
    public String cachedLine1;
    public String cachedLine2;
    public String cachedLine3;
    public int cachedTextVersion;
    public float cachedWidth;
    /**
     * Set by markDirty; it forces drawNavPanel to rebuild all of its strings on the next draw.
     */
    public boolean textsDirty;
    public int currentTileFlags;
    /**
     * While this rectangle is empty, panels are placed from their stored fractional positions
     * through layoutOverlays. Otherwise layoutLabel arranges them inside it.
     */
    public final RectF layoutArea = new RectF();
    public boolean showVmg;
    public String infoText;
    public final Paint.FontMetrics smallFontMetrics = new Paint.FontMetrics();
    public final RectF plotBounds = new RectF();
    public final float[] scratchG = new float[4];
    public RouteOverlay activeOverlay;
    public int clipTop;
    public int itemCount;
    public String detailText;
    public SpeedState navFix;
    public float gpsPanelX;
    public float extraPanelX;
    public float extraPanelY;
    public double windSpeed;
    public boolean recenterPending;

    /**
     * Builds up to four lines: latitude, longitude, provider with fix age, and accuracy. With no
     * active fix it builds a single line. The panel is sized to the widest line within the content
     * width, then drawn as a rounded frame with each line ellipsized to the inner width.
     */
    public final void drawGpsPanel(Canvas canvas) {
        String[] lines = new String[5];
        boolean hasFix = navFix.isActive();
        float maxLineWidth = 0.0F;
        // Stays 1 when there is no fix, so only lines[0] is measured and drawn.
        int lineCount = 1;
        if (hasFix) {
            Object[] latArgs = new Object[2];
            latArgs[0] = "\u0428\u0438\u0440";
            double lat = navFix.sensor.lat;
            Locale locale = Locale.US;
            latArgs[1] = lat;
            lines[0] = String.format(locale, "%s %.6f", latArgs);
            lines[1] = String.format(locale, "%s %.6f", "\u0414\u043e\u043b", Double.valueOf(navFix.sensor.lng));
            String provider = navFix.label;
            String providerLabel;
            if (provider != null && provider.length() != 0) {
                providerLabel = navFix.label;
            } else {
                providerLabel = "unknown";
            }
            long elapsedNanos;
            long ageSeconds;
            // Prefer the monotonic fix time, fall back to wall-clock time
            if (navFix.lastTime > 0L
                    && (elapsedNanos = SystemClock.elapsedRealtimeNanos() - navFix.lastTime) >= 0L) {
                // Integer division truncates; for example, 2.9e9 ns gives an age of 2 s.
                ageSeconds = elapsedNanos / 1000000000L;
            } else if (navFix.sampleCount > 0L) {
                long elapsedMs = System.currentTimeMillis() - navFix.sampleCount;
                if (elapsedMs >= 0L) {
                    ageSeconds = elapsedMs / 1000L;
                } else {
                    // A fix time in the future gives -1, which removes the age from the label.
                    ageSeconds = -1L;
                }
            } else {
                ageSeconds = -1L;
            }
            // Ages below 90 s are shown in seconds and longer ages in whole minutes. For example,
            // 45 gives "Fix gps 45 c", and 150 gives 150 / 60 = 2 followed by the minutes suffix.
            lines[2] = ageSeconds < 0L ? Helpers.concat("Fix ", providerLabel)
                    : ageSeconds < 90L ? "Fix " + providerLabel + " " + ageSeconds + " c"
                            : "Fix " + providerLabel + " " + ageSeconds / 60L + " \u043c\u0438\u043d";
            // An accuracy of zero or less counts as unknown, so that line is left out.
            if (navFix.maxSpeed > 0.0F) {
                lines[3] = "\u0422\u043e\u0447\u043d +/- " + GeoUtils.formatShortDistance(navFix.maxSpeed, getMapType());
                lineCount = 4;
            } else {
                lineCount = 3;
            }
        } else {
            lines[0] = "\u0421\u0432\u043e\u0438: \u043d\u0435\u0442 GPS";
        }
        Paint textPaint = this.textPaint;
        textPaint.setTextSize(spToPx(12));
        textPaint.setColor(nightMode ? Color.rgb(242, 245, 246) : Color.rgb(18, 34, 40));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Line pitch is the font height plus 2 dp of leading.
        float lineHeight = metrics.descent - metrics.ascent + dpToPx(2);
        for (int i = 0; i < lineCount; i++) {
            textPaint.setTypeface(i <= 3 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            maxLineWidth = Math.max(maxLineWidth, textPaint.measureText(lines[i]));
        }
        Typeface typeface = Typeface.DEFAULT;
        textPaint.setTypeface(typeface);
        float paddingX = dpToPx(10);
        float paddingY = dpToPx(8);
        // The width cap is the content width minus a 24 dp margin, but never less than 120 dp,
        // even on a narrower view.
        float maxPanelWidth = Math.max(dpToPx(120), effectiveWidth() - clampedX() - dpToPx(24));
        float horizontalPadding = paddingX * 2.0F;
        // For example, with a widest line of 150 px and 10 dp = 20 px of padding, the width is 190
        // px unless the cap is smaller.
        float panelWidth = Math.min(maxLineWidth + horizontalPadding, maxPanelWidth);
        boolean empty = layoutArea.isEmpty();
        float panelHeight = 2.0F * paddingY + lineCount * lineHeight;
        RectF avoid = navPanelBounds;
        RectF panel = gpsPanelBounds;
        // navPanelBounds is passed in its current state as the area to avoid, so the result
        // depends on how drawNavPanel last laid out that rectangle.
        if (empty) {
            placeFloatingPanel(panel, panelWidth, panelHeight, gpsPanelX, gpsPanelY, avoid, null);
        } else {
            placeCornerPanel(panel, panelWidth, panelHeight, false, avoid);
        }
        // Layout can leave the rectangle empty when the panel does not fit. Nothing is drawn then,
        // and the shared paint's typeface is restored.
        if (panel.isEmpty()) {
            textPaint.setTypeface(typeface);
            return;
        }
        drawPanelBackground(canvas, panel, getBackgroundColor());
        // ascent is negative, so subtracting it moves the first baseline below the top padding by
        // the font's ascent.
        float baseline = panel.top + paddingY - metrics.ascent;
        float textX = panel.left + paddingX;
        float textWidth = Math.max(1.0F, panel.width() - horizontalPadding);
        for (int i = 0; i < lineCount; i++) {
            textPaint.setTypeface(i <= 3 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(ellipsize(lines[i], textWidth), textX, i * lineHeight + baseline, textPaint);
        }
        textPaint.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Panel codes are 1 for nav, 2 for gps and 3 for extra. Any other code reads the nav
     * coordinates but writes nothing. The method acts only when hostBridge is set and the
     * activity's cancelArmed flag is true. Each coordinate is clamped with MainActivity.clampUnit
     * before it is stored.
     */
    public final void commitMarker(int panel, boolean persist) {
        MapListener hostBridge = this.hostBridge;
        if (hostBridge != null) {
            float x;
            if (panel == 2) {
                x = this.gpsPanelX;
            } else if (panel == 3) {
                x = extraPanelX;
            } else {
                x = navPanelX;
            }
            float y;
            if (panel == 2) {
                y = this.gpsPanelY;
            } else if (panel == 3) {
                y = extraPanelY;
            } else {
                y = navPanelY;
            }
            MainActivity mainActivity = hostBridge.activity;
            // Without this flag the view's panel positions are not written to the settings at all.
            if (mainActivity.cancelArmed) {
                TransformState activeSettings = mainActivity.activeSettings();
                if (panel == 1) {
                    activeSettings.translateX = MainActivity.clampUnit(x);
                    activeSettings.translateY = MainActivity.clampUnit(y);
                    mainActivity.setRouteMode(2);
                } else if (panel == 2) {
                    activeSettings.scaleY = MainActivity.clampUnit(x);
                    activeSettings.rotation = MainActivity.clampUnit(y);
                    mainActivity.setRouteMode(3);
                } else if (panel == 3) {
                    activeSettings.alpha = MainActivity.clampUnit(x);
                    activeSettings.scaleZ = MainActivity.clampUnit(y);
                    mainActivity.setRouteMode(4);
                }
                // The main view is refreshed before the optional save, so the new position shows
                // even when persist is false.
                mainActivity.refreshMainView();
                if (persist) {
                    mainActivity.isMapLandscape();
                    // The same settings object is applied to both the portrait and the landscape
                    // configuration before the preferences are saved.
                    mainActivity.portraitConfig.copyFrom(activeSettings);
                    mainActivity.landscapeConfig.copyFrom(activeSettings);
                    mainActivity.saveUiLayoutPrefs();
                }
            }
        }
    }

    /**
     * Returns an empty immutable list if either viewport is null. Otherwise it gathers candidate
     * cells for origin, refines each one through addTargetsFor using an eye position derived from
     * the camera, removes cells whose projected quad misses the padded screen, and returns the
     * rest sorted.
     */
    public final List collectVisibleTargets(app.geo.MapView origin, app.geo.MapView target) {
        if (origin != null && target != null) {
            List list = getTilesForBounds(origin, 67108864);
            // The same empty list is returned, so callers receive no new allocation in this case.
            if (list.isEmpty()) {
                return list;
            }
            ViewProjection camera = this.hitTester;
            double[] eye = this.viewOrigin;
            // Camera eye position in screen space, derived from rotation and tilt
            if (eye != null && eye.length >= 3) {
                // The eye sits 800 units from the screen centre. With tilt 0 it is straight above
                // the centre at height 800. With tilt 90° it lies 800 units out along the rotation
                // direction at height 0.
                double distance = Math.max(1.0, 800.0);
                double rotation = Math.toRadians(camera.bearing);
                double tilt = Math.toRadians(camera.tiltAngle);
                double horizontal = Math.sin(tilt) * distance;
                double halfWidth = camera.scaleX * 0.5;
                eye[0] = Math.sin(rotation) * horizontal + halfWidth;
                double halfHeight = camera.scaleY * 0.5;
                eye[1] = Math.cos(rotation) * horizontal + halfHeight;
                eye[2] = Math.cos(tilt) * distance;
            }
            LatLng targetCenter = target.center;
            double mercatorX = GeoUtils.lngToMercatorX(targetCenter.lng);
            double mercatorY = GeoUtils.latToMercatorY(targetCenter.lat);
            // The eye's offset from the view centre is scaled by resolution into world units and
            // added to the target's Mercator centre. The y term is subtracted because screen y
            // grows downward while Mercator y grows north.
            double offsetX = eye[0] - getWidth() * 0.5;
            double resolution = target.resolution;
            double viewX = offsetX * resolution + mercatorX;
            double viewY = mercatorY - (eye[1] - getHeight() * 0.5) * resolution;
            // Eye height in world units, kept at least 10.
            double viewHeight = Math.max(10.0, eye[2] * resolution);
            double tiltFactor = Math.max(0.0,
                    Math.min(1.0, (Math.toRadians(90.0 - camera.tiltAngle) - NARROW_ANGLE_RAD) / TILT_SPAN_RAD));
            // sin(π/2 · tiltFactor) runs from 0 to 1, so the bracketed multiplier runs from 1 at
            // tiltFactor 0 to 4 at tiltFactor 1. The threshold therefore grows with the elevation
            // used for tiltFactor.
            double thresholdSq = ((Math.sin(1.5707963267948966 * tiltFactor) * 3.0 + 1.0) * 1.1449E16 - 100.0) * 0.4;
            // The screen rectangle is padded by 4% of the larger dimension. On a 1080×1920 view
            // the margin is 76.8 px, so the test rectangle runs from -76.8 to 1156.8 in x and from
            // -76.8 to 1996.8 in y.
            float margin = Math.max(getWidth(), getHeight()) * 0.04F;
            float minScreen = -margin;
            float maxScreenX = getWidth() + margin;
            float maxScreenY = getHeight() + margin;
            LatLng originCenter = origin.center;
            double originX = GeoUtils.lngToMercatorX(originCenter.lng);
            double originY = GeoUtils.latToMercatorY(originCenter.lat);
            double originWidth = origin.width;
            double originResolution = origin.resolution;
            // Half extents of the origin viewport in world units: pixel size times resolution,
            // halved.
            double halfSpanX = originWidth * originResolution * 0.5;
            double halfSpanY = origin.height * originResolution * 0.5;
            double upperBoundLeft = originX - halfSpanX;
            double upperBoundRight = originX + halfSpanX;
            double upperBoundBottom = originY - halfSpanY;
            double upperBoundTop = originY + halfSpanY;
            ArrayList arrayList = new ArrayList<>();
            // Each cell is refined from depth 0, and every selected cell is appended to arrayList.
            for (GridCell cell : (List<GridCell>) list) {
                subdivideTiles(cell, 0, thresholdSq, tiltFactor, viewX, viewY, viewHeight, upperBoundLeft,
                        upperBoundBottom, upperBoundRight, upperBoundTop, arrayList);
            }
            // Second pass: the exact projected-quad test removes candidates that the world-space
            // bounds let through.
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                if (!intersectsViewport((GridCell) it.next(), target, minScreen, minScreen, maxScreenX, maxScreenY)) {
                    it.remove();
                }
            }
            Collections.sort(arrayList, new RecordComparator(13));
            return arrayList;
        }
        // Collections.EMPTY_LIST is immutable, so callers must not add to the result.
        return Collections.EMPTY_LIST;
    }

    /**
     * Computes readings under the table's lock, then reposts or cancels layoutTask to match the
     * table's next expiry. It returns true only when the returned readings object differs by
     * identity from dataSet, which is then replaced.
     */
    public final boolean updateRefreshSchedule(long now) {
        Checks table = labelPlacer;
        GpsState source = mapSource;
        int[] buffer = colorBuffer;
        boolean activeOnly = this.activeOnly;
        ReadingGroup readings;
        // The table is locked while it computes, and locked again separately to read nextExpiry,
        // so the two reads are not atomic together.
        synchronized (table) {
            readings = table.get(source, buffer, now, activeOnly);
        }
        long nextExpiry;
        if (refreshEnabled) {
            Checks expiryTable = labelPlacer;
            synchronized (expiryTable) {
                nextExpiry = expiryTable.nextExpiry;
                // A non-positive expiry means nothing is pending and is treated like no refresh.
                if (nextExpiry <= 0L) {
                    nextExpiry = Long.MAX_VALUE;
                }
            }
        } else {
            nextExpiry = Long.MAX_VALUE;
        }
        // With no expiry, any posted refresh is cancelled and the marker is reset to 0.
        if (nextExpiry == Long.MAX_VALUE) {
            if (scheduledRefreshAt != 0L) {
                removeCallbacks(layoutTask);
                scheduledRefreshAt = 0L;
            }
        } else {
            long clampedNow = Math.max(0L, now);
            // postDelayed takes milliseconds, so now and nextExpiry are read on a millisecond
            // scale. An expiry that has already passed gets a 1 ms delay. For example, now 1000
            // and expiry 1500 give a delay of 500.
            long delay = nextExpiry <= clampedNow ? 1L : nextExpiry - clampedNow;
            // The task is reposted only when the target time changes, so repeated calls with the
            // same expiry do not keep pushing the timer back.
            if (scheduledRefreshAt != nextExpiry) {
                removeCallbacks(layoutTask);
                scheduledRefreshAt = nextExpiry;
                postDelayed(layoutTask, delay);
            }
        }
        if (readings == dataSet) {
            return false;
        }
        dataSet = readings;
        return true;
    }

    /**
     * Walks from cell through internTile for at most six cells (depth 0 to 5), resolving two
     * chains side by side. The pending chain ends at the first cell with an entry in loading or at
     * a cell in confirmedSet. The confirmed chain ends the same way with loaded. Only the starting
     * cell is added when it is in neither set.
     */
    public final void classifyTargetChain(TileCollector collector, GridCell cell, HashMap loading, HashMap loaded,
            HashSet confirmedSet, HashSet pendingSet, HashMap interned, HashMap internedKeys) {
        if (cell != null) {
            int depth = 0;
            boolean pendingDone = false;
            boolean confirmedDone = false;
            // Walk up to five ancestors until both chains are resolved
            for (GridCell current = cell; current != null && depth <= 5;
                    current = internParent(current, interned, internedKeys), depth++) {
                boolean inConfirmed = confirmedSet.contains(current);
                boolean inPending = pendingSet.contains(current);
                ArrayList history = collector.history;
                HashSet seen = collector.seenCells;
                if (!pendingDone) {
                    // A cell with an entry in loading is added as pending and ends that chain.
                    if (getLoadingTile(loading, current) != null) {
                        collector.addPending(current);
                        pendingDone = true;
                    } else if (!inConfirmed) {
                        // Cells above depth 0 that are in neither set are skipped, and the walk
                        // goes on to the next one.
                        if (!inPending && depth == 0) {
                            collector.addPending(current);
                            // seenCells keeps history free of duplicates, because both chains may
                            // add the same starting cell.
                            if (seen.add(current)) {
                                history.add(current);
                            }
                            collector.removed.add(current);
                        }
                    } else {
                        pendingDone = true;
                    }
                }
                if (!confirmedDone) {
                    if (getLoadedTile(loaded, current) != null) {
                        collector.addConfirmed(current);
                        confirmedDone = true;
                    } else if (!inConfirmed) {
                        if (!inPending && depth == 0) {
                            collector.addConfirmed(current);
                            if (seen.add(current)) {
                                history.add(current);
                            }
                            collector.visited.add(current);
                        }
                    } else {
                        confirmedDone = true;
                    }
                }
                // Returns early once both chains are resolved. Otherwise the loop stops after
                // depth 5 with the chains still open.
                if (pendingDone && confirmedDone) {
                    return;
                }
            }
        }
    }

    /**
     * Draws three lines: course/heading with an optional delta, speed with optional VMG, and wind.
     * The strings are rebuilt only when a freshness flag, the navigation object or textsDirty
     * changes. The panel switches to compact strings when any full line is too wide, and the
     * ellipsized lines are cached.
     */
    public final void drawNavPanel(Canvas canvas) {
        NavigationJournal navigationJournal = this.currentTrack;
        Decryptor decryptor;
        if (navigationJournal == null) {
            // With no navigator, Decryptor.EMPTY is used. It is a fixed object, so the identity
            // check does not trigger a rebuild on every frame.
            decryptor = Decryptor.EMPTY;
        } else {
            decryptor = navigationJournal.currentTurn();
        }
        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        boolean fixFresh = shouldAnimate(elapsedRealtimeNanos);
        boolean courseFresh = isSettled(elapsedRealtimeNanos);
        SpeedState fix = navFix;
        boolean compact = true;
        boolean headingFresh;
        // Heading counts as fresh when GeoUtils.isWithinTimeDelta accepts its timestamp against a
        // 5,000,000,000 ns (5 s) window.
        if (fix != null && fix.useFiltered
                && app.track.GeoUtils.isWithinTimeDelta(elapsedRealtimeNanos, fix.startTime, 0L, 0L, 5000000000L)) {
            headingFresh = true;
        } else {
            headingFresh = false;
        }
        if (textsDirty || cachedNavState != decryptor || showArrows != fixFresh || animating != courseFresh
                || dirty3 != headingFresh) {
            SpeedState courseFix;
            boolean showCourse;
            // Course is shown only when both the fix and the course are fresh and the value is
            // finite.
            if (fixFresh && courseFresh && (courseFix = navFix) != null && courseFix.useLast
                    && Float.isFinite(courseFix.lastSpeed)) {
                showCourse = true;
            } else {
                showCourse = false;
            }
            SpeedState headingFix;
            boolean showHeading;
            if (headingFresh && (headingFix = navFix) != null && headingFix.useFiltered
                    && Float.isFinite(headingFix.filteredSpeed)) {
                showHeading = true;
            } else {
                showHeading = false;
            }
            String headingValue = "---\u00b0";
            String courseValue;
            if (showCourse) {
                Object[] args = new Object[1];
                double course = navFix.lastSpeed;
                Locale locale = Locale.US;
                args[0] = course;
                // %03.0f rounds and zero-pads the value; for example, 7.4 gives "007°" and 359.6
                // gives "360°".
                courseValue = String.format(locale, "%03.0f\u00b0", args);
            } else {
                courseValue = "---\u00b0";
            }
            if (showHeading) {
                Object[] args = new Object[1];
                double heading = navFix.filteredSpeed;
                Locale locale = Locale.US;
                args[0] = heading;
                headingValue = String.format(locale, "%03.0f\u00b0", args);
            }
            // With both values present the compact form is, for example, "C007° H012°". With only
            // one, the full and compact strings are the same.
            if (showCourse && showHeading) {
                courseLine = "COG " + courseValue + " \u00b7 HDG " + headingValue;
                courseLineCompact = "C" + courseValue + " H" + headingValue;
            } else if (showCourse) {
                courseLineCompact = courseLine = "COG ".concat(courseValue);
            } else if (showHeading) {
                courseLineCompact = courseLine = "HDG ".concat(headingValue);
            } else {
                courseLine = "\u041a\u0443\u0440\u0441 --";
                courseLineCompact = "\u041a\u0443\u0440\u0441 --";
            }
            // The delta is added only when it is enabled, both values are shown, the heading is
            // marked reliable and speed is at least 0.65.
            if (showDelta && showCourse && showHeading) {
                SpeedState deltaFix = navFix;
                if (deltaFix.hasSmoothed && deltaFix.rawSpeed >= 0.65F) {
                    long courseNanos = deltaFix.timestamp;
                    long headingNanos = deltaFix.startTime;
                    // Course and heading must be sampled within three seconds of each other
                    if (courseNanos > 0L && headingNanos > 0L
                            && (courseNanos >= headingNanos ? courseNanos - headingNanos : headingNanos - courseNanos)
                                    <= 3000000000L) {
                        double course = deltaFix.lastSpeed;
                        double heading = deltaFix.filteredSpeed;
                        double delta;
                        if (app.track.GeoUtils.isFiniteDouble(course) && app.track.GeoUtils.isFiniteDouble(heading)) {
                            delta = app.track.GeoUtils.normalizeDegrees180(course - heading);
                        } else {
                            delta = Double.NaN;
                        }
                        if (Double.isFinite(delta)) {
                            String side;
                            // Deltas under half a degree get no side suffix and no sign.
                            if (Math.abs(delta) < 0.5) {
                                side = "";
                            } else if (delta > 0.0) {
                                side = " \u041f";
                            } else {
                                side = " \u041b";
                            }
                            String sideCompact = side.trim();
                            // For example, 0.3 gives "0°", 12.4 gives "+12°" with the
                            // positive-side suffix, and -7.2 gives "-7°" with the other suffix.
                            String deltaText = String.format(Locale.US, Math.abs(delta) < 0.5 ? "%.0f\u00b0" : "%+.0f\u00b0",
                                    Double.valueOf(delta));
                            courseLine = courseLine + " \u00b7 \u0394 " + deltaText + side;
                            courseLineCompact = courseLineCompact + " \u0394" + deltaText + sideCompact;
                        }
                    }
                }
            }
            SpeedState speedFix;
            String speedValue;
            // Without a fresh, active fix, the formatter is given NaN for its placeholder text.
            if (fixFresh && (speedFix = navFix) != null && speedFix.isActive()) {
                speedValue = GeoUtils.formatSpeedValue(navFix.rawSpeed, getStatusColor());
            } else {
                speedValue = GeoUtils.formatSpeedValue(Double.NaN, getStatusColor());
            }
            speedLine = Helpers.concat("SOG ", speedValue);
            this.speedLineCompact = Helpers.concat("S ", speedValue);
            // VMG is appended only when enabled, with fresh fix and course, a valid navigation
            // state and a finite value.
            if (showVmg && fixFresh && courseFresh && decryptor != null && decryptor.valid) {
                double vmg = decryptor.vmg;
                if (Double.isFinite(vmg)) {
                    String vmgValue;
                    if (!Double.isFinite(vmg)) {
                        vmgValue = GeoUtils.formatSpeedValue(Double.NaN, getStatusColor());
                    } else {
                        vmgValue = GeoUtils.formatSpeedValue(Math.abs(vmg), getStatusColor());
                        // The sign is added after formatting the absolute value. Values between
                        // -0.0005 and 0, such as -0.0003, show no minus sign.
                        if (vmg < -0.0005) {
                            vmgValue = Helpers.concat("-", vmgValue);
                        }
                    }
                    speedLine = Helpers.appendThree(new StringBuilder(), speedLine, " \u00b7 VMG ", vmgValue);
                    this.speedLineCompact = Helpers.appendThree(new StringBuilder(), this.speedLineCompact, " V ", vmgValue);
                }
            }
            this.windLine = "\u0412\u0435\u0442\u0435\u0440 " + GeoUtils.formatSpeedValue(windSpeed, getStatusColor());
            // Stores the inputs for the next change check, and bumps textVersion so the ellipsis
            // cache becomes stale.
            cachedNavState = decryptor;
            showArrows = fixFresh;
            animating = courseFresh;
            dirty3 = headingFresh;
            textsDirty = false;
            textVersion++;
        }
        Paint textPaint = this.textPaint;
        textPaint.setTextSize(spToPx(14));
        textPaint.setFakeBoldText(true);
        float lineHeight = spToPx(18);
        float paddingX = dpToPx(9);
        float paddingY = dpToPx(7);
        // The panel may use the content width minus 12 dp, but never less than 1 px.
        float maxPanelWidth = Math.max(1.0F, effectiveWidth() - clampedX() - dpToPx(12));
        float horizontalPadding = paddingX * 2.0F;
        float maxTextWidth = Math.max(1.0F, maxPanelWidth - horizontalPadding);
        // Switch to the short labels when the full ones do not fit
        if (!(Math.max(Math.max(textPaint.measureText(courseLine), textPaint.measureText(speedLine)),
                textPaint.measureText(this.windLine)) > maxTextWidth)) {
            // compact stays true only if some full line is wider than the text area. The wind line
            // has no short form and is used in both modes.
            compact = false;
        }
        String courseText;
        if (compact) {
            courseText = courseLineCompact;
        } else {
            courseText = courseLine;
        }
        String speedText;
        if (compact) {
            speedText = this.speedLineCompact;
        } else {
            speedText = speedLine;
        }
        String windText = this.windLine;
        float panelWidth = Math.min(Math.max(Math.max(textPaint.measureText(courseText), textPaint.measureText(speedText)),
                textPaint.measureText(windText)) + horizontalPadding, maxPanelWidth);
        // Height is fixed at three lines plus vertical padding, whatever the content.
        float panelHeight = paddingY * 2.0F + 3.0F * lineHeight;
        boolean empty = layoutArea.isEmpty();
        RectF panel = navPanelBounds;
        if (empty) {
            // The nav panel is laid out without an area to avoid, and drawGpsPanel avoids this
            // rectangle in turn.
            placeFloatingPanel(panel, panelWidth, panelHeight, navPanelX, navPanelY, null, null);
        } else {
            placeCornerPanel(panel, panelWidth, panelHeight, true, null);
        }
        if (panel.isEmpty()) {
            textPaint.setFakeBoldText(false);
            return;
        }
        drawPanelBackground(canvas, panel, getBackgroundColor());
        textPaint.setColor(this.nightMode ? Color.rgb(242, 245, 246) : Color.rgb(18, 34, 40));
        float textX = panel.left + paddingX;
        float textTop = panel.top + paddingY;
        // The first baseline sits one text size (14 sp) below the top padding, not the font's
        // ascent.
        float baseline = spToPx(14) + textTop;
        float textWidth = Math.max(1.0F, panel.width() - horizontalPadding);
        // Lines are ellipsized again only when the text, the inner width or the compact mode has
        // changed.
        if (cachedTextVersion != textVersion || Float.compare(cachedWidth, textWidth) != 0 || cachedCompact != compact) {
            cachedLine1 = ellipsize(courseText, textWidth);
            cachedLine2 = ellipsize(speedText, textWidth);
            cachedLine3 = ellipsize(windText, textWidth);
            cachedTextVersion = textVersion;
            cachedWidth = textWidth;
            cachedCompact = compact;
        }
        canvas.drawText(cachedLine1, textX, baseline, textPaint);
        canvas.drawText(cachedLine2, textX, baseline + lineHeight, textPaint);
        canvas.drawText(cachedLine3, textX, lineHeight * 2.0F + baseline, textPaint);
        // Resets fake bold on the shared paint so later drawing is not bold.
        textPaint.setFakeBoldText(false);
    }

    /**
     * Forces a text rebuild, recomputes tile flags and the centre, and always invalidates the
     * view. In follow mode with auto-centre and an active fix, a changed viewport also marks a
     * recentre and updates the matrix and map.
     */
    public final void markDirty() {
        textsDirty = true;
        currentTileFlags = tileFlags(SystemClock.elapsedRealtimeNanos());
        updateCenter();
        if (autoCenter && followMode == 1) {
            SpeedState fix = navFix;
            if (fix != null && fix.isActive() && updateViewport()) {
                recenterPending = true;
                updateViewProjection();
                refreshMap();
            }
        }
        invalidate();
    }

    /**
     * Returns false when either argument is null. The cell's corners are mapped to screen space
     * through the viewport and then the camera matrix. The result is true if a corner lies in the
     * rectangle, a rectangle corner lies in the quad, or any edges cross.
     */
    public final boolean intersectsViewport(GridCell candidate, app.geo.MapView viewport, float left, float top, float right,
            float bottom) {
        if (candidate != null && viewport != null) {
            // Corners go top-left, top-right, bottom-right, bottom-left. Top uses maxY because
            // Mercator y grows north while screen y grows down.
            float minX = viewport.worldXToScreenX(candidate.x);
            float maxX = viewport.worldXToScreenX(candidate.right());
            float topY = viewport.mercYToScreenY(candidate.bottom());
            float bottomY = viewport.mercYToScreenY(candidate.y);
            float[] points = this.quadPoints;
            points[0] = minX;
            points[1] = topY;
            points[2] = maxX;
            points[3] = topY;
            points[4] = maxX;
            points[5] = bottomY;
            points[6] = minX;
            points[7] = bottomY;
            ViewProjection camera = this.hitTester;
            if (points.length >= 2) {
                camera.matrix.mapPoints(points);
            }
            // A projection that fails is treated as visible
            for (float v : points) {
                if (Float.isNaN(v) || Float.isInfinite(v)) {
                    return true;
                }
            }
            float minPolyX = Float.POSITIVE_INFINITY;
            float maxPolyX = Float.NEGATIVE_INFINITY;
            float maxPolyY = Float.NEGATIVE_INFINITY;
            float minPolyY = Float.POSITIVE_INFINITY;
            for (int i = 0; i < 8; i += 2) {
                float x = points[i];
                float y = points[i + 1];
                minPolyX = Math.min(minPolyX, x);
                minPolyY = Math.min(minPolyY, y);
                maxPolyX = Math.max(maxPolyX, x);
                maxPolyY = Math.max(maxPolyY, y);
                // Fast accept: a projected corner lies inside the rectangle.
                if (x >= left && x <= right && y >= top && y <= bottom) {
                    return true;
                }
            }
            // Bounding-box rejection: the quad's extent lies entirely to one side of the
            // rectangle.
            if (!(maxPolyX < left) && !(minPolyX > right) && !(maxPolyY < top) && !(minPolyY > bottom)) {
                // A rectangle corner inside the quad covers the case where the rectangle lies
                // wholly within a large projected cell.
                if (!isPointInQuad(left, top, points) && !isPointInQuad(right, top, points)
                        && !isPointInQuad(right, bottom, points) && !isPointInQuad(left, bottom, points)) {
                    int next;
                    for (int i = 0; i < 4; i = next) {
                        next = i + 1;
                        int startIndex = i * 2;
                        float x1 = points[startIndex];
                        float y1 = points[startIndex + 1];
                        // (next & 3) wraps the last edge back to corner 0, closing the quad.
                        int endIndex = (next & 3) * 2;
                        float x2 = points[endIndex];
                        float y2 = points[endIndex + 1];
                        if (segmentsIntersect(x1, y1, x2, y2, left, top, right, top)
                                || segmentsIntersect(x1, y1, x2, y2, right, top, right, bottom)
                                || segmentsIntersect(x1, y1, x2, y2, right, bottom, left, bottom)
                                || segmentsIntersect(x1, y1, x2, y2, left, bottom, left, top)) {
                            return true;
                        }
                    }
                    // No corner containment and no edge crossing, so the shapes do not overlap.
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /*
     * A custom Android view that draws a chart map. It keeps the current viewport, zoom and follow
     * state, turns geographic points into screen coordinates through a ViewProjection, and draws
     * markers, labels and stroked paths with shared Paint objects. Redraws start from tryRender,
     * changeZoom or scheduleRefresh, which either invalidate the view or ask the ChartRenderWorker for
     * a frame. Tile requests queued in dirtyNodes are pruned by rebuildPending. renderNodes renders a
     * request's marked or pinned cells through the worker's host, then draws the result or records the
     * cells under lock. Scratch arrays, paths and paints are reused, so each call overwrites what the
     * previous call left in them.
     */
    public final HashSet billboardSet = new HashSet();

    public int activeCount;
    public int renderSequence;
    public boolean animate;
    public int gridOffsetY;
    public boolean hasCursor;
    public NavigationJournal cachedTrack;
    public String cachedLine;
    public float[] scratchStart;
    public float[] scratchEnd;

    public int activeTask;
    public final Path arrowPath = new Path();
    public int renderProjection;
    public int activeLayer;

    public final GridBounds createHitBox(float padding, int columns, int rows) {
        // The matrix is refreshed first so that expandBounds works from the current transform; a
        // null result falls back to the unexpanded viewport.
        updateViewProjection();
        app.geo.MapView expanded = hitTester.expandBounds(projection);
        if (expanded == null) {
            expanded = projection;
        }
        // Padding is clamped to 0..1, so negative padding gives exactly the viewport and 0.25
        // makes each half extent 0.75 of the viewport size, a box 1.5 times as large.
        double extra = Math.max(0.0, Math.min(1.0, padding));
        double cx = GeoUtils.lngToMercatorX(expanded.center.lng);
        double cy = GeoUtils.latToMercatorY(expanded.center.lat);
        // Width times resolution gives the extent in the units of the Mercator centre; for example
        // width 1000, resolution 2 and extra 0.25 give halfW 1500.
        double halfW = expanded.width * expanded.resolution * (0.5 + extra);
        double halfH = expanded.height * expanded.resolution * (0.5 + extra);
        return new GridBounds(cx - halfW, cy - halfH, cx + halfW, cy + halfH, columns, rows);
    }

    public final void strokePath(Canvas canvas, Path path, int color, int width) {
        // These calls change the shared paint, so any later fill must set its style again, as
        // drawMarker does.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }
    public final boolean tryRender() {
        // Returns false with no side effects until the view is attached, has a worker and has a
        // nonzero size.
        if (!attached || chartState == null || getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        // When a vessel position resolves, only a local redraw is requested; otherwise the worker
        // is asked for a frame of the current viewport. In both cases needsRedraw is cleared.
        cachedVessel = resolveVesselPosition();
        if (cachedVessel != null) {
            needsRedraw = false;
            invalidate();
            return true;
        }
        chartState.requestFrame(projection);
        needsRedraw = false;
        return true;
    }

    public final void changeZoom(boolean in) {
        double old = projection.resolution;
        // A resolution that is zero, negative, NaN or infinite is reset to 64 when zooming in or
        // 128 when zooming out. Otherwise it is divided (in) or multiplied (out) by the factor and
        // clamped to 0.0625..8192. For example, 100 zoomed in gives about 71.43, and 0.07 zoomed
        // in gives 0.05, which is clamped to 0.0625.
        double next = old <= 0.0 || Double.isNaN(old) || Double.isInfinite(old)
                ? in ? 64.0 : 128.0
                : Math.max(0.0625, Math.min(8192.0, in ? old / 1.39999997616 : 1.39999997616 * old));
        if (next <= 0.0 || Double.isNaN(next) || Double.isInfinite(next)) {
            return;
        }
        // The zoom is anchored at the screen position of center. The scale old/next is above 1
        // when zooming in, so that point stays fixed while the map grows around it.
        projection = projection.zoomAt(
                projection.latLngToScreenX(center),
                projection.latLngToScreenY(center),
                old / next);
        needsRedraw = true;
        refreshMap();
        notifyMapChanged();
        invalidate();
    }

    public final boolean addArcPoint(float cx, float cy, float radius, float value, boolean first) {
        // The angle is measured clockwise from straight up: value 0 gives (cx, cy - radius) and
        // value 90 gives (cx + radius, cy).
        double angle = Math.toRadians(value);
        float x = cx + (float) Math.sin(angle) * radius;
        float y = cy - (float) Math.cos(angle) * radius;
        ViewProjection projection = hitTester;
        float[] out = edgeBuffer;
        // If projection fails, the path is left untouched and false is returned. A caller passing
        // first=true for that point then has no moveTo.
        if (!projection.projectPoint(x, y, out)) {
            return false;
        }
        if (first) {
            path.moveTo(out[0], out[1]);
        } else {
            path.lineTo(out[0], out[1]);
        }
        return true;
    }

    public final void drawLabel(Canvas canvas, String text, float x, float y, int color) {
        if (text == null || text.length() == 0) {
            return;
        }
        // Text is drawn twice: first in white with a white shadow as a halo, then in the requested
        // colour on top.
        Paint style = textPaint;
        style.setTextSize(spToPx(12));
        style.setStyle(Paint.Style.FILL);
        style.setStrokeWidth(dpToPx(3));
        style.setColor(0xFFFFFFFF);
        style.setShadowLayer(dpToPx(2), 0f, 0f, 0xFFFFFFFF);
        canvas.drawText(text, x, y, style);
        // The shadow is cleared before the second pass so that only the halo glows and later uses
        // of textPaint start without a shadow.
        style.clearShadowLayer();
        style.setColor(color);
        canvas.drawText(text, x, y, style);
    }
    public final LatLng resolveFocusNode() {
        // Order of preference: centerPoint, then settings.backupSensor, then settings.sensor, and
        // finally the viewport centre.
        LatLng source = centerPoint;
        if (source == null && settings != null) {
            source = settings.backupSensor;
            if (source == null) {
                source = settings.sensor;
            }
        }
        return source != null ? source : projection.center;
    }

    public final void scheduleRefresh() {
        if (!attached) {
            return;
        }
        // Each posted runnable carries the sequence number current when it was posted; a detached
        // view posts nothing and keeps its counter unchanged.
        int sequence = ++renderSequence;
        post(new DelayedRedrawRunnable(this, sequence));
    }

    /**
     * Adds one line segment to the arrow path, starting at an offset along the direction vector.
     */
    public final void addSegment(float x, float y, float ux, float uy, float rx, float ry, float length, float wingLength, float sign) {
        float tipX = x + ux * length;
        float tipY = y + uy * length;
        arrowPath.moveTo(tipX, tipY);
        // For x=0, ux=1, length=10 the tip is at 10. The wing end is the tip plus the direction
        // times wingLength plus (rx, ry) times sign, so sign picks the side.
        arrowPath.lineTo(rx * sign + (ux * wingLength + tipX), ry * sign + (uy * wingLength + tipY));
    }

    public final void drawNodeAt(Canvas canvas, LatLng item, int color) {
        float[] point = screenPoint;
        if (!projectNode(item, point)) {
            return;
        }
        drawMarker(canvas, point[0], point[1], color);
    }

    public final boolean projectNode(LatLng item, float[] out) {
        // Rejects a null point, a null array or one shorter than two floats before projecting.
        if (item == null || out == null || out.length < 2) {
            return false;
        }
        // Viewport coordinates go through hitTester, which writes the final point into out and may
        // reject it.
        return hitTester.projectPoint(
                projection.latLngToScreenX(item),
                projection.latLngToScreenY(item),
                out);
    }

    public final void drawMarker(Canvas canvas, float x, float y, int color) {
        // Points more than 12dp outside the view are skipped, so markers partly over the edge are
        // still drawn.
        float slop = dpToPx(12);
        if (x < -slop || x > getWidth() + slop
                || y < -slop || y > getHeight() + slop) {
            return;
        }
        Paint style = paint;
        // Draws a white filled disc, then a coloured 2dp ring of the same 5dp radius over it.
        style.setStyle(Paint.Style.FILL);
        style.setColor(0xFFFFFFFF);
        canvas.drawCircle(x, y, dpToPx(5), style);
        style.setStyle(Paint.Style.STROKE);
        style.setStrokeWidth(dpToPx(2));
        style.setColor(color);
        canvas.drawCircle(x, y, dpToPx(5), style);
    }

    /**
     * Adds the non-null tiles to the billboard set.
     *
     * @param tiles billboard tiles
     */
    public final void addHighlights(List tiles) {
        if (tiles == null) {
            return;
        }
        for (GridCell tile : (List<GridCell>) tiles) {
            if (tile != null) {
                billboardSet.add(tile);
            }
        }
    }

    public final void applyTransform(Canvas canvas) {
        Matrix matrix = hitTester.matrix;
        // The concat is skipped for an identity matrix because it would not change anything.
        if (!matrix.isIdentity()) {
            canvas.concat(matrix);
        }
    }

    public final void drawNodeSeries(Canvas canvas, List items, int startIndex, int color) {
        if (items.isEmpty()) {
            return;
        }
        // The start index is clamped into the list; for example, size 5 and start 9 give from = 4,
        // which draws only the last point.
        int from = Math.max(0, Math.min(items.size() - 1, startIndex));
        int last = items.size() - 1;
        float density = dpToPx(24);
        float minDistance2 = density * density;
        float previousX = Float.NaN;
        float previousY = Float.NaN;
        for (int index = from; index <= last; index++) {
            LatLng item = (LatLng) items.get(index);
            float[] point = screenPoint;
            if (!projectNode(item, point)) {
                continue;
            }
            float x = point[0];
            float y = point[1];
            // The first and last points are always drawn when they project. A middle point closer
            // than 24dp to the last drawn marker is skipped. The comparison uses squared
            // distances, and previousX/Y track the last drawn point, not the last visited one.
            if (index != from && index != last && Float.isFinite(previousX)) {
                float dx = x - previousX;
                float dy = y - previousY;
                if (dx * dx + dy * dy < minDistance2) {
                    continue;
                }
            }
            drawMarker(canvas, x, y, color);
            previousX = x;
            previousY = y;
        }
    }

    public final void rebuildPending(HashSet activeKeys, List tiles, String signature) {
        ArrayList loading = dirtyNodes;
        // An empty queue returns at once and leaves pendingKeys untouched.
        if (loading.isEmpty()) {
            return;
        }
        ArrayList currentLoading = new ArrayList();
        ArrayList obsoleteLoading = new ArrayList();
        for (Object obj : loading) {
            TileSelection current = (TileSelection) obj;
            ArrayList remaining = new ArrayList();
            HashSet marked = new HashSet();
            HashSet pinned = new HashSet();
            // A selection keeps cells only when its timestamp matches generation and its name
            // matches signature; otherwise every one of its cells is dropped.
            boolean sameRequest = current != null
                    && current.timestamp == generation
                    && current.name.equals(signature);
            if (current != null) {
                for (GridCell tile : (List<GridCell>) current.cells) {
                    if (!sameRequest || !activeKeys.contains(tile)) {
                        // Dropped cells are also removed from pendingKeys so that they can be
                        // requested again.
                        pendingKeys.remove(tile);
                        continue;
                    }
                    remaining.add(tile);
                    if (current.isMarked(tile)) {
                        marked.add(tile);
                    }
                    if (current.isPinned(tile)) {
                        pinned.add(tile);
                    }
                }
            }
            // A selection with no cells left, or a null entry, is removed from the queue; a
            // non-null one has its handle cancelled.
            if (current == null || remaining.isEmpty()) {
                if (current != null) {
                    current.handle.cancel();
                }
                continue;
            }
            // Survivors are rebuilt with the kept cells, the new tiles list and recomputed marked
            // and pinned sets, keeping the original handle so that cancellation state carries
            // over.
            TileSelection replacement = new TileSelection(
                    current.timestamp,
                    current.name,
                    current.style,
                    current.position,
                    current.lastPosition,
                    current.zoom,
                    current.suffix,
                    current.language,
                    current.visible,
                    current.flags,
                    current.filter,
                    remaining,
                    tiles,
                    marked,
                    pinned,
                    current.handle);
            // indexByKey is not a constructor argument, so it is copied across explicitly.
            replacement.indexByKey = current.indexByKey;
            if (replacement.hasSelected()) {
                currentLoading.add(replacement);
            } else {
                obsoleteLoading.add(replacement);
            }
        }
        // The queue is rewritten with selected requests first and the rest after, each group in
        // its original order.
        loading.clear();
        loading.addAll(currentLoading);
        loading.addAll(obsoleteLoading);
    }

    public final void renderNodes(TileSelection request, List tiles) {
        if (!isSelected(request)) {
            return;
        }
        ArrayList renderable = new ArrayList(tiles.size());
        for (GridCell current : (List<GridCell>) tiles) {
            // Only cells that the request marks or pins are rendered; the others in tiles are
            // ignored.
            if (current != null && (request.isMarked(current) || request.isPinned(current))) {
                renderable.add(current);
            }
        }
        if (renderable.isEmpty()) {
            return;
        }
        ChartRenderWorker engine = chartState;
        app.geo.MapView view = boundsOfTiles(renderable);
        // Without a worker or a bounding viewport, the cells are taken out of the in-flight state
        // and nothing is rendered.
        if (engine == null || view == null) {
            removeInFlight(renderable);
            return;
        }
        System.nanoTime();
        app.geo.MapView snapshot = request.position;
        String expectedSignature = request.language;
        String expectedLabelSignature = request.suffix;
        RenderOptions expectedSettings = request.filter;
        IssuerRegistry task = new IssuerRegistry(this, request);
        RequestScope scope;
        // Locking on the handle makes a cancelled request yield a null scope. The first pending
        // call captures the host's requestScope, and later calls reuse that stored target.
        synchronized (request.handle) {
            if (request.handle.cancelled) {
                scope = null;
            } else {
                if (!request.handle.pending) {
                    request.handle.pending = true;
                    BottomSheet engineState = engine.host;
                    request.handle.target = engineState == null ? null : engineState.requestScope;
                }
                scope = request.handle.target;
            }
        }
        BottomSheet state = engine.host;
        FeatureSet result;
        // A missing host or request viewport produces an empty feature set instead of a render.
        if (state == null || snapshot == null) {
            result = FeatureSet.empty("-", "missing-world-node-render-input");
        } else {
            // The request's own options are copied; without them the worker's current settings
            // snapshot is used.
            RenderOptions settings = expectedSettings == null
                    ? engine.settingsSnapshot()
                    : expectedSettings.copy();
            String currentSignature = "";
            String currentLabelSignature = "";
            // A snapshot is captured only when the request carries a signature; empty expected
            // signatures skip the comparison and never count as changed.
            if (expectedSignature.length() != 0 || expectedLabelSignature.length() != 0) {
                ChartSnapshot capture = ChartSnapshot.create(snapshot, settings, state);
                currentSignature = capture.detail == null ? "" : capture.detail.joinedFiles();
                currentLabelSignature = capture.detail == null ? "" : capture.detail.describe();
            }
            boolean sourceChanged = (expectedSignature.length() != 0
                    && !expectedSignature.equals(currentLabelSignature))
                    || (expectedLabelSignature.length() != 0
                    && !expectedLabelSignature.equals(currentSignature));
            if (sourceChanged) {
                Locale locale = Locale.US;
                result = FeatureSet.empty(currentSignature, "stale-world-node-content-mode-or-source");
            } else if (task.isReady()) {
                result = FeatureSet.empty(currentSignature, "cancelled-world-node-request");
            } else {
                ChartSnapshot capture = ChartSnapshot.create(view, settings, state);
                result = state.renderSnapshot(view, view, capture.detail, capture.displayScale,
                        capture.prepared, task, false, scope);
            }
        }
        // Selection is checked again because it may have changed while rendering.
        boolean current = isSelected(request);
        // A successful render that has metadata and is still current is drawn here, and the method
        // returns before the in-flight cleanup below.
        if (result.enabled && result.metadata != null && current) {
            renderNodeGroups(request, renderable, result,
                    result.metadata, null);
            return;
        }
        boolean repaint = false;
        // Only the empty result labelled as having no intersecting records counts, and only if the
        // request still matches generation and activeKey under the lock. Its cells are then added
        // to activeSet.
        if (current && result.label != null
                && result.label.contains("no viewport-intersecting map records")) {
            synchronized (lock) {
                repaint = request.timestamp == generation && request.name.equals(activeKey);
                if (repaint) {
                    activeSet.addAll(renderable);
                }
            }
        }
        // Every outcome that reaches this point takes the cells out of the in-flight state.
        removeInFlight(renderable);
        if (repaint) {
            // postInvalidate is used because, unlike invalidate, it may be called from any thread.
            postInvalidate();
        }
    }


    /*
     * A custom Android view that holds the current tile layout for a map and clears its background
     * rendering state when it leaves the window. updateLayout compares new tile and label placements
     * with the installed TileEntry and returns that layout when nothing differs. Otherwise it builds
     * a new layout, taking one reference on each distinct tile and label handle, and releases the
     * handles of the layout it replaces. onDetachedFromWindow empties the caches and key sets, ends
     * the worker thread under the shared lock, removes posted callbacks and frees the tint overlay
     * bitmap.
     */
    public boolean workerStarted;
    /**
     * Incremented on detach under lock, so each detach starts a new generation value.
     */
    public long workerGeneration;
    /**
     * Sequence number of the most recently installed layout; a newly built layout gets this value
     * plus one, and it is stored back only when that layout is installed.
     */
    public long layoutSequence;
    /**
     * Installed layout; updateLayout either returns it unchanged or replaces and releases it.
     */
    public TileEntry currentLayout;
    public int trainFrame;
    public boolean routeReady;
    public int totalFrames;
    public int bottomPadding;
    public boolean mapDark;
    public final RectF trainBounds = new RectF();
    public final Path shadowPath = new Path();
    public float[] angleBuffer;
    public String[] labelTexts;
    public float[] scratchE;
    public float[] scratchJ;
    public SceneRenderer sceneRenderer;
    /**
     * Volatile, so a frame stored by one thread is visible to readers on another without taking
     * lock.
     */
    public volatile TileEntry currentFrame;
    public TileRequest pendingRequest;
    public int tileRadius;
    public final HashSet readyKeys = new HashSet();
    public TintOverlay tintOverlay;

    // Reuses the current layout when the inputs are unchanged; otherwise builds a new layout,
    // retaining its tiles and labels, and installs it in place of the previous one.
    public final TileEntry updateLayout(String layerKey, int level, List regions, List tiles, List labels,
            TileSnapshot listener) {
        // All three lists must be non-empty and of equal length, since tiles and labels are
        // matched to regions by index; otherwise the method returns null and leaves the current
        // layout alone, and a null tiles list throws here.
        if (regions != null && !regions.isEmpty() && tiles.size() == regions.size() && labels != null
                && labels.size() == regions.size()) {
            String safeKey;
            // A null key is treated as the empty key, both for matching the previous layout and
            // for building a new one.
            if (layerKey == null) {
                safeKey = "";
            } else {
                safeKey = layerKey;
            }
            TileEntry previous = currentLayout;
            int missing = 0;
            // Reuse is possible only when the previous layout matches the key, level and regions;
            // sameKey is also used at the end to fall back to the previous layout if building
            // fails.
            boolean sameKey = previous != null && previous.matches(safeKey, level, regions);
            // Any difference found below breaks out of this block and leads to a rebuild; reaching
            // the end of both loops means every placement is unchanged.
            reuse: {
                if (previous != null && sameKey) {
                    List oldTiles = previous.tiles;
                    if (oldTiles.size() == tiles.size()) {
                        List oldLabels = previous.labels;
                        if (oldLabels.size() == labels.size()) {
                            for (int n = 0; n < oldTiles.size(); n++) {
                                TileRequest before = (TileRequest) oldTiles.get(n);
                                TileRequest after = (TileRequest) tiles.get(n);
                                // Identical references are unchanged; otherwise both must be
                                // non-null with the same resolved flag, equal bounds, equal source
                                // bounds (two nulls count as equal) and the very same tile handle.
                                if (before != after) {
                                    if (before == null || after == null || before.covered != after.covered
                                            || !before.cell.equals(after.cell)) {
                                        break reuse;
                                    }
                                    GridCell afterSource = after.ancestor;
                                    GridCell beforeSource = before.ancestor;
                                    if ((beforeSource == null ? afterSource != null : !beforeSource.equals(afterSource))
                                            || before.page != after.page) {
                                        break reuse;
                                    }
                                }
                            }
                            // Labels are compared by the same rules as tiles, except that the
                            // label tile must be the same reference.
                            for (int n = 0; n < oldLabels.size(); n++) {
                                TileEntry2 before = (TileEntry2) oldLabels.get(n);
                                TileEntry2 after = (TileEntry2) labels.get(n);
                                if (before != after) {
                                    if (before == null || after == null || before.covered != after.covered
                                            || !before.cell.equals(after.cell)) {
                                        break reuse;
                                    }
                                    GridCell afterSource = after.ancestor;
                                    GridCell beforeSource = before.ancestor;
                                    if ((beforeSource == null ? afterSource != null : !beforeSource.equals(afterSource))
                                            || before.handle != after.handle) {
                                        break reuse;
                                    }
                                }
                            }
                            // An unchanged layout keeps its handles and sequence and only takes
                            // the new listener.
                            previous.applySnapshot(listener);
                            return previous;
                        }
                    }
                }
            }
            // Computed up front but stored in layoutSequence only if the new layout is installed,
            // so a failed build uses no sequence number.
            long sequence = layoutSequence + 1L;
            TileEntry built;
            build: {
                if (!regions.isEmpty() && regions.size() == tiles.size() && regions.size() == labels.size()) {
                    ArrayList tileHandles = new ArrayList<>();
                    // Identity maps make sure a handle shared by several placements is acquired
                    // and later released only once per layout.
                    IdentityHashMap seenTiles = new IdentityHashMap<>();
                    ArrayList labelHandles = new ArrayList<>();
                    IdentityHashMap seenLabels = new IdentityHashMap<>();
                    // Groups placement bounds by the tile source of their handle, in first-seen
                    // order, to form the layout's SourceTiles list.
                    LinkedHashMap boundsBySource = new LinkedHashMap<>();
                    Iterator iterator = tiles.iterator();
                    int fallback = 0;
                    int exact = 0;
                    // Tiles are scanned first, and the label pass runs inside the end-of-iteration
                    // branch; any invalid placement or lost handle breaks out of this loop, which
                    // leaves built null.
                    scan: while (true) {
                        if (!iterator.hasNext()) {
                            ArrayList groups = new ArrayList<>(boundsBySource.size());
                            for (Map.Entry entry : (Set<Map.Entry>) boundsBySource.entrySet()) {
                                groups.add(new SourceTiles((Tile) entry.getKey(),
                                        Collections.unmodifiableList((List) entry.getValue())));
                            }
                            ArrayList inside = new ArrayList<>();
                            // Each label placement must be non-null with non-null bounds, and a
                            // placement with a label tile or a resolved flag must also have source
                            // bounds; any other placement aborts the whole build.
                            for (TileEntry2 placement : (List<TileEntry2>) labels) {
                                if (placement != null) {
                                    GridCell bounds = placement.cell;
                                    if (bounds != null) {
                                        ResourceHandle labelTile = placement.handle;
                                        boolean resolved = placement.covered;
                                        if ((labelTile == null || placement.ancestor != null)
                                                && (!resolved || placement.ancestor != null)) {
                                            if ((resolved || labelTile != null) && bounds != null) {
                                                bounds.equals(placement.ancestor);
                                            }
                                            ResourceHandle retained = placement.handle;
                                            if (retained != null && !seenLabels.containsKey(retained)) {
                                                ResourceHandle acquired = placement.handle;
                                                acquire: {
                                                    // The check and the increment happen under the
                                                    // handle's own monitor, so a handle that is already
                                                    // released is never given a new reference.
                                                    synchronized (acquired) {
                                                        if (!acquired.released) {
                                                            acquired.refCount++;
                                                            break acquire;
                                                        }
                                                    }
                                                    // On failure every handle taken so far, tiles and
                                                    // labels alike, is handed back before the build is
                                                    // abandoned.
                                                    TileEntry.releaseEntries(tileHandles);
                                                    TileEntry.releaseTiles(labelHandles);
                                                    break scan;
                                                }
                                                seenLabels.put(placement.handle, Boolean.TRUE);
                                                labelHandles.add(placement.handle);
                                            }
                                            ResourceHandle source = placement.handle;
                                            PageSet set;
                                            if (source == null) {
                                                set = null;
                                            } else {
                                                set = source.entry;
                                            }
                                            if (set != null && !set.sections.isEmpty()) {
                                                // Labels are kept if they fall inside the
                                                // placement's half-open area: with area x 0 and
                                                // right 256, a label at x 255 is kept and one at x
                                                // 256 is not, so a label on a shared edge belongs to
                                                // one tile only.
                                                for (LabelPlacement label : (List<LabelPlacement>) set.sections) {
                                                    if (label != null) {
                                                        GridCell area = placement.cell;
                                                        double labelX = label.mercatorX;
                                                        double labelY = label.mercatorY;
                                                        if (labelX >= area.x && labelX < area.right()
                                                                && labelY >= area.y && labelY < area.bottom()) {
                                                            inside.add(label);
                                                        }
                                                    }
                                                }
                                            }
                                            continue;
                                        }
                                    }
                                }
                                TileEntry.releaseEntries(tileHandles);
                                TileEntry.releaseTiles(labelHandles);
                                break scan;
                            }
                            // The collected labels are sorted by Label.ORDER before the layout is
                            // built.
                            Collections.sort(inside, PlacementOrder.COMPARATOR);
                            // Regions, tiles and labels are copied through Lists.copyOf, so later
                            // changes to the caller's lists are not meant to reach the new layout.
                            built = new TileEntry(safeKey, level, TextUtils2.unmodifiableCopy(regions), TextUtils2.unmodifiableCopy(tiles),
                                    TextUtils2.unmodifiableCopy(labels), Collections.unmodifiableList(groups), exact, fallback,
                                    missing, Collections.unmodifiableList(inside), sequence, listener, tileHandles,
                                    labelHandles);
                            break build;
                        }
                        // Tile placements follow the same validity rule as labels: non-null, with
                        // bounds, and with source bounds whenever a tile is present or the
                        // placement is resolved.
                        TileRequest placement = (TileRequest) iterator.next();
                        if (placement != null) {
                            GridCell bounds = placement.cell;
                            if (bounds != null) {
                                PageRef tile = placement.page;
                                boolean resolved = placement.covered;
                                if ((tile == null || placement.ancestor != null)
                                        && (!resolved || placement.ancestor != null)) {
                                    // Each valid placement is counted once: with no tile and not
                                    // resolved it is missing; with bounds equal to its source
                                    // bounds it is exact; otherwise, for example a tile whose
                                    // source covers other bounds, it is fallback.
                                    if (!resolved && tile == null) {
                                        missing++;
                                    } else if (bounds != null && bounds.equals(placement.ancestor)
                                            && (placement.covered || placement.page != null)) {
                                        exact++;
                                    } else {
                                        fallback++;
                                    }
                                    PageRef retained = placement.page;
                                    if (retained != null && !seenTiles.containsKey(retained)) {
                                        PageRef acquired = placement.page;
                                        acquire: {
                                            synchronized (acquired) {
                                                // A handle that is no longer valid gets no
                                                // reference; the tiles taken so far are handed back
                                                // and the build is abandoned. Labels have not been
                                                // acquired yet at this point, so none are released.
                                                if (acquired.isAvailable()) {
                                                    acquired.refCount++;
                                                    break acquire;
                                                }
                                            }
                                            TileEntry.releaseEntries(tileHandles);
                                            break scan;
                                        }
                                        seenTiles.put(placement.page, Boolean.TRUE);
                                        tileHandles.add(placement.page);
                                    }
                                    PageRef handle = placement.page;
                                    if (handle != null) {
                                        Tile source = handle.tile;
                                        if (source != null) {
                                            // Only placements whose handle has a non-null source
                                            // take part in the per-source grouping.
                                            ArrayList sourceBounds = (ArrayList) boundsBySource.get(source);
                                            if (sourceBounds == null) {
                                                sourceBounds = new ArrayList<>();
                                                boundsBySource.put(placement.page.tile, sourceBounds);
                                            }
                                            sourceBounds.add(placement.cell);
                                        }
                                    }
                                    continue;
                                }
                            }
                        }
                        TileEntry.releaseEntries(tileHandles);
                        break scan;
                    }
                }
                built = null;
            }
            if (built != null) {
                // The new layout is installed and the sequence committed before the old one is
                // released, so currentLayout never points at a released layout.
                TileEntry old = currentLayout;
                currentLayout = built;
                layoutSequence = sequence;
                // The released flag makes sure the old layout's handle lists are handed back only
                // once, even if that layout was already released elsewhere.
                if (old != null && !old.dirty) {
                    old.dirty = true;
                    TileEntry.releaseEntries(old.startTiles);
                    TileEntry.releaseTiles(old.endTiles);
                }
                return built;
            }
            // If the build fails but the key, level and regions still matched, the previous layout
            // stays installed and is returned; otherwise the caller gets null.
            if (sameKey) {
                return previous;
            }
        }
        return null;
    }

    @Override public final void onDetachedFromWindow() {
         ChartRenderWorker cs = chartState;
        // The chart worker is unpaused when the view is detached.
        if (cs != null) cs.setPaused(false);

        // Bitmaps and the caches are dropped before the worker is stopped.
        recycleBitmaps(); clearBitmapCache(); clearCache(); clearAll(); clearTextCaches();

        HandlerThread dt;
        // Generation, queued work, the dirty list, the key sets and the worker fields are all
        // reset in one locked section, so a thread that takes lock sees either the old state or
        // the fully cleared state.
        synchronized (lock) {
            workerGeneration += 1L;
            cancelPendingItems();
            dirtyNodes.clear();
            pendingKeys.clear();
            readyKeys.clear();
            failedKeys.clear();
            workerStarted = false;
            workerHandler = null;
            // The thread reference is taken and its field cleared inside the lock, and quitSafely
            // is called after the lock is released, which lets messages already due finish before
            // the looper stops.
            dt = workerThread;
            workerThread = null;
        }
        if (dt != null) dt.quitSafely();

        // Removes any pending posts of the redraw and refresh tasks so they do not run after the
        // view is detached.
        removeCallbacks(redrawTask);
        removeCallbacks(layoutTask);

        // Frame timing starts again from zero.
        frameTime = 0L;

        TintOverlay overlay = tintOverlay;
        if (overlay != null) {
            Bitmap bitmap = overlay.bitmap;
            // The overlay bitmap is recycled only if it has not been recycled already; the
            // reference, color filter and tint color are then cleared either way.
            if (bitmap != null && !bitmap.isRecycled()) {
                overlay.bitmap.recycle();
            }
            overlay.bitmap = null;
            overlay.paint.setColorFilter(null);
            overlay.tintColor = 0;
        }
        // The superclass call comes last, after this view's own teardown.
        super.onDetachedFromWindow();
    }

    /*
     * Renders world nodes into opaque bitmaps and per-node overlays, then hands the results to the UI
     * thread as frames. renderNodeGroups groups nodes by positive group id and gets geometry for each
     * group, either computed or passed in. It splits each group into batches, draws the merged
     * geometry of the bitmap-bound nodes into one transparent layer, and flattens that layer onto an
     * RGB_565 bitmap before building one NodeFrame per node. Every batch rewrites the shared drawing
     * state on target (activeBounds, daylight, nightMode, paints), and isCurrent is checked between
     * groups, batches and costly steps so a stale request stops early.
     */
    public static final Bitmap.Config RGB_CONFIG = Bitmap.Config.RGB_565;
    public BottomSheet host;
    public boolean labelsVisible;
    public boolean debugOverlay;
    public int tileSize;
    public float rotationDegrees;
    public float magnitude;
    public OverlayLayer overlay;
    public boolean autoZoom;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG, but bitmapPaint has anti-aliasing, filtering and dithering
     * switched off at the start of each rendered batch.
     */
    public final Paint bitmapPaint = new Paint(1);
    public final Paint fillPaint = new Paint(1);
    public final RenderScratch scratch = new RenderScratch();
    public final Path linePath = new Path();
    public final Path areaPath = new Path();
    public final RectF labelRect = new RectF();
    public StyleSet styleSet;
    public String[] axisLabels;
    public float[] lineBuffer2;
    public float[] lineBuffer3;
    /**
     * During one batch this is set to the batch bounds, then to the raster bounds while drawing,
     * then back to the batch bounds while overlays are built.
     */
    public volatile app.geo.MapView activeBounds;
    public app.geo.MapView viewBox;
    public long lastDrawTime;
    public final LinkedHashMap frames = new LinkedHashMap();
    public HashMap nodeGeometry;
    /**
     * Nodes whose frames could not be posted are removed from this set while holding frameLock.
     */
    public final HashSet pendingNodes = new HashSet();
    public final Object frameLock = new Object();
    /**
     * Drawing state is read and changed on target, while frames are posted through this view.
     */
    public MapView target;

    // Renders the given nodes group by group into bitmaps and overlays and posts the
    // resulting frames to the UI thread. Returns the number of frames posted.
    public final int renderNodeGroups(TileSelection request, List nodes, FeatureSet projection,
                                      app.geo.MapView worldBounds, Map geometryByNode) {
        // Returns 0 without doing any work when nodes is empty or projection or worldBounds is
        // null.
        if (!nodes.isEmpty() && projection != null && worldBounds != null) {
            // Group nodes by group id, keeping first-seen order; ids <= 0 are skipped.
            LinkedHashMap<Integer, ArrayList<GridCell>> groups = new LinkedHashMap<>();
            for (GridCell node : (List<GridCell>) nodes) {
                if (node != null) {
                    int groupId = node.size;
                    // Nodes with a group id of zero or less never get a frame and are never passed
                    // to handleEmptyGroup.
                    if (groupId <= 0) {
                        continue;
                    }
                    ArrayList<GridCell> group = groups.get(groupId);
                    if (group == null) {
                        group = new ArrayList<>();
                        // Insertion order keeps groups in first-seen order, so ids 3, 1, 3 give
                        // group 3 with the first and third nodes, then group 1.
                        groups.put(node.size, group);
                    }
                    group.add(node);
                }
            }
            int published = 0;
            for (ArrayList<GridCell> group : groups.values()) {
                // If the request becomes stale, the remaining groups are skipped and the count
                // posted so far is returned.
                if (!isSelected(request)) {
                    break;
                }
                Map geometry;
                // A supplied map is shared by every group; otherwise geometry is built for each
                // group from only that group's nodes.
                if (geometryByNode == null) {
                    geometry = bucketItems(group, projection, worldBounds);
                } else {
                    geometry = geometryByNode;
                }
                List batches = clusterTiles(group);
                for (int i = 0; i < batches.size() && isSelected(request); i++) {
                    List batch = (List) batches.get(i);
                    // frames stays empty when the batch is null or empty, when the request goes
                    // stale mid-batch, or when rendering fails, and each of these cases ends in
                    // handleEmptyGroup.
                    List frames = Collections.EMPTY_LIST;
                    app.geo.MapView batchBounds = null;
                    if (batch != null && !batch.isEmpty()) {
                        batchBounds = viewportForTiles(batch);
                    }
                    if (batchBounds != null) {
                        ArrayList<GridCell> rasterNodes = new ArrayList<>();
                        HashSet<GridCell> emptyNodes = new HashSet<>();
                        for (GridCell node : (List<GridCell>) batch) {
                            PathSet nodeGeometry = (PathSet) geometry.get(node);
                            // A node counts as empty when it has no geometry or has no paths,
                            // areas, markers or labels at all; a non-empty node is rasterized only
                            // if the request wants a bitmap for it.
                            if (nodeGeometry != null && (!nodeGeometry.points.isEmpty() || !nodeGeometry.lines.isEmpty()
                                    || !nodeGeometry.areas.isEmpty() || !nodeGeometry.markers.isEmpty())) {
                                if (request.isMarked(node)) {
                                    rasterNodes.add(node);
                                }
                            } else {
                                emptyNodes.add(node);
                            }
                        }
                        app.geo.MapView rasterBounds;
                        if (rasterNodes.isEmpty()) {
                            rasterBounds = null;
                        } else {
                            rasterBounds = viewportForTiles(rasterNodes);
                        }
                        int width;
                        if (rasterBounds == null) {
                            width = 0;
                        } else {
                            // Rounding is clamped to at least one pixel, so a width of 0.4 gives 1
                            // and a width of 255.5 gives 256.
                            width = Math.max(1, Math.round(rasterBounds.width));
                        }
                        int height;
                        if (rasterBounds == null) {
                            height = 0;
                        } else {
                            height = Math.max(1, Math.round(rasterBounds.height));
                        }
                        int left;
                        int top;
                        int right;
                        int bottom;
                        // The integer extent is the union of the nodes' left/top and
                        // right()/bottom() values; for example, nodes spanning 0..256 and 256..512
                        // across with 0..256 down give 0, 0, 512, 256.
                        if (!rasterNodes.isEmpty()) {
                            GridCell first = rasterNodes.get(0);
                            left = first.x;
                            top = first.y;
                            right = first.right();
                            bottom = first.bottom();
                            for (GridCell node : rasterNodes) {
                                left = Math.min(left, node.x);
                                top = Math.min(top, node.y);
                                right = Math.max(right, node.right());
                                bottom = Math.max(bottom, node.bottom());
                            }
                        } else {
                            left = 0;
                            top = 0;
                            right = 0;
                            bottom = 0;
                        }
                        ArrayList<TileSlot> built = new ArrayList<>(batch.size());
                        // The three bitmaps are declared outside the try so the finally block can
                        // recycle whichever ones are still held.
                        Bitmap layer = null;
                        Tile nodeBitmap = null;
                        Bitmap opaque = null;
                        try {
                            // Leaving this labeled block with break skips building frames, so
                            // frames keeps its empty value.
                            batchRender: {
                                MapView view = parentView;
                                view.activeBounds = batchBounds;
                                RenderOptions clock = view.renderOptions = request.filter;
                                // nightMode is true only when the daylight source reports phase 1
                                // for the current time.
                                view.nightMode = clock.resolveTheme(System.currentTimeMillis()) == 1;
                                // The shared paint is reset here so settings from an earlier batch
                                // or from screen drawing do not leak into this one.
                                view.bitmapPaint.setAlpha(255);
                                view.bitmapPaint.setAntiAlias(false);
                                view.bitmapPaint.setFilterBitmap(false);
                                view.bitmapPaint.setDither(false);
                                view.resetPaints();
                                if (rasterBounds != null) {
                                    layer = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), ARGB_CONFIG);
                                    Canvas canvas = new Canvas(layer);
                                    // The new layer is cleared to fully transparent so only the
                                    // drawn geometry has alpha.
                                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                                    view.activeBounds = rasterBounds;
                                    int save = canvas.save();
                                    // The save and restoreToCount pair keeps the world-to-raster
                                    // transform from affecting later drawing on the canvas.
                                    applyViewportTransform(canvas, worldBounds, rasterBounds);
                                    // Merging the geometry of all raster nodes lets a single draw
                                    // call fill the one shared bitmap.
                                    PathSet merged = filterLists(rasterNodes, geometry, projection);
                                    view.drawDebugStats(canvas, worldBounds, merged.points, merged.lines,
                                            request.style, request.visible);
                                    canvas.restoreToCount(save);
                                    view.resetPaints();
                                    // Staleness is checked again after the expensive draw, before
                                    // another bitmap is allocated.
                                    if (!isSelected(request)) {
                                        break batchRender;
                                    }
                                    // Flatten the transparent layer onto an opaque background.
                                    opaque = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), RGB_CONFIG);
                                    Canvas opaqueCanvas = new Canvas(opaque);
                                    // The request's background is used only when fill is on and
                                    // its alpha is nonzero; otherwise -1, which is opaque white as
                                    // an ARGB int, is used.
                                    int background = request.visible && Color.alpha(request.flags) != 0
                                            ? request.flags : -1;
                                    opaqueCanvas.drawColor(background);
                                    // This plain paint has no filtering or dithering, so the layer
                                    // is copied pixel for pixel at the origin.
                                    Paint paint = new Paint();
                                    paint.setAntiAlias(false);
                                    paint.setFilterBitmap(false);
                                    paint.setDither(false);
                                    opaqueCanvas.drawBitmap(layer, 0.0F, 0.0F, paint);
                                    if (opaque != null && !opaque.isRecycled()) {
                                        opaque.prepareToDraw();
                                    }
                                    nodeBitmap = new Tile(opaque, left, top, right, bottom);
                                    // The node bitmap owns the opaque copy from here on.
                                    opaque = null;
                                }
                                if (!isSelected(request)) {
                                    break batchRender;
                                }
                                // Every node in the batch gets a frame, including empty nodes and
                                // nodes that have neither a bitmap nor an overlay.
                                for (GridCell node : (List<GridCell>) batch) {
                                    boolean empty = emptyNodes.contains(node);
                                    Tile frameBitmap;
                                    // All raster nodes in a batch share the same NodeBitmap; a
                                    // node gets it only if it was rasterized and the bitmap is
                                    // still valid.
                                    boolean hasBitmap = nodeBitmap != null && rasterNodes.contains(node);
                                    if (hasBitmap && nodeBitmap.acquire()) {
                                        frameBitmap = nodeBitmap;
                                    } else {
                                        frameBitmap = null;
                                        hasBitmap = false;
                                    }
                                    // Overlays are built only for non-empty nodes that the request
                                    // asks for.
                                    boolean hasOverlay = !empty && request.isPinned(node);
                                    PathSet nodeGeometry = (PathSet) geometry.get(node);
                                    view.activeBounds = batchBounds;
                                    PageSet nodeOverlay;
                                    if (hasOverlay) {
                                        nodeOverlay = view.buildLabelAtlas(nodeGeometry == null ? PathSet.EMPTY : nodeGeometry);
                                    } else {
                                        nodeOverlay = null;
                                    }
                                    if (hasOverlay && nodeGeometry != null) {
                                        nodeGeometry.areas.size();
                                        nodeGeometry.markers.size();
                                    }
                                    prepareBitmaps(nodeOverlay);
                                    // The frame records the request tag along with the bitmap,
                                    // overlay and empty flags.
                                    built.add(new TileSlot(node, frameBitmap, nodeOverlay, request.name,
                                            hasBitmap, hasOverlay, empty));
                                }
                                frames = built;
                            }
                        } catch (OutOfMemoryError e) {
                            parentView.clearBitmapCache();
                            parentView.clearPathCaches();
                            parentView.resetPaints();
                            BottomSheet chartHost = host;
                            if (chartHost != null) {
                                MapScreen screen = chartHost.screen;
                                if (screen != null) {
                                    screen.trimMemory();
                                }
                            }
                            // The log line reports the raster size and the batch size, for example
                            // "group=512x256 nodes=2".
                            Log.e("MfdClean",
                                    "pc-world-node-worker oom-contained group=" + width + "x" + height
                                    + " nodes=" + batch.size());
                            releaseFrames(built);
                            frames = Collections.EMPTY_LIST;
                        } catch (RuntimeException e) {
                            Log.e("MfdClean",
                                    "pc-world-node-worker failed "
                                    + e.getClass().getSimpleName() + ": " + e.getMessage());
                            releaseFrames(built);
                            frames = Collections.EMPTY_LIST;
                        } finally {
                            // The transparent layer is always recycled, and opaque is still
                            // non-null only if it was never handed to a NodeBitmap.
                            if (layer != null && !layer.isRecycled()) {
                                layer.recycle();
                            }
                            if (nodeBitmap != null) {
                                nodeBitmap.release();
                            }
                            if (opaque != null && !opaque.isRecycled()) {
                                opaque.recycle();
                            }
                        }
                    }
                    if (frames.isEmpty()) {
                        handleEmptyGroup(batch);
                    } else {
                        // post returns false when the task could not be queued; the frames are
                        // then released here because nothing else will publish them.
                        boolean posted = post(new Task(this, request, frames));
                        if (!posted) {
                            releaseFrames(frames);
                            synchronized (frameLock) {
                                for (TileSlot frame : (List<TileSlot>) frames) {
                                    pendingNodes.remove(frame.bounds);
                                }
                            }
                        }
                        if (posted) {
                            // The total counts frames rather than batches, so two posted batches
                            // of 3 and 2 frames add 5.
                            published = frames.size() + published;
                        }
                    }
                }
            }
            return published;
        }
        return 0;
    }

    /*
     * Draws map overlays on an Android View and prepares the lists they are drawn from. Route segments
     * are projected to screen coordinates. Direction arrows are clipped to a rectangle and to the
     * padded view, then stroked with a contrasting halo. Tiles are painted as bitmaps or as outlined
     * text. collectDrawables and filterByType gather items of one type code and sort them only when
     * they are out of order, adding their timings to public counters. Scratch arrays, paths and paints
     * are shared fields reused on every call, so drawing calls must not overlap, and a null
     * renderOptions always falls back to fixed defaults.
     */
    /**
     * All state is held in public mutable fields; the buffers and paints below are reused by every
     * draw call rather than allocated per frame.
     */

    public boolean dirty;

    public int cachedCount;

    /**
     * Running total of nanoseconds spent building lists in collectDrawables; each call adds to it
     * and nothing here resets it.
     */
    public long collectNanos;

    /**
     * Running total of nanoseconds collectDrawables spends on its order check and any sort,
     * including calls where no sort runs.
     */
    public long collectSortNanos;

    /**
     * Counts collectDrawables calls whose list needed no sort, meaning it was already in order or
     * had fewer than two items.
     */
    public int presortedCount;

    /**
     * Running total of nanoseconds spent in filterByType's filtering pass, including calls that
     * return early on null or empty input.
     */
    public long filterNanos;

    /**
     * Running total of nanoseconds spent on filterByType's order check and sort; it is not updated
     * when the input or the filtered result is empty.
     */
    public long filterSortNanos;

    public int fontSizeDelta;

    public float rotationDeg;

    public float[] pointsBuffer;

    public float[] scratchValues;

    public float[] cachedPoints2;

    public int batchSize;

    public int clusterCount;

    /**
     * Projects both nodes into the scratch arrays and appends one track segment between their
     * screen positions; if either projection fails, the call returns with routePath empty.
     */
    public final void drawSegment(LatLng start,
                                  LatLng end)
    {
        // Rewinding first means a failed projection leaves no geometry from an earlier call in
        // routePath.
        path.rewind();
        segmentOpen = false;
        float[] x = segmentStart;
        if (!projectNode(
            start,
            x
        ))
        {
            return;
        }
        float[] triplet = edgeBuffer;
        if (!projectNode(
            end,
            triplet
        ))
        {
            return;
        }
        // The start screen point is passed as (x[0], x[1]) and the end as (triplet[0],
        // triplet[1]).
        addSegment(
            x[0],
            x[1],
            triplet[0],
            triplet[1]
        );
    }

    /**
     * Draws an arrow from (x, y) along heading, limited both to maxLength and to where it leaves
     * the rectangle given by left, top, right and bottom. A second point 64 units along the
     * heading is computed, the pair is clipped and transformed by hitTester, and the resulting
     * direction vector is rescaled to the allowed length before being handed to drawArrow.
     */
    public final void drawClippedArrow(Canvas canvas,
                                       float x,
                                       float y,
                                       float heading,
                                       float maxLength,
                                       int widthLevel,
                                       int color,
                                       float left,
                                       float top,
                                       float right,
                                       float bottom)
    {
        float[] z = arrowPoints;
        z[0] = x;
        z[1] = y;
        // The reads of z[2] and z[3] below depend on offsetPoint having filled them; a false
        // return ends the call with nothing drawn.
        if (!app.track.GeoUtils.offsetPoint(
            x,
            y,
            heading,
            64.0F,
            z
        ))
        {
            return;
        }
        ViewProjection projector = hitTester;
        // Unless clipSegments reports exactly one segment for the pair, no arrow is drawn.
        if (projector.clipSegments(
            z,
            1
        ) != 1)
        {
            return;
        }
        // Both points are transformed in place, so all lengths from here on are in screen units.
        projector.transformPoints(
            z,
            2
        );
        float dxArrow = z[2] - z[0];
        float dyArrow = z[3] - z[1];
        float lengthToArrowHead = (float) Math.hypot(
            dxArrow,
            dyArrow
        );
        // Points that coincide after transforming would leave the direction undefined and make the
        // later division by lengthToArrowHead unsafe, so they are rejected.
        if (!Float.isFinite(lengthToArrowHead) || lengthToArrowHead <= 0.01f)
        {
            return;
        }
        float x0 = z[0];
        float y0 = z[1];
        // Distance along the arrow direction until it leaves the given bounds; 0 when the start lies outside.
        float distanceToEdge = 0f;
        // The distance is measured only when every input is finite, the rectangle has positive
        // width and height, and the start lies inside or on it; otherwise distanceToEdge stays 0
        // and no arrow is drawn.
        if (Float.isFinite(x0) && Float.isFinite(y0) && Float.isFinite(dxArrow) &&
            Float.isFinite(dyArrow) && Float.isFinite(left) && Float.isFinite(top) &&
            Float.isFinite(right) && Float.isFinite(bottom) && !(right <= left) && !(bottom <= top) &&
            !(x0 < left) && !(x0 > right) && !(y0 < top) && !(y0 > bottom))
        {
            float distanceToEdge2 =
                (float) Math.hypot(
                    dxArrow,
                    dyArrow
                );
            if (Float.isFinite(
                distanceToEdge2
            ) && !(distanceToEdge2 <= 0.0001f))
            {
                // Unit direction, so the per-axis divisions below give distances along the ray
                // itself.
                float f = dxArrow / distanceToEdge2;
                float g = dyArrow / distanceToEdge2;
                float limit = Float.POSITIVE_INFINITY;
                // Exit distance from the box: on each axis whose component exceeds 1e-4, take the
                // distance to the edge the ray is heading toward, and keep the smaller value. For
                // example, start (10, 10) in a 0 to 100 box with direction (0.6, 0.8) gives 90/0.6
                // = 150 for x and 90/0.8 = 112.5 for y, so the limit is 112.5.
                if (f > 1.0E-4f)
                {
                    limit =
                        Math.min(
                            Float.POSITIVE_INFINITY,
                            (right - x0) / f
                        );
                }
                else if (f < -1.0E-4f)
                {
                    limit =
                        Math.min(
                            Float.POSITIVE_INFINITY,
                            (left - x0) / f
                        );
                }
                if (g > 1.0E-4f)
                {
                    limit =
                        Math.min(
                            limit,
                            (bottom - y0) / g
                        );
                }
                else if (g < -1.0E-4f)
                {
                    limit =
                        Math.min(
                            limit,
                            (top - y0) / g
                        );
                }
                // A start point on the edge and heading outward gives a limit of 0, which is not
                // accepted, so no arrow is drawn.
                if (Float.isFinite(limit) && limit > 0f)
                {
                    distanceToEdge = limit;
                }
            }
        }
        // Continuing the example, a maxLength of 80 against an edge distance of 112.5 gives an
        // arrow 80 long.
        float arrowLen =
            Math.min(
                maxLength,
                distanceToEdge
            );
        if (!Float.isFinite(arrowLen) || arrowLen <= 0.01f)
        {
            return;
        }
        // Rescales the transformed vector so the tip lands arrowLen from the start; for example, a
        // vector 40 long with arrowLen 80 gives a scale of 2.
        float scale = arrowLen / lengthToArrowHead;
        float ax = z[0];
        float ay = z[1];
        drawArrow(
            canvas,
            ax,
            ay,
            dxArrow * scale + ax,
            dyArrow * scale + ay,
            widthLevel,
            color
        );
    }

    /**
     * The text scale from the options, or 1.5 without options, is passed through clampZoom, with
     * 1.5 as its second argument.
     */
    public final float getLineWidth()
    {
        RenderOptions options = renderOptions;
        return clampZoom(
            options == null
                ? 1.5F
                : options.textScale,
            1.5F
        );
    }

    /**
     * Moves the projection center to resolveFocusNode's position unless the current center is
     * already within the move gate, and returns whether it moved. A null current center always
     * moves.
     */
    public final boolean updateViewport()
    {
        LatLng center = resolveFocusNode();
        LatLng current = projection.center;
        // The gate is the larger of 0.2 and 18% of the resolution: a resolution of 5 gives 0.9,
        // and a resolution of 1 gives 0.18, which is raised to 0.2. Small shifts of the focus
        // therefore do not re-centre the view.
        double moveGate = Math.max(
            0.2d,
            projection.resolution * 0.18d
        );
        if (current != null &&
            LatLng.distance(current, center) <=
                moveGate)
        {
            return false;
        }
        projection = projection.withCenter(center);
        return true;
    }

    /**
     * Gathers the items of one typeCode into LabelItems from shapes, objects, icons and labels, in
     * that order. Shapes are tagged 0, or 2 when smooth; objects 1, icons 3, labels 4. sourceIndex
     * counts only accepted items, so it runs 0 to n-1 in insertion order and that order can still
     * be recovered after the sort.
     */
    public final ArrayList<LabelItem> collectDrawables(List<GlyphShape> shapes,
                                                       List<MapObject> objects,
                                                       List<PcPointIcon> icons,
                                                       List<PointLabel> labels,
                                                       int typeCode,
                                                       boolean skipSearch)
    {
        long collectStart = System.nanoTime();
        long estimate;
        // The capacity hint counts shapes only for type codes 1 and 8, objects only for 2, and
        // icons plus labels only for 3. Items beyond the hint still fit because the list grows.
        if (typeCode != 1 && typeCode != 8)
        {
            estimate = 0L;
        }
        else
        {
            estimate = shapes == null
                ? 0
                : shapes.size();
        }
        if (typeCode == 2)
        {
            estimate += objects == null
                ? 0
                : objects.size();
        }
        if (typeCode == 3)
        {
            estimate = estimate + (icons == null
                ? 0
                : icons.size()) + (labels == null
                ? 0
                : labels.size());
        }
        // Both Math.max calls reduce to constants, so the capacity is clamped to 16 through
        // 120000: an estimate of 5 gives 16, 500 gives 500, and 200000 gives 120000.
        int minCapacity = Math.max(
            0,
            16
        );
        int maxCapacity = Math.max(
            minCapacity,
            120000
        );
        int initialCapacity = estimate <= minCapacity ? minCapacity
            : estimate >= maxCapacity ? maxCapacity : (int) estimate;
        ArrayList<LabelItem> arrayList =
            new ArrayList<>(
                initialCapacity
            );
        int sourceIndex = 0;
        RenderOptions options = renderOptions;
        // Shapes are included when there are no options or showLabels is set.
        if ((options == null || options.showLabels) && shapes != null)
        {
            for (GlyphShape shape : shapes)
            {
                // The two bounds together require lineJoin to equal typeCode.
                if (shape != null &&
                    shape.lineJoin >= typeCode &&
                    shape.lineJoin <= typeCode)
                {
                    // Smooth shapes are dropped entirely while roads are hidden; when kept, they
                    // differ from other shapes only in the tag 2 instead of 0.
                    boolean yellowColor =
                        shape.smooth;
                    if (yellowColor)
                    {
                        RenderOptions roadOptions = renderOptions;
                        if (roadOptions != null && !roadOptions.showRoads)
                        {
                            continue;
                        }
                    }
                    LabelItem item;
                    if (yellowColor)
                    {
                        item =
                            new LabelItem(
                                2,
                                sourceIndex,
                                shape,
                                null,
                                null,
                                null,
                                shape.miterLimit,
                                shape.dashWidth,
                                shape.lineCap,
                                shape.closed,
                                shape.fillRule,
                                shape.shapeType,
                                shape.offsetX,
                                shape.offsetY,
                                shape.opacity
                            );
                        ++sourceIndex;
                    }
                    else
                    {
                        item =
                            new LabelItem(
                                0,
                                sourceIndex,
                                shape,
                                null,
                                null,
                                null,
                                shape.miterLimit,
                                shape.dashWidth,
                                shape.lineCap,
                                shape.closed,
                                shape.fillRule,
                                shape.shapeType,
                                shape.offsetX,
                                shape.offsetY,
                                shape.opacity
                            );
                        ++sourceIndex;
                    }
                    arrayList.add(
                        item
                    );
                }
            }
        }
        RenderOptions symbolOptions = renderOptions;
        // Objects are included when there are no options or showSymbols is set, and only those
        // whose kind equals typeCode are kept.
        if ((symbolOptions == null || symbolOptions.showSymbols) && objects != null)
        {
            for (MapObject waypoint : objects)
            {
                if (waypoint != null && waypoint.kind == typeCode)
                {
                    LabelItem item =
                        new LabelItem(
                            1,
                            sourceIndex,
                            null,
                            waypoint,
                            null,
                            null,
                            waypoint.styleId,
                            waypoint.zLevel,
                            -1,
                            waypoint.enabled,
                            waypoint.metricsIndex,
                            waypoint.maskRem,
                            waypoint.maskBase,
                            waypoint.typeCode,
                            waypoint.colorIndex
                        );
                    arrayList.add(
                        item
                    );
                    ++sourceIndex;
                }
            }
        }
        // Icons depend only on isIdleState(), not on renderOptions.
        if (isIdleState() &&
            icons != null)
        {
            for (PcPointIcon item : icons)
            {
                if (item != null && item.mode == typeCode)
                {
                    LabelItem a =
                        new LabelItem(
                            3,
                            sourceIndex,
                            null,
                            null,
                            item,
                            null,
                            item.word36,
                            item.flagsWord,
                            -1,
                            item.hidden,
                            item.rowSpan,
                            item.colSpan,
                            item.zOrder,
                            item.stride,
                            item.rank
                        );
                    arrayList.add(
                        a
                    );
                    ++sourceIndex;
                }
            }
        }
        if (labels != null)
        {
            for (PointLabel item : labels)
            {
                // Labels are not gated by any option; they are kept when the mode matches and
                // isPointVisible accepts them.
                if (item == null || item.mode != typeCode || !isLabelVisible(item))
                {
                    continue;
                }
                LabelItem a =
                    new LabelItem(
                        4,
                        sourceIndex,
                        null,
                        null,
                        null,
                        item,
                        item.word,
                        item.extraFlags,
                        -1,
                        item.enabled,
                        item.lowRange,
                        item.highRange,
                        item.scaleIndex,
                        item.styleIndex,
                        item.anchorIndex
                    );
                arrayList.add(
                    a
                );
                ++sourceIndex;
            }
        }
        long prevCollect = collectNanos;
        collectNanos = System.nanoTime() - collectStart + prevCollect;

        // Only sort when the collected items are not already in order.
        long sortStart = System.nanoTime();
        // Compares neighbours with compareTargets. The first pair out of order triggers a full
        // sort with MapComparator mode 0 and ends the scan. For example, with A ≤ B but B > C, the
        // sort starts at k = 2, and presortedCount is only bumped when no pair is out of order.
        if (arrayList.size() >= 2)
        {
            LabelItem prev = arrayList.get(0);
            int k = 1;
            while (true)
            {
                if (k >= arrayList.size())
                {
                    presortedCount++;
                    break;
                }
                LabelItem cur = arrayList.get(k);
                if (compareTargets(prev, cur) > 0)
                {
                    Collections.sort(arrayList, new MapComparator(this, 0));
                    break;
                }
                k++;
                prev = cur;
            }
        }
        else
        {
            presortedCount++;
        }
        long prevSort = collectSortNanos;
        // The time added here covers the scan even when no sort ran.
        collectSortNanos = System.nanoTime() - sortStart + prevSort;

        return arrayList;
    }

    /**
     * Clips the line from start to end against the view bounds widened by a margin, then strokes
     * the shaft and a two-stroke head. Each stroke is drawn first as a wider halo and then in the
     * given colour at alpha 238.
     */
    public final void drawArrow(Canvas canvas,
                                float startX,
                                float startY,
                                float endX,
                                float endY,
                                int widthLevel,
                                int color)
    {
        float[] x = hullBuffer;
        if (x != null && x.length >= 4 &&
            Float.isFinite(
                startX
            ) && Float.isFinite(startY) && Float.isFinite(endX) &&
            Float.isFinite(endY))
        {
            // The margin is the larger of dpToPx(96) and 8% of the larger view side; for example,
            // a view 1920 px tall gives 153.6 px when that exceeds dpToPx(96). The margin keeps
            // the tip of an arrow that runs slightly off screen in its true place instead of
            // moving it to the visible edge.
            double clipMargin =
                Math.max(
                    dpToPx(96),
                    Math.max(
                        getWidth(),
                        getHeight()
                    ) * 0.08d
                );
            double clipLeft = -clipMargin;
            double clipTop = -clipMargin;
            double clipRight = getWidth() + clipMargin;
            double clipBottom = getHeight() + clipMargin;
            double sx = startX;
            double sy = startY;
            int startCode = computeOutcode(
                sx,
                sy,
                clipLeft,
                clipTop,
                clipRight,
                clipBottom
            );
            double tx = endX;
            double ty = endY;
            int endCode = computeOutcode(
                tx,
                ty,
                clipLeft,
                clipTop,
                clipRight,
                clipBottom
            );
            // Clip the line to the padded view bounds (Cohen-Sutherland), then draw it with its head.
            for (int i = 0; i < 10; i++)
            {
                // Both outcodes are zero, so both ends lie inside the padded bounds and the line
                // is drawn; a line not settled within the ten passes is never drawn.
                if ((startCode | endCode) == 0)
                {
                    float x0 = (float) sx;
                    x[0] = x0;
                    float y0 = (float) sy;
                    x[1] = y0;
                    float ax = (float) tx;
                    x[2] = ax;
                    float ay = (float) ty;
                    x[3] = ay;
                    float dx = ax - x0, dy = ay - y0;
                    float len = (float) Math.hypot(
                        dx,
                        dy
                    );
                    // A clipped shaft shorter than 6 dp is not drawn at all.
                    if (!Float.isFinite(len) || len < dpToPx(6))
                    {
                        return;
                    }
                    float strokeWidth = dpToPx(
                        app.track.GeoUtils.clampLevel(
                            widthLevel
                        )
                    );
                    // Every setting another draw could have left on the shared paint is cleared
                    // before stroking.
                    Paint p = strokePaint;
                    p.setShader(null);
                    p.setXfermode(null);
                    p.setPathEffect(null);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeCap(Paint.Cap.ROUND);
                    p.setStrokeJoin(Paint.Join.ROUND);
                    // The halo is drawn 2 dp wider than the coloured stroke, so the colour sits on
                    // a contrasting outline against any background.
                    p.setColor(nightMode ? Color.BLACK : Color.WHITE);
                    p.setAlpha(nightMode ? 190 : 220);
                    p.setStrokeWidth(dpToPx(2) + strokeWidth);
                    canvas.drawLine(
                        x0,
                        y0,
                        ax,
                        ay,
                        p
                    );
                    p.setColor(color);
                    p.setAlpha(238);
                    p.setStrokeWidth(strokeWidth);
                    canvas.drawLine(
                        x0,
                        y0,
                        ax,
                        ay,
                        p
                    );
                    // A shaft between 6 dp and 18 dp long is drawn without a head.
                    if (len < dpToPx(18))
                    {
                        return;
                    }
                    float ux = dx / len, uy = dy / len;
                    // The head length is 20% of the shaft, kept between 8 dp and 16 dp: a 60 dp
                    // shaft gives 12, a 30 dp shaft gives 8, and a 100 dp shaft gives 16.
                    float head =
                        Math.min(
                            dpToPx(16),
                            Math.max(
                                dpToPx(8),
                                len * 0.2f
                            )
                        );
                    float side = 0.52f * head;
                    // (hx, hy) is the point head units back from the tip along the shaft, and (px,
                    // py) is the shaft direction turned 90 degrees and scaled to side, so the
                    // barbs end at that point plus and minus (px, py).
                    float hx = ax - ux * head, hy = ay - head * uy;
                    float px = -uy * side, py = ux * side;
                    // Two separate moveTo and lineTo subpaths make an open V that is stroked, not
                    // filled.
                    Path localClipPath = this.clipPath;
                    localClipPath.rewind();
                    localClipPath.moveTo(
                        ax,
                        ay
                    );
                    localClipPath.lineTo(
                        hx + px,
                        hy + py
                    );
                    localClipPath.moveTo(
                        ax,
                        ay
                    );
                    localClipPath.lineTo(
                        hx - px,
                        hy - py
                    );
                    p.setColor(nightMode ? Color.BLACK : Color.WHITE);
                    p.setAlpha(nightMode ? 190 : 220);
                    p.setStrokeWidth(dpToPx(2) + strokeWidth);
                    canvas.drawPath(
                        localClipPath,
                        p
                    );
                    p.setColor(color);
                    p.setAlpha(238);
                    p.setStrokeWidth(strokeWidth);
                    canvas.drawPath(
                        localClipPath,
                        p
                    );
                    return;
                }
                // When both ends share an outside bit, they lie beyond the same edge and the line
                // is rejected.
                if ((startCode & endCode) != 0)
                {
                    return;
                }
                // The end that lies outside is moved, with the start taken first; equal non-zero
                // codes were already rejected above, so the flags == startCode test below picks
                // the right end.
                int flags = startCode != 0 ? startCode : endCode;

                double vx;

                double vy;
                // Each bit is resolved against the edge its branch uses: 8 against clipBottom, 4
                // against clipTop, 2 against clipRight, and any other against clipLeft. For
                // example, (-200, 100) to (100, 100) with clipLeft at -50 moves the start to (-50,
                // 100).
                if ((flags & 8) != 0)
                {
                    // A horizontal line cannot reach a horizontal edge, so the call returns rather
                    // than divide by zero.
                    if (ty == sy)
                    {
                        return;
                    }
                    vx = sx + (tx - sx) * (clipBottom - sy) / (ty - sy);
                    vy = clipBottom;
                }
                else if ((flags & 4) != 0)
                {
                    if (ty == sy)
                    {
                        return;
                    }
                    vx = sx + (tx - sx) * (clipTop - sy) / (ty - sy);
                    vy = clipTop;
                }
                else if ((flags & 2) != 0)
                {
                    if (tx == sx)
                    {
                        return;
                    }
                    vy = sy + (ty - sy) * (clipRight - sx) / (tx - sx);
                    vx = clipRight;
                }
                else
                {
                    if (tx == sx)
                    {
                        return;
                    }
                    vy = sy + (ty - sy) * (clipLeft - sx) / (tx - sx);
                    vx = clipLeft;
                }
                // Protects against non-finite intersections when the endpoints are extreme.
                if (!Double.isFinite(
                    vx
                ) || !Double.isFinite(vy))
                {
                    return;
                }
                if (flags == startCode)
                {
                    startCode = computeOutcode(
                        vx,
                        vy,
                        clipLeft,
                        clipTop,
                        clipRight,
                        clipBottom
                    );
                    sx = vx;
                    sy = vy;
                }
                else
                {
                    endCode = computeOutcode(
                        vx,
                        vy,
                        clipLeft,
                        clipTop,
                        clipRight,
                        clipBottom
                    );
                    tx = vx;
                    ty = vy;
                }
            }
        }
    }

    /**
     * Returns false only when the label carries a distance that is finite and strictly above the
     * normalised limit. With a limit of 500, a distance of 500 passes and 500.1 fails. A null
     * label, a label without a distance, a NaN distance, or a negative limit always passes.
     */
    public final boolean withinDistanceLimit(PointLabel label)
    {
        RenderOptions options = renderOptions;
        float limit = RenderOptions.clampMaxSize(options == null ? -1.0F : options.maxSize);
        if (label != null && label.hasDistance && !(limit < 0.0F))
        {
            double distance = label.distance;
            if (!Double.isNaN(distance) && !Double.isInfinite(distance) && !(distance <= limit))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the non-null objects whose kind equals rawMode, in their input order, and sorts them
     * with MapComparator mode 1 only when compareMapObjects finds a pair out of order. Null input,
     * empty input or no matches return the immutable Collections.emptyList(), so callers must not
     * add to the result.
     */
    public final List<MapObject> filterByType(List<MapObject> points,
                                              int rawMode)
    {
        long filterStart = System.nanoTime();
        if (points != null && !points.isEmpty())
        {
            long maxSafeLong = points.size();
            int minCapacity = Math.max(
                0,
                16
            );
            int maxCapacity = Math.max(
                minCapacity,
                65536
            );
            // The capacity is the input size clamped to 16 through 65536: 10 gives 16, and 100000
            // gives 65536.
            int initialCapacity = maxSafeLong <= minCapacity
                ? minCapacity : maxSafeLong >= maxCapacity ?
                maxCapacity : (int) maxSafeLong;
            ArrayList<MapObject> filtered =
                new ArrayList<>(initialCapacity);

            for (MapObject p : points)
            {
                if (p != null && p.kind == rawMode)
                {
                    filtered.add(
                        p
                    );
                }
            }
            // The filter time is recorded before the empty check, so calls with no matches still
            // count toward it.
            long prevFilter = filterNanos;
            filterNanos = System.nanoTime() - filterStart + prevFilter;
            if (filtered.isEmpty())
            {
                return Collections.emptyList();
            }
            long fitStart = System.nanoTime();
            if (filtered.size() >= 2)
            {
                MapObject prev = filtered.get(0);
                for (int i = 1; i < filtered.size(); i++)
                {
                    MapObject cur = filtered.get(i);
                    if (compareMapObjects(prev, cur) > 0)
                    {
                        Collections.sort(
                            filtered,
                            new MapComparator(this, 1)
                        );
                        break;
                    }
                    prev = cur;
                }
            }
            long prevSort = filterSortNanos;
            filterSortNanos = System.nanoTime() - fitStart + prevSort;
            return filtered;
        }
        long prevFilter = filterNanos;
        filterNanos = System.nanoTime() - filterStart + prevFilter;
        return Collections.emptyList();
    }

    /**
     * A tile with no sourceName is drawn as its bitmap at (left, top) with basePaint, and skipped
     * if that bitmap is null or recycled. Otherwise its text is drawn with size tile.scaleY and
     * bold from tile.mirrored, at an offset of tile.zIndex and tile.scaleX from (left, top).
     */
    public final void drawLabel(Canvas canvas,
                                MapTile tile,
                                int left,
                                int top,
                                Paint basePaint)
    {
        String text = tile.sourceName;
        if (text == null)
        {
            Bitmap bitmap = tile.bitmap;
            if (bitmap != null && !bitmap.isRecycled())
            {
                canvas.drawBitmap(
                    bitmap,
                    left,
                    top,
                    basePaint
                );
            }
            return;
        }
        Paint p = textPaint;
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(tile.scaleY);
        p.setFakeBoldText(tile.mirrored);
        p.setColor(tile.offsetX);
        float x = left + tile.zIndex;
        float y = top + tile.scaleX;
        // The outline is stroked first in tile.offsetY with width tile.rotation, and the fill in
        // tile.offsetX is drawn over it, so the fill covers the inner half of the outline.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(tile.rotation);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(tile.offsetY);
        canvas.drawText(
            text,
            x,
            y,
            p
        );
        p.setStyle(Paint.Style.FILL);
        p.setColor(tile.offsetX);
        canvas.drawText(
            text,
            x,
            y,
            p
        );
    }

    /**
     * Passes the options' densityMode, or 0 without options, through MapTypes.validMapType.
     */
    public final int getMapType()
    {
        RenderOptions options = renderOptions;
        return GeoUtils.validDistanceUnit(options == null
                                         ? 0
                                         : options.densityMode
        );
    }

    /*
     * Draws a map surface from grid cells whose pre-rendered surface and billboard payloads live in
     * caches tied to a key string built from every render setting. drawPointCloudSurface builds that
     * key and, when it changes, bumps the generation, clears the work sets under the shared lock, and
     * banks or restores the staging caches. It then picks the visible cells, lets updateWorldNodes
     * schedule work, resolves each cell to its own payload or a coarser one, publishes a frame through
     * fetchState and blits atlas bitmaps. A false return tells the caller to draw directly, with the
     * reason left in debugReport. The lock object guards the key and work sets, and projection and
     * attached are volatile, so these fields are read across threads.
     */
	public int cursorIndex;
	public long lastTouchTime;
	public long cacheBytesAlt;
	public long lastInvalidateTime;
	public int cachedTextKey;
	public long billboardCount;
	public int atlasWidth;
	public boolean drawnFlag;
	public int atlasHeight;
	public boolean depthSurfaceReady;
	public BaseMap baseMap;
	public float touchX;
	public float touchY;
	public int renderCount;
	public final Rect atlasSourceRect = new Rect();
	public final RectF cellDestRect = new RectF();
	public final RectF atlasDestRect = new RectF();
	public final Matrix surfaceMatrix = new Matrix();
	public final Path sectorPath = new Path();
	public final RectF clipBounds = new RectF();
	public final RectF hitBounds = new RectF();
	public float[] dashIntervals;
	public float[] textWidths;
	public float[] sourcePoints;
	public float[] targetPoints;
	public float[] screenPoints;
	public float[] worldPoints;
	public float[] scratchPoint;
	public final float[] touchPoint = new float[2];
	public float[] labelOffsets;
	public float[] iconOffsets;
	public Model3dLoader modelLoader;
	public int tileCount;
	public int visibleCount;
	public double centerLon;
	public String titleText;
	public String unitText;
	public int layerIndex;
	/**
	 * Holds the reason for the last surface result; fallback reports append the earlier text after
	 * passing it through stripRenderParams.
	 */
	public String debugReport;
	/**
	 * Compared by identity with the map returned for the current key; a frame is reused only if
	 * both maps are unchanged.
	 */
	public HashMap lastSurfaceMap = new HashMap();
	/**
	 * Staging surface payloads for altKey, reported as "staging" in fallback text.
	 */
	public HashMap altCache = new HashMap();
	public HashMap altTexts = new HashMap();
	public HashSet emptySet = new HashSet();
	/**
	 * Key of the payload that is currently published; staging is skipped when the new key equals
	 * it.
	 */
	public String activePayloadKey = "";
	/**
	 * Key owning the staging caches; empty when staging holds no banked payload.
	 */
	public String altKey = "";
	public RenderScheduler renderScheduler;

	// Draws the point-cloud world-node surface; returns false when the caller has to fall back to direct drawing.
	public final boolean drawPointCloudSurface(Canvas canvas, FrameRequest request, app.geo.MapView viewport, boolean offscreenTarget, int backgroundColor) {
		// These early returns leave debugReport untouched, unlike the fallbacks further down.
		if (!this.attached || request.group == null || viewport == null || this.getWidth() <= 0 || this.getHeight() <= 0) {
			return false;
		}

		// Runs before expandBounds and the visible-cell queries, which all read this.projection
		// rather than the viewport argument.
		this.updateViewProjection();
		app.geo.MapView expanded = this.hitTester.expandBounds(this.projection);
		int nodeSize = getTileSizeForZoom(this.projection.resolution);
		// Tilted views take their targets from collectVisibleTargets; flat views take cells from
		// getVisibleItems at the node size derived from the projection resolution.
		List selected = this.hitTester.isTilted() ? this.collectVisibleTargets(expanded, this.projection) : this.getVisibleItems(expanded, this.projection, nodeSize);
		if (selected.isEmpty()) {
			this.debugReport = "pcWorldNodeSurface=empty-selection-direct-fallback";
			return false;
		}

		Measurement vessel = this.resolveVesselPosition();
		ChartRenderWorker worker = this.chartState;
		// When the worker's settings do not match, updateWorldNodes gets a null viewport instead
		// of the real one.
		boolean settingsMatch = worker != null && worker.matchesSettings(this.projection, request);

		// A null options field falls back to a default instance; the reads below repeat this
		// pattern, and the filter and unit reads use -1 and 0 instead.
		RenderOptions options = this.renderOptions;
		if (options == null) {
			options = new RenderOptions();
		}

		clampZoom(options.labelScale, 3.0F);
		float sectorScale;
		// With roads hidden the scale is pinned at 1.0, so symbolScale changes do not alter the
		// key.
		if (options.showRoads) {
			sectorScale = clampZoom(options.symbolScale, 2.5F);
		} else {
			sectorScale = 1.0F;
		}

		// Every setting that changes the rendered payload is written here, so one differing
		// character marks cached payloads stale; for example turning labels off changes "a1" to
		// "a0", and the next draw resets all work sets.
		StringBuilder keyBuilder = new StringBuilder();
		keyBuilder.append("target=");
		keyBuilder.append(Boolean.toString(offscreenTarget));
		keyBuilder.append("|bg=");
		// The background enters the key only for offscreen targets, as eight uppercase hex digits;
		// on-screen drawing writes "-", so background changes there keep the cache.
		keyBuilder.append(offscreenTarget ? String.format(Locale.US, "%08X", Integer.valueOf(backgroundColor)) : "-");
		keyBuilder.append("|palette=");
		keyBuilder.append(options.detailLimit);
		keyBuilder.append("|chartColor=");
		// The theme is resolved against the current clock, so the key changes whenever
		// resolveTheme gives a different value for the present time, even with unchanged settings.
		keyBuilder.append(options.resolveTheme(System.currentTimeMillis()));
		keyBuilder.append("|vis=");
		keyBuilder.append(options.showLabels ? "a1" : "a0");
		keyBuilder.append(options.showSymbols ? "l1" : "l0");
		keyBuilder.append(options.showRoads ? "s1" : "s0");
		keyBuilder.append("|depthDetail=");
		keyBuilder.append(RenderOptions.clampMode(options.scaleMode));
		keyBuilder.append("|sectorScale=");
		keyBuilder.append(sectorScale);
		keyBuilder.append("|map=");
		// The source path and its generation are read together under the host's lock so the pair
		// comes from one state; with no host the map part is empty.
		BottomSheet host = this.chartState.host;
		String mapState;
		if (host == null) {
			mapState = "";
		} else {
			synchronized (host.sessionLock) {
				mapState = host.sourceLabel + "|source-generation=" + host.sessionGeneration;
			}
		}

		keyBuilder.append(mapState);
		keyBuilder.append("|contentMode=dataset-node-owner");
		RenderOptions currentOptions = this.renderOptions;
		RenderOptions detailOptions;
		if (currentOptions == null) {
			detailOptions = new RenderOptions();
		} else {
			detailOptions = currentOptions;
		}

		StringBuilder pointBuilder = new StringBuilder();
		pointBuilder.append("|pointOverlays=baked|pointVis=");
		pointBuilder.append(this.getDebugState());
		pointBuilder.append("|iconScale=");
		// Hex float text records the exact value without locale or rounding effects; for example
		// 1.5 becomes "0x1.8p0".
		pointBuilder.append(Float.toHexString(this.pointIconScale()));
		pointBuilder.append("|labelScale=");
		pointBuilder.append(Float.toHexString(this.pointIconScale()));
		pointBuilder.append("|depthScale=");
		pointBuilder.append(Float.toHexString(this.getLineWidth()));
		pointBuilder.append("|depthFilter=");
		RenderOptions filterOptions = this.renderOptions;
		float depthFilter = RenderOptions.clampMaxSize(filterOptions == null ? -1.0F : filterOptions.maxSize);
		// A negative clamped filter prints "off"; otherwise one decimal in metres, so 12.34
		// becomes "12.3m", with Locale.US fixing the decimal point.
		pointBuilder.append(depthFilter < 0.0F ? "off" : String.format(Locale.US, "%.1fm", Float.valueOf(depthFilter)));
		pointBuilder.append("|depthDetail=");
		pointBuilder.append(RenderOptions.clampMode(detailOptions.scaleMode));
		pointBuilder.append("|depthUnit=");
		RenderOptions unitOptions = this.renderOptions;
		pointBuilder.append(GeoUtils.validHeightUnit(unitOptions == null ? 0 : unitOptions.colorMode));
		keyBuilder.append(pointBuilder.toString());
		String key = keyBuilder.toString();
		if (key == null) {
			key = "";
		}

		boolean keyChanged;
		// Comparison and reset happen in one locked block so holders of the lock never see the new
		// key with the old work sets.
		synchronized (this.lock) {
			keyChanged = !key.equals(this.activeKey);
			if (keyChanged) {
				++this.generation;
				this.cancelPendingItems();
				this.dirtyNodes.clear();
				this.pendingKeys.clear();
				this.readyKeys.clear();
				this.failedKeys.clear();
				this.activeSet.clear();
				this.cachedLayout = null;
				this.activeKey = key;
			}
		}

		// The staging caches are moved out before the new key takes over: keyed staging is banked
		// through cachePayload, unkeyed staging is cleared with clearAllW and clearAllV, and both
		// paths start from new empty maps.
		if (keyChanged) {
			String previousKey = this.altKey;
			if (previousKey != null && previousKey.length() != 0) {
				this.cachePayload(previousKey, this.altCache, this.altTexts, this.emptySet, this.cacheBytesAlt, this.billboardCount);
				this.altCache = new HashMap<>();
				this.altTexts = new HashMap<>();
				this.emptySet = new HashSet<>();
				this.cacheBytesAlt = 0L;
				this.billboardCount = 0L;
				this.altKey = "";
			} else {
				disposeEntries(this.altCache);
				releaseEntries(this.altTexts);
				this.altCache = new HashMap<>();
				this.altTexts = new HashMap<>();
				this.emptySet = new HashSet<>();
				this.cacheBytesAlt = 0L;
				this.billboardCount = 0L;
			}

			// When the new key is already the published payload, no staging is needed and
			// activeSet2 points back at currentKeys.
			if (key.equals(this.activePayloadKey)) {
				this.altCache = new HashMap<>();
				this.altTexts = new HashMap<>();
				this.emptySet = new HashSet<>();
				this.cacheBytesAlt = 0L;
				this.billboardCount = 0L;
				this.altKey = "";
				synchronized (this.lock) {
					this.activeSet2 = this.currentKeys;
				}
			} else {
				// A bank hit restores the maps and byte counters saved for this key; a miss starts
				// staging empty and logs how many entries remain banked.
				TileIndex banked = (TileIndex) this.layerCaches.remove(key);
				if (banked == null) {
					this.altCache = new HashMap<>();
					this.altTexts = new HashMap<>();
					this.emptySet = new HashSet<>();
					this.cacheBytesAlt = 0L;
					this.billboardCount = 0L;
					Log.i("MfdClean", "pc-world-node-payload-bank state=miss retained=" + this.layerCaches.size());
				} else {
					this.altCache = banked.tiles;
					this.altTexts = banked.tileInfo;
					this.emptySet = banked.pending;
					this.cacheBytesAlt = banked.sizeLimit;
					this.billboardCount = banked.timeLimit;
					StringBuilder hitBuilder = new StringBuilder("pc-world-node-payload-bank state=hit retained=");
					hitBuilder.append(this.layerCaches.size());
					hitBuilder.append(" surface=");
					hitBuilder.append(this.altCache.size());
					hitBuilder.append("/");
					hitBuilder.append(this.cacheBytesAlt);
					hitBuilder.append(" billboard=");
					hitBuilder.append(this.altTexts.size());
					hitBuilder.append("/");
					hitBuilder.append(this.billboardCount);
					hitBuilder.append(" empty=");
					hitBuilder.append(this.emptySet.size());
					Log.i("MfdClean", hitBuilder.toString());
				}

				// From here on the staging caches belong to the new key, and activeSet2 follows
				// the staging empty-cell set.
				this.altKey = key;
				synchronized (this.lock) {
					this.activeSet2 = this.emptySet;
				}
			}
		}

		// Built after the key switch so it sees the cleared cachedLayout; its ordered items are
		// the cells requested for loading.
		TileCollector layout = this.computeLayout(expanded, nodeSize, selected, key);
		TileSnapshot snapshot = this.cachedLayout;
		ArrayList requested = layout.orderedItems;
		TileEntry frame = this.currentFrame;
		// Cells of the published frame count as held only when that frame belongs to the published
		// payload key.
		List heldCells = frame != null && frame.key.equals(this.activePayloadKey) ? frame.paths : Collections.EMPTY_LIST;
		HashSet billboards = this.billboardSet;
		// The set is rebuilt every call; besides the addHighlights calls, the non-null ancestors
		// used by the published frame's tiles and labels are added so those coarser cells stay in
		// it.
		billboards.clear();
		this.addHighlights(selected);
		this.addHighlights(heldCells);
		TileEntry published = this.currentFrame;
		if (published != null) {
			this.addHighlights(published.paths);
			for (TileRequest tileRequest : (List<TileRequest>) published.tiles) {
				if (tileRequest != null) {
					GridCell ancestor = tileRequest.ancestor;
					if (ancestor != null) {
						billboards.add(ancestor);
					}
				}
			}

			for (TileEntry2 entry : (List<TileEntry2>) published.labels) {
				if (entry != null) {
					GridCell ancestor = entry.ancestor;
					if (ancestor != null) {
						billboards.add(ancestor);
					}
				}
			}
		}

		this.addHighlights(requested);
		this.requestWorldNodes(layout, selected, frame, request, settingsMatch ? viewport : null, vessel, offscreenTarget, backgroundColor, key);

		HashMap surfaceMap = this.cacheForKeyAlt(key);
		HashMap billboardMap = this.cacheForKey(key);
		String frameKey = "";
		List tiles = null;
		List labels = null;
		List cells = null;
		int frameNodeSize = 0;
		boolean reuseFrame = false;
		boolean switched = false;
		boolean fresh = false;
		// Each break leaves this block with tiles either set, which leads to drawing, or null,
		// which leads to the direct fallback.
		resolve: {
			// Whole-frame reuse needs the same map instances, a matching key, node size and
			// selection, and a snapshot whose name, cells, time, zoom and density equal the
			// frame's.
			if (frame != null && surfaceMap == this.lastSurfaceMap && billboardMap == this.lastBillboardMap && frame.matches(key, nodeSize, selected) && snapshot != null && frame.key.equals(snapshot.name)) {
				ArrayList snapshotCells = snapshot.cells;
				if (frame.paths.equals(snapshotCells) && frame.loadedTime == snapshot.timestamp && frame.loadedZoom == snapshot.zoomLevel && frame.loadedDensity == snapshot.flags) {
					tiles = frame.tiles;
					labels = frame.labels;
					cells = frame.paths;
					frameKey = frame.key;
					frameNodeSize = frame.zoom;
					fresh = true;
					reuseFrame = true;
					break resolve;
				}
			}

			// A missing map for the key sends the call to the fallback.
			if (surfaceMap == null || billboardMap == null) {
				break resolve;
			}

			ArrayList tileRequests;
			if (selected.isEmpty()) {
				tileRequests = null;
			} else {
				tileRequests = new ArrayList<>(selected.size());
				for (GridCell cell : (List<GridCell>) selected) {
					PageRef page = this.getLoadingTile(surfaceMap, cell);
					int steps = 0;
					GridCell ancestor = cell;
					// Walk up to five coarser cells until a loaded surface or a visible cell is found.
					while (page == null && ancestor != null && !this.isVisibleItem(ancestor) && steps < 5) {
						ancestor = ancestor.grow();
						steps++;
						page = this.getLoadingTile(surfaceMap, ancestor);
					}

					// Example: a cell without a payload whose first grow() has one ends with that
					// ancestor and its page, covered false; if no payload is found but a visible
					// ancestor is reached, page stays null and covered is true; otherwise ancestor
					// becomes null.
					boolean covered = page == null && ancestor != null && this.isVisibleItem(ancestor);
					if (!covered && page == null) {
						ancestor = null;
					}

					tileRequests.add(new TileRequest(cell, ancestor, page, covered));
				}
			}

			if (tileRequests == null) {
				break resolve;
			}

			ArrayList billboardRequests;
			if (selected.isEmpty()) {
				billboardRequests = null;
			} else {
				billboardRequests = new ArrayList<>(selected.size());
				for (GridCell cell : (List<GridCell>) selected) {
					ResourceHandle handle = this.getLoadedTile(billboardMap, cell);
					int steps = 0;
					GridCell ancestor = cell;
					// Same upward walk as for surfaces, using the loaded billboard lookup.
					while (handle == null && ancestor != null && !this.isVisibleItem(ancestor) && steps < 5) {
						ancestor = ancestor.grow();
						steps++;
						handle = this.getLoadedTile(billboardMap, ancestor);
					}

					boolean covered = handle == null && ancestor != null && this.isVisibleItem(ancestor);
					if (!covered && handle == null) {
						ancestor = null;
					}

					billboardRequests.add(new TileEntry2(cell, ancestor, handle, covered));
				}
			}

			// When the maps are the staging caches, the new payload is switched in only once
			// complete: equal list sizes, and every entry either covered or holding its own
			// payload.
			boolean ownsStaging = surfaceMap == this.altCache;
			if (ownsStaging) {
				// Example: twelve selected cells where one has neither a payload nor a visible
				// ancestor leaves complete false, so the published frame keeps being shown.
				boolean complete = billboardRequests != null && !tileRequests.isEmpty() && tileRequests.size() == billboardRequests.size();
				if (complete) {
					int size = tileRequests.size();
					for (int index = 0; index < size; index++) {
						TileRequest tileRequest = (TileRequest) tileRequests.get(index);
						if (tileRequest == null || !tileRequest.covered && tileRequest.page == null) {
							complete = false;
							break;
						}
					}
				}

				if (complete) {
					int size = billboardRequests.size();
					for (int index = 0; index < size; index++) {
						TileEntry2 entry = (TileEntry2) billboardRequests.get(index);
						if (entry == null || !entry.covered && entry.handle == null) {
							complete = false;
							break;
						}
					}
				}

				if (!complete) {
					// Keep showing the published frame while the staged payload is incomplete.
					if (frame != null && frame.key.equals(this.activePayloadKey)) {
						tiles = frame.tiles;
						labels = frame.labels;
						cells = frame.paths;
						frameKey = frame.key;
						frameNodeSize = frame.zoom;
					}
					break resolve;
				}

				// switched forces the debug report to be rewritten below.
				this.switchSession(key);
				switched = true;
			}

			// Maps that are already active publish without the completeness check, so entries
			// without a payload can appear in the frame.
			labels = billboardRequests;
			tiles = tileRequests;
			frameKey = key;
			frameNodeSize = nodeSize;
			cells = selected;
			fresh = true;
		}

		// Reached with nothing to draw; the report records selection, request, active, staging and
		// queue counts.
		if (tiles == null) {
			int selectedCount = selected.size();
			int requestedCount = requested.size();
			int activeCount = this.lastSurfaceMap.size();
			int stagingCount = this.altCache.size();
			int queuedCount;
			synchronized (this.lock) {
				queuedCount = this.pendingKeys.size();
			}

			this.debugReport = "pcWorldNodeSurface=direct-fallback node=256px/" + nodeSize + "m selected=" + selectedCount
					+ " requested=" + requestedCount + " active=" + activeCount + " staging=" + stagingCount
					+ " queued=" + queuedCount + " " + trimToRenderTargets(this.debugReport);
			return false;
		}

		// Kept so a new publication can be told apart from a repeated one.
		TileEntry previous = this.currentFrame;
		long previousSequence;
		if (previous == null) {
			previousSequence = 0L;
		} else {
			previousSequence = previous.timestamp;
		}

		// A reused frame skips fetchState; a null result falls back with a publication-specific
		// report.
		if (!reuseFrame) {
			frame = this.fetchState(frameKey, frameNodeSize, cells, tiles, labels, snapshot);
		}

		if (frame == null) {
			int selectedCount = selected.size();
			int requestedCount = requested.size();
			int activeCount = this.lastSurfaceMap.size();
			int stagingCount = this.altCache.size();
			int queuedCount;
			synchronized (this.lock) {
				queuedCount = this.pendingKeys.size();
			}

			this.debugReport = "pcWorldNodeSurface=direct-fallback-publication node=256px/" + nodeSize + "m selected=" + selectedCount
					+ " requested=" + requestedCount + " active=" + activeCount + " staging=" + stagingCount
					+ " queued=" + queuedCount + " " + trimToRenderTargets(this.debugReport);
			return false;
		}

		boolean sequenceChanged = frame.timestamp != previousSequence;
		// Paint state is saved, set for unfiltered, non-antialiased, opaque blits, and restored
		// after drawing so other drawing with this paint is unaffected.
		boolean filterBitmap = this.paint.isFilterBitmap();
		boolean antiAlias = this.paint.isAntiAlias();
		int alpha = this.paint.getAlpha();
		this.paint.setXfermode(null);
		this.paint.setShader(null);
		this.paint.setFilterBitmap(false);
		this.paint.setAntiAlias(false);
		this.paint.setAlpha(255);
		// Mode 1 draws each tile on its own, only where a page was found, either the cell's own or
		// an ancestor's.
		if (this.renderMode == 1) {
			for (TileRequest tileRequest : (List<TileRequest>) frame.tiles) {
				if (!tileRequest.covered && tileRequest.page != null) {
					PageRef page = tileRequest.page;
					GridCell cell = tileRequest.cell;
					tileRequest.ancestor.equals(cell);
					this.drawMarkerBitmap(canvas, page, cell);
				}
			}
		} else {
			// Other modes draw grouped atlas bitmaps instead.
			List groups = frame.routes;
			if (groups != null && !groups.isEmpty()) {
				Paint.Style style = this.paint.getStyle();
				this.paint.setStyle(Paint.Style.FILL);
				this.paint.setShader(null);
				for (BitmapGroup group : (List<BitmapGroup>) groups) {
					if (group != null && group.atlas != null && !group.cells.isEmpty()) {
						Tile atlas = group.atlas;
						Bitmap bitmap;
						// The bitmap is read under the atlas monitor; a group whose atlas has none
						// yet is skipped this frame.
						synchronized (atlas) {
							if (atlas.isLoaded()) {
								bitmap = atlas.bitmap;
							} else {
								bitmap = null;
							}
						}

						if (bitmap == null) {
							continue;
						}

						// Min and max order the projected corners, since the screen y of y0 may
						// lie below or above that of y1.
						float atlasX0 = this.projection.worldXToScreenX(atlas.left);
						float atlasX1 = this.projection.worldXToScreenX(atlas.right);
						float atlasY0 = this.projection.mercYToScreenY(atlas.top);
						float atlasY1 = this.projection.mercYToScreenY(atlas.bottom);
						this.atlasDestRect.set(Math.min(atlasX0, atlasX1), Math.min(atlasY0, atlasY1), Math.max(atlasX0, atlasX1), Math.max(atlasY0, atlasY1));
						// A fully covered group draws the whole atlas into one rectangle;
						// otherwise each cell copies its own source region.
						if (group.fullCover) {
							canvas.drawBitmap(bitmap, null, this.atlasDestRect, this.paint);
						} else {
							for (GridCell cell : (List<GridCell>) group.cells) {
								if (cell == null || !atlas.fillSourceRect(cell, this.atlasSourceRect)) {
									continue;
								}

								float cellX0 = this.projection.worldXToScreenX(cell.x);
								float cellX1 = this.projection.worldXToScreenX(cell.right());
								float cellY1 = this.projection.mercYToScreenY(cell.bottom());
								float cellY0 = this.projection.mercYToScreenY(cell.y);
								// Grow each cell slightly so neighbouring cells leave no seams.
								this.cellDestRect.set(Math.min(cellX0, cellX1) - 0.35F, Math.min(cellY1, cellY0) - 0.35F,
										Math.max(cellX0, cellX1) + 0.35F, Math.max(cellY1, cellY0) + 0.35F);
								canvas.drawBitmap(bitmap, this.atlasSourceRect, this.cellDestRect, this.paint);
							}
						}
					}
				}

				this.paint.setStyle(style);
			}
		}

		this.paint.setFilterBitmap(filterBitmap);
		this.paint.setAntiAlias(antiAlias);
		this.paint.setAlpha(alpha);
		this.depthSurfaceReady = true;
		// The earlier report is kept when nothing changed since the last publication and it
		// already describes a surface result.
		if (!sequenceChanged && !switched && this.debugReport.startsWith("pcWorldNodeSurface=")) {
			return true;
		}

		StringBuilder reportBuilder = new StringBuilder("pcWorldNodeSurface=");
		// "held-active" means the published frame is still shown while the staged payload is
		// incomplete.
		reportBuilder.append(fresh ? "active" : "held-active");
		reportBuilder.append(" node=");
		reportBuilder.append(nodeSize);
		reportBuilder.append(" selected=");
		reportBuilder.append(frame.paths.size());
		reportBuilder.append(" exact=");
		reportBuilder.append(frame.width);
		reportBuilder.append(" fallback=");
		reportBuilder.append(frame.height);
		reportBuilder.append(" pending=");
		reportBuilder.append(frame.maxAge);
		reportBuilder.append(" billboard=");
		reportBuilder.append(frame.styles.size());
		reportBuilder.append(" seq=");
		reportBuilder.append(frame.timestamp);
		this.debugReport = reportBuilder.toString();
		return true;
	}

	// Vertical text offset for a label anchor; anchors 10 to 12 need none.
	public final float anchorOffsetY(int anchor) {
		// The line height is descent minus ascent; with ascent -12 and descent 4 it is 16, so
		// anchors 4 to 6 give 8, anchors 7 to 9 give -16 and any other anchor gives 16.
		if (anchor != 10 && anchor != 11 && anchor != 12) {
			Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
			float lineHeight = fontMetrics.descent - fontMetrics.ascent;
			switch (anchor) {
				case 4:
				case 5:
				case 6:
					return lineHeight - lineHeight / 2.0F;
				case 7:
				case 8:
				case 9:
					return -lineHeight;
				default:
					return lineHeight;
			}
		}
		return 0.0F;
	}

	/**
	 * A negative override means the view width; the result is capped at getWidth and raised to
	 * clampedX, so override 500, width 400 and clampedX 50 give 400, and clampedX wins when it
	 * exceeds the width.
	 */
	public final int effectiveWidth() {
		int override = this.contentRight;
		int width = override < 0 ? this.getWidth() : override;
		return Math.max(this.clampedX(), Math.min(width, this.getWidth()));
	}

    /*
     * Draws the navigation overlays of a map View on a Canvas, chiefly an info panel of label/value
     * columns with an optional cross-track (XTE) row, and a scale bar placed around it. drawInfoPanel
     * builds its texts only when the NavSession status object, unit system, settled flag or XTE
     * settings version changes, then fits them to the column width in a second cache keyed by a text
     * version counter. The panel rectangle it leaves in infoPanelBounds decides which boxes
     * drawScaleBar must avoid. The remaining methods reset shared state: setXteOptions bumps the
     * settings version, and the clear methods empty the bitmap and text caches.
     */
    /**
     * Most fields are shared between drawing passes so that strings, font metrics and rectangles can
     * be reused instead of rebuilt every frame.
     */
    /**
     * Compact mode used for the current fitted labels and values; a change forces them to be
     * fitted again.
     */
    public boolean infoCacheCompact;
    /**
     * Status object the info texts were built from, compared by identity; null means the texts
     * must be rebuilt.
     */
    public Decryptor infoCacheStatus;
    public boolean infoCacheSettled;
    /**
     * Incremented by setXteOptions on every real change so drawInfoPanel rebuilds its XTE strings.
     */
    public int xteSettingsVersion;
    /**
     * Bit flags read by drawInfoPanel: bit value 1 draws the XTE row in the alert color, bit value
     * 2 draws the second column in it.
     */
    public int alertFlags;
    public Listener listener;
    public MapController controller;
    public boolean interactive;
    public float pendingScale;
    /**
     * Incremented each time the info texts are rebuilt; fittedVersion is compared against it.
     */
    public int infoTextVersion;
    public final RectF viewBounds = new RectF();
    public final RectF contentBounds = new RectF();
    public final float[] points = new float[8];
    public final RectF controlsBounds = new RectF();
    public final RectF toolbarBounds = new RectF();
    public final RectF statusBounds = new RectF();
    public int overlayState;
    public boolean aisTargetsVisible = true;
    public String title;
    public final RectF infoPanelBounds = new RectF();
    public final String[] infoLabels = new String[4];
    public final String[] infoValues = new String[4];
    public final String[] fittedLabels = new String[4];
    public final String[] fittedValues = new String[4];
    /**
     * Value of infoTextVersion the fitted label and value arrays were made from.
     */
    public int fittedVersion;
    public float fittedWidth;
    public int infoCacheUnits;
    public int infoCacheXteVersion;
    public String xteText;
    public String xteTextShort;
    public String xteTextShortest;
    public String compactNextText;
    public String compactDistanceText;
    public final Paint.FontMetrics xteMetrics = new Paint.FontMetrics();
    public final RectF scaleBarBounds = new RectF();
    public final RectF tooltipBounds = new RectF();
    public float[] routeCoords;
    public float[] srcPoint;
    public float[] dstPoint;
    public float[] hitPoint;
    public float[] inverseValues;
    public float[] trackCoords;
    public Renderer renderer;
    public final HashMap textWidthCache = new HashMap();
    public int tileZoom;
    public String hintText;
    public String errorText;
    public nav.Route route;
    public List hazards;
    /**
     * Keys packed from the positions of the hazards accepted by setHazards; equal positions
     * collapse to one key.
     */
    public final HashSet hazardKeys = new HashSet();
    public final HashSet drawnHazardKeys = new HashSet();
    public final RectF topLeftBounds = new RectF();
    public final RectF topRightBounds = new RectF();
    public final RectF topCenterBounds = new RectF();
    public final LinkedHashMap labelPositions = new LinkedHashMap();
    public final HashSet visibleLabels = new HashSet();
    public String textWidthCacheKey;
    public String labelCacheKey;

    /**
     * Nothing is drawn and the caches are invalidated unless navigation is active and
     * shouldAnimate agrees for the current time; otherwise the panel is laid out below the top
     * boxes and drawn clipped to its own rectangle.
     */
    public final void drawInfoPanel(Canvas canvas) {
        // A missing session is treated as NavStatus.EMPTY, so the rest of the method never sees a
        // null status.
        NavigationJournal session = currentTrack;
        Decryptor status;
        if (session == null) {
            status = Decryptor.EMPTY;
        } else {
            status = session.currentTurn();
        }
        boolean active = status.valid;
        RectF panel = this.infoPanelBounds;
        if (active && shouldAnimate(SystemClock.elapsedRealtimeNanos())) {
            int units = getMapType();
            boolean settled = isSettled(SystemClock.elapsedRealtimeNanos());
            Decryptor cached = infoCacheStatus;
            GeoArcOverlay xte = this.crossTrack;
            String[] labels = infoLabels;
            String[] values = this.infoValues;
            // Texts are rebuilt only when the status, units or XTE settings changed.
            if (cached != status || infoCacheUnits != units || infoCacheSettled != settled
                    || infoCacheXteVersion != xteSettingsVersion) {
                // Index 0 shows the point number out of the count, with the bearing as its value.
                String bearingText = formatDegrees(status.bearing);
                Locale locale = Locale.US;
                labels[0] = "\u0422\u041e\u0427\u041a\u0410 " + status.pointNumber + "/" + status.pointCount;
                values[0] = bearingText;
                double nextBearing = status.nextBearing;
                boolean finite = Double.isFinite(nextBearing);
                double turn = status.turnAngle;
                String nextText;
                // A non-finite next bearing means there is no following leg, so a fixed end text
                // replaces the turn description.
                if (!finite) {
                    nextText = "\u0414\u041e \u0424\u0418\u041d\u0418\u0428\u0410";
                } else {
                    double absTurn = Math.abs(turn);
                    // Turns under 8 degrees either way count as straight; larger ones get a side
                    // letter by sign and the rounded angle, e.g. turn -23.6 gives the second
                    // letter, 24 and the next bearing.
                    if (absTurn < 8.0) {
                        nextText = "\u041f\u0420\u042f\u041c\u041e \u2192 ".concat(formatDegrees(nextBearing));
                    } else {
                        nextText = new StringBuilder().append(turn > 0.0 ? "\u041f " : "\u041b ").append(Math.round(absTurn))
                                .append("\u00b0 \u2192 ").append(formatDegrees(nextBearing)).toString();
                    }
                }
                labels[1] = nextText;
                double distance = status.distance;
                String distanceText = GeoUtils.formatDistance(distance, units);
                long timeToPoint = status.timeToPoint;
                double vmg = status.vmg;
                // Time to the point is appended only when settled, the time is not negative and
                // VMG is finite and above 0.25; a VMG of exactly 0.25 or NaN leaves the plain
                // distance.
                values[1] = settled && timeToPoint >= 0L && Double.isFinite(vmg) && !(vmg <= 0.25)
                        ? Helpers.newBuilder(distanceText, " \u00b7 ").append(formatDuration(timeToPoint)).toString() : distanceText;
                String compactNext;
                if (!Double.isFinite(nextBearing)) {
                    compactNext = "\u0424\u0418\u041d\u0418\u0428";
                } else {
                    // The compact form tests the rounded angle, so a turn of 7.6 rounds to 8 and
                    // is shown as a turn here while the full label above still treats it as
                    // straight.
                    long roundedTurn = Math.round(Math.abs(turn));
                    String bearingDigits = formatDegrees(nextBearing).replace("\u00b0", "");
                    if (roundedTurn < 8L) {
                        compactNext = Helpers.concat("\u2192", bearingDigits);
                    } else {
                        compactNext = new StringBuilder().append(turn > 0.0 ? "\u041f" : "\u041b").append(roundedTurn).append("\u2192")
                                .append(bearingDigits).toString();
                    }
                }
                compactNextText = compactNext;
                // Spaces are removed from the distance to save width in compact mode.
                String compactDistance = GeoUtils.formatDistance(distance, units).replace(" ", "");
                compactDistanceText = settled && timeToPoint >= 0L && Double.isFinite(vmg) && !(vmg <= 0.25)
                        ? Helpers.newBuilder(compactDistance, "/").append(formatDuration(timeToPoint)).toString() : compactDistance;
                labels[2] = "\u0414\u041e \u0426\u0415\u041b\u0418";
                values[2] = GeoUtils.formatDistance(status.targetDistance, units);
                boolean vmgFinite = Double.isFinite(vmg);
                long eta = status.etaMillis;
                // The column 3 label switches to the ETA-by-VMG text only when VMG is finite, eta
                // is positive and the status is settled.
                labels[3] = vmgFinite && eta > 0L && settled ? "ETA \u041f\u041e VMG"
                        : "\u041f\u0420\u0418\u0411\u042b\u0422\u0418\u0415";
                boolean vmgFiniteForEta = Double.isFinite(vmg);
                String etaText = "--:--";
                // Time is shown whenever eta is positive and either the status is settled or VMG
                // is not finite, so an unsettled finite VMG gives the dashed placeholder.
                if ((!vmgFiniteForEta || settled) && eta > 0L) {
                    Object[] args = new Object[2];
                    // Local wall-clock minute of the day.
                    long minuteOfDay = Math.floorMod((eta + TimeZone.getDefault().getOffset(eta)) / 60000L, 1440L);
                    args[0] = minuteOfDay / 60L;
                    args[1] = minuteOfDay % 60L;
                    etaText = String.format(locale, "%02d:%02d", args);
                }
                values[3] = etaText;
                double crossTrackError;
                if (xte.ringEnabled && status.valid && Double.isFinite(crossTrackError = status.crossTrack)) {
                    double fullScale = xte.range;
                    double deflection;
                    // Deflection is cross-track error over full scale clamped to -1..1, e.g. 150
                    // over 300 gives 0.5 and CDI +50%, while -600 over 300 clamps to -1 and CDI
                    // -100%; a non-positive or non-finite full scale yields NaN.
                    if (GeoUtils.isFinite(crossTrackError) && GeoUtils.isFinite(fullScale) && fullScale > 0.0) {
                        deflection = Math.max(-1.0, Math.min(1.0, crossTrackError / fullScale));
                    } else {
                        deflection = Double.NaN;
                    }
                    if (!Double.isFinite(deflection)) {
                        xteText = "XTE --";
                        xteTextShort = "XTE --";
                        xteTextShortest = "XTE --";
                    } else {
                        String offText = GeoUtils.formatDistance(Math.abs(crossTrackError), units);
                        String side;
                        String sideShort;
                        // Errors above +0.5 and below -0.5 pick the two side words; anything in
                        // between picks the on-course text and a dot.
                        if (crossTrackError > 0.5) {
                            side = "\u0441\u043b\u0435\u0432\u0430";
                            sideShort = "\u041b";
                        } else if (crossTrackError < -0.5) {
                            side = "\u0441\u043f\u0440\u0430\u0432\u0430";
                            sideShort = "\u041f";
                        } else {
                            side = "\u043f\u043e \u043a\u0443\u0440\u0441\u0443";
                            sideShort = "\u00b7";
                        }
                        int cdiPercent = (int) Math.round(deflection * 100.0);
                        // Three lengths of the same XTE text are kept so the draw step can pick
                        // the longest that fits.
                        xteText = String.format(locale, "XTE: %s %s \u00b7 CDI %+d%%", side, offText, cdiPercent);
                        xteTextShort = String.format(locale, "XTE %s %s \u00b7 CDI %+d%%", sideShort, offText, cdiPercent);
                        xteTextShortest = String.format(locale, "XTE %s \u00b7 %+d%%", offText, cdiPercent);
                    }
                } else {
                    xteText = "XTE --";
                    xteTextShort = "XTE --";
                    xteTextShortest = "XTE --";
                }
                // Recording the inputs after rebuilding means the next frame with the same status
                // object, units, settled flag and settings skips all formatting.
                this.infoTextVersion++;
                infoCacheStatus = status;
                infoCacheUnits = units;
                infoCacheSettled = settled;
                infoCacheXteVersion = xteSettingsVersion;
            }
            // Free area between the clamped left edge and content width, and between the clamped
            // top and clamped height, floored at 1 so later comparisons never see zero or
            // negatives.
            float width = Math.max(1.0F, effectiveWidth() - clampedX());
            float height = Math.max(1.0F, clampedTop() - getClampedHeight());
            boolean compact;
            // Below 360dp of width the panel switches to smaller text, tighter padding and the
            // shortened column 1 strings.
            if (width < dpToPx(360)) {
                compact = true;
            } else {
                compact = false;
            }
            float labelSize = spToPx(compact ? 8 : 9);
            float valueSize = spToPx(compact ? 13 : 15);
            Paint textPaint = this.textPaint;
            textPaint.setTextSize(labelSize);
            Paint.FontMetrics labelFm = labelMetrics;
            textPaint.getFontMetrics(labelFm);
            float labelHeight = labelFm.descent - labelFm.ascent;
            textPaint.setTextSize(valueSize);
            Paint.FontMetrics valueFm = valueMetrics;
            textPaint.getFontMetrics(valueFm);
            float valueHeight = valueFm.descent - valueFm.ascent;
            float padding = dpToPx(compact ? 5 : 6);
            float lineGap = dpToPx(1);
            // Height of one row of columns: label plus value plus a 1dp gap, with padding above
            // and below.
            float columnsHeight = 2.0F * padding + (labelHeight + valueHeight + lineGap);
            float xteRowHeight = dpToPx(compact ? 18 : 20);
            boolean showXteRow;
            // The XTE row is added only if enabled, the area is at least 120dp wide and it still
            // leaves 4dp of slack below both rows; otherwise its height counts as zero.
            if (xte.ringEnabled && width >= dpToPx(120) && height >= columnsHeight + xteRowHeight + dpToPx(4)) {
                showXteRow = true;
            } else {
                showXteRow = false;
            }
            if (!showXteRow) {
                xteRowHeight = 0.0F;
            }
            float contentHeight = columnsHeight + xteRowHeight;
            float topMargin = dpToPx(3);
            float margin = dpToPx(6);
            float minLeft = clampedX() + margin;
            float minTop = getClampedHeight() + topMargin;
            float maxRight = effectiveWidth() - margin;
            float maxBottom = clampedTop() - margin;
            float availableWidth = maxRight - minLeft;
            float availableHeight;
            // If the usable area after margins is 1px or less in either direction the panel is
            // emptied and nothing is drawn.
            if (!(availableWidth <= 1.0F) && !((availableHeight = maxBottom - minTop) <= 1.0F)) {
                float panelHeight = Math.min(Math.max(1.0F, contentHeight), Math.max(1.0F, availableHeight));
                float minPanelWidth = Math.min(availableWidth, dpToPx(216));
                float right = maxRight;
                float left = minLeft;
                float top = minTop;
                // Narrow the panel or push it down until it clears the other overlay boxes.
                for (int attempt = 0; attempt < 6; attempt++) {
                    float bottom = Math.min(maxBottom, top + panelHeight);
                    RectF obstacle = this.topLeftBounds;
                    if (!intersectsCircleStrict(left, top, right, bottom, margin, obstacle)) {
                        obstacle = topRightBounds;
                        if (!intersectsCircleStrict(left, top, right, bottom, margin, obstacle)) {
                            obstacle = topCenterBounds;
                            if (!intersectsCircleStrict(left, top, right, bottom, margin, obstacle)) {
                                obstacle = statusBounds;
                                if (!intersectsCircleStrict(left, top, right, bottom, margin, obstacle)) {
                                    obstacle = null;
                                }
                            }
                        }
                    }
                    if (obstacle == null) {
                        break;
                    }
                    float spaceLeft = obstacle.left - margin - left;
                    float spaceRight = right - obstacle.right - margin;
                    // If the wider side beside the obstacle can still hold the minimum width the
                    // panel is shrunk to that side, e.g. area 10..400 and obstacle 300..350 with a
                    // 6px margin give 284 left against 44 right, so right becomes 294.
                    if (Math.max(spaceLeft, spaceRight) >= minPanelWidth) {
                        if (spaceLeft >= spaceRight) {
                            right = Math.min(right, obstacle.left - margin);
                        } else {
                            left = Math.max(left, obstacle.right + margin);
                        }
                    } else {
                        // Otherwise the panel moves below the obstacle and regains its full width,
                        // since the boxes beside it may no longer be in the way.
                        top = Math.max(top, obstacle.bottom + margin);
                        right = maxRight;
                        left = minLeft;
                    }
                    // Once pushed past the bottom, the panel is pinned as low as it still fits but
                    // never above minTop.
                    if (top >= maxBottom) {
                        top = Math.max(minTop, maxBottom - panelHeight);
                        break;
                    }
                }
                float bottom = Math.min(maxBottom, top + panelHeight);
                // Final clamps keep the rectangle inside the area and at least 1px wide and high
                // even if the loop left left past right.
                float panelLeft = Math.max(minLeft, Math.min(left, maxRight - 1.0F));
                float panelRight = Math.max(panelLeft + 1.0F, Math.min(right, maxRight));
                float panelTop = Math.max(minTop, Math.min(top, maxBottom - 1.0F));
                panel.set(panelLeft, panelTop, panelRight, Math.max(panelTop + 1.0F, Math.min(bottom, maxBottom)));
            } else {
                panel.setEmpty();
            }
            if (panel.isEmpty()) {
                return;
            }
            int save = canvas.save();
            canvas.clipRect(panel);
            drawPanelBackground(canvas, panel, getBackgroundColor());
            int valueColor = this.nightMode ? Color.rgb(242, 245, 246) : Color.rgb(18, 34, 40);
            int labelColor = this.nightMode ? Color.rgb(174, 195, 202) : Color.rgb(70, 99, 110);
            int alertColor = this.nightMode ? Color.rgb(255, 196, 82) : Color.rgb(177, 63, 0);
            boolean highlightNext;
            // Bit value 2 of alertFlags colors the second column, the one describing the next
            // point.
            if ((alertFlags & 2) != 0) {
                highlightNext = true;
            } else {
                highlightNext = false;
            }
            // Columns share the panel width equally, one per value, and text may use the column
            // width less 10dp.
            float columnWidth = panel.width() / values.length;
            float maxTextWidth = Math.max(1.0F, columnWidth - dpToPx(10));
            int lastFittedVersion = fittedVersion;
            int textVersion = this.infoTextVersion;
            String[] fittedVals = this.fittedValues;
            String[] fittedLbls = this.fittedLabels;
            // Ellipsizing is redone only when the texts, the available width or compact mode
            // changed; the text size and bold state are set first because ellipsize measures with
            // textPaint.
            if (lastFittedVersion != textVersion || Float.compare(fittedWidth, maxTextWidth) != 0 || infoCacheCompact != compact) {
                textPaint.setTextSize(labelSize);
                textPaint.setFakeBoldText(false);
                for (int i = 0; i < values.length; i++) {
                    // In compact mode column 1 takes the compact next-point text as label and the
                    // compact distance as value instead of the full strings.
                    fittedLbls[i] = ellipsize(compact && i == 1 ? compactNextText : labels[i], maxTextWidth);
                }
                textPaint.setTextSize(valueSize);
                textPaint.setFakeBoldText(true);
                for (int i = 0; i < values.length; i++) {
                    fittedVals[i] = ellipsize(compact && i == 1 ? compactDistanceText : values[i], maxTextWidth);
                }
                fittedVersion = this.infoTextVersion;
                fittedWidth = maxTextWidth;
                infoCacheCompact = compact;
            }
            // Ascent is negative, so subtracting it moves the label baseline down by the text's
            // upper height; the value baseline then follows the label descent and the 1dp gap.
            float labelBaseline = panel.top + padding - labelFm.ascent;
            float valueBaseline = labelFm.descent + labelBaseline + lineGap - valueFm.ascent;
            float xteRowTop = panel.bottom - xteRowHeight;
            textPaint.setTextAlign(Paint.Align.CENTER);
            Paint paint = this.paint;
            for (int i = 0; i < values.length; i++) {
                float centerX = (i + 0.5F) * columnWidth + panel.left;
                textPaint.setTextSize(labelSize);
                textPaint.setFakeBoldText(false);
                textPaint.setColor(highlightNext && i == 1 ? alertColor : labelColor);
                canvas.drawText(fittedLbls[i], centerX, labelBaseline, textPaint);
                textPaint.setTextSize(valueSize);
                textPaint.setFakeBoldText(true);
                textPaint.setColor(highlightNext && i == 1 ? alertColor : valueColor);
                canvas.drawText(fittedVals[i], centerX, valueBaseline, textPaint);
                // Dividers go at each inner column boundary and stop 6dp above the XTE row top,
                // which equals the panel bottom when the row is hidden.
                if (i > 0) {
                    float dividerX = columnWidth * i + panel.left;
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(1));
                    int dividerColor;
                    if (this.nightMode) {
                        dividerColor = Color.argb(145, 93, 127, 139);
                    } else {
                        dividerColor = Color.argb(125, 100, 132, 142);
                    }
                    paint.setColor(dividerColor);
                    canvas.drawLine(dividerX, dpToPx(6) + panel.top, dividerX, xteRowTop - dpToPx(6), paint);
                }
            }
            if (showXteRow) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(1));
                paint.setColor(this.nightMode ? Color.argb(155, 93, 127, 139) : Color.argb(135, 100, 132, 142));
                canvas.drawLine(dpToPx(6) + panel.left, xteRowTop, panel.right - dpToPx(6), xteRowTop, paint);
                textPaint.setTextSize(spToPx(compact ? 10 : 11));
                textPaint.setFakeBoldText(true);
                // Bit value 1 of alertFlags draws the XTE text in the alert color.
                textPaint.setColor((alertFlags & 1) != 0 ? alertColor : valueColor);
                float maxXteWidth = Math.max(1.0F, panel.width() - dpToPx(12));
                // Fall back to shorter forms when the full text does not fit.
                String text = xteText;
                if (textPaint.measureText(text) > maxXteWidth) {
                    text = xteTextShort;
                }
                String shown = textPaint.measureText(text) > maxXteWidth ? xteTextShortest : text;
                Paint.FontMetrics xteFm = xteMetrics;
                textPaint.getFontMetrics(xteFm);
                float descent = xteFm.descent;
                float ascent = xteFm.ascent;
                // Centers the text vertically within the XTE row using the measured ascent and
                // descent.
                canvas.drawText(shown, panel.centerX(), (xteRowHeight - (descent - ascent)) * 0.5F + xteRowTop - ascent, textPaint);
            }
            // Restores the shared text paint to left-aligned, non-bold so other drawing code sees
            // the usual state.
            textPaint.setFakeBoldText(false);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.restoreToCount(save);
            return;
        }
        // An empty panel tells drawScaleBar to use its other layout; nulling the cached status and
        // setting the XTE version to -1 force a full rebuild on the next active frame.
        panel.setEmpty();
        infoCacheStatus = null;
        infoCacheXteVersion = -1;
    }

    /**
     * The full scale is normalized first so repeated calls with values that normalize alike
     * compare equal and skip the version bump and redraw.
     */
    public final void setXteOptions(boolean enabled, boolean showCdiBar, boolean alarmEnabled, int fullScaleMeters) {
        GeoArcOverlay xte = this.crossTrack;
        int fullScale = NavMath.normalizeFullScale(fullScaleMeters);
        if (xte.arcEnabled == enabled && xte.circleEnabled == showCdiBar && xte.ringEnabled == alarmEnabled && xte.range == fullScale) {
            return;
        }
        xte.arcEnabled = enabled;
        xte.circleEnabled = showCdiBar;
        xte.ringEnabled = alarmEnabled;
        xte.range = fullScale;
        xteSettingsVersion++;
        invalidate();
    }

    /**
     * Recycles every non-null bitmap not already recycled, then empties the map; any reference to
     * these bitmaps held elsewhere must not be drawn afterwards.
     */
    public final void clearBitmapCache() {
        LinkedHashMap map = bitmapCache;
        for (Bitmap bitmap : (Collection<Bitmap>) map.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        map.clear();
    }

    public final void drawScaleBar(Canvas canvas) {
        double metersPerPixel = GeoUtils.groundLength(projection.resolution, projection.center.lat);
        float maxWidthPx = dpToPx(112);
        int units = getMapType();
        float maxWidth = Math.max(24.0F, maxWidthPx);
        // Unit 0 picks the nautical levels, 2 the imperial ones, and any other value the metric
        // ones.
        int system = GeoUtils.validDistanceUnit(units);
        ScaleLevel[] levels;
        if (system != 0) {
            if (system != 2) {
                levels = ScaleBar.METRIC_STEPS;
            } else {
                levels = ScaleBar.IMPERIAL_STEPS;
            }
        } else {
            levels = ScaleBar.NAUTICAL_STEPS;
        }
        int index = 0;
        ScaleBar bar;
        // Zero, negative, NaN or infinite meters per pixel give a zero-width bar labelled with the
        // first level.
        if (!(metersPerPixel <= 0.0) && !Double.isNaN(metersPerPixel) && !Double.isInfinite(metersPerPixel)) {
            double maxMeters = maxWidth * metersPerPixel;
            // Largest level that still fits into the maximum bar width.
            ScaleLevel chosen = levels[0];
            int count = levels.length;
            // Levels are scanned in array order and the scan stops at the first one longer than
            // the maximum width allows, keeping the last that fit; e.g. with 5 m per pixel and
            // 224px, maxMeters is 1120, so levels of 500, 1000 and 2000 would pick 1000 and a
            // 200px bar.
            while (index < count) {
                ScaleLevel level = levels[index];
                if (!(level.meters <= maxMeters)) {
                    break;
                }
                index++;
                chosen = level;
            }
            // If even the first level is too long it is still used, and its width is clamped to
            // the maximum.
            float barWidth = Math.max(1.0F, Math.min(maxWidth, (float) (chosen.meters / metersPerPixel)));
            bar = new ScaleBar(chosen.label, barWidth);
        } else {
            ScaleLevel first = levels[0];
            bar = new ScaleBar(first.label, 0.0F);
        }
        String label = bar.text;
        textPaint.setTextSize(spToPx(12));
        textPaint.setColor(nightMode ? Color.rgb(242, 245, 246) : Color.rgb(18, 34, 40));
        // The box must hold whichever is wider, label text or bar, plus 24dp of padding.
        float contentWidth = Math.max(textPaint.measureText(label), bar.length);
        float boxWidth = dpToPx(24) + contentWidth;
        float boxHeight = dpToPx(35);
        // Without an info panel the box is laid out against the toolbar and controls boxes; with
        // one it avoids the panel and one other box.
        if (infoPanelBounds.isEmpty()) {
            placeFloatingPanel(scaleBarBounds, boxWidth, boxHeight, 0.0F, 1.0F, toolbarBounds, controlsBounds);
        } else {
            RectF toolbar = toolbarBounds;
            RectF avoid = controlsBounds;
            // Avoid whichever of the two boxes lies closer to the bottom-left corner.
            if (toolbar != null && !toolbar.isEmpty()) {
                if (avoid != null && !avoid.isEmpty()) {
                    float cornerX = clampedX();
                    float cornerY = clampedTop();
                    // Distances are measured from the bottom-left corner given by clampedX and
                    // clampedTop; on a tie the toolbar is chosen, and an empty toolbar leaves the
                    // controls box.
                    if (distanceSquaredToRect(cornerX, cornerY, toolbar) <= distanceSquaredToRect(cornerX, cornerY, avoid)) {
                        avoid = toolbar;
                    }
                } else {
                    avoid = toolbar;
                }
            }
            placeFloatingPanel(scaleBarBounds, boxWidth, boxHeight, 0.0F, 1.0F, infoPanelBounds, avoid);
        }
        if (scaleBarBounds.isEmpty()) {
            return;
        }
        drawPanelBackground(canvas, scaleBarBounds, getBackgroundColor());
        float startX = scaleBarBounds.left + dpToPx(8);
        float baseY = scaleBarBounds.bottom - dpToPx(8);
        // Label sits 8dp above the bar line's base; the bar is drawn 4dp above the base with
        // 8dp-tall end ticks.
        canvas.drawText(label, startX, baseY - dpToPx(8), textPaint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2));
        paint.setColor(nightMode ? Color.rgb(242, 245, 246) : Color.rgb(18, 34, 40));
        float lineY = baseY - dpToPx(4);
        float endX = bar.length + startX;
        canvas.drawLine(startX, lineY, endX, lineY, paint);
        canvas.drawLine(startX, lineY - dpToPx(4), startX, lineY + dpToPx(4), paint);
        canvas.drawLine(endX, lineY - dpToPx(4), endX, lineY + dpToPx(4), paint);
    }

    /**
     * Both key sets are cleared first so hazards from a previous list never survive; only non-null
     * entries with a position whose kind and level are visible are kept.
     */
    public final void setHazards(List list) {
        HashSet keys = dirtyItems;
        keys.clear();
        drawnKeys.clear();
        if (list != null && !list.isEmpty()) {
            ArrayList filtered = new ArrayList<>(list.size());
            for (Hazard hazard : (List<Hazard>) list) {
                if (hazard != null && hazard.hasFiniteCoordinates() && Hazard.isBlocking(hazard.kind, hazard.label)) {
                    filtered.add(hazard);
                    keys.add(quantizedKey(hazard.x, hazard.y));
                }
            }
            // The stored list cannot be modified, and an empty result uses the shared empty list
            // rather than a new one.
            circles = hazards = filtered.isEmpty() ? Collections.EMPTY_LIST : Collections.unmodifiableList(filtered);
        } else {
            circles = hazards = Collections.EMPTY_LIST;
        }
        invalidate();
    }

    /**
     * Both the cache keys and their maps are reset, so the next text measurement or label lookup
     * has to fill them again.
     */
    public final void clearTextCaches() {
        textWidthCacheKey = "";
        textWidthCache.clear();
        labelCacheKey = "";
        labelCache.clear();
    }

    /*
     * Draws each frame of a map view. It first eases speed- and heading-driven values and uses them to
     * rotate the map. It then takes one of two paths: a base-map pass that paints world shapes from a
     * spatial grid, or a chart pass that uses a frame published by a ChartRenderWorker. On top of
     * either it layers overlay bitmaps, point-cloud surfaces, positioned sprites or fallback icons and
     * labels, vehicles, a centre crosshair, a speed circle, panels, a highlight ring, the scale bar
     * and the info card. All state lives in public fields that onDraw reads on every pass. The final
     * Paint, Rect, Path and array objects are reused scratch space, so every pass that changes Paint
     * flags puts them back. debugReport gathers a text summary of what the last frame drew.
     */
    /**
     * onDraw reads all of this View's state from public fields. Map-space drawing happens inside
     * canvas save scopes that applyTransform sets up; screen-space drawing happens after those scopes
     * are restored.
     */
    public TrackLayer activeTrack;
    public boolean measuring;
    /**
     * Set once the first valid auto-centre rotation has been taken. Until then the compass is
     * invalidated without first checking whether the angle changed.
     */
    public boolean pulsing;
    /**
     * Eased output of speedState, fed by settings.currentSpeed(). Its negation becomes the map
     * rotation in layoutMode 2.
     */
    public float bearing;
    /**
     * Eased output of headingState, fed by settings.filteredSpeed. Its negation becomes the map
     * rotation in layoutMode 1.
     */
    public float tiltAngle;
    public int selectionIndex;
    public boolean zoomGestureActive;
    public float pinchStartScale;
    public TrackLayer previewTrack;
    public TrackStore trackStore;
    public boolean highlightEnabled;
    public final Paint tileOverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF tmpRect = new RectF();
    public final RectF boundsTmp2 = new RectF();
    public boolean hintVisible;
    public boolean infoCardVisible;
    public float[] screenBuffer;
    public float[] cornerBuffer;
    public float[] segmentBuffer = new float[8];
    public float[] arrowBuffer;
    public float[] tickBuffer;
    public float[] mapPointBuffer;
    public int dataVersion;
    public int layerVersion;
    public int styleVersion;
    public double courseDegrees;
    public int highlightTarget;
    public final SmoothedValue speedEaser = new SmoothedValue();
    public final SmoothedValue headingState = new SmoothedValue();
    public String searchHint;

    /**
     * Builds the whole frame in one pass. Map-space stages run under the saved transform, and
     * panels, scale bar and info card are drawn afterwards in screen space.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        System.nanoTime();
        // Cleared here so the sprite pass further down runs only if this frame sets the flag
        // again.
        drawnFlag = false;
        // Dark mode applies when the theme resolves to 1 for the current wall-clock time. Every
        // colour choice below reads this flag.
        nightMode = renderOptions != null && renderOptions.resolveTheme(System.currentTimeMillis()) == 1;
        // One monotonic timestamp is shared by both easers, so they advance to the same frame
        // time.
        long frameTimeNs = SystemClock.elapsedRealtimeNanos();
        boolean useFilter = false;
        if (settings != null) {
            // The speed easer runs when either settings source is enabled. Its isAnimating result
            // decides whether another frame is scheduled.
            if (settings.useLast || settings.useFiltered) {
                float targetSpeed = settings.currentSpeed();
                bearing = speedEaser.update(targetSpeed, frameTimeNs);
                useFilter = speedEaser.isAnimating(frameTimeNs);
            }
            if (settings.useFiltered) {
                float targetHeading = settings.filteredSpeed;
                tiltAngle = headingState.update(targetHeading, frameTimeNs);
                useFilter |= headingState.isAnimating(frameTimeNs);
            }
        }
        // While either easer is still moving, this schedules the next frame at vsync. The easing
        // therefore finishes without any outside invalidate call.
        if (useFilter) {
            postInvalidateOnAnimation();
        }
        // With auto-centre on, a rotation is chosen from layoutMode. If the required settings
        // source is off, rotationValid is false and the previous rotation stays. For example,
        // layoutMode 2 with useLast and bearing 30 yields normalizeDegrees(-30).
        if (autoCenter) {
            float mapRotation = 0.0f;
            boolean rotationValid = true;
            if (layoutMode == 1) {
                if (settings != null && settings.useFiltered) {
                    mapRotation = HeadingState.normalizeDegrees(-tiltAngle);
                } else {
                    rotationValid = false;
                }
            } else if (layoutMode != 2) {
                mapRotation = 0.0f;
                rotationValid = true;
            } else if (settings != null && settings.useLast) {
                mapRotation = HeadingState.normalizeDegrees(-bearing);
            } else {
                rotationValid = false;
            }
            if (rotationValid) {
                // On the first valid rotation the compass is always invalidated, because there is
                // no earlier angle to compare with.
                if (!pulsing) {
                    rotation = mapRotation;
                    pulsing = true;
                    if (activityHolder != null) {
                        View compassView = activityHolder.activity.compassView;
                        if (compassView != null) {
                            compassView.invalidate();
                        }
                    }
                } else {
                    // On later frames the compass is redrawn only when angleDifference reports a
                    // non-zero change, which avoids needless invalidation of that view.
                    float delta = HeadingState.angleDifference(rotation, mapRotation);
                    rotation = mapRotation;
                    if (delta != 0.0f && activityHolder != null) {
                        View compassView = activityHolder.activity.compassView;
                        if (compassView != null) {
                            compassView.invalidate();
                        }
                    }
                }
            }
        }
        // The matrix is refreshed before any applyTransform call in this frame, so it reflects the
        // rotation just set.
        updateViewProjection();
        boolean baseMapDraw = hasCursor;
        FrameRequest frame;
        // Both the base-map path and a missing worker use an empty FrameRequest, so later stages
        // get a non-null frame.
        if (baseMapDraw) {
            frame = new FrameRequest();
        } else if (chartState == null) {
            frame = new FrameRequest();
        } else {
            // The reference is read under the worker's lock so it matches what the worker last
            // published.
            synchronized (chartState.lock) {
                frame = chartState.publishedFrame;
            }
            // Every branch clears needsRedraw. A resolved vessel position, or a published frame
            // that already matches the projection, keeps the current frame. Otherwise requestFrame
            // is called and its result is drawn in this pass.
            if (needsRedraw) {
                this.cachedVessel = resolveVesselPosition();
                if (cachedVessel != null) {
                    needsRedraw = false;
                } else if (chartState.matchesSettings(projection, frame)) {
                    needsRedraw = false;
                } else {
                    needsRedraw = false;
                    frame = chartState.requestFrame(projection);
                }
            }
        }
        System.nanoTime();
        BaseMap currentOverlayManager = null;
        app.geo.MapView baseMapView = null;
        // A missing overlay manager falls back to BaseMap.EMPTY, so the shape lookups below never
        // see null. expandBounds supplies the view size used for the visible extent.
        if (baseMapDraw) {
            currentOverlayManager = overlayManager;
            if (currentOverlayManager == null) {
                currentOverlayManager = BaseMap.EMPTY;
            }
            baseMapView = hitTester.expandBounds(projection);
        }
        if (baseMapDraw) {
            // The base map begins with a full-canvas background fill. Shapes drawn afterwards
            // paint over it.
            canvas.drawColor(nightMode ? Color.rgb(24, 55, 72) : Color.rgb(101, 180, 215));
        }
        // This save count brackets all map-space drawing and is restored before the screen-space
        // stages.
        int translation = canvas.save();
        boolean applyManualTransform = false;
        // On the chart path with cursorIndex 1, the transform is not applied here. The overlay
        // bitmaps apply it in their own save scope instead.
        if (!baseMapDraw && cursorIndex == 1) {
            applyManualTransform = true;
        }
        if (!applyManualTransform) {
            applyTransform(canvas);
        }
        if (baseMapDraw) {
            app.geo.MapView mapProjection = projection;
            ShapeIndex shapes;
            // Resolution is map units per pixel, since half the width is width * 0.5 * resolution.
            // At 2500 or coarser, the low-detail shape index is used.
            if (mapProjection.resolution >= 2500.0) {
                shapes = currentOverlayManager.overviewIndex;
            } else {
                shapes = currentOverlayManager.detailIndex;
            }
            if (shapes.shapes.length != 0) {
                Paint fillPaint = currentOverlayManager.fillPaint;
                fillPaint.setColor(nightMode ? Color.rgb(104, 88, 60) : Color.rgb(239, 222, 157));
                Paint strokePaint = currentOverlayManager.strokePaint;
                strokePaint.setColor(nightMode ? Color.rgb(198, 184, 141) : Color.rgb(54, 67, 59));
                double resolution = mapProjection.resolution;
                // The canvas is scaled by 1/resolution, so the stroke width is in map units. At
                // resolution 100 the width is 115 units, about 1.15 px on screen, with a floor of
                // 0.5 units.
                strokePaint.setStrokeWidth((float) Math.max(0.5, resolution * 1.15));
                LatLng mapCenter = mapProjection.center;
                double centerX = GeoUtils.lngToMercatorX(mapCenter.lng);
                double centerY = GeoUtils.latToMercatorY(mapCenter.lat);
                // expandBounds can return null. In that case the plain projection gives the view
                // size.
                if (baseMapView == null) {
                    baseMapView = mapProjection;
                }
                float viewWidth = baseMapView.width;
                float viewHeight = baseMapView.height;
                // Half the view size in map units gives the visible Mercator box. For example,
                // 1000 px at resolution 100 spans 50000 units on each side of centreX.
                double halfWidth = viewWidth * 0.5 * resolution;
                double halfHeight = viewHeight * 0.5 * resolution;
                double left = centerX - halfWidth;
                double right = centerX + halfWidth;
                double bottom = centerY - halfHeight;
                int savedBase = canvas.save();
                double top = halfHeight + centerY;
                // The canvas moves its origin to the screen centre and scales by 1/resolution.
                // Negating the y scale makes Mercator y, which grows northward, draw upward. The
                // final translate brings the map centre to that origin.
                float scale = (float) (1.0 / resolution);
                canvas.translate(mapProjection.width * 0.5F, mapProjection.height * 0.5F);
                canvas.scale(scale, -scale);
                canvas.translate((float) -centerX, (float) -centerY);
                // Draw the world three times so shapes wrap across the antimeridian.
                for (int copy = -1; copy <= 1; copy++) {
                    // Each copy is shifted by one world width. The visible box is shifted the
                    // opposite way, so culling and grid lookups still work in unshifted
                    // coordinates.
                    float shift = (float) (copy * BaseMap.LON_SPAN);
                    int savedCopy = canvas.save();
                    canvas.translate(shift, 0.0F);
                    double copyShift = shift;
                    double copyLeft = left - copyShift;
                    double copyRight = right - copyShift;
                    if (shapes.shapes.length != 0) {
                        double minX = BaseMap.MIN_LON;
                        // A copy is skipped entirely when its shifted box lies wholly outside the
                        // grid's x range or its y span misses the vertical extent.
                        if (!(copyRight < minX)) {
                            double maxX = BaseMap.MAX_LON;
                            // Vertical extent of the Mercator grid.
                            if (!(copyLeft > maxX) && (!(top < -3.0139579668291993E07) && !(bottom > 3.0139579668291993E07))) {
                                // The per-pass stamp is passed to drawShape with each shape. If
                                // the counter overflows to zero or below, drawStamps is zeroed and
                                // counting restarts at 1, so the current stamp never equals a
                                // stored one.
                                if (++shapes.drawCount <= 0) {
                                    Arrays.fill(shapes.lastDrawn, 0);
                                    shapes.drawCount = 1;
                                }
                                int stamp = shapes.drawCount;
                                // Shapes with no grid cell are offered to drawShape for every
                                // copy, with the same culling box as the indexed ones.
                                int[] unindexed = shapes.largeShapes;
                                for (int shape : unindexed) {
                                    shapes.drawShape(canvas, shape, stamp, copyLeft, bottom, copyRight, top, fillPaint, strokePaint);
                                }
                                // The visible box is clamped to the grid bounds before conversion,
                                // so the column and row loops visit only cells that overlap the
                                // view.
                                int firstColumn = BaseMap.lonColumn(Math.max(copyLeft, minX));
                                int lastColumn = BaseMap.lonColumn(Math.min(copyRight, maxX));
                                int row = BaseMap.latRow(Math.max(bottom, -3.0139579668291993E07));
                                int lastRow = BaseMap.latRow(Math.min(top, 3.0139579668291993E07));
                                for (; row <= lastRow; row++) {
                                    // The grid holds 72 columns per row.
                                    int rowOffset = row * 72;
                                    for (int column = firstColumn; column <= lastColumn; column++) {
                                        // Cells are stored row-major at row * 72 + column. A null
                                        // cell has no shapes and is passed over.
                                        int[] cell = shapes.cellShapes[rowOffset + column];
                                        if (cell != null) {
                                            for (int shape : cell) {
                                                shapes.drawShape(canvas, shape, stamp, copyLeft, bottom, copyRight, top, fillPaint, strokePaint);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    canvas.restoreToCount(savedCopy);
                }
                canvas.restoreToCount(savedBase);
            }
        } else {
            boolean hasFeatureContent;
            if (frame != null && frame.featureSet != null && frame.featureSet.hasAny()) {
                hasFeatureContent = true;
            } else {
                hasFeatureContent = false;
            }
            boolean hasLegacyGroup = frame != null && frame.group != null && frame.group.hasContent();
            if (hasFeatureContent || hasLegacyGroup) {
                Locale locale = Locale.US;
                Boolean.toString(hasFeatureContent);
                Boolean.toString(hasLegacyGroup);
            }
        }
        System.nanoTime();
        // With the delayed transform, the overlay bitmaps get applyTransform inside their own save
        // scope. Otherwise they draw under the transform already in effect.
        if (!baseMapDraw) {
            if (applyManualTransform) {
                int saved = canvas.save();
                applyTransform(canvas);
                drawOverlayImages(canvas, frame);
                canvas.restoreToCount(saved);
            } else {
                drawOverlayImages(canvas, frame);
            }
        }
        System.nanoTime();
        if (!baseMapDraw) {
            if (frame != null) {
                FeatureSet featureSet = frame.featureSet;
                if (featureSet != null) {
                    boolean hasFeatures = featureSet.hasAny();
                    app.geo.MapView renderView;
                    // When features exist and carry a viewport, that viewport is used.
                    // applyViewportTransform can then map content built for it onto the current
                    // projection. Otherwise the current projection is used.
                    if (!hasFeatures || (renderView = frame.featureSet.metadata) == null) {
                        renderView = this.projection;
                    }
                    if (!hasFeatures) {
                        // An empty feature set still gets a point-cloud surface, drawn directly
                        // with the fixed background value and without an offscreen bitmap.
                        drawPointCloudSurface(canvas, frame, renderView, false, -4673480);
                    } else {
                        String noSource = "-";
                        // The live-item report is built only when cursorIndex is 0, the view is
                        // attached, and the item group has extras while features are present.
                        if (cursorIndex == 0 && attached) {
                            ItemGroup group = frame.group;
                            if (group != null && !group.extras.isEmpty()) {
                                FeatureSet liveFeatures = frame.featureSet;
                                if (liveFeatures != null && liveFeatures.hasAny()) {
                                    List seen = Collections.unmodifiableList(frame.group.extras);
                                    debugReport = "pcRender2DTargets=2242AD0-active-item40-tile-surface";
                                    int itemCount = 0;
                                    // Extras are counted by iterating the unmodifiable view, and
                                    // the count fills the second format slot.
                                    for (PointLabel item : (List<PointLabel>) seen) {
                                        itemCount++;
                                    }
                                    Locale locale = Locale.US;
                                    Object[] fmtArgs = new Object[7];
                                    Integer cacheSize = lastSurfaceMap.size();
                                    String source = frame.group.source;
                                    fmtArgs[0] = 0;
                                    fmtArgs[1] = itemCount;
                                    fmtArgs[2] = 0;
                                    fmtArgs[3] = 0;
                                    fmtArgs[4] = cacheSize;
                                    fmtArgs[5] = 0;
                                    fmtArgs[6] = source;
                                    // The seven arguments match the seven specifiers in order,
                                    // with the zero in slot five printed by %08X. The stripped
                                    // earlier report is then appended after a space.
                                    debugReport = Helpers.newBuilder(String.format(locale,
                                            "pcLiveItem40TileSurfaces=drawn:%d skipped:%d item40TileBitmapCache=hit:%d rebuilt:%d size:%d pointOverlays=screen-billboards bg=%08X source=%s",
                                            fmtArgs), " ").append(trimToRenderTargets(debugReport)).toString();
                                }
                            }
                        }
                        ItemGroup surfaceGroup = frame.group;
                        // An offscreen surface is used only for an expanded group in a view that
                        // has been laid out. This check matters because Bitmap.createBitmap
                        // rejects a zero width or height.
                        boolean item40QPainterSurface = surfaceGroup != null
                                && surfaceGroup.expanded
                                && getWidth() > 0 && getHeight() > 0;
                        // A surface starts transparent, and the live view shows through where
                        // nothing is drawn. The direct path uses the fixed background value.
                        int item40Bg = item40QPainterSurface ? 0 : -4673480;
                        // If drawPointCloudSurface reports that it drew, the fallback drawing
                        // below is skipped and, when a surface was requested, only the report line
                        // is added.
                        boolean drawn = drawPointCloudSurface(canvas, frame, renderView,
                                item40QPainterSurface, item40Bg);
                        Canvas bitmapTarget = canvas;
                        if (drawn) {
                            if (item40QPainterSurface) {
                                debugReport = debugReport + String.format(Locale.US,
                                        " pcLiveItem40QPainterSurface=%s legacyResultPatchTarget=%s item40Bg=%08X source=%s",
                                        Boolean.toString(item40QPainterSurface),
                                        Boolean.toString(false),
                                        Integer.valueOf(item40Bg),
                                        item40QPainterSurface ? frame.group.source : noSource);
                            }
                        } else {
                            // The live items are rendered into an offscreen surface that is then
                            // composited onto the view in one pass.
                            Bitmap surface;
                            // The fallback draws into a view-sized ARGB_8888 bitmap. It is filled
                            // when the background has alpha and otherwise cleared to transparent
                            // with PorterDuff CLEAR.
                            if (item40QPainterSurface) {
                                surface = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                                bitmapTarget = new Canvas(surface);
                                if (Color.alpha(item40Bg) != 0) {
                                    bitmapTarget.drawColor(item40Bg);
                                } else {
                                    bitmapTarget.drawColor(0, PorterDuff.Mode.CLEAR);
                                }
                            } else {
                                surface = null;
                            }
                            // The save scope keeps the delayed transform and viewport mapping
                            // confined to this target, whether it is the offscreen surface or the
                            // view canvas.
                            int saved = bitmapTarget.save();
                            if (cursorIndex == 1) {
                                applyTransform(bitmapTarget);
                            }
                            applyViewportTransform(bitmapTarget, renderView, this.projection);
                            // Anti-aliasing, filtering and dither are switched off for
                            // drawDebugStats, and all four paint properties are restored to their
                            // previous values afterwards.
                            int prevAlpha = paint.getAlpha();
                            boolean prevAA = paint.isAntiAlias();
                            boolean prevFilter = paint.isFilterBitmap();
                            boolean prevDither = paint.isDither();
                            paint.setAntiAlias(false);
                            paint.setFilterBitmap(false);
                            paint.setDither(false);
                            FeatureSet drawFeatures = frame.featureSet;
                            List slots = drawFeatures.slots;
                            List definitions = drawFeatures.definitions;
                            List noExtras = Collections.EMPTY_LIST;
                            drawDebugStats(bitmapTarget, renderView, slots, definitions, frame, item40QPainterSurface);
                            paint.setAlpha(prevAlpha);
                            paint.setAntiAlias(prevAA);
                            paint.setFilterBitmap(prevFilter);
                            paint.setDither(prevDither);
                            bitmapTarget.restoreToCount(saved);
                            // The surface is composited with a plain paint (no xfermode, no
                            // shader, full alpha). It is then recycled in finally, so its memory
                            // is released even if drawing throws.
                            if (surface != null) {
                                try {
                                    paint.setXfermode(null);
                                    paint.setShader(null);
                                    paint.setAlpha(255);
                                    canvas.drawBitmap(surface, 0.0f, 0.0f, paint);
                                    debugReport = debugReport + String.format(Locale.US,
                                            " pcLiveItem40QPainterSurface=%s legacyResultPatchTarget=%s item40Bg=%08X source=%s",
                                            Boolean.toString(item40QPainterSurface),
                                            Boolean.toString(false),
                                            Integer.valueOf(item40Bg),
                                            item40QPainterSurface ? frame.group.source : noSource);
                                } finally {
                                    surface.recycle();
                                }
                            }
                        }
                    }
                } else {
                    // Frames with no feature set, or no frame at all, leave a fixed not-visible
                    // marker in debugReport.
                    debugReport = "render2d-targets-not-visible";
                }
            } else {
                debugReport = "render2d-targets-not-visible";
            }
        }
        System.nanoTime();
        System.nanoTime();
        System.nanoTime();
        // Restores the pre-transform canvas state, so the stages that follow draw in screen pixels
        // unless they apply a transform again.
        canvas.restoreToCount(translation);
        if (!baseMapDraw && drawnFlag) {
            TileEntry entry = currentFrame;
            if (entry != null && !entry.styles.isEmpty()) {
                // The matrix is recomputed before the sprite anchors are projected and passed
                // through hitTester.transformPoints.
                updateViewProjection();
                boolean wasFilter = paint.isFilterBitmap();
                boolean wasAA = paint.isAntiAlias();
                int oldAlpha = paint.getAlpha();
                paint.setXfermode(null);
                paint.setShader(null);
                paint.setAlpha(255);
                paint.setAntiAlias(false);
                paint.setFilterBitmap(true);
                List<GeoPoint> slots = entry.styles;
                int count = slots.size();
                // Two floats are needed per slot; five styles need ten. Null slots get 0,0 so
                // every index stays aligned with the slots list.
                int slot = count * 2;
                if (cachedPoints.length < slot) {
                    cachedPoints = new float[slot];
                }
                for (int s = 0; s < count; s++) {
                    GeoPoint point = slots.get(s);
                    int base = s * 2;
                    if (point == null) {
                        cachedPoints[base] = 0.0f;
                        cachedPoints[base + 1] = 0.0f;
                    } else {
                        cachedPoints[base] = projection.worldXToScreenX(point.worldX);
                        cachedPoints[base + 1] = projection.mercYToScreenY(point.worldY);
                    }
                }
                // All anchors are converted in one batch of count pairs, in place, before the draw
                // loop reads them.
                hitTester.transformPoints(cachedPoints, count);
                for (int index = 0; index < count; index++) {
                    GeoPoint point = slots.get(index);
                    // Slots are skipped when they have no bitmap, a recycled bitmap, or a
                    // non-positive source or draw size.
                    if (point != null && point.holder != null && point.holder.bitmap != null
                            && !point.holder.bitmap.isRecycled() && point.srcWidth > 0
                            && point.srcHeight > 0 && !(point.drawWidth <= 0.0f) && !(point.drawHeight <= 0.0f)) {
                        int base = index * 2;
                        // The draw rect starts at the anchor plus the slot offset. For example, an
                        // anchor of (100,200), an offset of (-8,-8) and a 16x16 size give a rect
                        // from (92,192) to (108,208).
                        float drawX = cachedPoints[base] + point.offsetX;
                        float drawY = cachedPoints[base + 1] + point.offsetY;
                        float drawRight = point.drawWidth + drawX;
                        float drawBottom = point.drawHeight + drawY;
                        float pad = dpToPx(4);
                        // Sprites lying completely outside the view plus a 4dp margin are not
                        // drawn.
                        if (drawRight < -pad || drawX > getWidth() + pad
                                || drawBottom < -pad || drawY > getHeight() + pad) {
                            continue;
                        }
                        // The source rect selects the slot's region of the shared bitmap, which is
                        // scaled into the draw rect with filtering on.
                        srcRect.set(point.srcLeft, point.srcTop,
                                point.srcWidth + point.srcLeft, point.srcHeight + point.srcTop);
                        clipRect2.set(drawX, drawY, drawRight, drawBottom);
                        canvas.drawBitmap(point.holder.bitmap, srcRect, clipRect2, paint);
                    }
                }
                paint.setFilterBitmap(wasFilter);
                paint.setAntiAlias(wasAA);
                paint.setAlpha(oldAlpha);
            }
        } else if (!baseMapDraw) {
            if (frame != null && frame.featureSet != null
                    && isIdleState() && !frame.featureSet.features.isEmpty()) {
                boolean wasFilter = paint.isFilterBitmap();
                int oldAlpha = paint.getAlpha();
                paint.setXfermode(null);
                paint.setShader(null);
                paint.setAlpha(255);
                paint.setFilterBitmap(true);
                int flattenedIcons;
                try {
                    flattenedIcons = 0;
                    for (PcPointIcon f : (List<PcPointIcon>) frame.featureSet.features) {
                        if (f == null || f.width <= 0 || f.height <= 0 || !isAreaType(f.mode)) {
                            continue;
                        }
                        mapPoint(projection.worldXToScreenX(f.mercatorX), projection.mercYToScreenY(f.mercatorY), screenPoint);
                        // The cull margin is the larger of 24dp and the icon's longer side times
                        // pointIconScale plus 8dp. For example, a 40x20 icon at scale 1.5 gives 60
                        // plus 8dp.
                        float halfSize = Math.max(dpToPx(24), Math.max(f.width, f.height)
                                * pointIconScale() + dpToPx(8));
                        if (screenPoint[0] < -halfSize || screenPoint[0] > getWidth() + halfSize
                                || screenPoint[1] < -halfSize || screenPoint[1] > getHeight() + halfSize) {
                            continue;
                        }
                        drawSprite(canvas, f, screenPoint[0], screenPoint[1]);
                        flattenedIcons++;
                    }
                } finally {
                    paint.setFilterBitmap(wasFilter);
                    paint.setAlpha(oldAlpha);
                }
                if (flattenedIcons > 0) {
                    debugReport += String.format(Locale.US,
                            " flattenedFallbackIcons=%d mapRotation=%.1f",
                            flattenedIcons, rotation);
                }
            }
            if (frame != null && frame.featureSet != null
                    && !frame.featureSet.records.isEmpty()) {
                int labelsDrawn = 0;
                // Visible records of area type are drawn only while isLayerVisible holds. Hidden
                // records are drawn only while isLabelsEnabled holds and isWithinRange accepts
                // them.
                if (isLayerVisible()) {
                    for (PointLabel rec : (List<PointLabel>) frame.featureSet.visibleRecords) {
                        if (rec == null || !isAreaType(rec.mode)) {
                            continue;
                        }
                        if (isLabelVisible(rec) && drawIfVisible(canvas, rec)) {
                            labelsDrawn++;
                        }
                    }
                }
                int depthDrawn = 0;
                if (isLabelsEnabled()) {
                    for (PointLabel rec : (List<PointLabel>) frame.featureSet.hiddenRecords) {
                        if (rec == null) {
                            continue;
                        }
                        if (withinDistanceLimit(rec) && drawIfVisible(canvas, rec)) {
                            depthDrawn++;
                        }
                    }
                }
                if (labelsDrawn > 0 || depthDrawn > 0) {
                    debugReport += String.format(Locale.US,
                            " flattenedFallbackLabels=%d depthFallback=%d rotation=%.1f",
                            labelsDrawn, depthDrawn, rotation);
                }
            }
        }
        // drawContent runs in screen space with the same frame, before vehicles are drawn in a
        // separate transformed scope.
        drawContent(canvas, frame);
        int v1SavedCount = canvas.save();
        // Vehicles are drawn under the map transform, and restoring to this save count returns
        // later stages to screen space.
        applyTransform(canvas);
        drawVehicles(canvas);
        canvas.restoreToCount(v1SavedCount);
        if (dirty2) {
            LatLng projectionCenter = this.center;
            // The crosshair is drawn only when projectNode reports that center has a screen
            // position. Its arms run from 3dp to 10dp off centre around a 2dp circle.
            if (projectNode(projectionCenter, screenPoint)) {
                float anchorX = screenPoint[0];
                float anchorY = screenPoint[1];
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(1));
                paint.setColor(nightMode ? -286067210 : Color.argb(210, 30, 48, 54));
                float arm = dpToPx(10);
                canvas.drawLine(anchorX - arm, anchorY, anchorX - dpToPx(3), anchorY, paint);
                canvas.drawLine(anchorX + dpToPx(3), anchorY, anchorX + arm, anchorY, paint);
                canvas.drawLine(anchorX, anchorY - arm, anchorX, anchorY - dpToPx(3), paint);
                canvas.drawLine(anchorX, anchorY + dpToPx(3), anchorX, anchorY + arm, paint);
                canvas.drawCircle(anchorX, anchorY, dpToPx(2), paint);
            }
        }
        // The circle is drawn only in mode 2 with a positive smoothed speed and a path that
        // buildCirclePath accepted. A raw speed lowers the alphas from 32 and 190 to 24 and 145.
        if (settings.isActive() && settings.mode == 2
                && !(settings.smoothedSpeed <= 0.0f) && buildCirclePath(resolveFocusNode(), settings.smoothedSpeed)) {
            int baseColor = nightMode ? Color.rgb(76, 172, 230) : Color.rgb(28, 137, 201);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(settings.hasRawSpeed ? 24 : 32, Color.red(baseColor),
                    Color.green(baseColor), Color.blue(baseColor)));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(2));
            paint.setColor(Color.argb(settings.hasRawSpeed ? 145 : 190, Color.red(baseColor),
                    Color.green(baseColor), Color.blue(baseColor)));
            canvas.drawPath(path, paint);
        }
        // Panels are drawn in a fixed order, so later panels paint over earlier ones where they
        // overlap.
        drawRose(canvas);
        drawInfoPanel(canvas);
        drawNavPanel(canvas);
        drawGpsPanel(canvas);
        drawPanel(canvas);
        // Target 2 rings gpsPanelBounds, target 3 rings arrowRect, and any other non-zero target
        // rings navPanelBounds. A new RectF grown by 4dp is drawn, so the source rect is left unchanged.
        if (highlightEnabled) {
            int target = highlightTarget;
            if (target != 0) {
                RectF cropRect;
                if (target == 2) {
                    cropRect = gpsPanelBounds;
                } else if (target == 3) {
                    cropRect = arrowRect;
                } else {
                    cropRect = navPanelBounds;
                }
                if (cropRect != null && !cropRect.isEmpty()) {
                    float cursorX = dpToPx(4);
                    float cursorY = dpToPx(9);
                    cropRect = new RectF(cropRect.left - cursorX, cropRect.top - cursorX,
                            cropRect.right + cursorX, cropRect.bottom + cursorX);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(2));
                    paint.setColor(Color.rgb(0, 132, 164));
                    canvas.drawRoundRect(cropRect, cursorY, cursorY, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.rgb(0, 132, 164));
                    // The marker dot has a 4dp radius and is placed 8dp in from the ring's
                    // top-right corner.
                    canvas.drawCircle(cropRect.right - dpToPx(8), cropRect.top + dpToPx(8), dpToPx(4), paint);
                }
            }
        }
        System.nanoTime();
        // The scale bar and info card come last, so they appear above everything else in the
        // frame.
        drawScaleBar(canvas);
        drawInfoCard(canvas);
        System.nanoTime();
    }

    /*
     * Turns touch input on a map view into viewport changes and map actions, and rebuilds the
     * projected route outline. onTouchEvent has two modes. When animating2 is set, touches grab and
     * move one of three handle rectangles. Otherwise one finger pans the Viewport (or rotates and
     * tilts it in one mode), two fingers rotate it, and a short tap selects a vessel or hands the
     * tapped location to the host activity. Gesture state sits in public fields that ACTION_DOWN sets
     * and later MOVE and UP events read, so each gesture must begin with an ACTION_DOWN. Each change
     * replaces projection with a new Viewport and calls updateMatrix before any hit test through
     * hitTester, then refreshMap2 and invalidate to redraw.
     */
    /** Map view with touch handling for panning, pinch rotation, tilt and handle dragging. */
    public MapListener labelTextPaintA;
    public MapListener labelTextPaintB;
    public float downX;
    public float downY;
    /**
     * Latches once pinch rotation passes the dead zone, so later small angle changes are applied
     * rather than ignored.
     */
    public boolean pinchRotating;
    public float pinchStartAngle;
    public int colorScheme;
    public float downRotation;
    public float startTilt;
    public boolean animating2;
    public float dragOffsetX;
    public float dragOffsetY;
    public final float[] dragDelta = new float[2];
    public RenderJob renderJob;
    public long fixTime;
    public NavigationJournal currentTrack;
    public int orientation;
    /**
     * Posted with the long-press timeout on ACTION_DOWN, and removed on lift, on a second pointer,
     * or when a drag starts.
     */

    @Override
    public final void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        // Keeps the current centre and resolution and only takes the new pixel size, so a resize
        // does not move the map; the matrix is rebuilt before caches are reset and a render is
        // tried.
        app.geo.MapView current = projection;
        projection = new app.geo.MapView(current.center, current.resolution, w, h);
        needsRedraw = true;
        updateViewProjection();
        resetCaches();
        clearTextCaches();
        tryRender();
        refreshMap();
        invalidate();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (animating2) {
            // Handle-dragging mode: the three handle rects take the touch instead of the map
            int act = event.getActionMasked();
            if (act == MotionEvent.ACTION_DOWN) {
                float tx = event.getX(), ty = event.getY();
                // The same 8 dp slop goes to containsPoint for each rect. Tests run arrowRect,
                // gpsPanelBounds, navPanelBounds in that order, so where rects overlap the earlier
                // one wins the touch.
                float slop = dpToPx(8);
                int zone;
                if (containsPoint(arrowRect, tx, ty, slop)) zone = 3;
                else if (containsPoint(gpsPanelBounds, tx, ty, slop)) zone = 2;
                else if (containsPoint(navPanelBounds, tx, ty, slop)) zone = 1;
                else zone = 0;
                // A touch outside every handle is still consumed, so in this mode the map never
                // pans.
                if (zone == 0) {
                    dragHandle = 0;
                    return true;
                }
                RectF targetRect = zone == 2 ? gpsPanelBounds
                        : (zone == 3 ? arrowRect : navPanelBounds);
                activeHandle = zone;
                dragHandle = zone;
                // Finger offset from the grabbed rect's centre; touching at 110,205 on a rect
                // centred at 100,200 gives 10,5.
                dragOffsetX = event.getX() - targetRect.centerX();
                dragOffsetY = event.getY() - targetRect.centerY();
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                commitMarker(zone, false);
                invalidate();
                return true;
            }
            // Moves with no grabbed handle are ignored but still consumed.
            if (act == MotionEvent.ACTION_MOVE && dragHandle != 0) {
                moveHandle(dragHandle, event.getX(), event.getY(), false);
                return true;
            }
            if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                // Both lift and cancel send one last moveHandle with true before the handle is
                // released.
                if (dragHandle != 0) moveHandle(dragHandle, event.getX(), event.getY(), true);
                dragHandle = 0;
                return true;
            }
            return true;
        }

        // In map mode the scale detector sees every event; its isInProgress state later blocks
        // single-finger panning.
        scaleDetector.onTouchEvent(event);
        int masked = event.getActionMasked();
        if (masked == MotionEvent.ACTION_DOWN) {
            removeCallbacks(flingTask);
            // The down position and the starting rotation and tilt are snapshot here; later moves
            // measure from them.
            lastTouchX = downX = event.getX(); lastTouchY = downY = event.getY();
            downRotation = rotation; startTilt = tilt;
            hasCenter = true; hasZoom = longPressed = angleChanged = false;
            panFactorX = zoomLevel = 0; clipped = false; pinchRotating = false;
            // chartState stays paused for the length of the gesture and is resumed on UP or
            // CANCEL.
            if (chartState != null) chartState.setPaused(true);
            postDelayed(flingTask, ViewConfiguration.getLongPressTimeout()); return true;
        }
        if (masked == MotionEvent.ACTION_UP || masked == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(flingTask);
            // Only a lift with no drag, pinch or long press counts as a tap.
            if (masked == MotionEvent.ACTION_UP && !hasZoom && !longPressed) {
                float tx = event.getX(), ty = event.getY();
                String msg = null;
                // The labelled block lets each branch stop further tap handling with break tap.
                tap: {
                    if (dirty && alarmLayer != null) {
                        // While a vessel is selected (itemLimit nonzero), a tap inside its card
                        // (infoBounds) is used up here; it switches the card's form only if it
                        // also falls on the chevron (closeBounds).
                        if (itemLimit != 0 && infoBounds.contains(tx, ty)) {
                            if (closeBounds.contains(tx, ty)) {
                                markersEnabled = !markersEnabled;
                            }
                            break tap;
                        }
                        NavigationJournal track = currentTrack;
                        if (track == null || track.mode == 0) {
                            // Pick the nearest recent vessel within the touch radius
                            float[] pt = pointBuf; updateViewProjection(); hitTester.setPointAt(tx, ty, pt, 0);
                            float gx = pointBuf[0], gy = pointBuf[1];
                            float radius = dpToPx(26);
                            float bestSq = radius * radius;
                            long now = System.currentTimeMillis();
                            VesselSnapshot nearest = null;
                            for (VesselSnapshot v : alarmLayer.snapshot) {
                                // Skips classB vessels and those that fail isRecent with the
                                // 900000L window. Because the test is <=, a later vessel at an
                                // equal distance replaces an earlier one.
                                if (v != null && !v.classB && v.isRecent(now, 900000L)) {
                                    float dx = projection.latLngToScreenX(v.position) - gx;
                                    float dy = projection.latLngToScreenY(v.position) - gy;
                                    float sq = dy * dy + dx * dx;
                                    if (sq <= bestSq) {
                                        nearest = v;
                                        bestSq = sq;
                                    }
                                }
                            }
                            if (nearest != null) {
                                itemLimit = nearest.mmsi; markersEnabled = false;
                                break tap;
                            }
                            // With no vessel hit, resetState runs and the tap falls through to the
                            // plain map tap below.
                            resetState();
                        }
                    }
                    // The tapped point becomes the centre field and dirty2 is set; the Viewport
                    // itself is not moved by a tap.
                    float[] ll = pointBuf; updateViewProjection(); hitTester.setPointAt(event.getX(), event.getY(), ll, 0);
                    LatLng tappedPoint = projection.screenToLatLng(pointBuf[0], pointBuf[1]);
                    center = tappedPoint;
                    dirty2 = true;
                    updateCenter();
                    // A pending route start or place pick takes the tapped location
                    MapListener tapListener = labelTextPaintB;
                    if (tapListener != null) {
                        MainActivity activity = tapListener.activity;
                        // A pending route start takes precedence over a place pick. Both clear
                        // their pending state first, so the next tap is handled normally.
                        LatLng start = activity.activeTask;
                        if (start != null) {
                            String t = activity.currentTitle;
                            activity.activeTask = null; activity.currentTitle = null;
                            activity.closeMenus();
                            activity.saveRouteThen(
                                    "Начать новый маршрут?",
                                    new RouteCreationTask(activity,
                                            tappedPoint, start, t, 0));
                            break tap;
                        }
                        if (activity.awaitingPlacePick) {
                            activity.awaitingPlacePick = false;
                            activity.closeMenus();
                            activity.showDirectionsMenu(tappedPoint,
                                    "Выбранное место",
                                    new ActionRunnable4(activity, 9));
                            break tap;
                        }
                    }
                    // A null message means nothing to report. An empty string refreshes the map
                    // through the activity without showing a toast.
                    NavigationJournal track = currentTrack;
                    if (track != null) {
                        msg = track.describeAction(tappedPoint, getMapType());
                    }
                    if (msg != null) {
                        MapListener messageListener = labelTextPaintA;
                        if (messageListener != null) {
                            MainActivity activity = messageListener.activity;
                            activity.refreshMapView();
                            if (msg.length() > 0) {
                                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                invalidate();
            }
            // Runs for every lift or cancel, tap or not: gesture flags are cleared, rendering
            // resumes, the map is refreshed and settings are pushed to the host.
            hasCenter = false; angleChanged = false; clipped = false;
            if (chartState != null) chartState.setPaused(false);
            refreshMap();
            notifyCameraState(); refreshMap(); invalidate(); return true;
        }
        if (masked == MotionEvent.ACTION_POINTER_DOWN) {
            removeCallbacks(flingTask);
            // Records the finger angle and the rotation at the start of the pinch; hasZoom is set
            // so the later lift is never a tap.
            if (event.getPointerCount() >= 2) { clipped = true; pinchRotating = false; pinchStartAngle = getRotationAngle(event); pinchStartRotation = rotation; hasZoom = true; dirty2 = false; }
            return true;
        }
        if (masked == MotionEvent.ACTION_POINTER_UP) {
            removeCallbacks(flingTask); clipped = false;
            // Follows the pointer that stays down: if index 0 lifts, use index 1, otherwise index
            // 0. Rebasing lastTouch stops the next pan step from jumping by the distance between
            // the two fingers.
            int remaining = (event.getActionIndex() == 0) ? 1 : 0;
            if (remaining >= 0 && remaining < event.getPointerCount()) { lastTouchX = event.getX(remaining); lastTouchY = event.getY(remaining); }
            return true;
        }
        if (masked == MotionEvent.ACTION_MOVE) {
            if (clipped && event.getPointerCount() >= 2) {
                removeCallbacks(flingTask); dirty2 = angleChanged = false;
                float liftedAngle = getRotationAngle(event);
                // While the magnitude of cd stays under 1.5, rotation is left alone. Past that,
                // pinchRotating latches and rotation becomes pinchStartRotation plus cd; for
                // example, a start of 350 with cd 20 gives 370 before normalizeDegrees.
                float cd = HeadingState.angleDifference(pinchStartAngle, liftedAngle);
                // Require a minimum threshold to break the dead-zone flicker
                if (!pinchRotating && Math.abs(cd) < 1.5f) return true;
                if (!pinchRotating) { pinchRotating = true; updateCenter(); needsRedraw = true; }
                rotation = HeadingState.normalizeDegrees(pinchStartRotation + cd);
                pulsing = true;
                SystemClock.elapsedRealtimeNanos();
                updateFollowFlag();
                updateViewProjection(); refreshMap(); invalidate(); return true;
            }
            if (!scaleDetector.isInProgress() && hasCenter) {
                float tx = event.getX(), ty = event.getY();
                // The lineWidth from hitTester is the move threshold, measured from the down point
                // and not from the previous move.
                float touchSlop = hitTester.lineWidth();
                boolean moved = Math.abs(tx - downX) > touchSlop || Math.abs(ty - downY) > touchSlop;
                if (hasZoom || moved) {
                    if (!hasZoom) {
                        hasZoom = true;
                        dirty2 = false;
                        removeCallbacks(flingTask);
                    }
                    // On a 1000 by 800 view, a drag of 250 right and 400 up gives fracH 0.25 and
                    // fracV -0.5, so rotation becomes downRotation plus 45 and tilt becomes
                    // startTilt plus 44.5 before clampAngle. Both are measured from the down
                    // point, so repeated moves do not add up.
                    if (cursorIndex == 1 && orientation == 1) {
                        // Horizontal drag rotates, vertical drag tilts
                        updateCenter();
                        float panH = Math.max(1f, getWidth()), panV = Math.max(1f, getHeight());
                        float fracH = (tx - downX) / panH, fracV = (ty - downY) / panV;
                        float slopCheck = hitTester.lineWidth();
                        if (Math.abs(tx - downX) > slopCheck || Math.abs(ty - downY) > slopCheck) hasZoom = true;
                        rotation = HeadingState.normalizeDegrees(fracH * 180f + downRotation);
                        pulsing = true;
                        SystemClock.elapsedRealtimeNanos();
                        tilt = ViewProjection.clampAngle(startTilt - fracV * 89f);
                        needsRedraw = true; updateFollowFlag(); updateViewProjection(); refreshMap(); invalidate(); return true;
                    }
                    updateCenter();
                    // The drag is unprojected through the view's inverse transform so the map follows the finger
                    float prevTX = lastTouchX, prevTY = lastTouchY;
                    float[] delta = dragDelta;
                    updateViewProjection();
                    hitTester.setPointAt(prevTX, prevTY, dragPoints, 0);
                    hitTester.setPointAt(tx, ty, dragPoints, 2);
                    delta[0] = dragPoints[2] - dragPoints[0];
                    delta[1] = dragPoints[3] - dragPoints[1];
                    app.geo.MapView oldViewport = projection;
                    app.geo.MapView newViewport = projection;
                    // The difference between the two mapped points, times resolution, moves the
                    // Mercator centre: x is subtracted and y added. With resolution 2, a shift of
                    // 10 lowers mercatorX by 20.
                    double shiftX = dragDelta[0];
                    // A shift that fails Viewport.isValid leaves the Viewport unchanged for this
                    // event.
                    if (app.geo.MapView.isFinite(shiftX)) {
                        double shiftY = dragDelta[1];
                        if (app.geo.MapView.isFinite(shiftY)) {
                            double resolution = newViewport.resolution;
                            double mercatorX = newViewport.originX - shiftX * resolution;
                            double lat = GeoUtils.mercatorYToLat(shiftY * resolution + newViewport.originY);
                            // wrapX brings the new x back into range before it is converted to
                            // longitude.
                            double lng = GeoUtils.xToLng(app.geo.MapView.wrapWorldX(mercatorX));
                            LatLng moved2 = new LatLng(lat, lng);
                            newViewport = new app.geo.MapView(moved2, newViewport.resolution,
                                    newViewport.width, newViewport.height);
                        }
                    }
                    // Remember the unit direction of the pan in Mercator space
                    if (oldViewport != null) {
                        // With px 3 and py 4, len is 5, so panFactorX is 0.6 and zoomLevel 0.8. A
                        // step of 1e-8 or less leaves both values and angleChanged as they were.
                        double px = GeoUtils.lngToMercatorX(newViewport.center.lng) - GeoUtils.lngToMercatorX(oldViewport.center.lng);
                        double py = GeoUtils.latToMercatorY(newViewport.center.lat) - GeoUtils.latToMercatorY(oldViewport.center.lat);
                        double len = Math.hypot(px, py);
                        if (!(len <= 1e-8)) {
                            panFactorX = px / len;
                            zoomLevel = py / len;
                            angleChanged = true;
                        }
                    } else {
                        angleChanged = false;
                    }
                    projection = newViewport;
                    needsRedraw = true;
                    center = projection.center;
                    // lastTouch advances on every move, so each step applies only the distance
                    // since the previous event.
                    lastTouchX = tx; lastTouchY = ty;
                    refreshMap(); invalidate();
                }
            }
            return true;
        }
        return true;
    }

    /** Rebuilds the route path from {@code start} onward, skipping points so at most about 5000 are drawn. */
    public final void buildPath(List list, int step, int start) {
        // Clears the path for reuse. A null or empty list, or a start out of range, leaves the
        // path empty.
        path.rewind();
        segmentOpen = false;
        if (list != null && !list.isEmpty() && start >= 0 && start < list.size()) {
            int remaining = list.size() - start;
            // With 12000 remaining points and step 1, (12000 + 4999) / 5000 gives 3, so every
            // third point from start is used; a larger step wins when it exceeds this.
            int stride = Math.max(Math.max(1, step), (remaining + 4999) / 5000);
            int last = list.size() - 1;
            boolean hasPrevious = false;
            while (true) {
                LatLng point = (LatLng) list.get(start);
                float[] current = this.projectedPoint;
                // segmentStart holds the last point that projected, so a segment is added only
                // between two consecutive samples that both project.
                if (!projectNode(point, current)) {
                    // An unprojectable point breaks the line
                    segmentOpen = false;
                    hasPrevious = false;
                } else {
                    float[] previous = this.segmentStart;
                    if (!hasPrevious) {
                        previous[0] = current[0];
                        previous[1] = current[1];
                        hasPrevious = true;
                    } else {
                        addSegment(previous[0], previous[1], current[0], current[1]);
                        previous[0] = current[0];
                        previous[1] = current[1];
                    }
                }
                // start is clamped to last, so the final point is always visited before the
                // return, even when the stride overshoots.
                if (start == last) {
                    return;
                }
                start = Math.min(last, start + stride);
            }
        }
    }

    /*
     * Draws a heading marker at a focus position on the map, either as a flat symbol or as a small
     * shaded 3D vessel mesh rendered into a cached bitmap. drawRose projects the focus node to screen
     * coordinates, picks a marker diameter from markerCount and the view size, and returns early when
     * the point lies far outside the view. Colour settings choose a mesh variant, and whenever the 3D
     * path cannot be used, MarkerSymbols.drawMarker draws the flat marker instead. The mesh is
     * rasterised into the loader's shared bitmap only when the variant, rounded angles or size change,
     * so repeated frames reuse the same texture.
     */
    public int cachedColumns;
    public Decryptor lastWindData;
    public float[] workBuffer;
    public float[] tempBuffer;
    public float[] auxBuffer;
    public float[] spareBuffer;
    public float[] transformBuffer;
    public float[] cachedCoords;

    /**
     * Returns without drawing when settings is inactive; otherwise projection and settings are
     * dereferenced without null checks, so both must be set first.
     */
    public final void drawRose(Canvas canvas) {
        if (this.settings.isActive()) {
            LatLng node = resolveFocusNode();
            float xx = projection.latLngToScreenX(node);
            float yy = projection.latLngToScreenY(node);
            // The projection yields raw screen coordinates, and mapPoint adjusts them into
            // screenPoint; culling and drawing below use only the mapped values.
            mapPoint(xx, yy, screenPoint);
            xx = screenPoint[0];
            yy = screenPoint[1];

            float diameter;
            // Mode 4 sizes the marker in map units: baseRadius divided by projection.resolution
            // (floored at 0.02), capped at 46% of the shorter view side and floored at 8 dp.
            // Example: baseRadius 20, resolution 0.5 and a 1000x600 view give 40 against a cap of
            // 276, so the diameter is 40.
            if (markerCount == 4) {
                float uiShortEdge = (float) (baseRadius / Math.max(0.02d, projection.resolution));
                diameter = Math.min(getWidth(), getHeight()) * 0.46f;
                diameter = Math.max(dpToPx(8), Math.min(diameter, uiShortEdge));
            } else {
                // Other modes size from screen density and view dimensions; density is floored at
                // 0.75, the short edge at 1 px, and the square-root factor is clamped to
                // 0.72..1.45.
                float density = Math.max(0.75f, getResources().getDisplayMetrics().density);
                float shortEdgeInDp = Math.max(1f, Math.min(getWidth(), getHeight()));
                float baseUnit = density * 23.2727f * Math.max(0.72f, Math.min(1.45f, (float) Math.sqrt(
                        Math.max(0.01f, Math.max(shortEdgeInDp, Math.max(getWidth(), getHeight())) / density / 829.0909f
                                * (shortEdgeInDp / density / 392.7273f)))));

                int mode = markerCount;
                int symbolCount = MarkerSymbols.MARKER_SYMBOL_COUNT;
                // Values outside 1..4 act as mode 1 with scale 1; modes 2 and 3 enlarge the marker
                // by 1.5 and 2, so a base unit of 30 gives a diameter of 45 in mode 2.
                if (mode < 1 || mode > 4) {
                    mode = 1;
                }

                float scale;
                if (mode == 2) {
                    scale = 1.5f;
                } else if (mode == 3) {
                    scale = 2f;
                } else {
                    scale = 1f;
                }

                diameter = baseUnit * scale;
            }

            // Night mode swaps in darkColorSet and maxLabelY; otherwise columnCount and lastHeight
            // serve as the marker colour index and the fallback colour.
            int color = nightMode ? darkColorSet : columnCount;
            int fallbackMarkerColor = nightMode ? maxLabelY : lastHeight;
            float trueNorthDeg = bearing;

            // Skip markers well outside the visible area.
            float offscreenPadding = diameter * 1.5f;
            // With a diameter of 40 the padding is 60, so x must lie within -60..width+60 and y
            // within -60..height+60 for anything to be drawn.
            if (xx < -offscreenPadding || xx > getWidth() + offscreenPadding) {
                return;
            }

            if (yy < -offscreenPadding || yy > getHeight() + offscreenPadding) {
                return;
            }

            // The clamped colour index picks the mesh variant: 3 maps to 1, 4 and 6 map to 2, and
            // 5 maps to 0; any other index gives -1, which forces the flat marker.
            int normalizedColor = MarkerSymbols.clampSymbolIndex(color);
            int palIndex;
            switch (normalizedColor) {
                case 3:
                    palIndex = 1;
                    break;
                case 4:
                    palIndex = 2;
                    break;
                case 5:
                    palIndex = 0;
                    break;
                case 6:
                    palIndex = 2;
                    break;
                default:
                    palIndex = -1;
                    break;
            }

            // The mesh is used only when cursorIndex is 1, the colour maps to a variant and a
            // loader exists; the flat marker's heading is bearing plus rotation, normalised by
            // HeadingState.
            if (cursorIndex != 1 || palIndex < 0 || gestureHandler == null) {
                MarkerSymbols.drawMarker(canvas, color, xx, yy, HeadingState.normalizeDegrees(trueNorthDeg + rotation),
                        diameter, markerCount == 4 ? (float) (centerLat / baseRadius) : 0.4375f,
                        fallbackMarkerColor, paint, path);
                return;
            }

            Model3dLoader loader = gestureHandler;
            float safeRotation = rotation;
            float safeTilt = tilt;

            VesselModel[] variants = loader.textures;
            // An absent or empty variant array also falls back; a non-empty one must hold the
            // chosen index (up to 2), since no bound check follows.
            if (variants == null || variants.length == 0) {
                MarkerSymbols.drawMarker(canvas, color, xx, yy, HeadingState.normalizeDegrees(trueNorthDeg + rotation),
                        diameter, markerCount == 4 ? (float) (centerLat / baseRadius) : 0.4375f,
                        fallbackMarkerColor, paint, path);
                return;
            }

            int variant = palIndex == 1 ? 1 : (palIndex == 2 ? 2 : 0);
            VesselModel model = variants[variant];
            // Java's % keeps the sign, so negative azimuths are shifted up by 360 before rounding:
            // rotation 10 and bearing -50 give -40, which becomes bucket 320. Tilt is clamped to
            // 0..89 before rounding, so the pitch never reaches 90.
            float azimuth = (safeRotation + trueNorthDeg) % 360.0f;
            int yawBucket = Math.round((azimuth < 0f ? azimuth + 360f : azimuth) / 1.0f);
            int pitchBucket = Math.round(Math.max(0f, Math.min(89f, safeTilt)) / 1.0f);
            // The target size never drops below 24 px; together with the variant and the two
            // buckets, it forms the key compared against cachedWidth, cachedLeft, cachedTop and
            // cachedHeight.
            int targetSize = Math.max(24, Math.round(diameter));
            // Re-render the cached texture only when variant, angles or size changed.
            if (loader.textureBitmap == null || loader.textureBitmap.isRecycled() || loader.cachedWidth != variant
                    || loader.cachedLeft != yawBucket || loader.cachedTop != pitchBucket
                    || loader.cachedHeight != targetSize) {
                // A yaw bucket of 360 wraps back to 0 degrees here.
                float yawDeg = yawBucket * 1.0f % 360.0f;
                float pitchDeg = pitchBucket * 1.0f;
                // The texture side is 2.25 times the target plus 8, and at least 64: a target of
                // 30 gives round(67.5) = 68, plus 8 = 76.
                int texSize = Math.max(64, Math.round(2.25f * targetSize) + 8);
                // The bitmap is reallocated only when it is missing, recycled or the wrong size,
                // and the old one is recycled first; otherwise it is cleared to transparent so
                // triangles from the previous pose do not remain.
                if (loader.textureBitmap == null || loader.textureBitmap.isRecycled() || loader.textureBitmap.getWidth() != texSize
                        || loader.textureBitmap.getHeight() != texSize) {
                    if (loader.textureBitmap != null && !loader.textureBitmap.isRecycled()) {
                        loader.textureBitmap.recycle();
                    }
                    loader.textureBitmap = Bitmap.createBitmap(texSize, texSize, Bitmap.Config.ARGB_8888);
                } else {
                    loader.textureBitmap.eraseColor(Color.TRANSPARENT);
                }

                // model.yOffset is a per-model yaw offset in degrees, added before the conversion
                // to radians.
                float yawRad = (float) Math.toRadians((yawDeg < 0f ? yawDeg + 360f : yawDeg) + model.yOffset);
                float cosYaw = (float) Math.cos(yawRad);
                float sinYaw = (float) Math.sin(yawRad);
                float pitchRad = (float) Math.toRadians(pitchDeg);
                float cosPitch = (float) Math.cos(pitchRad);
                float sinPitch = (float) Math.sin(pitchRad);
                // After model.scale is applied, 63 model units span targetSize pixels, with the
                // origin placed at the texture's centre.
                float scale = targetSize / 63.0f;
                float pivot = texSize * 0.5f;
                // Rotate each vertex by yaw, then tilt it by pitch.
                for (int i = 0; i < model.vertexCount; ++i) {
                    // positions holds x,y,z triples; transformedX and transformedY are texture
                    // pixels, while transformedZ keeps the unscaled depth that is used only for
                    // sorting.
                    int base = i * 3;
                    float px = model.positions[base] * model.scale;
                    float py = model.positions[base + 1] * model.scale;
                    float pz = model.positions[base + 2] * model.scale;
                    float px1 = cosYaw * px - sinYaw * py;
                    float py1 = cosYaw * py + px * sinYaw;
                    model.transformedX[i] = px1 * scale + pivot;
                    model.transformedY[i] = (py1 * cosPitch - pz * sinPitch) * scale + pivot;
                    model.transformedZ[i] = pz * cosPitch + py1 * sinPitch;
                }

                // Each triangle's depth key is the mean z of its three vertices; triangleOrder is
                // reset to identity before sorting, so no ordering carries over from an earlier
                // render.
                for (int tri = 0; tri < model.triangleCount; ++tri) {
                    int base = tri * 3;
                    int a = model.indices[base];
                    int b = model.indices[base + 1];
                    int c = model.indices[base + 2];
                    model.triangleDepth[tri] = (model.transformedZ[a] + model.transformedZ[b] + model.transformedZ[c]) / 3.0f;
                    model.triangleOrder[tri] = tri;
                }

                // Painter's algorithm: draw triangles in depth order.
                Model3dLoader.sortIndicesByKey(model.triangleOrder, model.triangleDepth, 0, model.triangleCount - 1);
                Canvas textureCanvas = new Canvas(loader.textureBitmap);
                for (int order = 0; order < model.triangleCount; ++order) {
                    int tri = model.triangleOrder[order];
                    int base = tri * 3;
                    int a = model.indices[base];
                    int b = model.indices[base + 1];
                    int c = model.indices[base + 2];
                    float ax = model.transformedX[a];
                    float ay = model.transformedY[a];
                    float bx = model.transformedX[b];
                    float by = model.transformedY[b];
                    float cx = model.transformedX[c];
                    float cy = model.transformedY[c];
                    // The cross product equals twice the triangle's screen area; faces below 0.02
                    // (edge-on or collapsed) are skipped.
                    if (Math.abs((cy - ay) * (bx - ax) - (cx - ax) * (by - ay)) < 0.02f) {
                        continue;
                    }

                    // The loader's single path and paint are reused for every triangle, and the
                    // path is outlined through a, b and c and then closed.
                    Path path = loader.meshPath;
                    TextUtils2.setLine(path, ax, ay, bx, by);
                    path.lineTo(cx, cy);
                    path.close();
                    Paint fill = loader.fillPaint;
                    // uvs holds three floats per triangle, read at tri*3, and is rotated by yaw
                    // and pitch the same way as a vertex before lighting.
                    float u1 = model.uvs[base];
                    float v1 = model.uvs[base + 1];
                    float u2 = model.uvs[base + 2];
                    float x1 = cosYaw * u1 - sinYaw * v1;
                    float y1 = v1 * cosYaw + u1 * sinYaw;
                    // Brightness from the rotated face normal against a fixed light direction.
                    float lux = (u2 * cosPitch + y1 * sinPitch) * 0.92f
                            + ((y1 * cosPitch - u2 * sinPitch) * -0.31f + x1 * -0.24f);
                    // Taking the absolute value of lux lights front and back faces equally; the
                    // result maps into 0.48 and up and is clamped to 0.42..1, so no face goes
                    // fully dark.
                    float shade = Math.max(0.42f, Math.min(1.0f, Math.abs(lux) * 0.52f + 0.48f));

                    int base1;
                    // uvIndices holds one packed colour per triangle; each channel is scaled by
                    // shade (red 200 with shade 0.6 gives 120), and Color.rgb drops the alpha.
                    base1 = model.uvIndices[tri];

                    int rr = Math.min(255, Math.round(Color.red(base1) * shade));
                    int gg = Math.min(255, Math.round(Color.green(base1) * shade));
                    int bb = Math.min(255, Math.round(Color.blue(base1) * shade));
                    fill.setColor(Color.rgb(rr, gg, bb));
                    textureCanvas.drawPath(path, fill);
                }

                // The key is recorded only after drawing finishes, so the next call with the same
                // variant, angles and size goes straight to drawing the texture.
                loader.cachedWidth = variant;
                loader.cachedLeft = yawBucket;
                loader.cachedTop = pitchBucket;
                loader.cachedHeight = targetSize;
            }

            // Falls back to the flat marker when no usable texture bitmap is present.
            if (loader.textureBitmap == null || loader.textureBitmap.isRecycled()) {
                MarkerSymbols.drawMarker(canvas, color, xx, yy, HeadingState.normalizeDegrees(trueNorthDeg + rotation),
                        diameter, markerCount == 4 ? (float) (centerLat / baseRadius) : 0.4375f,
                        fallbackMarkerColor, paint, path);
            } else {
                // The tint is the fallback colour with alpha forced opaque; the MULTIPLY filter is
                // rebuilt only when it differs from the value kept in loader.faceCount, which
                // avoids an allocation on every frame.
                int tintColor = Color.rgb(Color.red(fallbackMarkerColor), Color.green(fallbackMarkerColor),
                        Color.blue(fallbackMarkerColor));
                if (loader.faceCount != tintColor) {
                    loader.faceCount = tintColor;
                    loader.texturePaint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY));
                }

                // The texture is drawn centred on the mapped point, offset by half its width and
                // height.
                canvas.drawBitmap(loader.textureBitmap, xx - loader.textureBitmap.getWidth() * 0.5f,
                        yy - loader.textureBitmap.getHeight() * 0.5f, loader.texturePaint);
            }
        }
    }

    /*
     * Builds what the map view draws. It sorts the map features into grid cells, packs icon and label
     * images into shared texture pages, and draws single sprites and text labels straight onto a
     * canvas. It can also build a projected circle outline and works out cache keys for frame
     * requests. bucketItems gives each cell its own lists. buildLabelAtlas turns one cell's icons and
     * labels into pages plus placements. drawLabel and drawIfVisible draw text directly, using the
     * same size, alignment and colour rules as the atlas path. Many final fields are scratch objects
     * that each call overwrites, so their contents hold only until the next call.
     */
    public PathSet layer;
    public boolean clipEnabled;
    public boolean redrawPending;
    public final RectF scratchBounds = new RectF();
    public final RectF dirtyRegion = new RectF();
    public float[] lineScratch;
    public FrameState pendingFrame;
    public double originX;
    public double originY;

    /**
     * Sorts every feature into the grid cells listed in keys and returns one PathSet per key,
     * built from the cells, borders, paths and labels lists in that order. keys must not be empty,
     * because the cell size comes from the first key. Shapes and borders go into every cell their
     * padded bounds overlap. Icons and labels go only into the one cell that holds their anchor. A
     * feature that falls only in cells outside keys is dropped.
     */
    public final HashMap<GridCell, PathSet> bucketItems(ArrayList<GridCell> keys, FeatureSet features, app.geo.MapView viewport) {
        // Every requested key gets empty lists first, so a cell with no features still shows up in
        // the result.
        HashMap<GridCell, CellLists> buckets = new HashMap<>();
        for (GridCell key : keys) {
            buckets.put(key, new CellLists());
        }

        int tileSize = keys.get(0).size;
        final RectF shapeRect = new RectF();
        final RectF pathRect = new RectF();
        final int[] tmpBounds = new int[4];
        // One lookup key serves for every probe. Its x, y and size are overwritten before each
        // get.
        final CellKey lookup = new CellKey(1);
        float symbolScale = getSymbolScale();

        for (GlyphShape shape : (List<GlyphShape>) features.slots) {
            if (shape == null) {
                continue;
            }

            // shapeRect is shared by all shapes. Clearing it and resetting hasBounds stops the
            // previous shape's bounds from merging into this one.
            shapeRect.setEmpty();
            boolean hasBounds = false;

            // A shape's bounds are the union of its non-empty fill paths. Passing true to
            // computeBounds asks for exact bounds, not control-point bounds.
            for (Path fillPath : (List<Path>) shape.fillPaths) {
                if (fillPath == null) {
                    continue;
                }

                fillPath.computeBounds(pathRect, true);
                if (pathRect.isEmpty()) {
                    continue;
                }

                if (!hasBounds) {
                    shapeRect.set(pathRect);
                    hasBounds = true;
                } else {
                    shapeRect.union(pathRect);
                }
            }

            if (shape.strokePath != null) {
                shape.strokePath.computeBounds(pathRect, true);
                if (!pathRect.isEmpty()) {
                    if (!hasBounds) {
                        shapeRect.set(pathRect);
                        hasBounds = true;
                    } else {
                        shapeRect.union(pathRect);
                    }
                }
            }

            // Contour spans are used only when no fill or stroke path gave any bounds. Each span
            // adds the point (start, end) as x and y.
            if (!hasBounds) {
                for (List<Span> ring : (List<List<Span>>) shape.contours) {
                    if (ring == null) {
                        continue;
                    }
                    for (Span span : ring) {
                        if (span == null) {
                            continue;
                        }
                        if (!hasBounds) {
                            shapeRect.set(span.start, span.end, span.start, span.end);
                            hasBounds = true;
                        } else {
                            shapeRect.union(span.start, span.end);
                        }
                    }
                }
            }

            // Scale the bounds about the shape's pivot when its symbols are drawn scaled.
            if (hasBounds && shape.smooth && shape.hasPath && Math.abs(symbolScale - 1.0f) >= 1e-4f) {
                // Each edge is scaled about the pivot (tileX, tileY). For example, with tileX 100,
                // left 90 and scale 2.5, the new left is 100 + (-10) * 2.5 = 75. Min and max keep
                // the rectangle ordered even if the scale is negative.
                float scaledLeft = shape.tileX + (shapeRect.left - shape.tileX) * symbolScale;
                float scaledRight = shape.tileX + (shapeRect.right - shape.tileX) * symbolScale;
                float scaledTop = shape.tileY + (shapeRect.top - shape.tileY) * symbolScale;
                float scaledBottom = shape.tileY + (shapeRect.bottom - shape.tileY) * symbolScale;
                shapeRect.set(
                        Math.min(scaledLeft, scaledRight),
                        Math.min(scaledTop, scaledBottom),
                        Math.max(scaledLeft, scaledRight),
                        Math.max(scaledTop, scaledBottom)
                );
            }

            // A shape that got no bounds at all is never bucketed.
            if (hasBounds) {
                float scale = shape.smooth ? Math.abs(symbolScale) : 1.0f;
                // The padding covers the grid line width, scaled for smooth shapes, with a floor
                // of 3. For example, gridWidth 4 on a smooth shape at scale 2.5 gives max(3, 4 *
                // 2.5 + 2) = 12 px on every side.
                float pad = Math.max(3.0f, shape.gridWidth * scale + 2.0f);
                shapeRect.inset(-pad, -pad);
                // getTileRange fills tmpBounds. The loops read [0] and [1] as the x range and [2]
                // and [3] as the y range, stepping by tileSize. A false return skips the shape.
                if (tileGridFromProjection(viewport, tileSize, shapeRect, tmpBounds)) {
                    for (long y = tmpBounds[2]; y <= tmpBounds[3]; y += tileSize) {
                        for (long x = tmpBounds[0]; x <= tmpBounds[1]; x += tileSize) {
                            lookup.x = (int) x;
                            lookup.y = (int) y;
                            // The probe size is at least 16, so with a tile size below 16 the
                            // probe carries size 16, not the tile size.
                            lookup.size = Math.max(16, tileSize);
                            CellLists lists = buckets.get(lookup);
                            if (lists != null) {
                                lists.cells.add(shape);
                            }
                        }
                    }
                }
            }
        }

        for (MapObject object : (List<MapObject>) features.definitions) {
            if (object == null) {
                continue;
            }

            // Borders get at least 2 px of padding. With padding 0 the pad is max(2, 1) = 2, and
            // with padding 5 it is 6.
            float pad = Math.max(2.0f, object.padding + 1.0f);
            // Taking min and max gives an ordered rectangle even when left > right or top >
            // bottom.
            shapeRect.set(
                    Math.min(object.left, object.right) - pad,
                    Math.min(object.top, object.bottom) - pad,
                    Math.max(object.left, object.right) + pad,
                    Math.max(object.top, object.bottom) + pad
            );
            if (tileGridFromProjection(viewport, tileSize, shapeRect, tmpBounds)) {
                for (long y = tmpBounds[2]; y <= tmpBounds[3]; y += tileSize) {
                    for (long x = tmpBounds[0]; x <= tmpBounds[1]; x += tileSize) {
                        lookup.x = (int) x;
                        lookup.y = (int) y;
                        lookup.size = Math.max(16, tileSize);
                        CellLists lists = buckets.get(lookup);
                        if (lists != null) {
                            lists.borders.add(object);
                        }
                    }
                }
            }
        }

        for (PcPointIcon icon : (List<PcPointIcon>) features.features) {
            // Icons with zero or negative width or height are dropped before bucketing.
            if (icon == null || icon.width <= 0 || icon.height <= 0) {
                continue;
            }

            // floorToStep snaps the anchor to the origin of its cell, so each icon lands in
            // exactly one cell.
            int tileX = floorToMultiple(icon.mercatorX, tileSize);
            int tileY = floorToMultiple(icon.mercatorY, tileSize);
            lookup.x = tileX;
            lookup.y = tileY;
            lookup.size = Math.max(16, tileSize);
            CellLists lists = buckets.get(lookup);
            if (lists != null) {
                lists.paths.add(icon);
            }
        }

        for (PointLabel label : (List<PointLabel>) features.records) {
            // Labels with empty text never reach any cell.
            if (label == null || label.text.length() == 0) {
                continue;
            }

            int tileX = floorToMultiple(label.mercatorX, tileSize);
            int tileY = floorToMultiple(label.mercatorY, tileSize);
            lookup.x = tileX;
            lookup.y = tileY;
            lookup.size = Math.max(16, tileSize);
            CellLists lists = buckets.get(lookup);
            if (lists != null) {
                lists.labels.add(label);
            }
        }

        // Each cell's lists are wrapped into a PathSet. The lists are passed in as they are, not
        // copied.
        HashMap<GridCell, PathSet> tiles = new HashMap<>();
        for (Map.Entry<GridCell, CellLists> entry : buckets.entrySet()) {
            CellLists lists = entry.getValue();
            tiles.put(entry.getKey(), new PathSet(
                    lists.cells,
                    lists.borders,
                    lists.paths,
                    lists.labels
            ));
        }
        return tiles;
    }

    /**
     * The destination rectangle puts the sprite's anchor at the screen point. For example, with
     * anchorX 8, width 16, scale 2 and screenX 100, it runs from left 84 to right 116.
     */
    public final void drawSprite(Canvas canvas, PcPointIcon sprite, float screenX, float screenY) {
        String key = sprite.hashText;
        Bitmap bitmap = loadBitmap(sprite, key);
        float scale = pointIconScale();
        float left = screenX - sprite.anchorX * scale;
        float top = screenY - sprite.anchorY * scale;
        float right = screenX + (sprite.width - sprite.anchorX) * scale;
        float bottom = screenY + (sprite.height - sprite.anchorY) * scale;
        clipRect.set(left, top, right, bottom);
        canvas.drawBitmap(bitmap, null, clipRect, paint);
        // Only a bitmap loaded with an empty key is recycled here, right after drawing. Keyed
        // bitmaps are left alone.
        if (key.length() == 0) {
            bitmap.recycle();
        }
    }

    /**
     * Returns an empty string for a null handle or an empty base. Otherwise it joins base,
     * generation, allowPartial and getDebugState, so a change in any of them gives a different
     * key.
     */
    public final String cacheKey(FrameRequest tileHandle, boolean allowPartial) {
        if (tileHandle == null || tileHandle.signature.length() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder(tileHandle.signature);
        builder.append("|gen=").append(tileHandle.generation);
        builder.append("|target=").append(Boolean.toString(allowPartial));
        builder.append("|vis=").append(getDebugState());
        return builder.toString();
    }

    /**
     * Turns one cell's icons and text labels into texture pages and sorted placements. It returns
     * null when the layer is null, nothing qualifies, or nothing is placed. Entries with the same
     * atlas key share one slot, and each slot is drawn once even if many placements use it. The
     * placement order counter runs across icons first, then labels.
     */
    public final PageSet buildLabelAtlas(PathSet layer) {
        if (layer == null || (layer.areas.isEmpty() && layer.markers.isEmpty())) {
            return null;
        }

        final LinkedHashMap<String, MapTile> atlasSlots = new LinkedHashMap<>();
        ArrayList<LabelPlacement> placements = new ArrayList<>(layer.areas.size() + layer.markers.size());
        // Icons and labels share one running order.
        int order = 0;

        // Icons are added only when isIdleState is true, and only for visible modes with a
        // positive size.
        if (isIdleState()) {
            float scale = pointIconScale();
            for (PcPointIcon sprite : (List<PcPointIcon>) layer.areas) {
                if (sprite == null || sprite.width <= 0 || sprite.height <= 0 || !isAreaType(sprite.mode)) {
                    continue;
                }

                String hashText = sprite.hashText;
                Bitmap bitmap = loadBitmap(sprite, hashText);
                // A named icon is keyed by its hash text, so repeats share a slot. An anonymous
                // one gets a key built from the running order.
                String key = hashText.length() == 0 ? Helpers.appendInt(order, "icon-anonymous-") : "icon-" + hashText;
                MapTile slot = atlasSlots.get(key);
                if (slot == null) {
                    boolean anonymous = hashText.length() == 0;
                    atlasSlots.put(key, new MapTile(bitmap, anonymous));
                } else if (hashText.length() == 0 && bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                // Kind 0 marks an icon. The offset puts the scaled anchor at the map point:
                // anchorX 8 at scale 2 gives a local x of -16.
                placements.add(new LabelPlacement(
                        0,
                        sprite.mercatorX,
                        sprite.mercatorY,
                        key,
                        -sprite.anchorX * scale,
                        -sprite.anchorY * scale,
                        sprite.width * scale,
                        sprite.height * scale,
                        sprite.mode,
                        sprite.word36,
                        sprite.flagsWord,
                        sprite.hidden,
                        sprite.rowSpan,
                        sprite.colSpan,
                        sprite.zOrder,
                        sprite.stride,
                        sprite.rank,
                        order
                ));
                order++;
            }
        }

        final boolean labelsEnabled = isLayerVisible() || isLabelsEnabled();
        Paint labelPaint = textPaint;
        if (labelsEnabled) {
            for (PointLabel label : (List<PointLabel>) layer.markers) {
                if (label == null || label.text.length() == 0 || !isAreaType(label.mode) || !isLabelVisible(label)) {
                    continue;
                }

                String labelText = formatLabel(label);
                // Uses the fill colour if its alpha byte (>>> 24) is non-zero, otherwise the
                // outline colour, otherwise 0. For example, fill 0x00FF0000 has alpha 0, so the
                // outline colour is used. A label with no visible colour is skipped.
                int fillColor = (label.fillColor >>> 24) != 0 ? label.fillColor : (label.outlineColor >>> 24) != 0 ? label.outlineColor : 0;
                if (labelText.length() == 0 || (fillColor >>> 24) == 0) {
                    continue;
                }

                // Labels with depthPath scale by twice getLineWidth; others scale by
                // getDensityScale. The floor is 2 px. For example, pixelSize 12 at density scale 3
                // gives 36.
                float textSize = Math.max(2.0f, label.pixelSize * (label.depthPath ? getLineWidth() * 2.0f : pointIconScale()));

                int textColor = nightMode ? -854538 : fillColor;
                int shadowColor = nightMode ? -436207616 : -419430401;
                float haloWidth = getResources().getDisplayMetrics().density;
                // The halo stroke is 0.4 × density with a floor of 1. Density 3 gives 1.2, and
                // padding is then max(2, ceil(2.2)) = 3.
                float haloStroke = Math.max(1.0f, haloWidth * 0.4f);
                int padding = Math.max(2, (int) Math.ceil(haloStroke + 1.0f));
                labelPaint.setStyle(Paint.Style.FILL);
                labelPaint.setTextSize(textSize);
                labelPaint.setFakeBoldText(label.bold);
                labelPaint.setColor(textColor);
                Paint.FontMetrics metrics = labelPaint.getFontMetrics();
                float textWidth = labelPaint.measureText(labelText);
                float baseX = 0.0f;
                // Aligns 2, 5, 8 and 11 centre the text (width 80 gives -40). Aligns 3, 6, 9 and
                // 12 right-align it (-80). All other aligns start at the anchor.
                switch (label.align) {
                    case 2:
                    case 5:
                    case 8:
                    case 11:
                        baseX = labelPaint.measureText(labelText) / -2.0f;
                        break;
                    case 3:
                    case 6:
                    case 9:
                    case 12:
                        baseX = -labelPaint.measureText(labelText);
                        break;
                    default:
                        break;
                }
                float baseY = anchorOffsetY(label.align);
                // The key holds every value that changes the drawn pixels, so labels that look the
                // same share one slot and labels that differ never collide.
                StringBuilder styleKey = new StringBuilder("text-");
                styleKey.append(Float.toHexString(textSize)).append("|");
                styleKey.append(label.bold ? 'b' : 'n').append("|");
                styleKey.append(Integer.toHexString(textColor)).append("|");
                styleKey.append(Integer.toHexString(shadowColor)).append("|");
                styleKey.append(Float.toHexString(haloStroke)).append("|");
                styleKey.append(padding).append("|");
                styleKey.append(labelText);
                String key = styleKey.toString();
                MapTile slot = atlasSlots.get(key);
                if (slot == null) {
                    // The slot covers the text plus padding on each side. Width 57.3 with padding
                    // 3 gives 58 + 6 = 64. An ascent of -30 and descent of 8 give a height of 38 +
                    // 6 = 44 and a baseline of 3 + 30 = 33.
                    int width = Math.max(1, (int) Math.ceil(textWidth) + padding * 2);
                    int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent) + padding * 2);
                    float baseline = padding - metrics.ascent;
                    slot = new MapTile(labelText, width, height, baseline, textSize, label.bold, textColor, shadowColor, haloStroke, padding);
                    atlasSlots.put(key, slot);
                }

                float pivotX = label.offsetX;
                float pivotY = label.offsetY;
                // Subtracting padding and adding the (negative) ascent moves from the text
                // baseline to the slot's top-left. The glyphs then land where drawLabel would draw
                // them.
                float baseline = metrics.ascent;
                float localX = pivotX + baseX - padding;
                float localY = pivotY + baseY + baseline - padding;
                float width = slot.getWidth();
                float height = slot.getHeight();
                placements.add(new LabelPlacement(
                        1,
                        label.mercatorX,
                        label.mercatorY,
                        key,
                        localX,
                        localY,
                        width,
                        height,
                        label.mode,
                        label.word,
                        label.extraFlags,
                        label.enabled,
                        label.lowRange,
                        label.highRange,
                        label.scaleIndex,
                        label.styleIndex,
                        label.anchorIndex,
                        order
                ));
                order++;
            }
        }
        // Puts the shared paint back to FILL and not bold, even after the last label changed it.
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setFakeBoldText(false);

        // When nothing was collected, the slots still go through recycleBitmaps before the method
        // returns null.
        if (placements.isEmpty() || atlasSlots.isEmpty()) {
            recycleOwnedBitmaps(atlasSlots.values());
            return null;
        }

        ArrayList<MapTile> remaining = new ArrayList<>(atlasSlots.values());
        Collections.sort(remaining, new RecordComparator(12));
        ArrayList<BitmapHolder> pages = new ArrayList<>();
        try {
            while (!remaining.isEmpty()) {
                MapTile first = remaining.get(0);
                // An entry that fits in 256 px with a 1-px border on each side goes through shelf
                // packing. Otherwise it gets its own bitmap.
                if (first.getWidth() + 2 <= 256 && first.getHeight() + 2 <= 256) {
                    // Shelf-pack every entry that fits into one shared page.
                    int capacity = atlasSize(remaining);
                    ArrayList<MapTile> pageLabels = new ArrayList<>();
                    int pageWidth = 1;
                    int pageHeight = 1;
                    int cursorX = 1;
                    int cursorY = 1;
                    int rowHeight = 0;

                    // Entries are laid out left to right with 1-px gaps and wrap to a new row when
                    // the next entry would pass capacity. With capacity 256 and 100-px entries,
                    // they sit at x 1 and 102. The third wraps to x 1, and y grows by rowHeight +
                    // 1.
                    for (MapTile label : remaining) {
                        if (label.getWidth() + 2 > capacity) {
                            continue;
                        }

                        if (label.getWidth() + cursorX + 1 > capacity) {
                            cursorX = 1;
                            cursorY += rowHeight + 1;
                            rowHeight = 0;
                        }

                        // An entry too tall for the rest of the 256-px page is skipped here. It
                        // stays in remaining for a later page.
                        if (label.getHeight() + cursorY + 1 > 256) {
                            continue;
                        }

                        label.loadedWidth = cursorX;
                        label.loadedHeight = cursorY;
                        pageLabels.add(label);
                        cursorX += label.getWidth() + 1;
                        rowHeight = Math.max(rowHeight, label.getHeight());
                        pageWidth = Math.max(pageWidth, cursorX);
                        pageHeight = Math.max(pageHeight, cursorY + rowHeight + 1);
                    }

                    if (pageLabels.isEmpty()) {
                        continue;
                    }

                    // Each page is at least 32 px on a side before clampCacheSize is applied.
                    int bitmapWidth = atlasSizeFor(Math.max(32, pageWidth));
                    int bitmapHeight = atlasSizeFor(Math.max(32, pageHeight));

                    Bitmap pageBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                    Canvas pageCanvas = new Canvas(pageBitmap);
                    // Clearing to transparent keeps the 1-px gutters between entries empty.
                    pageCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    Paint drawPaint = new Paint();
                    drawPaint.setAntiAlias(false);
                    drawPaint.setFilterBitmap(false);
                    drawPaint.setDither(false);

                    BitmapHolder page = new BitmapHolder(pageBitmap);
                    pages.add(page);

                    for (MapTile label : pageLabels) {
                        drawAtlasEntry(pageCanvas, label, label.loadedWidth, label.loadedHeight, drawPaint);
                        // The entry's page position is copied into usageCount and priority, the
                        // fields later readers use as its origin.
                        label.usageCount = label.loadedWidth;
                        label.priority = label.loadedHeight;
                        label.holder = page;
                    }

                    // Placed entries leave remaining. The others are packed on the next pass of
                    // the outer loop.
                    remaining.removeAll(pageLabels);
                    continue;
                }

                // An entry too large for a shared page gets a bitmap of its own.
                remaining.remove(0);
                // The own bitmap gets a 1-px transparent border, so a 300×40 entry gives a 302×42
                // bitmap with the entry drawn at (1, 1).
                Bitmap oversize = Bitmap.createBitmap(first.getWidth() + 2, first.getHeight() + 2, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(oversize);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                drawAtlasEntry(canvas, first, 1, 1, null);
                BitmapHolder page = new BitmapHolder(oversize);
                pages.add(page);
                first.holder = page;
                first.usageCount = 1;
                first.priority = 1;
            }

            ArrayList<LabelPlacement> labels = new ArrayList<>(placements.size());
            // Only placements whose slot was given a page survive. Each one is rebuilt to carry
            // its slot.
            for (LabelPlacement placement : placements) {
                MapTile slot = atlasSlots.get(placement.atlasKey);
                if (slot == null || slot.holder == null) {
                    continue;
                }
                labels.add(placement.withTile(slot));
            }

            Collections.sort(labels, PlacementOrder.COMPARATOR);
            if (labels.isEmpty()) {
                releaseSharedBitmaps(pages);
                return null;
            }

            return PageSet.create(pages, labels);
        } catch (RuntimeException e) {
            releaseSharedBitmaps(pages);
            throw e;
        } catch (OutOfMemoryError e) {
            releaseSharedBitmaps(pages);
            throw e;
        } finally {
            // This runs on success and on failure alike, after the slots are drawn into pages or
            // abandoned.
            recycleOwnedBitmaps(atlasSlots.values());
        }
    }

    /**
     * Draws one label directly at a screen point. It uses the same text, size, alignment and
     * colour choice as buildLabelAtlas, so direct and atlas drawing match. Nothing is drawn for a
     * null label, empty text, or a label with no visible colour.
     */
    public final void drawLabel(Canvas canvas, PointLabel label, float screenX, float screenY) {
        if (label == null) {
            return;
        }

        String text = formatLabel(label);
        if (text.length() == 0) {
            return;
        }

        textPaint.setStyle(Paint.Style.FILL);
        // The size rule matches the atlas path: twice getLineWidth for depthPath labels, otherwise
        // getDensityScale, with a floor of 2 px.
        float sizeScale = label.depthPath ? getLineWidth() * 2.0f : pointIconScale();
        float textSize = Math.max(2.0f, label.pixelSize * sizeScale);
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(label.bold);

        float x = screenX + label.offsetX;
        float y = screenY + label.offsetY;

        float align = 0.0f;
        switch (label.align) {
            case 2:
            case 5:
            case 8:
            case 11:
                align = textPaint.measureText(text) / -2.0f;
                break;
            case 3:
            case 6:
            case 9:
            case 12:
                align = -textPaint.measureText(text);
                break;
            default:
                break;
        }

        float paddingX = align;
        float paddingY = anchorOffsetY(label.align);
        float drawX = x + paddingX;
        float drawY = y + paddingY;

        // The colour falls back from fill to outline to 0, judged by the alpha byte. The
        // night-mode fill replaces this colour but does not decide whether the label is drawn.
        int color = (label.fillColor >>> 24) != 0 ? label.fillColor : (label.outlineColor >>> 24) != 0 ? label.outlineColor : 0;
        if ((color >>> 24) != 0) {
            int textColor = nightMode ? -854538 : color;
            // Halo first, then the fill on top of it.
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(Math.max(1.0f, getResources().getDisplayMetrics().density * 0.4f));
            textPaint.setStrokeJoin(Paint.Join.ROUND);
            textPaint.setColor(nightMode ? -436207616 : -419430401);
            canvas.drawText(text, drawX, drawY, textPaint);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(textColor);
            canvas.drawText(text, drawX, drawY, textPaint);
        }

        // The style and bold flag are reset for the next user of the shared paint.
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setFakeBoldText(false);
    }

    /**
     * Returns 1 when render options exist and showRoads is off. Otherwise it takes the options'
     * symbolScale, or 2.5 when there are no options, and passes it through clampZoom with 2.5 as
     * the second argument.
     */
    public final float getSymbolScale() {
        if (renderOptions != null && !renderOptions.showRoads) {
            return 1.0f;
        }
        float value = renderOptions != null ? renderOptions.symbolScale : 2.5f;
        return clampZoom(value, 2.5f);
    }

    /**
     * Does nothing for a null or empty list. Otherwise it holds lock while removing, so the change
     * cannot interleave with other code that synchronizes on the same object.
     */
    public final void removeInFlight(List<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return;
        }

        synchronized (lock) {
            pendingKeys.removeAll(keys);
        }
    }

    /**
     * Traces a circle of the given radius in metres around candidate into routePath. It returns
     * false, leaving the path empty, for a null centre, a radius that is not finite or not
     * positive, or any vertex that hitTester cannot project.
     */
    public final boolean buildCirclePath(LatLng candidate, float radiusMeters) {
        path.rewind();
        if (candidate == null || !Float.isFinite(radiusMeters) || radiusMeters <= 0.0f) {
            return false;
        }

        float centerX = projection.latLngToScreenX(candidate);
        float centerY = projection.latLngToScreenY(candidate);
        // Metres become pixels through the viewport resolution, with a floor of 0.02. For example,
        // 500 m at resolution 10 gives 50 px.
        float radiusPx = (float) (radiusMeters / Math.max(0.02, projection.resolution));
        int segments = Math.max(24, 48);

        // The loop includes i == segments, so 49 vertices are made for 48 segments. The last
        // vertex repeats the first at angle 2π.
        for (int i = 0; i <= segments; i++) {
            double angle = i * 6.283185307179586 / segments;
            float pointX = centerX + (float) Math.cos(angle) * radiusPx;
            float pointY = centerY + (float) Math.sin(angle) * radiusPx;
            // One vertex that fails to project throws away the whole ring, not just that point.
            if (!hitTester.projectPoint(pointX, pointY, this.edgeBuffer)) {
                path.rewind();
                return false;
            }
            if (i == 0) {
                path.moveTo(edgeBuffer[0], edgeBuffer[1]);
            } else {
                path.lineTo(edgeBuffer[0], edgeBuffer[1]);
            }
        }

        path.close();
        return true;
    }

    /**
     * Projects the label's world anchor to the screen and draws it only if it lies within the view
     * plus a margin. It returns whether drawLabel was called.
     */
    public final boolean drawIfVisible(Canvas canvas, PointLabel label) {
        mapPoint(projection.worldXToScreenX(label.mercatorX), projection.mercYToScreenY(label.mercatorY), screenPoint);
        // The 180 dp margin keeps labels whose anchor is just off screen, since their text can
        // still reach into the view.
        float margin = dpToPx(180);
        float sx = screenPoint[0];
        float sy = screenPoint[1];
        if (sx < -margin || sx > getWidth() + margin || sy < -margin || sy > getHeight() + margin) {
            return false;
        }

        drawLabel(canvas, label, sx, sy);
        return true;
    }

    /*
     * Draws map glyphs onto a Canvas and manages the caches behind them. Fill and stroke drawing share
     * one Paint and a few scratch Paths, so each draw sets style, shader and color before it paints.
     * Fills either tile a cached bitmap shader or use a solid color, and strokes are clipped segment
     * by segment against a padded rectangle. Icon and grid bitmaps live in two string-keyed
     * BitmapCache instances, and tile payloads live in a bank of at most two entries keyed by path. A
     * diagnostic pass runs drawFeatures once per mode, times each run and writes a one-line summary
     * into debugReport.
     */
    /**
     * Zeroed at the start of drawDebugStats along with the other lineBatch, entryCache and
     * lineOnly counters below, then read back into debugReport at the end of that call.
     */
    public int lineBatchDrawCalls;
    public int lineBatchStyleFlushes;
    public int headerHeight;
    public int lineBatchLimitFlushes;
    public int lineBatchViewportCulls;
    public long entryCacheBuildNanos;
    public long entryCacheSortNanos;
    public int entryCacheHits;
    public int entryCacheMisses;
    public int entryCacheSortSkips;
    public long lineOnlyBuildNanos;
    public long lineOnlySortNanos;
    public int lineOnlyCacheHits;
    public int lineOnlyCacheMisses;
    public boolean touchDown;
    public int touchSlop;
    public double zoomScale;
    public boolean scrolling;
    public boolean manualPan;
    public int rightInset;
    public int footerHeight;
    public int sidebarWidth;
    public TrackState trackState;
    public boolean panelVisible;
    public final RectF workRect = new RectF();
    /**
     * Scratch path that drawFill rewinds and rebuilds when a glyph has no prepared fill paths; its
     * contents are only valid during that call.
     */
    public final Path fillPath = new Path();
    public final RectF menuBounds = new RectF();
    public String[] valueTexts;
    public String[] unitTexts;
    public float[] linePoints;
    public TouchSample downSample;
    public long downTime;
    public TouchSample lastSample;
    /**
     * Bitmaps for grid-filled glyphs, keyed by GlyphShape.key.
     */
    public BitmapCache bitmapCache2;
    public boolean matrixDirty;
    public final Object drawLock2 = new Object();

    // Keeps at most two payload banks; older ones are released in insertion order.
    public final void cachePayload(String path, HashMap tiles, HashMap tileInfo, HashSet pending, long tileBytes, long infoBytes) {
        // A null path becomes the empty string, so null and empty both take the discard branch
        // below.
        String key = path == null ? "" : path;
        // With no key the payload cannot be stored, so its tile maps are cleared right away and
        // nothing enters the bank.
        if (key.length() == 0) {
            disposeEntries(tiles); releaseEntries(tileInfo);
            return;
        }
        // Removing before putting drops the old slot, so a path stored again moves to the end of
        // the iteration order and is the last to be evicted.
        TileIndex old = (TileIndex) layerCaches.remove(key);
        // The replaced TileIndex is emptied so nothing can still reach its tiles after the new
        // bank takes its place.
        if (old != null) {
            disposeEntries(old.tiles);
            releaseEntries(old.tileInfo);
            old.pending.clear();
        }
        layerCaches.put(key, new TileIndex(tiles, tileInfo, pending, tileBytes, infoBytes));
        // Example: the bank holds A and B and C is added; the size becomes three, A comes first
        // from the iterator and is evicted, leaving B and C.
        while (layerCaches.size() > 2) {
            Map.Entry it = (Map.Entry) layerCaches.entrySet().iterator().next();
            layerCaches.remove(it.getKey());
            TileIndex evicted = (TileIndex) it.getValue();
            // The logged byte count is the sum of the tile and info byte sizes the evicted bank
            // was stored with, or zero if its value was null.
            long bytes = evicted == null ? 0L : evicted.sizeLimit + evicted.timeLimit;
            if (evicted != null) {
                disposeEntries(evicted.tiles);
                releaseEntries(evicted.tileInfo);
                evicted.pending.clear();
            }
            Log.i("MfdClean", "pc-world-node-payload-bank state=evict retained=" + layerCaches.size() + " bytes=" + bytes);
        }
    }

    // Bit 1: animating, bit 2: within the active hover window, bit 4: settled, bit 8: within the last render range.
    public final int tileFlags(long t) {
        // Bit 1 comes only from shouldAnimate; the other bits are ORed on in order.
        int mask = shouldAnimate(t) ? 1 : 0;
        SpeedState active = settings;
        // Bit 2 needs settings to be non-null and active; the 15_000_000_000L bound is passed
        // straight to GeoUtils.isWithinTimeDelta.
        if (active != null && active.isActive() && app.track.GeoUtils.isWithinTimeDelta(t, settings.lastTime,
                System.currentTimeMillis(), settings.sampleCount, 15_000_000_000L)) mask |= 2;
        if (isSettled(t)) mask |= 4;
        SpeedState last = settings;
        // When the last-range test passes, bit 8 is added and the result returned at once.
        // Example: animating and settled but outside both windows gives 1 | 4 = 5.
        if (last != null && last.useLast && app.track.GeoUtils.isWithinTimeDelta(t, last.startTime, 0L, 0L, 5_000_000_000L))
            return mask | 8;
        return mask;
    }

    public final void drawFill(Canvas c, GlyphShape i) {
        // Nothing is drawn for a null glyph, a glyph without fill, or one with no fill contours,
        // even if it has prepared fill paths.
        if (i == null || !i.hasFill() || i.fillContours.isEmpty()) return;
        Paint p = paint;
        p.setStyle(Paint.Style.FILL);
        // Grid glyphs are painted with a repeating bitmap shader built from gridValues, so the
        // pattern tiles across the whole fill area.
        if (i.hasGrid()) {
            p.setXfermode(null);
            final BitmapCache rs = bitmapCache2;
            String rk = i.key;
            Bitmap tx = rs.get(rk);
            // A cached bitmap that was recycled elsewhere can no longer be drawn, so it is removed
            // and rebuilt from the glyph's pixel grid under the same key.
            if (tx == null || tx.isRecycled()) {
                if (tx != null) rs.remove(rk);
                tx = Bitmap.createBitmap(i.gridValues, i.gridWidth, i.gridHeight, Bitmap.Config.ARGB_8888);
                rs.put(rk, tx);
            }
            Shader sh = new BitmapShader(tx, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            p.setShader(sh);
            // Alpha is forced to full, so the shader bitmap's own alpha alone sets transparency.
            p.setAlpha(255);
        } else {
            p.setXfermode(null);
            p.setShader(null);
            long now = System.currentTimeMillis();
            // Only non-smooth glyphs with pathMode 2 can be recolored, and only while resolveTheme
            // returns 1 for the current time.
            boolean categoryTwoFill = !i.smooth && i.pathMode == 2;
            int fillArgb = i.colorArgb;
            if (categoryTwoFill && renderOptions != null && renderOptions.resolveTheme(now) == 1) {
                // Replace the fill with a blue-gray tone that gets lighter as the source luminance drops.
                float luma = ((fillArgb >>> 8) & 0xFF) * 0.7152f
                        + ((fillArgb >>> 16) & 0xFF) * 0.2126f
                        + (fillArgb & 0xFF) * 0.0722f;
                // Example: a white fill has luma 255, so dark is 0 and the color becomes r=6,
                // g=22, b=38; a black fill gives dark 1 and r=24, g=64, b=112. The source alpha
                // byte is kept.
                float dark = 1f - Math.max(0f, Math.min(1f, luma / 255f));
                int r = 6 + Math.round(dark * 18f);
                int g = 22 + Math.round(dark * 42f);
                int b = 38 + Math.round(dark * 74f);
                fillArgb = (fillArgb & 0xFF000000) | (r << 16) | (g << 8) | b;
            }
            p.setColor(fillArgb);
            // The alpha is set from the color's top byte again, so the paint's alpha matches
            // fillArgb exactly.
            p.setAlpha((fillArgb >>> 24) & 0xff);
        }
        try {
            List<Path> prepared = i.fillPaths;
            // Prepared paths are drawn as they are, with null entries skipped; fillContours is
            // only used when the prepared list is empty.
            if (!prepared.isEmpty()) {
                for (Path preparedPath : prepared) {
                    if (preparedPath != null) c.drawPath(preparedPath, p);
                }
            } else {
                Path out = fillPath;
                out.rewind();
                // Even-odd filling lets inner contours cut holes in outer ones.
                out.setFillType(Path.FillType.EVEN_ODD);
                // The path is drawn only when buildPath reports success.
                if (buildPath(out, i.fillContours))
                    c.drawPath(out, p);
            }
        } finally {
            p.setShader(null);
            p.setXfermode(null);
        }
    }

    public final void resetCaches() {
        // Entering and leaving these empty blocks makes the reset wait until any thread holding
        // drawLock2 or bitmapLock has released it.
        synchronized (drawLock2) {
        }
        synchronized (bitmapLock) {
        }
        synchronized (lock) {
            // Bumping generation before the state is cleared gives work tagged with the old value
            // a way to tell that it no longer matches.
            generation++;
            cancelPendingItems();
            dirtyNodes.clear();
            pendingKeys.clear();
            readyKeys.clear();
            failedKeys.clear();
            cachedLayout = null;
        }
    }

    public final void drawDebugStats(Canvas c, app.geo.MapView pp, List pts, List labels, FrameRequest quality, boolean ignoreCameraEpoch) {
        final List activeTaskItems = Collections.EMPTY_LIST;
        // Points count only when renderOptions is null or showLabels is on, and the list is
        // non-empty; symbols follow the same rule with showSymbols.
        boolean hasPoints = (renderOptions == null || renderOptions.showLabels) && pts != null && !pts.isEmpty();
        boolean hasAtlas = (renderOptions == null || renderOptions.showSymbols) && labels != null && !labels.isEmpty();
        boolean hasTasky = isIdleState() && activeTaskItems != null && !activeTaskItems.isEmpty();
        boolean hasTaskLines = (isLayerVisible() || isLabelsEnabled()) && activeTaskItems != null && !activeTaskItems.isEmpty();
        // With activeTaskItems bound to the empty list, the two task flags are false, so the pass
        // goes ahead only when points or labels qualify.
        if (!hasTasky && !hasPoints && !hasAtlas && !hasTaskLines) return;

        labelPositions.clear();
        lineBatchDrawCalls = 0;
        lineBatchStyleFlushes = 0;
        lineBatchLimitFlushes = 0;
        lineBatchViewportCulls = 0;
        entryCacheBuildNanos = 0L;
        entryCacheSortNanos = 0L;
        entryCacheHits = 0;
        entryCacheMisses = 0;
        entryCacheSortSkips = 0;
        lineOnlyBuildNanos = 0L;
        lineOnlySortNanos = 0L;
        lineOnlyCacheHits = 0;
        lineOnlyCacheMisses = 0;
        // Size comes from the viewport if one is given, else from the view, and is forced to at
        // least 1 when it is not positive.
        float dprPointW = pp == null ? getWidth() : pp.width;
        float dprPointH = pp == null ? getHeight() : pp.height;
        if (dprPointW <= 0f) dprPointW = Math.max(1f, getWidth());
        if (dprPointH <= 0f) dprPointH = Math.max(1f, getHeight());
        float pcMapMinX = -512f;
        float pcMapMinY = -512f;
        float pcMapMaxX = dprPointW + 512f;
        float pcMapMaxY = dprPointH + 512f;
        // The cull rectangle is the viewport grown by 512 on every side; a 1080x1920 viewport
        // gives (-512, -512, 1592, 2432).
        RectF pointCull = new RectF(pcMapMinX, pcMapMinY, pcMapMaxX, pcMapMaxY);
        long t = System.nanoTime();
        // Modes run in the fixed order 1, 2, 3, then 8, each timed with System.nanoTime around its
        // drawFeatures call.
        SymbolStats m1 = drawLayer(c, pp, pointCull, pts, labels, 1, quality, ignoreCameraEpoch);
        long d1 = System.nanoTime() - t;
        t = System.nanoTime();
        SymbolStats m2 = drawLayer(c, pp, pointCull, pts, labels, 2, quality, ignoreCameraEpoch);
        long d2 = System.nanoTime() - t;
        t = System.nanoTime();
        SymbolStats m3 = drawLayer(c, pp, pointCull, pts, labels, 3, quality, ignoreCameraEpoch);
        long d3 = System.nanoTime() - t;
        t = System.nanoTime();
        // Mode 8 is drawn only when ignoreCameraEpoch is set; otherwise a fresh SymbolStats stands
        // in so the sums below can still read its fields.
        SymbolStats m8 = ignoreCameraEpoch ? drawLayer(c, pp, pointCull, pts, labels, 8, quality, ignoreCameraEpoch) : new SymbolStats();
        long d8 = System.nanoTime() - t;
        t = System.nanoTime();
        long dOther = System.nanoTime() - t;
        // Each total adds the four per-mode results; the per-mode values are also written out on
        // their own.
        int item40Mode1 = m1.totalCount, item40Mode2 = m2.totalCount, item40Mode3 = m3.totalCount, item40Mode8 = m8.totalCount;
        int item40 = item40Mode1 + item40Mode2 + item40Mode3 + item40Mode8;
        int lineMode1 = m1.waypointCount, lineMode2 = m2.waypointCount, lineMode3 = m3.waypointCount, lineMode8 = m8.waypointCount;
        int lineItems = lineMode1 + lineMode2 + lineMode3 + lineMode8;
        int iconMode1 = m1.routeCount, iconMode2 = m2.routeCount, iconMode3 = m3.routeCount, iconMode8 = m8.routeCount;
        int labelMode1 = m1.trackCount, labelMode2 = m2.trackCount, labelMode3 = m3.trackCount, labelMode8 = m8.trackCount;
        int pointItems = iconMode1 + iconMode2 + iconMode3 + iconMode8 + labelMode1 + labelMode2 + labelMode3 + labelMode8;
        int areaConfirmed = m1.enabledCount + m2.enabledCount + m3.enabledCount + m8.enabledCount;
        int areaMissing = m1.disabledCount + m2.disabledCount + m3.disabledCount + m8.disabledCount;
        int rawBoundaryAreas = m1.qualifiedCount + m2.qualifiedCount + m3.qualifiedCount + m8.qualifiedCount;
        int rawRectAreas = m1.rejectedCount + m2.rejectedCount + m3.rejectedCount + m8.rejectedCount;
        int longStripAreas = m1.strokedCount + m2.strokedCount + m3.strokedCount + m8.strokedCount;
        int dstOutDrawnAreas = 0 + 0 + 0 + 0;
        int opaqueFillAreas = m1.opaqueCount + m2.opaqueCount + m3.opaqueCount + m8.opaqueCount;
        int transparentFillAreas = m1.transparentCount + m2.transparentCount + m3.transparentCount + m8.transparentCount;
        int lightSectorAreas = m1.smoothCount + m2.smoothCount + m3.smoothCount + m8.smoothCount;
        String dstOutTarget = ignoreCameraEpoch
                ? "pc-49E800-mode8-offscreen-item40-target"
                : "pc-49E800-mode8-unbound-item40-skip-until-real-destination";
        // Locale.US keeps digits and decimal points the same whatever the device locale is.
        // Durations are integer milliseconds, so 2_500_000 ns shows as 2.
        debugReport = String.format(Locale.US,
                "pcRender2DTargets=2242AD0-active-item88-3 "
                        + "timingMs=m1:%d m2:%d sector:0 m3:%d m8:%d other:%d "
                        + "lineBatch=drawCalls:%d styleFlush:%d limitFlush:%d viewportCull:%d prepared:0 preparedSegments:0 styleGrouped:%s "
                        + "entryCache=hit:%d miss:%d build:%d sort:%d sortSkip:%d "
                        + "lineOnlyCache=hit:%d miss:%d build:%d sort:%d "
                        + "item40Modes1_2_3_8=%d mode1=%d mode2=%d sectorPass=0 mode3=%d mode8=%d lineModes1_2_3=%d lineMode1=%d lineMode2=%d lineMode3=%d lineMode8=%d "
                        + "pointModes1_2_3_8=%d pointIconMode1=%d pointIconMode2=%d pointIconMode3=%d pointIconMode8=%d "
                        + "pointLabelMode1=%d pointLabelMode2=%d pointLabelMode3=%d pointLabelMode8=%d pointOtherModes=%d "
                        + "area49AA30Confirmed=%d area49AA30Missing=%d rawBoundaryAreas=%d rawRectAreas=%d longStripAreas=%d destinationOutAreasDrawn=%d opaqueFillAreas=%d transparentFillAreas=%d lightSectorAreas=%d "
                        + "CHART_RESULT_PATCH_dstOutSkippedBeforeItem40=-1 "
                        + "unmappedModesNotDrawn=-1 unmappedLineModesNotDrawn=-1 unmappedPointModesNotDrawn=-1 "
                        + "drawOrder=pc-47CCE0-mode-tree-order drawEntryOrder=49AA30-before-source "
                        + "areaDraw=4A0B60-per-entry line=B2F3C0 point=B26430 "
                        + "dstOutTarget=%s",
                d1 / 1000000L, d2 / 1000000L, d3 / 1000000L, d8 / 1000000L, dOther / 1000000L,
                lineBatchDrawCalls, lineBatchStyleFlushes, lineBatchLimitFlushes, lineBatchViewportCulls, Boolean.toString(true),
                entryCacheHits, entryCacheMisses, entryCacheBuildNanos / 1000000L, entryCacheSortNanos / 1000000L, entryCacheSortSkips,
                lineOnlyCacheHits, lineOnlyCacheMisses, lineOnlyBuildNanos / 1000000L, lineOnlySortNanos / 1000000L,
                item40, item40Mode1, item40Mode2, item40Mode3, item40Mode8,
                lineItems, lineMode1, lineMode2, lineMode3, lineMode8,
                pointItems, iconMode1, iconMode2, iconMode3, iconMode8,
                labelMode1, labelMode2, labelMode3, labelMode8, 0,
                areaConfirmed, areaMissing, rawBoundaryAreas, rawRectAreas, longStripAreas, dstOutDrawnAreas,
                opaqueFillAreas, transparentFillAreas, lightSectorAreas,
                dstOutTarget);
        // The scale suffixes are appended only when the scale differs from 1, so the report stays
        // shorter in the default case.
        if (pointIconScale() != 1f) {
            debugReport += String.format(Locale.US, " pointIconDrawScale=x%.2f", pointIconScale());
        }
        if (pointIconScale() != 1f) {
            debugReport += String.format(Locale.US, " pointLabelTextScale=x%.2f", pointIconScale());
        }
        if (getLineWidth() != 1f) {
            debugReport += String.format(Locale.US, " depthLabelTextScale=x%.2f", getLineWidth());
        }
    }

    public final Bitmap loadBitmap(PcPointIcon image, String key) {
        // Without a key the bitmap cannot be cached, so each call makes a new bitmap from the
        // icon's pixels.
        if (key == null || key.length() == 0)
            return Bitmap.createBitmap(image.argb, image.width, image.height, Bitmap.Config.ARGB_8888);
        final BitmapCache atlas = bitmapCache;
        Bitmap bitmap = atlas.get(key);
        // A cached bitmap is reused only if it has not been recycled; otherwise a new one replaces
        // it under the same key.
        if (bitmap != null && !bitmap.isRecycled()) return bitmap;
        bitmap = Bitmap.createBitmap(image.argb, image.width, image.height, Bitmap.Config.ARGB_8888);
        atlas.put(key, bitmap);
        return bitmap;
    }

    public final int clampedTop() {
        // Example: height 1000, bottomInset 80 and contentBottom -1 give 920; a contentBottom of
        // 1200 is cut to 1000 by the next line.
        int clampedBottom = contentBottom < 0 ? getHeight() - bottomInset : contentBottom;
        // The result is at least getClampedHeight(), even when that is above the bottom limit.
        return Math.max(getClampedHeight(), Math.min(clampedBottom, getHeight()));
    }

    public final void updateTracking() {
        // Nothing happens unless settings is active; settings and projection must both be non-null
        // here.
        if (settings.isActive()) {
            autoCenter = true;
            manualPan = false;
            LatLng focus = resolveFocusNode();
            // The projection and center move to the focus before the matrix is rebuilt;
            // matrixDirty is set first so updateMatrix works from the new center.
            projection = projection.withCenter(focus);
            center = focus;
            dirty2 = false;
            matrixDirty = true;
            updateViewProjection();
            updateFollowFlag();
            refreshMap();
            refreshMap();
            invalidate();
        }
    }

    public final void drawStroke(Canvas c, GlyphShape i, RectF clip) {
        if (i == null || !i.hasStroke()) return;
        // Widths below 1 are raised to 1 so hairline strokes still show.
        float strokeWidth = Math.max(1.0f, i.strokeWidth);
        RectF safe = null;
        // An empty clip turns clipping off; otherwise the clip is grown outward by the stroke
        // width so strokes on the edge are not cut short.
        if (!clip.isEmpty()) {
            safe = tempBounds;
            safe.set(clip);
            float pad = -strokeWidth;
            safe.inset(pad, pad);
        }
        // A prepared strokePath is drawn as it is, with no clipping; the path is only built from
        // contours when none is prepared.
        Path out = i.strokePath;
        if (out == null) {
            out = linePath;
            out.rewind();
            out.setFillType(Path.FillType.EVEN_ODD);
            List<List<Span>> contours = i.contours;
            boolean drewAny = false;
            if (contours != null) {
                float[] segment = anchorBuffer2;
                if (segment == null || segment.length < 4) segment = new float[4];
                for (int ci = 0; ci < contours.size(); ci++) {
                    List<Boolean> contourFlags = i.contourFlags;
                    // Contours whose flag is TRUE are skipped; contours with no flag entry are
                    // drawn.
                    if (ci >= 0 && ci < contourFlags.size() && Boolean.TRUE.equals(contourFlags.get(ci))) continue;
                    List<Span> contour = contours.get(ci);
                    // A contour needs at least two points to make a segment.
                    if (contour == null || contour.size() < 2) continue;
                    float lastX = 0f, lastY = 0f;
                    Span prev = null;
                    boolean opened = false;
                    for (int pi = 0; pi < contour.size(); pi++) {
                        Span point = contour.get(pi);
                        if (point == null) continue;
                        // The first non-null point only opens the segment; each later point joins
                        // to the one before it, with null points skipped and not breaking the
                        // chain.
                        if (prev == null) {
                            prev = point;
                            continue;
                        }
                        // Span.start is used as x and Span.end as y for each point.
                        float ax = prev.start;
                        float ay = prev.end;
                        float bx = point.start;
                        float by = point.end;
                        clipped:
                        {
                            if (segment.length >= 4) {
                                if (safe != null && !safe.isEmpty()) {
                                    // Cohen-Sutherland clipping of the segment against the padded bounds.
                                    double x1 = ax;
                                    double y1 = ay;
                                    double x2 = bx;
                                    double y2 = by;
                                    int code1 = outCode(x1, y1, safe);
                                    int code2 = outCode(x2, y2, safe);
                                    while ((code1 | code2) != 0) {
                                        // Both ends lie outside the same edge, so the segment
                                        // misses the rectangle and is dropped by leaving the
                                        // labeled block.
                                        if ((code1 & code2) != 0) break clipped;
                                        int outside = code1 != 0 ? code1 : code2;
                                        double nx;
                                        double ny;
                                        // One outside end is moved onto the edge it crosses: bit 4
                                        // uses the top edge, bit 8 the bottom, and bit 2 the
                                        // right, with the left edge otherwise.
                                        if ((outside & 4) != 0) {
                                            // A segment parallel to the edge has no crossing
                                            // point, so it is dropped rather than divided by zero.
                                            if (y2 == y1) break clipped;
                                            ny = safe.top;
                                            nx = (ny - y1) * (x2 - x1) / (y2 - y1) + x1;
                                        } else if ((outside & 8) == 0) {
                                            if (x2 == x1) break clipped;
                                            nx = (outside & 2) != 0 ? safe.right : safe.left;
                                            // Example: clip (0,0,100,100) and a segment from
                                            // (50,50) to (150,50) with the right bit set on the
                                            // end give nx=100, ny=50, leaving (50,50) to (100,50).
                                            ny = (nx - x1) * (y2 - y1) / (x2 - x1) + y1;
                                        } else {
                                            if (y2 == y1) break clipped;
                                            ny = safe.bottom;
                                            nx = (ny - y1) * (x2 - x1) / (y2 - y1) + x1;
                                        }
                                        if (outside == code1) {
                                            x1 = nx;
                                            y1 = ny;
                                            code1 = outCode(x1, y1, safe);
                                        } else {
                                            x2 = nx;
                                            y2 = ny;
                                            code2 = outCode(x2, y2, safe);
                                        }
                                    }
                                    segment[0] = (float) x1;
                                    segment[1] = (float) y1;
                                    segment[2] = (float) x2;
                                    segment[3] = (float) y2;
                                } else {
                                    segment[0] = ax;
                                    segment[1] = ay;
                                    segment[2] = bx;
                                    segment[3] = by;
                                }
                                float startX = segment[0];
                                float startY = segment[1];
                                float endX = segment[2];
                                float endY = segment[3];
                                // Segments shorter than 0.01 on both axes are skipped, so a
                                // zero-length segment never adds a point to the path.
                                if (!(Math.abs(startX - endX) <= 0.01f) || !(Math.abs(startY - endY) <= 0.01f)) {
                                    // A new subpath is started only when this segment does not
                                    // begin where the last one ended, so runs of joined segments
                                    // stay one polyline.
                                    if (!opened || !(Math.abs(startX - lastX) <= 0.01f)
                                            || !(Math.abs(startY - lastY) <= 0.01f)) {
                                        out.moveTo(startX, startY);
                                    }
                                    out.lineTo(endX, endY);
                                    lastX = segment[2];
                                    lastY = segment[3];
                                    drewAny = true;
                                    opened = true;
                                }
                            }
                        }
                        prev = point;
                    }
                }
            }
            // If clipping or skipping left no segment, nothing is drawn and the paint is left as
            // it was.
            if (!drewAny) return;
        }
        Paint p = paint;
        p.setStyle(Paint.Style.STROKE);
        p.setShader(null);
        p.setStrokeWidth(strokeWidth);
        int strokeColor = i.strokeArgb;
        p.setColor(strokeColor);
        // Alpha is set from the color's top byte, matching how drawFill handles solid colors.
        p.setAlpha((strokeColor >>> 24) & 0xff);
        c.drawPath(out, p);
    }

    public final float pointIconScale() {
        // Uses labelScale when renderOptions is set, and 3 otherwise, before clampZoom is applied.
        return clampZoom(renderOptions == null ? 3f : renderOptions.labelScale, 3f);
    }

    public final int clampedX() {
        // Keeps leftInset inside the view's width: with width 500, an inset of 600 gives 500 and
        // an inset of -10 gives 0.
        return Math.max(0, Math.min(leftInset, getWidth()));
    }

    /*
     * Draws vessels, waypoint guidance and map markers on an Android view, and tracks the byte totals
     * of two generations of tile and bitmap caches. The drawing methods share the volatile projection,
     * the screen-space ViewProjection hitTester and one Paint, and they reuse preallocated Path, RectF
     * and float buffers instead of allocating during a frame. drawMarkers draws bitmap tiles, then
     * area sprites, then hazard diamonds, and uses drawnKeys so each packed grid key is drawn only
     * once per pass. A pending session (altKey, altCache, altTexts, emptySet) is filled separately and
     * then promoted by switchSession, which swaps it with the active maps and their byte totals.
     * pendingCells and activeSet2 are written under lock.
     */
    public boolean zooming;
    /**
     * Byte total of the distinct loaded tiles in lastSurfaceMap; set by updateRouteBytes and
     * replaced by cacheBytesAlt when switchSession promotes the pending session.
     */
    public long cacheBytesMain;
    /**
     * Byte total of the distinct live bitmaps in lastBillboardMap, set by updateBitmapBytes.
     */
    public long bitmapBytesA;
    /**
     * Host whose activity receives onMapRefresh from refreshMap; may be null.
     */
    public MapListener labelStrokePaint;
    public int gestureMode;
    public int activePointerId;
    public float handleAY;
    public boolean offsetCenter;
    public RouteInfo routeInfo;

    public final RectF vesselBounds = new RectF();
    public LayerRenderer layerRenderer;
    public int statusColor;
    public float[] tileBuffer;
    public float[] labelBuffer;
    public float[] handleBuffer;
    public float[] arcBuffer;
    public double spanX;
    public double spanY;
    public double focusX;
    public double focusY;
    public String mapInfoText;
    public String pendingAltKey;
    /**
     * Cells still waiting for a TileBatch; releaseBatch removes them under lock.
     */
    public final HashSet pendingCells = new HashSet();


    /** Draws vessel arrows along their heading, with a course line and a ring for selected or alerted vessels. */
    public final void drawVehicles(Canvas canvas) {
        // Both bounds are cleared before the early return, so they are empty even when no vessel
        // is drawn.
        vesselBounds.setEmpty();
        alarmBounds.setEmpty();
        VesselRegistry layer = alarmLayer;
        if (!dirty || layer == null) return;
        final long now = System.currentTimeMillis();
        // Off-screen margin of 40 dp, so an arrow whose centre is just outside the edge still
        // shows its visible part.
        final int visibleMarginPx = dpToPx(40);
        VesselSnapshot selectedVessel = null;
        for (VesselSnapshot vessel : layer.snapshot) {
            // Skips null and classB vessels, and any for which isRecent(now, 900000L) is false.
            if (vessel == null || vessel.classB || !vessel.isRecent(now, 900000L)) continue;
            final float sx = projection.latLngToScreenX(vessel.position);
            final float sy = projection.latLngToScreenY(vessel.position);
            // Unless the view is rotated, skip vessels outside the view plus a marker-sized margin.
            if (!isRotated() && (sx < -visibleMarginPx || sx > getWidth() + visibleMarginPx
                    || sy < -visibleMarginPx || sy > getHeight() + visibleMarginPx)) continue;

            // Selection is by mmsi, so at most one mmsi value is highlighted per frame.
            final boolean selected = vessel.mmsi == itemLimit;
            // Muted opacity for positions older than three minutes.
            final boolean stale = now - vessel.timestamp > 180000L;
            final int alpha = stale ? 135 : 235;
            final float size = dpToPx(11);
            final double rawHeading = vessel.heading;
            // Falls back from heading to course over ground and then to 0, so a vessel with
            // neither valid heading nor course points north.
            final double heading = VesselSnapshot.isValidDegrees(rawHeading)
                    ? rawHeading
                    : (VesselSnapshot.isValidDegrees(vessel.courseOverGround) ? vessel.courseOverGround : 0.0);
            // For example, a heading of 90 gives rad 0, cos 1 and sin 0, so the arrow's nose
            // points to the right of the screen.
            final double rad = Math.toRadians(heading - 90.0); // 0° north -> up
            // Priority is selected, then alerted, then the night or day default colour.
            final int rgb = selected ? Color.rgb(245, 164, 36)
                    : alertIds.contains(vessel.mmsi) ? Color.rgb(220, 52, 47)
                    : nightMode ? Color.rgb(77, 225, 158)
                    : Color.rgb(0, 153, 91);

            // The course line is drawn only when course is valid and speed is at least 0.5; its
            // length is 22 dp plus speed times 1 dp, capped at 46 dp extra, so speed 10 gives 32
            // dp and speed 80 gives 68 dp.
            if (isValidDegrees(vessel.courseOverGround) && !Double.isNaN(vessel.speedOverGround)
                    && vessel.speedOverGround >= 0.5) {
                final double cogRad = Math.toRadians(vessel.courseOverGround - 90.0);
                final float lineStart = dpToPx(22);
                final float lineLen = lineStart + Math.min(dpToPx(46), (float) vessel.speedOverGround * dpToPx(1));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(1));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(Color.argb(alpha, Color.red(rgb), Color.green(rgb), Color.blue(rgb)));
                canvas.drawLine(sx, sy,
                        sx + (float) Math.cos(cogRad) * lineLen,
                        sy + (float) Math.sin(cogRad) * lineLen, paint);
            }

            // Tip sits 1.35 × size ahead along the heading, and the two rear corners sit at size,
            // turned 2.45 rad either way from the heading.
            final float nx = (float) Math.cos(rad) * size * 1.35f + sx;
            final float ny = (float) Math.sin(rad) * size * 1.35f + sy;
            final float lx = (float) Math.cos(rad + 2.45) * size + sx;
            final float ly = (float) Math.sin(rad + 2.45) * size + sy;
            final float rx = (float) Math.cos(rad - 2.45) * size + sx;
            final float ry = (float) Math.sin(rad - 2.45) * size + sy;

            TextUtils2.setLine(arrowPath, nx, ny, lx, ly);
            arrowPath.lineTo(rx, ry);
            arrowPath.close();

            // Filled in the vessel colour, then outlined in a dark stroke that is 2 dp for the
            // selected vessel and 1 dp otherwise.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(alpha, Color.red(rgb), Color.green(rgb), Color.blue(rgb)));
            canvas.drawPath(arrowPath, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(selected ? dpToPx(2) : dpToPx(1));
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(nightMode ? Color.argb(235, 8, 21, 25) : Color.argb(230, 8, 31, 25));
            canvas.drawPath(arrowPath, paint);

            final int mmsi = vessel.mmsi;
            // A 17 dp ring marks selected or alerted vessels; when a vessel is both, the alert
            // colour wins.
            if (selected || alertIds.contains(mmsi)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(2));
                paint.setColor(alertIds.contains(mmsi) ? Color.argb(235, 239, 74, 68) : Color.argb(225, 245, 164, 36));
                canvas.drawCircle(sx, sy, dpToPx(17), paint);
            }
            if (selected) selectedVessel = vessel;
        }

        // If the selected vessel was filtered out or is missing, resetState runs; the early return
        // above skips this check.
        if (selectedVessel == null && itemLimit != 0) resetState();
    }

    public final void refreshMap() {
        MapListener host = labelStrokePaint;
        if (host != null) {
            host.activity.onMapRefresh();
        }
    }

    public final int getStatusColor() {
        RenderOptions options = renderOptions;
        // A null renderOptions is passed as labelMode 0.
        return GeoUtils.validSpeedUnit(options == null ? 0 : options.labelMode);
    }

    /**
     * Draws up to three guidance overlays toward the waypoint being approached, each behind its
     * own crossTrack flag and clipped to the content area.
     */
    public final void drawSelection(Canvas canvas, NavigationJournal metrics) {
        if (metrics == null || settings == null) return;
        final GeoArcOverlay icon = this.crossTrack;
        if (!icon.ringEnabled && !icon.arcEnabled && !icon.circleEnabled) return;
        final ViewProjection projector = hitTester;
        final app.geo.MapView navProjection = projection;
        // The snapped position is used only while navigating; otherwise the arc and triangle are
        // skipped.
        final LatLng snapped = metrics != null && metrics.isNavigating() ? metrics.lastSnapped : null;
        // The route waypoint currently being approached.
        final LatLng target = metrics != null && metrics.isNavigating()
                && metrics.currentIndex >= 0 && metrics.currentIndex < metrics.routePoints.size()
                ? metrics.routePoints.get(metrics.currentIndex)
                : null;
        final LatLng sensor = settings.sensor;
        final Decryptor nav = metrics == null ? null : metrics.currentTurn();
        final float trueSpeed = settings.smoothedSpeed;
        // Decides whether the triangle ring may be drawn this frame, using the elapsed-realtime
        // clock.
        final boolean movingFixActive = shouldAnimate(SystemClock.elapsedRealtimeNanos());
        final boolean night = nightMode;
        final int zoom = cursorIndex;
        final float density = getResources().getDisplayMetrics().density;

        // The clip rectangle comes from the content-area helpers also used by moveHandle.
        final float clipLeft = clampedX();
        final float clipTop = getClampedHeight();
        final float clipRight = effectiveWidth();
        final float clipBottom = clampedTop();
        if (!icon.ringEnabled && !icon.arcEnabled && !icon.circleEnabled) return;
        // Needs both projections, an active turn, a valid target and a non-empty clip; any missing
        // piece skips all drawing.
        if (projector == null || navProjection == null || nav == null || !nav.valid
                || !GeoArcOverlay.isValidPoint(target)
                || clipRight <= clipLeft || clipBottom <= clipTop) return;

        // NaN or infinite density becomes 1, and values below 1 are raised to 1; density 2 then
        // gives a 2.5 px line and 3 px handles.
        final float safeDensity = Float.isFinite(density) ? Math.max(1f, density) : 1f;
        final Paint linePaint = icon.lineStrokePaint;
        final Paint handlePaint = icon.pointPaint;
        linePaint.setColor(night ? 0xB06ACBE7 : 0x9A287E99);
        linePaint.setStrokeWidth(Math.max(1f, 1.25f * safeDensity));
        handlePaint.setColor(night ? 0xDC79DDF0 : 0xC126829F);
        handlePaint.setStrokeWidth(Math.max(1f, 1.5f * safeDensity));

        // restoreToCount in finally removes the clip even if an overlay throws, so later drawing
        // is not clipped.
        int save = canvas.save();
        canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom);
        try {
            if (icon.circleEnabled) {
                // Circle around the target, sized from the smoothed speed and cursorIndex as zoom.
                icon.drawCircleAt(canvas, projector, navProjection, target, trueSpeed, zoom,
                        clipLeft, clipTop, clipRight, clipBottom);
            }
            if (icon.arcEnabled) {
                if (GeoArcOverlay.isValidPoint(snapped)) {
                    // Arc from the snapped position to the target, drawn only when the snapped
                    // point is valid.
                    icon.drawGreatCircleArc(canvas, projector, navProjection, snapped, target,
                            clipLeft, clipTop, clipRight, clipBottom);
                }
            }
            if (icon.ringEnabled && movingFixActive && GeoArcOverlay.isValidPoint(snapped)
                    && GeoArcOverlay.isValidPoint(sensor)) {
                // Needs a moving fix and valid snapped and sensor points; nav.crossTrack is passed
                // through to the ring.
                icon.drawTriangleRing(canvas, projector, navProjection, snapped, target, sensor,
                        nav.crossTrack, night, safeDensity, clipLeft, clipTop, clipRight, clipBottom);
            }
        } finally {
            canvas.restoreToCount(save);
        }
    }

    public final void drawMarkers(Canvas canvas, FrameRequest layerFrame, NavigationJournal metrics) {
        // Nothing is drawn unless navigating and at least one key is dirty.
        if (metrics == null || !metrics.isNavigating() || dirtyItems.isEmpty()) return;

        // Bitmap tiles first.
        drawnKeys.clear();
        if (drawnFlag && currentFrame != null && !currentFrame.styles.isEmpty()) {
            // Filter, antialias and alpha are saved here and restored after the loop; the Xfermode
            // and shader are only cleared.
            final boolean filtered = paint.isFilterBitmap();
            final boolean antialiased = paint.isAntiAlias();
            final int baseAlpha = paint.getAlpha();
            paint.setXfermode(null);
            paint.setShader(null);
            paint.setAlpha(255);
            paint.setAntiAlias(false);
            paint.setFilterBitmap(true);
            for (GeoPoint photo : (List<GeoPoint>) currentFrame.styles) {
                if (photo == null) continue;
                // Only tiles whose packed world position is in dirtyItems are drawn.
                final long pointKey = quantizedKey(photo.worldX, photo.worldY);
                if (!dirtyItems.contains(pointKey)) continue;
                BitmapHolder holder = photo.holder;
                if (holder == null) continue;
                Bitmap bitmap = holder.bitmap;
                // Recycled bitmaps and zero-sized source or destination rectangles are skipped,
                // since drawBitmap cannot use them.
                if (bitmap == null || bitmap.isRecycled()
                        || photo.srcWidth <= 0 || photo.srcHeight <= 0
                        || photo.drawWidth <= 0 || photo.drawHeight <= 0) continue;

                final float sx = projection.worldXToScreenX(photo.worldX);
                final float sy = projection.mercYToScreenY(photo.worldY);
                // A point that projectPoint rejects is skipped; otherwise edgeBuffer holds its
                // screen position.
                if (!hitTester.projectPoint(sx, sy, edgeBuffer)) continue;

                // The offset moves the image from its anchor; a point at (100, 50) with offset
                // (−16, −32) and size 32×32 gives bounds (84, 18, 116, 50).
                final float baseLeft = edgeBuffer[0] + photo.offsetX;
                final float baseTop = edgeBuffer[1] + photo.offsetY;
                final float baseRight = baseLeft + photo.drawWidth;
                final float baseBottom = baseTop + photo.drawHeight;
                // Source rectangle selects the photo's region of the bitmap.
                srcRect.set(photo.srcLeft, photo.srcTop, photo.srcLeft + photo.srcWidth, photo.srcTop + photo.srcHeight);
                bounds.set(baseLeft, baseTop, baseRight, baseBottom);
                canvas.drawBitmap(photo.holder.bitmap, srcRect, bounds, paint);
                drawnKeys.add(quantizedKey(photo.worldX, photo.worldY));
            }
            paint.setFilterBitmap(filtered);
            paint.setAntiAlias(antialiased);
            paint.setAlpha(baseAlpha);
        }

        // Area sprites follow immediately above the bitmaps.
        if (layerFrame != null && layerFrame.featureSet != null && isIdleState()
                && !layerFrame.featureSet.features.isEmpty()) {
            final boolean filtered = paint.isFilterBitmap();
            final int baseAlpha = paint.getAlpha();
            paint.setXfermode(null);
            paint.setShader(null);
            paint.setAlpha(255);
            paint.setFilterBitmap(true);
            for (PcPointIcon sprite : (List<PcPointIcon>) layerFrame.featureSet.features) {
                if (sprite == null || sprite.width <= 0 || sprite.height <= 0
                        || !isAreaType(sprite.mode)) continue;
                final long spriteKey = quantizedKey(sprite.mercatorX, sprite.mercatorY);
                // Skips sprites that are not dirty or whose key a bitmap tile already covered.
                if (!dirtyItems.contains(spriteKey) || drawnKeys.contains(spriteKey)) continue;
                mapPoint(
                        projection.worldXToScreenX(sprite.mercatorX),
                        projection.mercYToScreenY(sprite.mercatorY),
                        screenPoint);
                drawSprite(canvas, sprite, screenPoint[0], screenPoint[1]);
                drawnKeys.add(spriteKey);
            }
            paint.setFilterBitmap(filtered);
            paint.setAlpha(baseAlpha);
        }

        // Hazard markers last, as red-outlined white diamonds where nothing else was drawn.
        final Paint.Style previousStyle = paint.getStyle();
        final int previousColor = paint.getColor();
        final int previousAlpha = paint.getAlpha();
        final float previousStroke = paint.getStrokeWidth();
        paint.setShader(null);
        paint.setXfermode(null);
        paint.setAntiAlias(true);
        final float half = dpToPx(6);
        for (Hazard warning : (List<Hazard>) circles) {
            if (warning == null || !warning.hasFiniteCoordinates()) continue;
            final long warningKey = quantizedKey(warning.x, warning.y);
            // Hazards are not filtered by dirtyItems, only skipped where a tile or sprite was
            // drawn at the same key.
            if (drawnKeys.contains(warningKey)) continue;
            final float px = projection.worldXToScreenX(warning.x);
            final float py = projection.mercYToScreenY(warning.y);
            if (!hitTester.projectPoint(px, py, edgeBuffer)) continue;
            final float x = edgeBuffer[0];
            final float y = edgeBuffer[1];
            // Diamond with half-size 6 dp: top, right, bottom and left points around the projected
            // position.
            path.rewind();
            path.moveTo(x, y - half);
            path.lineTo(x + half, y);
            path.lineTo(x, y + half);
            path.lineTo(x - half, y);
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha(255);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(2));
            paint.setColor(Color.rgb(190, 35, 32));
            canvas.drawPath(path, paint);
        }
        paint.setStyle(previousStyle);
        paint.setColor(previousColor);
        paint.setAlpha(previousAlpha);
        paint.setStrokeWidth(previousStroke);
    }

    /** Sums the byte size of the distinct loaded tiles in the cache. */
    public final void updateRouteBytes(HashMap cache) {
        // Identity, not equals, decides duplicates, so a tile reached through several keys is
        // counted once.
        IdentityHashMap<Tile, Boolean> seen = new IdentityHashMap<>();
        long total = 0;
        if (cache != null) {
            for (Object obj : cache.values()) {
                PageRef ref = (PageRef) obj;
                if (ref != null && ref.tile != null
                        && ref.tile.isLoaded()
                        && seen.put(ref.tile, Boolean.TRUE) == null)
                    total += ref.tile.byteCount;
            }
        }
        // The total is stored only when cache is one of the two tile maps by identity; for any
        // other map it is discarded.
        if (cache == lastSurfaceMap) {
            cacheBytesMain = total;
        } else if (cache == altCache) {
            cacheBytesAlt = total;
        }
    }


    public final boolean isLayerVisible() {
        RenderOptions options = renderOptions;
        // With no renderOptions, fills count as shown.
        return options == null || options.showFills;
    }

    public final boolean isIdleState() {
        RenderOptions options = renderOptions;
        // With no renderOptions, the layer counts as idle.
        return options == null || options.showOutlines;
    }

    /** Sums the byte size of the distinct live bitmaps in the cache. */
    public final void updateBitmapBytes(HashMap cache) {
        // Identity set so a holder shared by several pages or slots is counted once.
        IdentityHashMap<BitmapHolder, Boolean> seen = new IdentityHashMap<>();
        long total = 0;
        if (cache != null) {
            for (Object obj : cache.values()) {
                ResourceHandle slot = (ResourceHandle) obj;
                if (slot != null && slot.entry != null) {
                    for (Object entryObject : slot.entry.pages) {
                        BitmapHolder holder = (BitmapHolder) entryObject;
                        if (holder != null && holder.bitmap != null
                                && !holder.bitmap.isRecycled()
                                && seen.put(holder, Boolean.TRUE) == null)
                            total += holder.byteCount;
                    }
                }
            }
        }
        // As in updateRouteBytes, only the active or pending bitmap map receives the total.
        if (cache == lastBillboardMap) {
            bitmapBytesA = total;
        } else if (cache == altTexts) {
            billboardCount = total;
        }
    }

    public final void releaseBatch(TileBatch batch) {
        if (batch == null) {
            return;
        }
        // Cells are removed under lock; the callback then runs after the lock is released.
        synchronized (lock) {
            for (Object cell : batch.cells) {
                pendingCells.remove(cell);
            }
        }
        batch.callback.onReleased();
    }

    /** Moves the center away from the current position by the focus offset, rotated by the map bearing. */
    public final void updateCenterPoint() {
        SpeedState state = settings;
        LatLng position;
        // Uses the smoothed position when present, otherwise the raw sensor position.
        if (state == null) {
            position = null;
        } else {
            position = state.backupSensor;
            if (position == null) {
                position = state.sensor;
            }
        }
        // The offset applies only when offsetCenter is set and the map follows heading or course.
        if (position != null && offsetCenter && (state.useFiltered || state.useLast)) {
            // Offset is the negated distance of the focus from the span centre; span 1000 with
            // focus 700 gives offsetX −200.
            double offsetX = -(focusX - spanX * 0.5);
            double offsetY = -(focusY - spanY * 0.5);
            double bearing = Math.toRadians(state.currentSpeed());
            // Rotates the offset by the bearing into north and east components.
            double north = Math.cos(bearing) * offsetX - Math.sin(bearing) * offsetY;
            double east = Math.cos(bearing) * offsetY + Math.sin(bearing) * offsetX;
            double latitude = position.lat;
            double latitudeRadians = Math.toRadians(latitude);
            // The north component divided by 6.378137E06 is converted to degrees and added to the
            // latitude.
            double newLatitude = Math.toDegrees(north / 6.378137E06) + latitude;
            // The east component is also divided by cos(latitude), clamped to at least 0.01, so
            // near the poles the longitude change stays finite.
            double newLongitude = Math.toDegrees(east / (Math.max(0.01, Math.abs(Math.cos(latitudeRadians))) * 6.378137E06))
                    + position.lng;
            centerPoint = new LatLng(newLatitude, newLongitude);
            return;
        }
        // Without the offset, the centre is the position itself, possibly null.
        centerPoint = position;
    }

    /** Makes the pending session active once its key matches, and hands the previous one to the cache. */
    public final void switchSession(String newKey) {
        if (newKey == null) newKey = "";
        // Only the pending session's key promotes it; any other key leaves everything unchanged.
        if (!newKey.equals(altKey)) return;
        String oldKey = activePayloadKey;
        // The active maps, keys and totals are captured before being overwritten, so they can be
        // handed to cachePayload.
        HashMap oldSurface = lastSurfaceMap, oldBillboard = lastBillboardMap;
        long oldSurfaceBytes = cacheBytesMain, oldBillboardBytes = bitmapBytesA;
        HashSet oldKeys = currentKeys;
        // The pending maps, keys and byte totals become the active ones.
        lastSurfaceMap = altCache;
        cacheBytesMain = cacheBytesAlt;
        lastBillboardMap = altTexts;
        bitmapBytesA = billboardCount;
        currentKeys = emptySet;
        activePayloadKey = newKey;
        altKey = "";
        // Fresh pending containers, so the next session starts with no entries and zero bytes.
        altCache = new HashMap();
        altTexts = new HashMap();
        emptySet = new HashSet();
        cacheBytesAlt = 0;
        billboardCount = 0;
        // activeSet2 is published under the same lock that guards pendingCells.
        synchronized (lock) {
            activeSet2 = currentKeys;
        }
        // The old session goes to cachePayload first; trimCache then runs with the newly active
        // maps.
        cachePayload(oldKey, oldSurface, oldBillboard, oldKeys, oldSurfaceBytes, oldBillboardBytes);
        trimCache(lastSurfaceMap, lastBillboardMap);
    }

    /** Places a handle at the pointer, kept inside the content area, and stores it as fractions. */
    public final void moveHandle(int which, float x, float y, boolean finalPointer) {
        // Handle 2 uses gpsPanelBounds, handle 3 uses arrowRect, and any other value uses
        // navPanelBounds.
        RectF selectedBounds = which == 2
                ? gpsPanelBounds
                : (which == 3 ? arrowRect : navPanelBounds);
        float boundsLeft = clampedX();
        float boundsTop = getClampedHeight();
        // Width and height are at least 1, so the division into fractions never divides by zero.
        float width = Math.max(1f, effectiveWidth() - boundsLeft);
        float height = Math.max(1f, clampedTop() - boundsTop);
        x -= dragOffsetX;
        y -= dragOffsetY;
        float halfWidth = selectedBounds.width() * 0.5f;
        float halfHeight = selectedBounds.height() * 0.5f;
        float margin = dpToPx(10);
        // Keeps the handle's centre at least 10 dp plus half its size inside the content area; a
        // 40 dp-wide handle stays 30 dp from each side.
        x = clamp(x, boundsLeft + margin + halfWidth,
                boundsLeft + width - margin - halfWidth);
        y = clamp(y, boundsTop + margin + halfHeight,
                boundsTop + height - margin - halfHeight);
        // Stored as fractions in 0..1 so the handle keeps its relative place after a resize.
        float fractionX = clampFraction((x - boundsLeft) / width);
        float fractionY = clampFraction((y - boundsTop) / height);
        if (which == 2) {
            gpsPanelX = fractionX;
            gpsPanelY = fractionY;
        } else if (which == 3) {
            extraPanelX = fractionX;
            extraPanelY = fractionY;
        } else {
            navPanelX = fractionX;
            navPanelY = fractionY;
        }
        // Commits the marker for this handle before invalidate asks for a redraw.
        commitMarker(which, finalPointer);
        invalidate();
    }

    /** Walks up to eight neighbours from the start cell and queues every second one that is missing. */
    public final void expandNodes(TileCollector collector, GridCell start,
            HashMap billboards, HashMap routes, HashSet currentUncertain, HashSet alternateUncertain,
            HashMap billboardTiles, HashMap routeTiles) {
        GridCell neighbor = start;
        // Follows up to eight neighbours through internTile and stops as soon as one is null.
        for (int depth = 1; neighbor != null && depth <= 8; depth++) {
            neighbor = internParent(neighbor, billboardTiles, routeTiles);
            if (neighbor == null) break;
            // Odd depths are only walked through, so cells at depths 2, 4, 6 and 8 are queued.
            if ((depth & 1) != 0) continue;
            // Cells already uncertain in either session are left alone.
            if (currentUncertain.contains(neighbor) || alternateUncertain.contains(neighbor)) continue;

            PageRef currentSlot = getLoadingTile(billboards, neighbor);
            ArrayList history = collector.history;
            HashSet seen = collector.seenCells;
            // Every cell is queued as pending; one not loading in billboards is also recorded once
            // in history and added to removed.
            if (currentSlot != null) {
                collector.addPending(neighbor);
            } else {
                collector.addPending(neighbor);
                if (seen.add(neighbor)) history.add(neighbor);
                collector.removed.add(neighbor);
            }
            // Every cell is confirmed; one without a loaded route tile is also recorded once in
            // history and marked visited.
            if (getLoadedTile(routes, neighbor) != null) {
                collector.addConfirmed(neighbor);
            } else {
                collector.addConfirmed(neighbor);
                if (seen.add(neighbor)) history.add(neighbor);
                collector.visited.add(neighbor);
            }
        }
    }


    /*
     * Draws the navigation overlays for the current NavigationJournal onto a Canvas in one pass of
     * drawContent. The layers are drawn in order: anchor circle or sector, recorded tracks, hazard
     * rings, routes, the live journal line, range rings, a course line, an auto-route, measurements
     * and the remaining markers, so later layers paint over earlier ones. drawContent calls
     * updateMatrix before it converts any coordinate. One Paint and one Path are reused by every
     * layer, so each step rewinds or restyles them first. Decimated track and journal polylines are
     * kept between frames and rebuilt only when their cache keys change, and range-ring labels are
     * cached inside labelIndex in the same way.
     */
    /**
     * All state is held in public mutable fields that drawContent reads each frame, so anything that
     * sets them between frames changes the next draw directly.
     */
    public boolean closedPath;
    public boolean dark;
    public int accentMode;
    public TrackPoint cachedFirstPoint;
    public boolean windOnly;
    public TrackPoint cachedLastPoint;
    public boolean layerVisible;
    public float courseDeg;
    public float trackSpeedMps;
    public String cachedLine4;
    public int startIndex;
    public String cachedLine5;
    public String cachedLine6;
    /**
     * Number of journal points pathCache2 was built from; it is set to -1 on reset, and the
     * journal branch only runs with two or more points, so a reset always forces a rebuild.
     */
    public int cachedCount2;
    public Polyline pathCache2;
    public Polyline pathCache;
    public int lastSeenMode;
    public int endIndex;
    public String courseLabel;
    public String distanceUnit;
    public TouchHandler touchHandler;

    /**
     * Draws every overlay layer for currentTrack; the order of the blocks below is the stacking
     * order on screen.
     */
    public final void drawContent(Canvas canvas, FrameRequest request) {
        // Without a journal nothing is drawn at all, not even the caches are touched.
        if (currentTrack == null) return;
        // Runs before any latLng-to-screen conversion below so that all layers use the same
        // transform for this frame.
        updateViewProjection();
        LatLng circleCenter;
        if (currentTrack.hasReference()
                && (circleCenter = currentTrack.referencePoint) != null) {
            // Red when the journal reports offRoute, teal otherwise; the same colour is used for
            // the outline, the extra ring and the label.
            int circleColor = currentTrack.offRoute ? Color.rgb(198, 38, 33)
                    : Color.rgb(15, 112, 132);
            boolean drewSector = false;
            // Outside bearingMode the zone is a plain circle of defaultRadius; in bearingMode it
            // is a sector between innerRadius and outerRadius.
            if (!currentTrack.bearingMode) {
                drewSector = buildCirclePath(circleCenter, currentTrack.defaultRadius);
            } else {
                path.rewind();
                float innerRadius = currentTrack.innerRadius;
                float outerRadius = currentTrack.outerRadius;
                // Both radii must be finite, inner must be above zero and outer must not be
                // smaller than inner; otherwise the path stays empty and no zone is drawn.
                if (Float.isFinite(innerRadius)
                        && Float.isFinite(outerRadius)
                        && !(innerRadius <= 0f)
                        && !(outerRadius < innerRadius)) {
                    float start = HeadingState.normalizeDegrees(currentTrack.sectorStart);
                    float end = HeadingState.normalizeDegrees(currentTrack.sectorWidth);
                    // Sweep is measured from start to end going clockwise in degrees; for start
                    // 350 and end 10 it is -340, which becomes 20 after adding 360.
                    float sweep = end - start;
                    // A zero or tiny sweep, for example start equal to end, is taken as a full
                    // turn, which then falls into the full-circle case below.
                    if (sweep <= 0.0001f) {
                        sweep += 360f;
                    }
                    // A sweep this close to a full turn has no visible gap, so only the outer
                    // circle is drawn.
                    if (sweep >= 359.999f) {
                        drewSector = buildCirclePath(circleCenter, outerRadius);
                    } else {
                        float centerX = projection.latLngToScreenX(circleCenter);
                        float centerY = projection.latLngToScreenY(circleCenter);
                        // Resolution is floored at 0.02 so that a tiny or zero resolution cannot
                        // blow up the pixel radii.
                        float metersPerPx = (float) Math.max(0.02,
                                projection.resolution);
                        float innerPixels = innerRadius / metersPerPx;
                        float outerPixels = outerRadius / metersPerPx;
                        // About 48 segments per full turn, scaled to the arc and never fewer than
                        // 4; a 90° sweep gives 12 outer steps, and the remaining 270° gives 36
                        // inner steps.
                        int steps = Math.max(4, Math.round(sweep * 48f / 360f));
                        // The inner arc continues from end around the rest of the circle back to
                        // start, so the closed shape is the outer radius inside the sector and the
                        // inner radius outside it.
                        float innerSweep = 360f - sweep;
                        int innerSteps = Math.max(4,
                                Math.round(48f * innerSweep / 360f));
                        boolean ok = true;
                        int i = 0;
                        // Outer arc of the sector first, then the inner arc back around the rest of the circle.
                        while (i <= steps) {
                            float angle = start + sweep * i / steps;
                            // The first point starts the figure (i == 0); a false return means the
                            // point could not be placed, and the whole shape is abandoned.
                            if (!addArcPoint(centerX, centerY, outerPixels, angle,
                                    i == 0)) {
                                ok = false;
                                break;
                            }
                            i++;
                        }
                        if (ok) {
                            for (i = 0; i <= innerSteps; i++) {
                                float angle = end
                                        + innerSweep * i / innerSteps;
                                if (!addArcPoint(centerX, centerY, innerPixels, angle, false)) {
                                    ok = false;
                                    path.rewind();
                                    break;
                                }
                            }
                            if (ok) {
                                path.close();
                                drewSector = true;
                            }
                        } else {
                            path.rewind();
                        }
                    }
                }
            }
            // The fill is a translucent copy of circleColor, more opaque when off route (alpha 55
            // versus 30), and a 2 dp outline is drawn in the solid colour.
            if (drewSector) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(currentTrack.offRoute ? 55 : 30,
                        Color.red(circleColor), Color.green(circleColor), Color.blue(circleColor)));
                canvas.drawPath(path, paint);
                strokePath(canvas, path, circleColor, dpToPx(2));
            }
            // The symbol, alarm ring and label are drawn only when projectNode can place the
            // centre into screenPoint; the zone itself does not depend on this.
            if (projectNode(circleCenter, screenPoint)) {
                float x = screenPoint[0];
                float y = screenPoint[1];
                ChartSymbols.drawSymbol(canvas, "Anchor", x, y, dpToPx(30), paint, path);
                if (currentTrack.offRoute) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(2));
                    paint.setColor(circleColor);
                    canvas.drawCircle(x, y, dpToPx(18), paint);
                }
                // In bearingMode the label shows the inner to outer radius range; otherwise it
                // shows defaultRadius, formatted for getMapType().
                drawMarkerLabel(canvas, circleCenter, Helpers.concat("Якорь ", currentTrack.bearingMode ? (GeoUtils.formatShortDistance(currentTrack.innerRadius, getMapType()) + "-" + GeoUtils.formatShortDistance(currentTrack.outerRadius, getMapType())) : GeoUtils.formatShortDistance(currentTrack.defaultRadius, getMapType())), circleColor);
            }
        }
        // The zoom bucket from tileSizeForScale is part of the cache key, because the decimation
        // tolerance and steps depend on the scale.
        int zoom = getTileSizeForZoom(projection.resolution);
        // Switching journals or zoom buckets drops both cached polylines and the journal keys;
        // lastDrawTime is set to Long.MIN_VALUE so the signature check below sees a change.
        if (cachedTrack != currentTrack || cachedZoom != zoom) {
            cachedTrack = null;
            cachedFirstPoint = null;
            cachedLastPoint = null;
            cachedCount2 = -1;
            cachedZoom = -1;
            pathCache2 = Polyline.EMPTY;
            lastDrawTime = Long.MIN_VALUE;
            pathCache = pathCache2;
            cachedTrack = currentTrack;
            cachedZoom = zoom;
        }
        // Read-only view so this pass cannot change the journal's track list.
        List tracks = Collections.unmodifiableList(currentTrack.tracks);
        // FNV-1a style signature over the tracks, their visibility and point counts.
        long signature = 0xcbf29ce484222325L;
        signature ^= tracks.size();
        signature *= 0x100000001b3L;
        // Only points of visible tracks count toward the decimation budget; hidden tracks still
        // add to the signature.
        int visiblePoints = 0;
        Iterator trackIt = tracks.iterator();
        while (trackIt.hasNext()) {
            Track track = (Track) trackIt.next();
            // identityHashCode ties the signature to the Track objects themselves, so a replaced
            // track changes it even with equal counts, while an edit that keeps a track's point
            // count does not.
            boolean trackVisible = currentTrack.isTrackVisible(track.startTime);
            signature ^= System.identityHashCode(track);
            signature *= 0x100000001b3L;
            signature ^= track.startTime;
            signature *= 0x100000001b3L;
            signature ^= trackVisible ? 1 : 0;
            signature *= 0x100000001b3L;
            List points = track.points;
            signature ^= points.size();
            signature *= 0x100000001b3L;
            if (trackVisible) {
                visiblePoints += points.size();
            }
        }
        // The track polyline is rebuilt only when the signature differs from the one it was built
        // from.
        if (lastDrawTime != signature) {
            Polyline trackLine;
            if (!tracks.isEmpty() && visiblePoints >= 2) {
                // A shared step keeps the whole set near 8000 points: 20000 visible points give
                // (20000 + 7999) / 8000 = 3, and up to 8000 points give 1.
                int baseStep = Math.max(1, (visiblePoints + 7999) / 8000);
                double tolerance = decimationTolerance();
                // Capacity is the visible point count capped at about one slot per track plus
                // 8000.
                PolylineBuilder builder = new PolylineBuilder(Math.min(visiblePoints, tracks.size() + 8000));
                for (Object item : tracks) {
                    Track track = (Track) item;
                    List points = track.points;
                    if (currentTrack.isTrackVisible(track.startTime) && points.size() >= 2) {
                        // Each track uses the larger of the shared step and its own limit of about
                        // 5000 points; a 12000-point track with baseStep 2 gets max(2, 3) = 3.
                        appendPolylineSegments(builder, points,
                                Math.max(baseStep, (points.size() + 4999) / 5000), tolerance);
                    }
                }
                trackLine = builder.build();
            } else {
                trackLine = Polyline.EMPTY;
            }
            pathCache = trackLine;
            lastDrawTime = signature;
        }
        // The cached polyline is drawn with a contrast colour derived from trackColor at alpha 205
        // together with trackColor itself.
        drawSegments(canvas, pathCache, ColorPalette.contrastTextColor(trackColor, 205),
                trackColor);
        // Tracks with a single point never enter the polyline, which needs at least two, so they
        // are marked here as a node.
        for (int trackIndex = 0, trackCount = tracks.size();
             trackIndex < trackCount; trackIndex++) {
            Track track = (Track) tracks.get(trackIndex);
            if (!currentTrack.isTrackVisible(track.startTime)) {
                continue;
            }
            List points = track.points;
            if (points.isEmpty()) {
                continue;
            }
            if (points.size() == 1) {
                drawNodeAt(canvas, ((TrackPoint) points.get(0)).position, trackColor);
            }
        }
        // Hazard rings are drawn only while the journal is navigating.
        if (currentTrack.isNavigating()) {
            List rings = circles;
            if (!rings.isEmpty()) {
                // The shared paint is saved here and restored after the loop, so the layers that
                // follow see the same style, colour, alpha, width and anti-aliasing.
                Paint.Style savedStyle = paint.getStyle();
                int savedColor = paint.getColor();
                int savedAlpha = paint.getAlpha();
                float savedStroke = paint.getStrokeWidth();
                boolean savedAa = paint.isAntiAlias();
                paint.setShader(null);
                paint.setXfermode(null);
                for (int ringIndex = 0, ringCount = rings.size();
                     ringIndex < ringCount; ringIndex++) {
                    Hazard ring = (Hazard) rings.get(ringIndex);
                    // The path is rewound before the validity check, so a skipped ring leaves it
                    // empty rather than holding the previous ring.
                    path.rewind();
                    if (ring == null || !ring.isValid()) {
                        continue;
                    }
                    float radiusPixels = 0f;
                    if (ring.isValid()) {
                        if (!ring.hasFiniteCoordinates()) {
                            // A valid ring without a position is treated as an error and aborts
                            // the whole draw.
                            throw new NullPointerException();
                        }
                        // Latitude is clamped to ±85° and the ground radius is divided by |cos| of
                        // it, with a floor on the divisor, to get a Mercator-scaled radius; at 60°
                        // a 100 m ring becomes 200, and at resolution 2 that is 100 px.
                        double ringLatitude = Math.max(-85.0d,
                                Math.min(85.0d, GeoUtils.mercatorYToLat(ring.y)));
                        double ringGround = ring.radius
                                / Math.max(0.08715574274765817d,
                                Math.abs(Math.cos(Math.toRadians(ringLatitude))));
                        radiusPixels =
                                (float) (ringGround / Math.max(0.02d,
                                        projection.resolution));
                    }
                    // Zero, negative or non-finite radii, such as those from a NaN ring.y, are
                    // skipped.
                    if (!Float.isFinite(radiusPixels) || radiusPixels <= 0f) {
                        continue;
                    }
                    float centerX = projection.worldXToScreenX(ring.x);
                    float centerY = projection.mercYToScreenY(ring.y);
                    // The vertex loop runs to i == segments, so the last angle is 2π and lands on
                    // the first vertex.
                    int vertexCount = circleVertices.length / 2;
                    int segments = vertexCount - 1;
                    for (int i = 0; i <= segments; i++) {
                        double angle = Math.PI * 2d * i / segments;
                        circleVertices[i * 2] = centerX
                                + (float) Math.cos(angle) * radiusPixels;
                        circleVertices[i * 2 + 1] = centerY
                                + (float) Math.sin(angle) * radiusPixels;
                    }
                    // The ring is built in projection screen space and then mapped in place
                    // through hitTester before it goes into the path.
                    hitTester.transformPoints(circleVertices, vertexCount);
                    for (int i = 0; i <= segments; i++) {
                        int offset = i * 2;
                        if (i == 0) {
                            path.moveTo(circleVertices[offset],
                                    circleVertices[offset + 1]);
                        } else {
                            path.lineTo(circleVertices[offset],
                                    circleVertices[offset + 1]);
                        }
                    }
                    path.close();
                    paint.setColor(Color.rgb(220, 40, 36));
                    paint.setStyle(Paint.Style.FILL);
                    // Alpha is set after setColor because setColor replaces the alpha; the fill
                    // uses 48 and the outline uses 185 on the same path.
                    paint.setAlpha(48);
                    canvas.drawPath(path, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(2));
                    paint.setAlpha(185);
                    canvas.drawPath(path, paint);
                }
                paint.setStyle(savedStyle);
                paint.setColor(savedColor);
                paint.setAlpha(savedAlpha);
                paint.setStrokeWidth(savedStroke);
                paint.setAntiAlias(savedAa);
            }
        }
        // First pass over the routes: it sums the points of visible routes so that every route
        // shares one decimation step.
        int routePointCount = 0;
        Iterator routeCountIt = Collections.unmodifiableList(currentTrack.routes).iterator();
        while (routeCountIt.hasNext()) {
            app.track.Route counted = (app.track.Route) routeCountIt.next();
            if (currentTrack.isRouteVisible(counted.createdTime)) {
                routePointCount += counted.points.size();
            }
        }
        // For example, 16001 route points give (16001 + 7999) / 8000 = 3, so every third point is
        // used.
        int routeStep = Math.max(1, (routePointCount + 7999) / 8000);
        Iterator routeIt = Collections.unmodifiableList(currentTrack.routes).iterator();
        while (routeIt.hasNext()) {
            app.track.Route route = (app.track.Route) routeIt.next();
            if (!currentTrack.isRouteVisible(route.createdTime)) {
                continue;
            }
            List points = route.points;
            if (points.isEmpty()) {
                continue;
            }
            // buildPath fills the shared path from the route points using routeStep; single-point
            // routes skip the strokes and only get a start node.
            buildPath(points, routeStep, 0);
            if (points.size() > 1) {
                // A 5 dp contrast stroke is drawn under a 2 dp stroke so the route stays visible
                // on any background; routeColor is used as the route colour.
                strokePath(canvas, path,
                        ColorPalette.contrastTextColor(routeColor, 205),
                        dpToPx(5));
                strokePath(canvas, path, routeColor, dpToPx(2));
            }
            drawNodeAt(canvas, (LatLng) points.get(0), routeColor);
            if (points.size() > 1) {
                drawNodeAt(canvas, (LatLng) points.get(points.size() - 1),
                        routeColor);
            }
        }
        // The live journal line is cached separately in pathCache2, keyed on the point count and
        // the identity of the first and last points.
        List journalPoints = currentTrack.journalPointsView;
        if (currentTrack.tracksEnabled && !journalPoints.isEmpty()) {
            if (journalPoints.size() == 1) {
                drawNodeAt(canvas,
                        ((TrackPoint) journalPoints.get(0)).position, trackColor);
            } else {
                int journalZoom = getTileSizeForZoom(projection.resolution);
                // The same reset as for the track layer; when it fires here it also drops
                // pathCache, so the signature check rebuilds tracks on the next frame.
                if (cachedTrack != currentTrack || cachedZoom != journalZoom) {
                    cachedTrack = null;
                    cachedFirstPoint = null;
                    cachedLastPoint = null;
                    cachedCount2 = -1;
                    cachedZoom = -1;
                    pathCache2 = Polyline.EMPTY;
                    lastDrawTime = Long.MIN_VALUE;
                    pathCache = pathCache2;
                    cachedTrack = currentTrack;
                    cachedZoom = journalZoom;
                }
                TrackPoint first = (TrackPoint) journalPoints.get(0);
                TrackPoint last = (TrackPoint) journalPoints.get(journalPoints.size() - 1);
                // Appending a point changes the count and the last point, so the line is rebuilt;
                // an in-place edit of a middle point changes none of these keys.
                if (cachedCount2 != journalPoints.size()
                        || cachedFirstPoint != first
                        || cachedLastPoint != last) {
                    int journalSize = journalPoints.size();
                    Polyline journalLine;
                    if (journalPoints.size() < 2) {
                        journalLine = Polyline.EMPTY;
                    } else {
                        // Step keeps the line near 5000 points: 12000 points give (12000 + 4999) /
                        // 5000 = 3.
                        int journalStep = Math.max(Math.max(1, 1), (journalPoints.size() + 4999) / 5000);
                        PolylineBuilder builder = new PolylineBuilder(Math.min(journalSize, 5001));
                        appendPolylineSegments(builder, journalPoints, journalStep, decimationTolerance());
                        journalLine = builder.build();
                    }
                    pathCache2 = journalLine;
                    cachedCount2 = journalPoints.size();
                    cachedFirstPoint = first;
                    cachedLastPoint = last;
                }
                drawSegments(canvas, pathCache2,
                        ColorPalette.contrastTextColor(trackColor, 225), trackColor);
            }
        }
        // Range rings: the fields are read once into locals so the whole block works with one
        // consistent set of values.
        RenderOptions options = renderOptions;
        int densityMode = options == null ? 0 : options.densityMode;
        LabelRenderer rangeRenderer = labelIndex;
        ViewProjection viewProjection = hitTester;
        app.geo.MapView mapProjection = projection;
        LatLng focus = resolveFocusNode();
        SpeedState fix = settings;
        boolean night = nightMode;
        int rangeStyle = cursorIndex;
        float density = getResources().getDisplayMetrics().density;
        float left = clampedX();
        float top = getClampedHeight();
        float right = effectiveWidth();
        float bottom = clampedTop();
        // Rings need a non-zero mode, both projections, a focus point and an active fix; any
        // missing piece skips the block silently.
        if (rangeRenderer.selectedIndex != 0 && viewProjection != null && mapProjection != null
                && focus != null && fix != null && fix.isActive()) {
            double focusLat = focus.lat;
            if (Double.isFinite(focusLat)) {
                double focusLng = focus.lng;
                if (Double.isFinite(focusLng) && !(right <= left) && !(bottom <= top)) {
                    // Ground metres per pixel at the focus latitude; every ring radius in pixels
                    // is derived from it.
                    double metersPerPixel = GeoUtils.groundLength(mapProjection.resolution, focusLat);
                    if (Double.isFinite(metersPerPixel) && !(metersPerPixel <= 0.0)) {
                        float scale = Math.max(1.0F, density);
                        int mode = rangeRenderer.selectedIndex;
                        double[] distances = rangeRenderer.ringDistances;
                        int[] timeSteps = GeoUtils.TIME_INTERVALS;
                        int rangeCount;
                        if (mode == 2) {
                            // Time rings: distance covered at the current speed over fixed time steps.
                            if (app.track.GeoUtils.isWithinTimeDelta(SystemClock.elapsedRealtimeNanos(), fix.lastTime,
                                    System.currentTimeMillis(), fix.sampleCount, 15000000000L)
                                    && app.track.GeoUtils.isReasonableAccuracy(fix.maxSpeed)) {
                                // Speed is converted to knots and back with the same factor, so
                                // each ring is maxSpeed × seconds; 5 m/s over a 60 s step gives
                                // 300 m.
                                double knots = fix.maxSpeed / 0.5144444444444445;
                                int firstStep = rangeRenderer.rangeStyle;
                                int maxRings = rangeRenderer.textStyle;
                                // The knots check and the step bounds must pass, otherwise
                                // rangeCount is 0 and no rings are drawn.
                                if (GeoUtils.isPositive(knots) && firstStep >= 0 && firstStep < 9 && maxRings > 0
                                        && distances != null && distances.length >= 0) {
                                    // The count is bounded by maxRings, the time steps left after
                                    // firstStep out of 9, and the buffer length; firstStep 6 with
                                    // maxRings 5 gives 3.
                                    rangeCount = Math.min(maxRings, Math.min(9 - firstStep, distances.length));
                                    for (int i = 0; i < rangeCount; i++) {
                                        distances[i] = knots * 0.5144444444444445 * timeSteps[firstStep + i];
                                    }
                                } else {
                                    rangeCount = 0;
                                }
                            } else {
                                rangeCount = 0;
                            }
                        } else {
                            // Maps the unit system to a scale table: 1 gives kind 0, 2 gives kind
                            // 2, and anything else gives kind 1.
                            int units = GeoUtils.validDistanceUnit(densityMode);
                            int scaleKind;
                            if (units != 1) {
                                if (units != 2) {
                                    scaleKind = 1;
                                } else {
                                    scaleKind = 2;
                                }
                            } else {
                                scaleKind = 0;
                            }
                            int stepIndex = GeoUtils.checkedIndex(scaleKind, rangeRenderer.lastIndex);
                            // An index of -1 means no fixed step is set, so one is chosen from the
                            // current scale.
                            if (stepIndex == -1) {
                                // Pick the first step that is at least about 52 dp wide on screen.
                                int found = -1;
                                // With density 2 the target is 104 px; at 5 m per px that is 520
                                // m, and the first table step of at least 520 m is chosen.
                                double targetPixels = scale * 52.0F;
                                if (GeoUtils.isPositive(metersPerPixel) && GeoUtils.isPositive(targetPixels)) {
                                    double targetMeters = targetPixels * metersPerPixel;
                                    if (GeoUtils.isPositive(targetMeters)) {
                                        double[] steps = GeoUtils.getTable(scaleKind);
                                        if (steps != null) {
                                            found = 0;
                                            while (true) {
                                                if (found >= steps.length) {
                                                    // When no step is large enough, the largest step in
                                                    // the table is used; a missing table leaves the
                                                    // index at -1.
                                                    found = steps.length - 1;
                                                    break;
                                                }
                                                if (steps[found] >= targetMeters) {
                                                    break;
                                                }
                                                found++;
                                            }
                                        }
                                    }
                                }
                                stepIndex = found;
                            }
                            double stepMeters = GeoUtils.getTableValue(scaleKind, stepIndex);
                            // Reach is a fixed one million pixels of ground distance; fit says how
                            // many whole steps fit in it, and fewer than one step means no rings.
                            double reachMeters = metersPerPixel * 1E06;
                            int maxRings = rangeRenderer.textStyle;
                            if (distances != null && distances.length >= 0) {
                                int length = distances.length;
                                if (length > 0) {
                                    rangeCount = Math.min(maxRings, length);
                                    if (GeoUtils.isPositive(stepMeters) && GeoUtils.isPositive(reachMeters)
                                            && rangeCount > 0) {
                                        double fit = reachMeters / stepMeters;
                                        if (!Double.isNaN(fit) && !Double.isInfinite(fit) && !(fit < 1.0)) {
                                            if (!(fit >= rangeCount)) {
                                                // Only a fit smaller than the count lowers it, and
                                                // the small epsilon keeps a value like 4.9999999999
                                                // from dropping to 4.
                                                rangeCount = (int) Math.floor(fit + 1e-12);
                                            }
                                        } else {
                                            rangeCount = 0;
                                        }
                                    } else {
                                        rangeCount = 0;
                                    }
                                    for (int i = 0; i < rangeCount; i++) {
                                        // Distance rings are whole multiples of the step: 1000 m
                                        // gives 1000, 2000, 3000 and so on.
                                        distances[i] = (i + 1) * stepMeters;
                                    }
                                } else {
                                    rangeCount = 0;
                                }
                            } else {
                                rangeCount = 0;
                            }
                        }
                        if (rangeCount > 0) {
                            int units = GeoUtils.validDistanceUnit(densityMode);
                            int currentMode = rangeRenderer.selectedIndex;
                            // Labels are rebuilt only when mode, units, first time step or count
                            // change; in distance mode, changed distances also count.
                            boolean changed = !(rangeRenderer.colorPrimary == currentMode
                                    && rangeRenderer.colorSecondary == units
                                    && rangeRenderer.colorTertiary == rangeRenderer.rangeStyle
                                    && rangeRenderer.colorQuaternary == rangeCount);
                            long[] bits = rangeRenderer.ringIds;
                            // In time mode the labels depend only on the time steps, so a changing
                            // speed does not force a relabel, while in mode 1 each distance is
                            // compared bit for bit.
                            if (!changed && currentMode == 1) {
                                for (int i = 0; i < rangeCount; i++) {
                                    if (bits[i] != Double.doubleToLongBits(distances[i])) {
                                        changed = true;
                                        break;
                                    }
                                }
                            }
                            if (changed) {
                                rangeRenderer.colorPrimary = rangeRenderer.selectedIndex;
                                rangeRenderer.colorSecondary = units;
                                rangeRenderer.colorTertiary = rangeRenderer.rangeStyle;
                                rangeRenderer.colorQuaternary = rangeCount;
                                String[] labels = rangeRenderer.labels;
                                // Slots beyond rangeCount are cleared, so leftover labels from a
                                // longer set are never shown.
                                for (int i = 0; i < labels.length; i++) {
                                    if (i >= rangeCount) {
                                        labels[i] = null;
                                        bits[i] = 0L;
                                    } else {
                                        bits[i] = Double.doubleToLongBits(distances[i]);
                                        if (rangeRenderer.selectedIndex == 2) {
                                            int stepPosition = rangeRenderer.rangeStyle + i;
                                            int seconds;
                                            if (stepPosition >= 0 && stepPosition < 9) {
                                                seconds = timeSteps[stepPosition];
                                            } else {
                                                seconds = -1;
                                            }
                                            // Time labels use seconds below a minute and whole
                                            // minutes otherwise; 30 gives "30 с", 120 gives "2
                                            // мин", and 90 truncates to "1 мин".
                                            labels[i] = seconds < 60 ? seconds + " с" : seconds / 60 + " мин";
                                        } else {
                                            labels[i] = GeoUtils.formatDistance(distances[i], units);
                                        }
                                    }
                                }
                            }
                            float ringCenterX = mapProjection.worldXToScreenX(GeoUtils.lngToMercatorX(focusLng));
                            float ringCenterY = mapProjection.latLngToScreenY(focus);
                            if (Float.isFinite(ringCenterX) && Float.isFinite(ringCenterY)) {
                                Paint linePaint = rangeRenderer.linePaint;
                                // Line width and text size scale with density, with a floor of 1;
                                // the colours switch between two sets in night mode.
                                linePaint.setStrokeWidth(Math.max(1.0F, Math.max(1.0F, density) * 1.25F));
                                linePaint.setColor(night ? -1268066066 : -1744798050);
                                Paint labelPaint = rangeRenderer.textPaint;
                                labelPaint.setTextSize(Math.max(1.0F, density) * 11.0F);
                                labelPaint.setColor(night ? -1574145 : -15584963);
                                rangeRenderer.boxPaint.setColor(night ? -602199247 : -587202561);
                                // The label count is reset before each draw so the renderer starts
                                // this frame with no labels.
                                rangeRenderer.labelCount = 0;
                                // The clip is restored in finally so an exception while drawing
                                // rings cannot leave later layers clipped.
                                int save = canvas.save();
                                canvas.clipRect(left, top, right, bottom);
                                try {
                                    // cursorIndex 1 selects the compact ring style; any other
                                    // value draws the full rings.
                                    if (rangeStyle == 1) {
                                        rangeRenderer.drawRangeLines(canvas, viewProjection, ringCenterX, ringCenterY,
                                                metersPerPixel, rangeCount, Math.max(1.0F, density), left, top, right,
                                                bottom);
                                    } else {
                                        rangeRenderer.drawRangeRings(canvas, viewProjection, ringCenterX, ringCenterY,
                                                metersPerPixel, rangeCount, Math.max(1.0F, density), left, top, right,
                                                bottom);
                                    }
                                } finally {
                                    canvas.restoreToCount(save);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Course line from the focus point along bearing, drawn only with an active fix and
        // compassVisible.
        if (settings != null && settings.isActive() && compassVisible) {
            LatLng fp = resolveFocusNode();
            if (fp != null && Double.isFinite(fp.lat) && Double.isFinite(fp.lng)) {
                long now = SystemClock.elapsedRealtimeNanos();
                // The position must be under 15 s old and the fix's startTime under 5 s old;
                // useLast and a valid lastSpeed are also required.
                boolean trackFresh = app.track.GeoUtils.isWithinTimeDelta(now, settings.lastTime, System.currentTimeMillis(), settings.sampleCount,
                        15_000_000_000L);
                boolean cursorFreshEnough = app.track.GeoUtils.isWithinTimeDelta(now, settings.startTime, 0L, 0L, 5_000_000_000L);
                // arrowMode 2 scales the line by speed and time; 1 runs it past the view edge; any
                // other value draws a fixed 96 dp line.
                boolean showCursorMark = arrowMode == 2;
                boolean canDraw = trackFresh
                        && cursorFreshEnough
                        && settings.useLast
                        && app.track.GeoUtils.isValidBearing(settings.lastSpeed)
                        && (!showCursorMark
                        || app.track.GeoUtils.isReasonableAccuracy(settings.maxSpeed));
                float bearingDeg = bearing;
                if (canDraw && app.track.GeoUtils.isValidBearing(bearingDeg)) {
                    int compassColor = nightMode ? Color.rgb(82, 214, 255)
                            : Color.rgb(0, 143, 190);
                    float centerX = projection.latLngToScreenX(fp);
                    float centerY = projection.latLngToScreenY(fp);
                    // The clip box starts at the insets; contentRight and contentBottom limit the
                    // right and bottom edges only when they lie beyond leftInset and topInset,
                    // otherwise the full width and height are used.
                    float viewLeft = Math.max(0, leftInset);
                    float viewTop = Math.max(0, topInset);
                    float viewRight = contentRight <= leftInset ? getWidth()
                            : Math.min(getWidth(), contentRight);
                    float viewBottom = contentBottom <= topInset ? getHeight()
                            : Math.min(getHeight(), contentBottom);
                    if (!(viewRight <= viewLeft) && !(viewBottom <= viewTop)) {
                        int clipped = canvas.save();
                        canvas.clipRect(viewLeft, viewTop, viewRight, viewBottom);
                        try {
                            if (showCursorMark) {
                                double metersPerPixel = GeoUtils.groundLength(
                                        projection.resolution, fp.lat);
                                // Upper bound for the line: 8 × the projection diagonal, kept
                                // between 4096 and 1,000,000 px.
                                float maxLength =
                                        (float) Math.min(1_000_000.0d,
                                                Math.max(4096.0d,
                                                        Math.hypot(projection.width,
                                                                projection.height)
                                                                * 8.0d));
                                float speed = settings.maxSpeed;
                                int interval = failedCount;
                                float lengthPixels = 0f;
                                if (app.track.GeoUtils.isReasonableAccuracy(speed)
                                        && Double.isFinite(metersPerPixel)
                                        && !(metersPerPixel <= 0.0d)) {
                                    // An interval that is not one of the presets falls back to 180 s.
                                    int seconds = 180;
                                    for (int i = 0; i < 10; i++) {
                                        int option =
                                                app.track.GeoUtils.INTERVAL_STEPS[i];
                                        if (interval == option) {
                                            seconds = option;
                                            break;
                                        }
                                    }
                                    // A preset of 0 seconds means no time limit, so the line takes
                                    // the full maxLength.
                                    if (seconds == 0) {
                                        lengthPixels = !Float.isFinite(maxLength)
                                                || maxLength <= 0f ? 0f
                                                : Math.min(1_000_000f, maxLength);
                                    } else {
                                        // Pixel length is speed × seconds ÷ metres per pixel; 5
                                        // m/s over 180 s at 2 m/px gives 450 px, capped at
                                        // 1,000,000.
                                        double trackLength =
                                                (double) speed * seconds / metersPerPixel;
                                        lengthPixels =
                                                !Double.isFinite(trackLength)
                                                        || trackLength <= 0.0d ? 0f
                                                        : (float) Math.min(1_000_000.0d,
                                                        trackLength);
                                    }
                                }
                                int size = arrowSize;
                                // The start point is stored first; offsetPoint writes the end
                                // point along bearingDeg and returns false when it cannot.
                                scratchG[0] = centerX;
                                scratchG[1] = centerY;
                                if (app.track.GeoUtils.offsetPoint(centerX,
                                        centerY, bearingDeg, lengthPixels,
                                        scratchG)) {
                                    // The segment is drawn only when clipping keeps it (count 1);
                                    // both of its points are then mapped through hitTester.
                                    int clippedCount =
                                            hitTester.clipSegments(scratchG, 1);
                                    if (clippedCount == 1) {
                                        hitTester.transformPoints(scratchG, 2);
                                        drawArrow(canvas, scratchG[0], scratchG[1],
                                                scratchG[2], scratchG[3],
                                                size, compassColor);
                                    }
                                }
                            } else {
                                float lineLength;
                                if (arrowMode == 1) {
                                    double boxDiagonal = Math.hypot(
                                            viewRight - viewLeft,
                                            viewBottom - viewTop);
                                    // The view diagonal plus 32 dp makes the line long enough to
                                    // leave the visible box in any direction.
                                    lineLength = (float) boxDiagonal + dpToPx(32);
                                } else {
                                    lineLength = dpToPx(96);
                                }
                                drawClippedArrow(canvas, centerX, centerY,
                                        bearingDeg, lineLength,
                                        arrowSize, compassColor,
                                        viewLeft, viewTop,
                                        viewRight, viewBottom);
                            }
                        } finally {
                            canvas.restoreToCount(clipped);
                        }
                    }
                }
            }
        }
        // These layers are drawn after the course line, so they appear above it.
        drawLocationMarker(canvas);
        drawHighlight(canvas, currentTrack);
        drawActiveRoute(canvas, currentTrack);
        drawSelection(canvas, currentTrack);
        // The auto-route needs at least two points.
        List autoPoints = highlightTrack;
        if (autoPoints.size() >= 2) {
            // With the two arrows (trackHighlightActive) the approach leg is drawn by drawRoute and
            // the path starts from the second point; with exactly two points the path is emptied.
            if (trackHighlightActive && autoPoints.size() >= 2) {
                drawRoute(canvas, (LatLng) autoPoints.get(0),
                        (LatLng) autoPoints.get(1));
                if (autoPoints.size() > 2) {
                    buildPath(autoPoints, 1, 1);
                } else {
                    path.rewind();
                    segmentOpen = false;
                }
            } else {
                buildPath(autoPoints, 1, 0);
            }
            // A 7 dp near-white stroke under a 3 dp stroke in routeColor makes the auto-route
            // stand out; the start and end nodes use the same colour.
            strokePath(canvas, path, Color.argb(235, 255, 255, 255), dpToPx(7));
            int autoColor = routeColor;
            strokePath(canvas, path, autoColor, dpToPx(3));
            drawNodeAt(canvas, (LatLng) autoPoints.get(0), autoColor);
            drawNodeAt(canvas, (LatLng) autoPoints.get(autoPoints.size() - 1),
                    autoColor);
            // When highlightPoint is set, a segment joins the last auto-route point to it.
            LatLng basePoint = highlightPoint;
            if (basePoint != null) {
                drawSegment(canvas,
                        (LatLng) autoPoints.get(autoPoints.size() - 1),
                        basePoint);
            }
            drawMarkerLabel(canvas, (LatLng) autoPoints.get(autoPoints.size() - 1),
                    "Автопрокладка", routeColor);
        }
        drawMarkers(canvas, request, currentTrack);
        // The measurement line is drawn with a white casing and a dark core, with nodes on every
        // point and its total path length as a label on the last point.
        List measures = Collections.unmodifiableList(currentTrack.measurePoints);
        if (!measures.isEmpty()) {
            buildPath(measures, 1, 0);
            if (measures.size() > 1) {
                strokePath(canvas, path, Color.argb(230, 255, 255, 255), dpToPx(5));
                strokePath(canvas, path, Color.rgb(25, 56, 62), dpToPx(2));
            }
            drawNodeSeries(canvas, measures, 0, Color.rgb(25, 56, 62));
            drawMarkerLabel(canvas, (LatLng) measures.get(measures.size() - 1),
                    GeoUtils.formatDistance(
                            NavigationJournal.pathLength(currentTrack.measurePoints),
                            getMapType()),
                    Color.rgb(25, 56, 62));
        }
        // Annotations and the man-overboard marker are drawn last, so they sit above every other
        // overlay.
        drawAnnotations(canvas, currentTrack);
        drawManOverboard(canvas, currentTrack);
    }

    /*
     * Draws a chart view with navigation overlays, markers and floating panels, and keeps the camera
     * state (zoom, rotation, tilt, follow and view modes) that drives that drawing.
     * updateViewProjection turns rotation, tilt and follow offset into the forward and inverse
     * matrices held in viewProjection. The drawing helpers use those matrices and the volatile
     * projection to place map positions on screen, and they all draw through the one shared paint and
     * path. A caller must rewind path and clear segmentOpen before starting a new polyline with
     * addSegment. The panel placers fit overlay rectangles into the content area around fixed obstacle
     * bounds, and the notify methods push camera and map changes out to the activity through its
     * listeners.
     */
    /**
     * Chart view: draws the map, navigation overlays and markers.
     */
    /**
     * Incremented each time updateCurrentLabel rebuilds currentLabel, so a changed text can be
     * detected by comparing version numbers instead of strings.
     */
    public int currentLabelVersion;
    /**
     * Best candidate so far while placeFloatingPanel runs. It is seeded with Float.MAX_VALUE and
     * the preferred spot, and the final position is read back from bestLabelX and bestLabelY once
     * every candidate has been tried.
     */
    public float bestLabelScore;
    public float bestLabelX;
    public float bestLabelY;
    public float tiltDegrees;
    /**
     * Result cached by getScaleZoom and matched against the projection resolution. invalidateAll
     * clears it.
     */
    public ScaleZoom cachedScaleZoom;
    public CameraStateListener cameraStateListener;
    public MapChangeListener mapChangeListener;
    public ChartRenderer chartRenderer;
    /**
     * When true, updateViewProjection builds an affine rotate and scale matrix instead of the
     * perspective homography.
     */
    public boolean forceFlat;
    public int overlayAlpha;
    public int pendingRenders;
    public float pinchStartDistance;
    public int pinchStartZoom;
    public int panelColor;
    /**
     * Polyline state for addSegment: whether a subpath is open and where it last ended, so
     * touching segments are joined without a new moveTo.
     */
    public boolean segmentOpen;
    public float lastPathX;
    public float lastPathY;
    public final RectF tmpRect2 = new RectF();
    public float[] tmpPoint;
    public final Path haloPath = new Path();
    public final Path overlayPath = new Path();
    public final RectF legendBounds = new RectF();
    public final RectF compassBounds = new RectF();
    public MapPanel panel;
    /**
     * Room for 8 rectangles of 4 floats each (left, top, right, bottom), filled by addObstacle.
     */
    public final float[] obstacleRects = new float[32];
    public String scaleLabel;
    public String zoomLabel;
    public String positionLabel;
    public String speedLabel;
    public final RectF topBarBounds = new RectF();
    public String statusLabel;
    public final float[] markerPoint = new float[2];
    public float[] mapPoint;
    public final float[] lineStart = new float[2];
    public final float[] lineEnd = new float[2];
    public final float[] clipResult = new float[4];
    public float[] bearingPoint;
    public final Matrix segmentMatrix = new Matrix();
    public final float[] segmentMatrixValues = new float[9];
    public Polyline lineSet;
    public long lastRenderTime;
    public int minZoom;
    public int maxZoom;
    public double currentDirection;
    public double currentSpeed;
    public long currentTimestamp;
    public String detailLabel;
    public String hintLabel;
    public PositionState ownShip;
    public final RectF zoomButtonBounds = new RectF();
    public boolean followEnabled;
    public int perspectiveMode;
    public int orientationMode;
    public int activeGestures;
    public boolean needsFullRedraw;

    /**
     * Sets the renderer style's simplified flag from the current state. It does nothing until a
     * chart renderer is attached.
     */
    public final void updateSimplifiedRendering() {
        if (chartRenderer == null) {
            return;
        }
        // Simplified rendering in perspective mode, during gestures and animations
        boolean simplified = perspectiveMode == 1 || activeGestures != 0 || isAnimating();
        chartRenderer.style.simplified = simplified;
    }

    /**
     * Builds a one-line "SOG … COG … HDG …" summary. Course and heading are rounded to whole
     * degrees under Locale.US, so 45.6 becomes "46°", and values that isValidDegrees rejects are
     * shown as "--".
     */
    public final String formatVesselMotion(VesselSnapshot vessel) {
        String speed = GeoUtils.formatSpeed(vessel.speedOverGround, getStatusColor());
        double course = vessel.courseOverGround;
        String courseText = isValidDegrees(course) ? String.format(Locale.US, "%.0f\u00b0", course) : "--";
        double heading = vessel.heading;
        String headingText = isValidDegrees(heading) ? String.format(Locale.US, "%.0f\u00b0", heading) : "--";
        return "SOG " + speed + "  COG " + courseText + "  HDG " + headingText;
    }

    /**
     * Fills a 7dp rounded rectangle, then draws a 1dp border on top whose color depends on
     * nightMode. The shared paint is left in STROKE style.
     */
    public final void drawPanelBackground(Canvas canvas, RectF bounds, int fillColor) {
        float radius = dpToPx(7);
        Paint p = paint;
        p.setStyle(Paint.Style.FILL);
        p.setColor(fillColor);
        canvas.drawRoundRect(bounds, radius, radius, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dpToPx(1));
        p.setColor(nightMode ? Color.argb(190, 116, 151, 161) : Color.argb(150, 80, 118, 132));
        canvas.drawRoundRect(bounds, radius, radius, p);
    }

    /**
     * Copies the camera state into the listener's activity and then calls applyViewSettings. Both
     * modes are reduced to 0 or 1 (any value other than 1 becomes 0), and tilt is clamped to [0,
     * 89], so 95 becomes 89 and -3 becomes 0. Nothing happens when no listener is set.
     */
    public final void notifyCameraState() {
        CameraStateListener listener = cameraStateListener;
        if (listener != null) {
            int perspective = cursorIndex;
            int orientation = this.orientation;
            float tilt = this.tilt;
            MainActivity activity = listener.activity;
            activity.perspectiveMode = perspective == 1 ? 1 : 0;
            activity.orientationMode = orientation == 1 ? 1 : 0;
            activity.tiltDegrees = Math.max(0.0F, Math.min(89.0F, tilt));
            activity.applyViewSettings();
        }
    }

    /**
     * Returns null while the renderer or projection is missing. Otherwise it returns the cached
     * pair when its scale equals the current resolution, or computes a fresh ScaleLevel and caches
     * the result. If the renderer has no style, null is cached, so the next call tries again.
     */
    public final ScaleZoom getScaleZoom() {
        ChartRenderer renderer = chartRenderer;
        ScaleZoom result = null;
        if (renderer != null && this.projection != null) {
            ScaleZoom cached = cachedScaleZoom;
            // Reuse the cached value while the projection resolution is unchanged
            if (cached != null && Double.compare(cached.scale, this.projection.resolution) == 0) {
                return cached;
            }
            ChartRenderer current = chartRenderer;
            app.geo.MapView currentProjection = this.projection;
            RenderStyle style = current.style;
            if (style != null && currentProjection != null) {
                render.ScaleLevel level = render.ScaleLevel.compute(currentProjection, current.settings(), style);
                TileSet tiles = level.tiles;
                // The tile set is prepared and committed, in that order, before the level's scale
                // and zoom are read.
                tiles.prepare();
                tiles.commit();
                double scale = level.scale;
                int zoom = level.zoom;
                result = new ScaleZoom(scale, zoom);
            }
            cachedScaleZoom = result;
        }
        return result;
    }

    /**
     * Rebuilds viewProjection's forward matrix, inverse matrix and raw values from the view size,
     * rotation, tilt and follow offset. It should run again whenever any of these change.
     */
    public final void updateViewProjection() {
        boolean follow = followEnabled;
        float fallback = 0.0F;
        PositionState ship;
        float offsetX;
        float offsetY;
        // In follow mode 1 with a position fix, the view is shifted so the ship sits horizontally
        // centred and 70% down the content area. For content spanning y 0 to 1000 in a 1000px
        // view, offsetY = 700 - 500 = 200.
        if (follow && followMode == 1 && (ship = ownShip) != null && ship.hasPosition) {
            float left = clampedX();
            float top = getClampedHeight();
            float right = effectiveWidth();
            float bottom = clampedTop();
            // Keep the own ship in the lower part of the content area
            offsetX = (left + right) * 0.5F - getWidth() * 0.5F;
            offsetY = (bottom - top) * 0.7F + top - getHeight() * 0.5F;
        } else {
            offsetX = 0.0F;
            offsetY = 0.0F;
        }
        ViewProjection vp = hitTester;
        // The camera: the 3D surface (cursorIndex 1) tilts the view by tilt; the map turns by rotation.
        int perspective = cursorIndex;
        // Before layout, getWidth and getHeight return 0, so the projection's size is used
        // instead, and the size never drops below 1px.
        float width = Math.max(1.0F, getWidth() > 0 ? getWidth() : projection.width);
        float height = Math.max(1.0F, getHeight() > 0 ? getHeight() : projection.height);
        float rotation = this.rotation;
        float tilt = this.tilt;
        boolean perspectiveEnabled = !forceFlat;
        vp.viewMode = perspective == 1 ? 1 : 0;
        vp.scaleX = Math.max(1.0F, width);
        vp.scaleY = Math.max(1.0F, height);
        vp.bearing = rotation;
        // Tilt applies only in view mode 1. Every other mode gets a tilt of 0, so the later cos
        // and sin give an untilted view.
        vp.tiltAngle = vp.viewMode == 1 ? ViewProjection.clampAngle(tilt) : 0.0F;
        vp.enabled = perspectiveEnabled;
        // A non-finite offset, for example from an empty content area, is replaced with 0 so it
        // cannot poison the matrix.
        vp.panX = !Float.isFinite(offsetX) ? 0.0F : offsetX;
        vp.panY = Float.isFinite(offsetY) ? offsetY : fallback;
        double rotationRadians = Math.toRadians(vp.bearing);
        double cos = Math.cos(rotationRadians);
        double sin = Math.sin(rotationRadians);
        double tiltRadians = Math.toRadians(vp.tiltAngle);
        double tiltCos = Math.cos(tiltRadians);
        double tiltSin = Math.sin(tiltRadians);
        // Field of view grows with the view height up to 45 degrees
        double fieldOfView = Math.toRadians(Math.min(1.0, vp.scaleY / 532.0F) * 45.0);
        // The focal length is half the height divided by tan(fov/2). For a 1064px view, 532 /
        // tan(22.5°) ≈ 1284. A zero field of view gives an infinite or NaN value, and the view
        // height is used instead.
        if (Double.isNaN(vp.zoomScale = vp.scaleY * 0.5 / Math.tan(fieldOfView * 0.5)) || Double.isInfinite(vp.zoomScale) || vp.zoomScale <= 0.0) {
            vp.zoomScale = vp.scaleY;
        }
        double focal = vp.zoomScale;
        double halfWidth = vp.scaleX * 0.5;
        double halfHeight = vp.scaleY * 0.5;
        boolean perspectiveOn = vp.enabled;
        Matrix inverse = vp.projectionMatrix;
        Matrix forward = vp.matrix;
        float[] values = vp.matrixValues;
        // Flat path: rotates about the view centre. In view mode 1 it also squashes y by
        // cos(tilt), but never below 0.18, so a 60° tilt scales y by 0.5. The follow offset is
        // added last.
        if (!perspectiveOn) {
            float angle = vp.bearing;
            float pivotX = (float) halfWidth;
            float pivotY = (float) halfHeight;
            forward.setRotate(angle, pivotX, pivotY);
            if (vp.viewMode == 1) {
                forward.postScale(1.0F, Math.max(0.18F, (float) tiltCos), pivotX, pivotY);
            }
            forward.postTranslate(vp.panX, vp.panY);
            forward.getValues(values);
            // If the matrix cannot be inverted, both matrices are reset to identity and marked
            // invertible, so callers always get a consistent pair.
            if (!(vp.transformEnabled = forward.invert(inverse))) {
                forward.reset();
                inverse.reset();
                vp.transformEnabled = true;
                return;
            }
        } else {
            // Perspective homography: rotation around the view centre followed by the tilt
            double rotatedY = -sin * halfWidth - cos * halfHeight;
            double negTiltSin = -tiltSin;
            double rowX = negTiltSin * sin;
            double rowW = focal - tiltSin * rotatedY;
            values[0] = ViewProjection.clampToFloat(halfWidth * rowX + focal * cos);
            double rowY = negTiltSin * cos;
            values[1] = ViewProjection.clampToFloat(halfWidth * rowY + -focal * sin);
            values[2] = ViewProjection.clampToFloat(halfWidth * rowW + (sin * halfHeight + -cos * halfWidth) * focal);
            double scaledFocal = focal * tiltCos;
            values[3] = ViewProjection.clampToFloat(halfHeight * rowX + scaledFocal * sin);
            values[4] = ViewProjection.clampToFloat(halfHeight * rowY + cos * scaledFocal);
            values[5] = ViewProjection.clampToFloat(halfHeight * rowW + scaledFocal * rotatedY);
            values[6] = ViewProjection.clampToFloat(rowX);
            values[7] = ViewProjection.clampToFloat(rowY);
            values[8] = ViewProjection.clampToFloat(rowW);
            forward.setValues(values);
            // The follow offset is applied after the homography, so it shifts the finished screen
            // image rather than the tilted plane.
            forward.postTranslate(vp.panX, vp.panY);
            forward.getValues(values);
            if (!(vp.transformEnabled = forward.invert(inverse))) {
                forward.reset();
                inverse.reset();
                vp.transformEnabled = true;
            }
        }
    }

    /**
     * Appends one segment to the shared path after clipping it with clipSegment. A fully invisible
     * segment closes the current run, so the next visible one starts a new subpath.
     */
    public final void addSegment(float x1, float y1, float x2, float y2) {
        if (!clipSegment(x1, y1, x2, y2, this.clipResult)) {
            this.segmentOpen = false;
            return;
        }
        float[] clipped = this.clipResult;
        float startX = clipped[0];
        float startY = clipped[1];
        float endX = clipped[2];
        float endY = clipped[3];
        boolean open = this.segmentOpen;
        Path p = path;
        // Continue the current subpath when the segment starts where the last one ended
        if (!open || Math.abs(startX - lastPathX) > 0.25F || Math.abs(startY - lastPathY) > 0.25F) {
            p.moveTo(startX, startY);
        }
        // A segment shorter than 0.01px on both axes adds no lineTo and leaves the run state and
        // last point unchanged, although a moveTo may already have been issued above.
        if (!(Math.abs(endX - startX) > 0.01F) && !(Math.abs(endY - startY) > 0.01F)) {
            return;
        }
        p.lineTo(endX, endY);
        this.segmentOpen = true;
        lastPathX = endX;
        lastPathY = endY;
    }

    /**
     * Draws the man-overboard overlay, only while the state reports it active and a position is
     * set. It draws a ring of radius 300 around the position, a line from the own ship, and a
     * marker with a label.
     */
    public final void drawManOverboard(Canvas canvas, NavigationJournal state) {
        LatLng mob = null;
        if (state != null && state.hasTarget()) {
            mob = state.overlayPoint;
        }
        if (mob != null) {
            int color;
            if (nightMode) {
                color = Color.rgb(255, 86, 79);
            } else {
                color = Color.rgb(204, 32, 32);
            }
            // buildCirclePath leaves the ring in the shared path and reports whether there is
            // anything to draw. The ring is filled translucently, then stroked with a 5dp white
            // halo under a 2dp colored line.
            boolean hasCircle = buildCirclePath(mob, 300.0F);
            Path p = path;
            Paint pt = paint;
            if (hasCircle) {
                pt.setStyle(Paint.Style.FILL);
                pt.setColor(Color.argb(nightMode ? 42 : 34, Color.red(color), Color.green(color), Color.blue(color)));
                canvas.drawPath(p, pt);
                strokePath(canvas, p, Color.argb(220, 255, 255, 255), dpToPx(5));
                strokePath(canvas, p, color, dpToPx(2));
            }
            PositionState ship = ownShip;
            if (ship != null && ship.hasPosition && ownShip.position != null) {
                // Line from the own ship to the MOB position
                p.rewind();
                this.segmentOpen = false;
                LatLng own = resolveFocusNode();
                float[] start = this.lineStart;
                boolean startVisible = projectNode(own, start);
                float[] end = this.lineEnd;
                boolean endVisible = projectNode(mob, end);
                if (startVisible && endVisible) {
                    addSegment(start[0], start[1], end[0], end[1]);
                    strokePath(canvas, p, Color.argb(230, 255, 255, 255), dpToPx(6));
                    strokePath(canvas, p, color, dpToPx(3));
                }
            }
            float[] point = markerPoint;
            if (projectNode(mob, point)) {
                float x = point[0];
                float y = point[1];
                ChartSymbols.drawSymbol(canvas, "Man Overboard", x, y, dpToPx(34), pt, p);
                pt.setStyle(Paint.Style.STROKE);
                pt.setStrokeWidth(dpToPx(2));
                pt.setColor(color);
                canvas.drawCircle(x, y, dpToPx(20), pt);
                PositionState currentShip = ownShip;
                LatLng shipPosition;
                String label;
                // The label includes the distance from the own ship when there is a fix with a
                // position. Otherwise it is just "MOB".
                if (currentShip != null && currentShip.hasPosition && (shipPosition = ownShip.position) != null) {
                    label = "MOB ".concat(GeoUtils.formatDistance(LatLng.distance(shipPosition, mob), getMapType()));
                } else {
                    label = "MOB";
                }
                drawMarkerLabel(canvas, mob, label, color);
                return;
            }
        }
    }

    /**
     * Forwards a map change to the activity when a listener is set.
     */
    public final void notifyMapChanged() {
        MapChangeListener listener = mapChangeListener;
        if (listener != null) {
            listener.activity.onMapChanged();
        }
    }

    /**
     * Places a panel of the given size in a top corner of the content area, just below the top
     * bar, then moves it off whichever known rectangle it overlaps. The result is empty when
     * either content side is 1px or less.
     */
    public final void placeCornerPanel(RectF out, float width, float height, boolean alignLeft, RectF extraObstacle) {
        float left = clampedX();
        float top = getClampedHeight();
        float right = effectiveWidth();
        float bottom = clampedTop();
        float availableWidth = right - left;
        float availableHeight = bottom - top;
        if (!(availableWidth <= 1.0F) && !(availableHeight <= 1.0F)) {
            // The margin is 6dp but no more than half of (smaller side - 1), so on a 9px-high area
            // it shrinks to 4px and the panel still fits.
            float margin = Math.min(dpToPx(6), Math.max(0.0F, (Math.min(availableWidth, availableHeight) - 1.0F) * 0.5F));
            float minX = left + margin;
            float minY = top + margin;
            float maxX = right - margin;
            float maxY = bottom - margin;
            float panelWidth = Math.min(Math.max(1.0F, width), maxX - minX);
            float panelHeight = Math.min(Math.max(1.0F, height), maxY - minY);
            float preferredTop = Math.max(minY, topBarBounds.bottom + margin);
            float x;
            if (alignLeft) {
                x = minX;
            } else {
                x = maxX - panelWidth;
            }
            float lowestTop = maxY - panelHeight;
            float initialTop = Math.min(preferredTop, lowestTop);
            out.set(x, initialTop, x + panelWidth, initialTop + panelHeight);
            // Move the panel away from overlapping obstacles, a few passes at most
            for (int pass = 0; pass < 4; pass++) {
                RectF obstacle;
                if (extraObstacle != null && intersectsCircle(out.left, out.top, out.right, out.bottom, margin, extraObstacle)) {
                    obstacle = extraObstacle;
                } else {
                    obstacle = infoPanelBounds;
                    if (!intersectsCircle(out.left, out.top, out.right, out.bottom, margin, obstacle)) {
                        obstacle = zoomButtonBounds;
                        if (!intersectsCircle(out.left, out.top, out.right, out.bottom, margin, obstacle)) {
                            obstacle = scaleBarBounds;
                            if (!intersectsCircle(out.left, out.top, out.right, out.bottom, margin, obstacle)) {
                                obstacle = compassBounds;
                                if (!intersectsCircle(out.left, out.top, out.right, out.bottom, margin, obstacle)) {
                                    obstacle = null;
                                }
                            }
                        }
                    }
                }
                if (obstacle == null) {
                    break;
                }
                float y = obstacle.bottom + margin;
                // If dropping below the obstacle would pass maxY (for example obstacle bottom 700,
                // margin 12, panel 150, maxY 800 gives 862), the panel moves beside the obstacle
                // on its own side. If there is no room there either, it is pinned to the lowest
                // top that fits. A sideways move keeps x for later passes.
                if (!(y + panelHeight <= maxY)) {
                    // No room below the obstacle: try beside it
                    float sideX;
                    if (alignLeft) {
                        sideX = obstacle.right + margin;
                    } else {
                        sideX = obstacle.left - margin - panelWidth;
                    }
                    if (sideX >= minX && sideX + panelWidth <= maxX) {
                        y = Math.min(preferredTop, lowestTop);
                        x = sideX;
                    } else {
                        y = Math.max(minY, lowestTop);
                    }
                }
                out.set(x, y, x + panelWidth, y + panelHeight);
            }
            return;
        }
        out.setEmpty();
    }

    /**
     * Rebuilds currentLabel from the current direction and speed and bumps currentLabelVersion.
     */
    public final void updateCurrentLabel() {
        String direction;
        // The direction is shown only when both values are finite and the speed is at least 0.01.
        // It is written as zero-padded whole degrees true, so 7.4 becomes "007°T". Otherwise a
        // fixed word is used.
        if (Double.isFinite(this.currentDirection) && Double.isFinite(currentSpeed) && currentSpeed >= 0.01) {
            Object[] args = new Object[1];
            double value = this.currentDirection;
            Locale locale = Locale.US;
            args[0] = value;
            direction = String.format(locale, "%03.0f\u00b0", args).concat("T");
        } else {
            direction = "\u0448\u0442\u0438\u043b\u044c";
        }
        currentLabel = "\u0422\u0435\u0447\u0435\u043d\u0438\u0435 " + direction + " \u00b7 " + GeoUtils.formatSpeedValue(currentSpeed, getStatusColor());
        currentLabelVersion++;
    }

    /**
     * Draws text 8dp right of and 9dp above the projected position, and skips it when the position
     * does not project.
     */
    public final void drawMarkerLabel(Canvas canvas, LatLng position, String text, int color) {
        float[] point = markerPoint;
        if (!projectNode(position, point)) {
            return;
        }
        drawLabel(canvas, text, point[0] + dpToPx(8), point[1] - dpToPx(9), color);
    }

    /**
     * Drops every cached, projection-dependent result, rebuilds the derived overlay paths and
     * layout, then asks for both a chart render and a view redraw.
     */
    public final void invalidateAll() {
        cachedScaleZoom = null;
        needsFullRedraw = true;
        clearProjectionCache();
        rebuildTrackPath();
        rebuildRoutePath();
        rebuildWaypointPath();
        rebuildLabelLayout();
        rebuildOverlayPaths();
        requestChartRender();
        invalidate();
    }

    /**
     * Places a panel near an anchor given as fractions of the content area, choosing the
     * lowest-scored of several candidate spots. The result is empty when either content side is
     * 1px or less.
     */
    public final void placeFloatingPanel(RectF out, float width, float height, float anchorX, float anchorY, RectF extraObstacle, RectF secondObstacle) {
        float left = clampedX();
        float top = getClampedHeight();
        float right = effectiveWidth();
        float bottom = clampedTop();
        float availableWidth = right - left;
        float availableHeight = bottom - top;
        if (!(availableWidth <= 1.0F) && !(availableHeight <= 1.0F)) {
            // Margins are up to 10dp per axis but at most half of (side - 1). The panel is shrunk
            // to fit inside them.
            float marginX = Math.min(dpToPx(10), Math.max(0.0F, (availableWidth - 1.0F) * 0.5F));
            float marginY = Math.min(dpToPx(10), Math.max(0.0F, (availableHeight - 1.0F) * 0.5F));
            float margin = Math.min(marginX, marginY);
            float panelWidth = Math.min(Math.max(1.0F, width), Math.max(1.0F, availableWidth - marginX * 2.0F));
            float panelHeight = Math.min(Math.max(1.0F, height), Math.max(1.0F, availableHeight - 2.0F * marginY));
            float minX = left + marginX;
            float maxX = Math.max(minX, right - marginX - panelWidth);
            float minY = top + marginY;
            float maxY = Math.max(minY, bottom - marginY - panelHeight);
            // Anchors are clamped to 0..1 and centred on the panel. With content 0 to 1000, width
            // 200 and anchorX 0.5, preferredX = 500 - 100 = 400, then it is clamped to [minX,
            // maxX].
            float preferredX = clamp(clampFraction(anchorX) * availableWidth + left - panelWidth * 0.5F, minX, maxX);
            float preferredY = clamp(clampFraction(anchorY) * availableHeight + top - panelHeight * 0.5F, minY, maxY);
            bestLabelScore = Float.MAX_VALUE;
            bestLabelX = preferredX;
            bestLabelY = preferredY;
            // Candidates: the preferred spot, the four corners and the sides of known obstacles
            placeCandidate(preferredX, preferredY, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            placeCandidate(minX, minY, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            placeCandidate(maxX, minY, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            placeCandidate(minX, maxY, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            placeCandidate(maxX, maxY, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            placeAround(infoPanelBounds, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            placeAround(zoomButtonBounds, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            placeAround(scaleBarBounds, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            placeAround(compassBounds, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            // The caller's obstacles are searched around only when given, though they are always
            // passed on for scoring.
            if (extraObstacle != null) {
                placeAround(extraObstacle, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            }
            if (secondObstacle != null) {
                placeAround(secondObstacle, preferredX, preferredY, panelWidth, panelHeight, minX, minY, maxX, maxY, margin, extraObstacle, secondObstacle);
            }
            float x = bestLabelX;
            float y = bestLabelY;
            out.set(x, y, x + panelWidth, y + panelHeight);
            return;
        }
        out.setEmpty();
    }

    /**
     * Writes a rectangle into slot count and returns the new count. For count 2 it fills indices 8
     * to 11 and returns 3. A null or empty rectangle, or a count outside 0..7, returns count
     * unchanged.
     */
    public final int addObstacle(int count, RectF rect) {
        // Up to 8 rectangles, stored as left, top, right, bottom
        if (rect != null && !rect.isEmpty() && count >= 0 && count < 8) {
            int offset = count * 4;
            float left = rect.left;
            float[] rects = obstacleRects;
            rects[offset] = left;
            rects[offset + 1] = rect.top;
            rects[offset + 2] = rect.right;
            rects[offset + 3] = rect.bottom;
            count++;
        }
        return count;
    }

    /**
     * Draws line segments stored relative to an origin in map units: it transforms them to the
     * screen, culls those far off-screen, then strokes a 5dp halo under a 2dp line.
     */
    public final void drawSegments(Canvas canvas, Polyline segments, int haloColor, int lineColor) {
        int visibleCount;
        if (segments != null) {
            int segmentCount = segments.count;
            if (segmentCount > 0) {
                int length = segments.values.length;
                int needed = segmentCount * 4;
                // Nothing is drawn when the coordinate array holds fewer than 4 floats per
                // segment.
                if (length >= needed) {
                    float[] buffer = this.segmentBuffer;
                    if (buffer.length < needed) {
                        // The buffer grows to at least the need, 1024 floats, or double its size,
                        // whichever is largest, so growth is rare.
                        this.segmentBuffer = new float[Math.max(needed, Math.max(1024, buffer.length * 2))];
                    }
                    System.arraycopy(segments.values, 0, this.segmentBuffer, 0, needed);
                    // Coordinates are relative to the buffer origin in map units
                    float scale = (float) (1.0 / projection.resolution);
                    float originX = projection.worldXToScreenX(segments.x);
                    float originY = projection.mercYToScreenY(segments.y);
                    float[] values = this.segmentMatrixValues;
                    values[0] = scale;
                    values[1] = 0.0F;
                    values[2] = originX;
                    values[3] = 0.0F;
                    values[4] = -scale;
                    values[5] = originY;
                    values[6] = 0.0F;
                    values[7] = 0.0F;
                    values[8] = 1.0F;
                    this.segmentMatrix.setValues(values);
                    Matrix matrix = this.segmentMatrix;
                    float[] points = this.segmentBuffer;
                    matrix.mapPoints(points, 0, points, 0, segments.count * 2);
                    // projectSegments returns how many segments remain in the buffer, and only
                    // that many are mapped and culled.
                    int projected = hitTester.clipSegments(this.segmentBuffer, segments.count);
                    if (projected <= 0) {
                        visibleCount = 0;
                    } else {
                        hitTester.transformPoints(this.segmentBuffer, projected * 2);
                        float[] lines = this.segmentBuffer;
                        if (lines != null && projected > 0) {
                            // The cull box extends the view by the larger of 96dp and 8% of its
                            // longer side. On a 1080×1920 view that is 153.6px when 96dp is
                            // smaller.
                            float margin = Math.max(dpToPx(96), Math.max(getWidth(), getHeight()) * 0.08F);
                            float minEdge = -margin;
                            float maxX = getWidth() + margin;
                            float maxY = getHeight() + margin;
                            visibleCount = 0;
                            for (int i = 0; i < projected; i++) {
                                int offset = i * 4;
                                float x1 = lines[offset];
                                float y1 = lines[offset + 1];
                                float x2 = lines[offset + 2];
                                float y2 = lines[offset + 3];
                                if (Float.isFinite(x1) && Float.isFinite(y1) && Float.isFinite(x2) && Float.isFinite(y2)) {
                                    double low = minEdge;
                                    double highX = maxX;
                                    double highY = maxY;
                                    // Drop segments lying entirely beyond one side of the extended view
                                    if ((computeOutcode(x1, y1, low, low, highX, highY) & computeOutcode(x2, y2, low, low, highX, highY)) == 0) {
                                        int target = visibleCount * 4;
                                        lines[target] = x1;
                                        lines[target + 1] = y1;
                                        lines[target + 2] = x2;
                                        lines[target + 3] = y2;
                                        visibleCount++;
                                    }
                                }
                            }
                        } else {
                            visibleCount = 0;
                        }
                    }
                } else {
                    visibleCount = 0;
                }
            } else {
                visibleCount = 0;
            }
        } else {
            visibleCount = 0;
        }
        if (visibleCount <= 0) {
            return;
        }
        // Xfermode and shader are cleared because the shared paint may still carry them from
        // earlier drawing. Round joins and caps keep adjoining segments looking continuous.
        paint.setXfermode(null);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dpToPx(5));
        paint.setColor(haloColor);
        float[] lines = this.segmentBuffer;
        int floatCount = visibleCount * 4;
        canvas.drawLines(lines, 0, floatCount, paint);
        paint.setStrokeWidth(dpToPx(2));
        paint.setColor(lineColor);
        canvas.drawLines(this.segmentBuffer, 0, floatCount, paint);
    }

    // Members the pieces above call that none of them defined.

    // Top edge of the content area: the top inset, kept within the view.
    public final int getClampedHeight() {
        return Math.max(0, Math.min(topInset, getHeight()));
    }

    // Ends the AIS selection and its info card.
    public final void resetState() {
        itemLimit = 0;
        markersEnabled = false;
        invalidate();
    }

    // The view follows the vessel (the matrix keeps the ship low in follow mode 1) while auto-centring is on.
    public final void updateFollowFlag() {
        followEnabled = autoCenter;
    }

    // The lines of one layer (1, 2, 3 or 8) of a feature set; other layers have none.
    public static List segmentsFor(FeatureSet features, int layer) {
        if (layer == 1) {
            return features.definitions1;
        } else if (layer == 2) {
            return features.definitions2;
        } else if (layer == 3) {
            return features.definitions3;
        } else if (layer == 8) {
            return features.definitions8;
        }
        return Collections.EMPTY_LIST;
    }

    // The segments tagged with the layer, in their order.
    public static List filterSegments(List segments, int layer) {
        if (segments == null || segments.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        ArrayList result = new ArrayList();
        for (Object item : segments) {
            LineSegment segment = (LineSegment) item;
            if (segment != null && segment.layer == layer) {
                result.add(segment);
            }
        }
        return result.isEmpty() ? Collections.EMPTY_LIST : Collections.unmodifiableList(result);
    }

    /**
     * The draw ops of one layer in drawing order: shapes (kind 0, or 2 for smooth shapes), then
     * line segments (1), rasters (3) and, for a full-detail pass, labels (4).
     */
    public final List buildDrawOps(List shapes, List segments, List rasters, List labels, int layer, boolean fullDetail) {
        ArrayList ops = new ArrayList();
        if (shapes != null) {
            for (Object item : shapes) {
                GlyphShape shape = (GlyphShape) item;
                if (shape != null && shape.lineJoin == layer) {
                    ops.add(new DrawOp(shape.smooth ? 2 : 0, shape, null, null, null));
                }
            }
        }
        for (Object item : filterSegments(segments, layer)) {
            ops.add(new DrawOp(1, null, (LineSegment) item, null, null));
        }
        if (rasters != null) {
            for (Object item : rasters) {
                PcPointIcon raster = (PcPointIcon) item;
                if (raster != null && raster.mode == layer) {
                    ops.add(new DrawOp(3, null, null, raster, null));
                }
            }
        }
        if (fullDetail && labels != null) {
            for (Object item : labels) {
                PointLabel label = (PointLabel) item;
                if (label != null && label.mode == layer) {
                    ops.add(new DrawOp(4, null, null, null, label));
                }
            }
        }
        return ops.isEmpty() ? Collections.EMPTY_LIST : Collections.unmodifiableList(ops);
    }

    // Labels that need space are placed only while the label layer is shown.
    public final boolean isDeclutterEnabled() {
        return isLayerVisible() || isLabelsEnabled();
    }

    /**
     * Claims the screen box of the label against the boxes already claimed in this chart pass
     * (labelPositions, emptied by drawDebugStats); false when it would overlap one.
     */
    public final boolean reserveLabelSpace(PointLabel label) {
        if (!projectNode(new LatLng(GeoUtils.mercatorYToLat(label.mercatorY), GeoUtils.xToLng(label.mercatorX)), screenPoint)) {
            return false;
        }
        textPaint.setTextSize(Math.max(2.0f, label.pixelSize * pointIconScale()));
        float width = textPaint.measureText(label.text);
        float height = textPaint.getTextSize();
        float left = screenPoint[0] + label.offsetX;
        float top = screenPoint[1] + label.offsetY - height;
        float margin = dpToPx(2);
        for (RectF claimed : (Collection<RectF>) labelPositions.values()) {
            if (intersectsCircle(left, top, left + width, top + height, margin, claimed)) {
                return false;
            }
        }
        labelPositions.put(label, new RectF(left, top, left + width, top + height));
        return true;
    }

    // Releases the bitmaps of the world-node frames the view still holds.
    public final void recycleBitmaps() {
        synchronized (frameLock) {
            releaseFrames(new ArrayList(frames.values()));
            frames.clear();
        }
    }

    // Releases the pages of both staged tile maps and empties them.
    public final void clearAll() {
        disposeEntries(altCache);
        releaseEntries(altTexts);
        emptySet.clear();
        cacheBytesAlt = 0L;
        billboardCount = 0L;
    }

    // The surface page loaded for the cell, or null while it is missing or released.
    public final PageRef getLoadingTile(HashMap pages, GridCell cell) {
        PageRef page = pages == null ? null : (PageRef) pages.get(cell);
        return page != null && page.isAvailable() ? page : null;
    }

    // The billboard handle loaded for the cell, or null while it is missing or released.
    public final ResourceHandle getLoadedTile(HashMap handles, GridCell cell) {
        ResourceHandle handle = handles == null ? null : (ResourceHandle) handles.get(cell);
        return handle != null && !handle.released && !handle.closed ? handle : null;
    }

    // The surface pages of the session for key: the active session's, or else the staged ones.
    public final HashMap cacheForKeyAlt(String key) {
        return key != null && key.equals(activePayloadKey) ? lastSurfaceMap : altCache;
    }

    // The billboard pages of the session for key: the active session's, or else the staged ones.
    public final HashMap cacheForKey(String key) {
        return key != null && key.equals(activePayloadKey) ? lastBillboardMap : altTexts;
    }

    // Drops pages that were released from the active maps and recounts their bytes.
    public final void trimCache(HashMap surfaces, HashMap billboards) {
        Iterator it = surfaces.values().iterator();
        while (it.hasNext()) {
            PageRef page = (PageRef) it.next();
            if (page == null || !page.isAvailable()) {
                it.remove();
            }
        }
        it = billboards.values().iterator();
        while (it.hasNext()) {
            ResourceHandle handle = (ResourceHandle) it.next();
            if (handle == null || handle.released || handle.closed) {
                it.remove();
            }
        }
        updateRouteBytes(surfaces);
        updateBitmapBytes(billboards);
    }

    /**
     * Publishes the frame of a world-node surface pass as currentFrame: the surface requests and
     * billboard requests of the selected cells, their atlas groups and billboards, counted as
     * exact (own page), fallback (an ancestor's page) and pending (no page yet). The pages it
     * draws from are held until the next frame replaces it.
     */
    public final TileEntry fetchState(String key, int nodeSize, List cells, List tiles, List labels, TileSnapshot snapshot) {
        int exact = 0;
        int fallback = 0;
        int pending = 0;
        ArrayList pages = new ArrayList();
        LinkedHashMap groups = new LinkedHashMap();
        for (TileRequest request : (List<TileRequest>) tiles) {
            if (request == null || request.page == null) {
                if (request == null || !request.covered) {
                    pending++;
                }
                continue;
            }
            PageRef page = request.page;
            if (request.cell.equals(request.ancestor)) {
                exact++;
            } else {
                fallback++;
            }
            synchronized (page) {
                if (!page.isAvailable()) {
                    continue;
                }
                page.refCount++;
            }
            pages.add(page);
            ArrayList grouped = (ArrayList) groups.get(page.tile);
            if (grouped == null) {
                grouped = new ArrayList();
                groups.put(page.tile, grouped);
            }
            grouped.add(request.cell);
        }
        ArrayList bitmapGroups = new ArrayList(groups.size());
        for (Map.Entry entry : (Set<Map.Entry>) groups.entrySet()) {
            Tile atlas = (Tile) entry.getKey();
            List grouped = (List) entry.getValue();
            GridCell first = (GridCell) grouped.get(0);
            boolean fullCover = grouped.size() == 1 && first.x == atlas.left && first.y == atlas.top
                    && first.right() == atlas.right && first.bottom() == atlas.bottom;
            bitmapGroups.add(new BitmapGroup(atlas, Collections.unmodifiableList(grouped), fullCover));
        }
        ArrayList handles = new ArrayList();
        ArrayList billboards = new ArrayList();
        for (TileEntry2 request : (List<TileEntry2>) labels) {
            if (request == null || request.handle == null) {
                continue;
            }
            ResourceHandle handle = request.handle;
            synchronized (handle) {
                if (handle.released || handle.closed) {
                    continue;
                }
                handle.refCount++;
            }
            handles.add(handle);
            PageSet set = handle.entry;
            if (set == null) {
                continue;
            }
            for (LabelPlacement placement : (List<LabelPlacement>) set.sections) {
                MapTile slot = placement.tile;
                if (slot == null || slot.holder == null) {
                    continue;
                }
                GeoPoint point = new GeoPoint();
                point.worldX = placement.mercatorX;
                point.worldY = placement.mercatorY;
                point.holder = slot.holder;
                point.srcLeft = slot.loadedWidth;
                point.srcTop = slot.loadedHeight;
                point.srcWidth = slot.getWidth();
                point.srcHeight = slot.getHeight();
                point.drawWidth = placement.width;
                point.drawHeight = placement.height;
                point.offsetX = placement.localX;
                point.offsetY = placement.localY;
                billboards.add(point);
            }
        }
        layoutSequence++;
        TileEntry frame = new TileEntry(key == null ? "" : key, nodeSize, Collections.unmodifiableList(new ArrayList(cells)),
                Collections.unmodifiableList(new ArrayList(tiles)), Collections.unmodifiableList(new ArrayList(labels)),
                Collections.unmodifiableList(bitmapGroups), exact, fallback, pending, Collections.unmodifiableList(billboards),
                layoutSequence, snapshot, pages, handles);
        TileEntry previous = currentFrame;
        currentFrame = frame;
        if (previous != null && !previous.dirty) {
            previous.dirty = true;
            TileEntry.releaseEntries(previous.startTiles);
            TileEntry.releaseTiles(previous.endTiles);
        }
        return frame;
    }

    // Draws the part of the surface page that covers the cell into the cell's place on screen.
    public final void drawMarkerBitmap(Canvas canvas, PageRef page, GridCell cell) {
        Tile tile = page.tile;
        if (tile == null) {
            return;
        }
        Bitmap bitmap;
        synchronized (tile) {
            if (!tile.isLoaded() || !tile.fillSourceRect(cell, srcRect)) {
                return;
            }
            bitmap = tile.bitmap;
        }
        float left = projection.worldXToScreenX(cell.x);
        float right = projection.worldXToScreenX(cell.right());
        float top = projection.mercYToScreenY(cell.bottom());
        float bottom = projection.mercYToScreenY(cell.y);
        tempRect.set(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
        canvas.drawBitmap(bitmap, srcRect, tempRect, paint);
    }

    /**
     * Draws one atlas slot with its top-left at (x, y): a bitmap slot as it is, a text slot as its
     * text (size scaleY, bold when mirrored) with a halo of width rotation in colour offsetY under
     * the text in colour offsetX, zIndex pixels in from the edge and scaleX down to the baseline.
     */
    public final void drawAtlasEntry(Canvas canvas, MapTile slot, int x, int y, Paint drawPaint) {
        Paint p = drawPaint == null ? new Paint(Paint.ANTI_ALIAS_FLAG) : drawPaint;
        if (slot.sourceName == null) {
            if (slot.bitmap != null && !slot.bitmap.isRecycled()) {
                canvas.drawBitmap(slot.bitmap, x, y, p);
            }
            return;
        }
        Paint text = new Paint(p);
        text.setTextSize(slot.scaleY);
        text.setFakeBoldText(slot.mirrored);
        float baseX = x + slot.zIndex;
        float baseY = y + slot.scaleX;
        if (slot.rotation > 0.0F && Color.alpha(slot.offsetY) != 0) {
            text.setStyle(Paint.Style.STROKE);
            text.setStrokeWidth(slot.rotation);
            text.setColor(slot.offsetY);
            canvas.drawText(slot.sourceName, baseX, baseY, text);
        }
        text.setStyle(Paint.Style.FILL);
        text.setColor(slot.offsetX);
        canvas.drawText(slot.sourceName, baseX, baseY, text);
    }

    // Frees the frames of a world-node pass that are not going to be shown.
    public final void releaseFrames(List frames) {
        for (TileSlot frame : (List<TileSlot>) frames) {
            if (frame != null) {
                frame.release();
            }
        }
    }

    // A group of nodes that rendered nothing is no longer pending.
    public final void handleEmptyGroup(List nodes) {
        synchronized (frameLock) {
            pendingNodes.removeAll(nodes);
        }
    }

    // The viewport covering the cells, or null when they do not form one block (see viewportForTiles).
    public final app.geo.MapView boundsOfTiles(ArrayList cells) {
        return viewportForTiles(cells);
    }

    // The groups of cells that share a size, in the order their first cell appears.
    public static List splitIntoGroups(List cells) {
        LinkedHashMap groups = new LinkedHashMap();
        for (Object item : cells) {
            GridCell cell = (GridCell) item;
            if (cell == null) {
                continue;
            }
            ArrayList group = (ArrayList) groups.get(cell.size);
            if (group == null) {
                group = new ArrayList();
                groups.put(cell.size, group);
            }
            group.add(cell);
        }
        return new ArrayList(groups.values());
    }

    // The world-node vessel target: the own ship's position when its model is loaded and a fix is active.
    public final Measurement resolveVesselPosition() {
        Model3dLoader loader = gestureHandler;
        if (loader == null || loader.textures == null || settings == null || !settings.isActive()) {
            return null;
        }
        LatLng own = resolveFocusNode();
        GridCell cell = new GridCell(floorToMultiple(GeoUtils.lngToMercatorX(own.lng), 256),
                floorToMultiple(GeoUtils.latToMercatorY(own.lat), 256), 256);
        return new Measurement(LatLng.distance(own, projection.center), cell.hashCode());
    }

    // Track points closer than one screen pixel apart are merged.
    public final double decimationTolerance() {
        return projection.resolution;
    }

    // Sets the shared paints back to plain drawing: no transfer mode, shader or filter, full alpha.
    public final void resetPaints() {
        for (Paint p : new Paint[]{paint, strokePaint, bitmapPaint, fillPaint}) {
            p.setXfermode(null);
            p.setShader(null);
            p.setColorFilter(null);
            p.setAlpha(255);
        }
    }

    // Drops the cached track polylines so the next frame builds them again.
    public final void clearPathCaches() {
        cachedTrack = null;
        pathCache = Polyline.EMPTY;
        pathCache2 = Polyline.EMPTY;
        lastDrawTime = Long.MIN_VALUE;
    }

    // While either easer still moves the map, the view counts as animating.
    public final boolean isAnimating() {
        long now = SystemClock.elapsedRealtimeNanos();
        return speedEaser.isAnimating(now) || headingState.isAnimating(now);
    }

    // New units or settings: the info panel texts are built again.
    public final void updateTrackText() {
        infoCacheStatus = null;
        infoTextVersion++;
    }

    // Results that depend on the projection: the resolved vessel and the cell layout.
    public final void clearProjectionCache() {
        cachedVessel = null;
        cachedLayout = null;
    }

    public final void rebuildTrackPath() {
        clearPathCaches();
    }

    public final void rebuildRoutePath() {
        path.rewind();
        segmentOpen = false;
    }

    public final void rebuildWaypointPath() {
        drawnKeys.clear();
    }

    public final void rebuildLabelLayout() {
        clearTextCaches();
        labelPositions.clear();
    }

    public final void rebuildOverlayPaths() {
        overlayPath.rewind();
        haloPath.rewind();
    }

    public final void requestChartRender() {
        needsRedraw = true;
        tryRender();
    }

    /**
     * Clips the segment to the view grown by a quarter of its larger side (Cohen-Sutherland) and
     * writes the clipped ends to out; false when nothing of it is inside.
     */
    public final boolean clipSegment(float x1, float y1, float x2, float y2, float[] out) {
        float margin = Math.max(getWidth(), getHeight()) * 0.25F;
        double minX = -margin;
        double minY = -margin;
        double maxX = getWidth() + margin;
        double maxY = getHeight() + margin;
        double ax = x1;
        double ay = y1;
        double bx = x2;
        double by = y2;
        int codeA = computeOutcode(ax, ay, minX, minY, maxX, maxY);
        int codeB = computeOutcode(bx, by, minX, minY, maxX, maxY);
        while ((codeA | codeB) != 0) {
            if ((codeA & codeB) != 0) {
                return false;
            }
            int code = codeA != 0 ? codeA : codeB;
            double x;
            double y;
            if ((code & 8) != 0) {
                x = ax + (bx - ax) * (maxY - ay) / (by - ay);
                y = maxY;
            } else if ((code & 4) != 0) {
                x = ax + (bx - ax) * (minY - ay) / (by - ay);
                y = minY;
            } else if ((code & 2) != 0) {
                y = ay + (by - ay) * (maxX - ax) / (bx - ax);
                x = maxX;
            } else {
                y = ay + (by - ay) * (minX - ax) / (bx - ax);
                x = minX;
            }
            if (code == codeA) {
                ax = x;
                ay = y;
                codeA = computeOutcode(ax, ay, minX, minY, maxX, maxY);
            } else {
                bx = x;
                by = y;
                codeB = computeOutcode(bx, by, minX, minY, maxX, maxY);
            }
        }
        out[0] = (float) ax;
        out[1] = (float) ay;
        out[2] = (float) bx;
        out[3] = (float) by;
        return true;
    }

    // The first leg of a route, from its start to its first point, drawn thinner under the route.
    public final void drawRoute(Canvas canvas, LatLng start, LatLng end) {
        drawSegment(start, end);
        strokePath(canvas, path, ColorPalette.withAlpha(routeColor, 160), dpToPx(2));
    }

    // A thin link between two points, such as the last route point and its destination.
    public final void drawSegment(Canvas canvas, LatLng start, LatLng end) {
        drawSegment(start, end);
        strokePath(canvas, path, ColorPalette.withAlpha(routeColor, 200), dpToPx(1));
    }

    // The raw position fix, as a small ring, while the own ship is shown at a smoothed position.
    public final void drawLocationMarker(Canvas canvas) {
        SpeedState state = settings;
        if (state == null || !state.isActive() || state.sensor == null || state.backupSensor == null
                || !projectNode(state.sensor, screenPoint)) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2));
        paint.setColor(nightMode ? Color.rgb(82, 214, 255) : Color.rgb(0, 143, 190));
        canvas.drawCircle(screenPoint[0], screenPoint[1], dpToPx(6), paint);
    }

    // The highlighted track (from a list) and point, over everything else of the journal.
    // The end point of an auto-route shown before it is taken; its legs are drawn after the route
    // overlay (highlightTrack, with the approach leg when trackHighlightActive).
    public final void drawHighlight(Canvas canvas, NavigationJournal journal) {
        if (highlightPoint != null) {
            drawNodeAt(canvas, highlightPoint, Color.rgb(245, 164, 36));
        }
    }

    // The journal's waypoints, each with its name.
    public final void drawAnnotations(Canvas canvas, NavigationJournal journal) {
        int color = Color.rgb(112, 77, 184);
        for (Waypoint waypoint : journal.waypoints) {
            if (waypoint == null || waypoint.position == null) {
                continue;
            }
            drawNodeAt(canvas, waypoint.position, color);
            drawMarkerLabel(canvas, waypoint.position, waypoint.name, color);
        }
    }

    // The current (drift) panel in a top corner, once a current has been received.
    public final void drawPanel(Canvas canvas) {
        if (currentTimestamp <= 0L || currentLabel == null) {
            return;
        }
        Paint text = textPaint;
        text.setTextSize(spToPx(12));
        text.setFakeBoldText(false);
        float padding = dpToPx(8);
        float width = text.measureText(currentLabel) + padding * 2.0F;
        float height = text.getTextSize() + padding * 2.0F;
        placeCornerPanel(legendBounds, width, height, false, null);
        if (legendBounds.isEmpty()) {
            return;
        }
        drawPanelBackground(canvas, legendBounds, getBackgroundColor());
        text.setStyle(Paint.Style.FILL);
        text.setColor(nightMode ? Color.rgb(222, 236, 240) : Color.rgb(25, 56, 62));
        canvas.drawText(currentLabel, legendBounds.left + padding, legendBounds.bottom - padding - text.descent(), text);
    }

    // Map objects in the order FeatureSet sorts its definitions.
    public static int compareMapObjects(MapObject first, MapObject second) {
        return FeatureSet.compareEntries(first, second);
    }

    // The cells of a selection group that can be loaded: the non-null ones, in order.
    public static List filterCells(List cells) {
        if (cells == null || cells.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        ArrayList result = new ArrayList(cells.size());
        for (Object cell : cells) {
            if (cell != null) {
                result.add(cell);
            }
        }
        return result;
    }

    // The payload key of each cell: the source key and the cell ("source/x,y,size").
    public final Map buildMap(List cells, String sourceKey, app.geo.MapView position) {
        LinkedHashMap keys = new LinkedHashMap();
        for (GridCell cell : (List<GridCell>) cells) {
            keys.put(cell, sourceKey + "/" + cell);
        }
        return keys;
    }

    // The selected cells of a worker result are loaded: no longer pending, ready to draw.
    public final void publishResult(TileSelection result, List cells, String sourceKey, app.geo.MapView position, Map keys) {
        synchronized (lock) {
            pendingKeys.removeAll(cells);
            readyKeys.addAll(cells);
        }
        postInvalidate();
    }

    // A worker result that will not be used: its cells stop being pending and its request ends.
    public final void drop(TileSelection result) {
        synchronized (lock) {
            pendingKeys.removeAll(result.cells);
        }
        result.handle.cancel();
    }

    // Tile work is still queued or running.
    public final boolean hasPendingWork() {
        synchronized (lock) {
            return workerStarted || !dirtyNodes.isEmpty() || !pendingKeys.isEmpty();
        }
    }

    // The map moved or was scaled: the activity's map controls are refreshed and the view redrawn.
    public final void updateOverlay() {
        refreshMap();
        invalidate();
    }

    // Ends a pinch: the new scale is kept and a frame for it is requested.
    public final void finishGesture() {
        scaling = false;
        center = projection.center;
        needsRedraw = true;
        notifyCameraState();
    }

    // The chart tiles are dropped and loaded again for the current view.
    public final void reloadTiles() {
        resetCaches();
        clearCache();
        needsRedraw = true;
        postInvalidate(); // also from the I/O thread (BackgroundTask 4)
    }

    // A new GPS state: own ship, panels and readings are drawn again.
    public final void onGpsStateChanged() {
        invalidate();
    }

    // The compass heading changed: the own ship and the rose are drawn again.
    public final void refreshHeading() {
        invalidate();
    }

    // The map's orientation from the settings: 0 north up, 1 along the track (course over ground),
    // 2 along the heading; onDraw turns the map by layoutMode 2 and 1 for them.
    public final void setOrientationMode(int mode) {
        layoutMode = mode == 1 ? 2 : mode == 2 ? 1 : 0;
        orientationMode = layoutMode == 0 ? 0 : 1;
        if (layoutMode == 0) {
            rotation = 0.0f;
        }
        pulsing = false;
        invalidate();
    }

    // Shows the base map (the world coastline drawn under everything) or the charts.
    public final void setBaseMap(boolean enabled, BaseMap baseMap) {
        overlayManager = baseMap;
        hasCursor = enabled;
        needsRedraw = true;
        postInvalidate(); // also from the I/O thread (BackgroundTask 4)
    }

    // The area of the view that panels leave free for the map.
    public final void setViewportBounds(int left, int top, int right, int bottom) {
        setContentInsets(left, top, right, bottom);
    }

    // Fits the view to the points.
    public final void zoomToPoints(List points) {
        fitBounds(points);
    }

    // Shows or hides the AIS targets as aisTargetsVisible says.
    public final void updateAisLayer() {
        dirty = aisTargetsVisible;
        if (!dirty) {
            resetState();
        }
        invalidate();
    }

    public static int compareInt(int first, int second) {
        return tileComparatorNumeric(first, second);
    }

    // Ranks in order, negative ranks last.
    public static int compareRank(int first, int second) {
        return compareNegativesLast(first, second);
    }

    // Extra keys compared by value.
    public static int compareExtra(double first, double second) {
        return Double.compare(first, second);
    }

    // The wind at one grid point for the wind overlay: east and north components, speed, gust.
    public final float[] windOut = new float[4];

    // Adds one barb to windPath: from the point at distance along the shaft through the centre,
    // slanting forward by side and out along the normal by length.
    public final void drawBarb(float centerX, float centerY, float unitX, float unitY, float normalX, float normalY,
            float distance, float side, float length) {
        float baseX = centerX + unitX * distance;
        float baseY = centerY + unitY * distance;
        windPath.moveTo(baseX, baseY);
        windPath.lineTo(baseX + unitX * side + normalX * length, baseY + unitY * side + normalY * length);
    }
}
