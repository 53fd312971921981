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
package app.gauge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import app.actions.TransformState;
import app.basemap.BaseMap;
import app.chart.ChartRenderWorker;
import app.chart.FrameRequest;
import app.chart.RenderOptions;
import app.chart.cache.BottomSheet;
import app.geo.GeoUtils;
import app.geo.LatLng;
import app.geo.Projection;
import app.route.Measurement;
import app.track.TrackPoint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class MapView extends View {
	public int selectedIndex;
	public int cursorIndex;
	public boolean nightMode;
	public long lastFrameTime;
	/**
	 * Incremented under the lock each time the render key changes.
	 */
	public long generation;
	public int columnCount;
	public long lastTouchTime;
	public long cacheBytesAlt;
	public long lastInvalidateTime;
	public int cachedTextKey;
	public long billboardCount;
	/**
	 * Last frame published by fetchState; it can be reused whole or held on screen while a new
	 * payload is staged.
	 */
	public TileEntry currentFrame;
	/**
	 * Set to null on a key change so the layout snapshot is rebuilt for the new key.
	 */
	public TileSnapshot cachedLayout;
	public ChartRenderWorker chartState;
	public TrackPoint trackPoint;
	public int atlasWidth;
	public double zoomLevel;
	public boolean drawnFlag;
	public boolean followMode;
	public int atlasHeight;
	public float cachedScale;
	public int darkColorSet;
	public int activeTask;
	public float cursorSize;
	public int labelColor;
	public float zoomFactor;
	public int gridColor;
	public boolean depthSurfaceReady;
	public float labelScale;
	public BaseMap baseMap;
	public boolean touchActive;
	public float rotationDeg;
	public boolean layoutPending;
	public boolean showGrid;
	public float touchX;
	public float touchY;
	public int renderCount;
	public final Paint paint = new Paint(1);
	public final Paint textPaint = new Paint(1);
	public final RectF drawBounds = new RectF();
	public final Rect textBounds = new Rect();
	public final RectF labelBounds = new RectF();
	public final Rect atlasSourceRect = new Rect();
	public final RectF cellDestRect = new RectF();
	public final RectF atlasDestRect = new RectF();
	public final Path routePath = new Path();
	public final Path trackPath = new Path();
	public final Matrix surfaceMatrix;
	public final float[] matrixValues;
	public final Path clipPath;
	public final Path sectorPath;
	public final Path outlinePath;
	public final RectF clipBounds;
	public final RectF hitBounds;
	public final TransformState transformState;
	public final AxisStyle axisStyle;
	public final float[] dashIntervals;
	public final String[] labelLines;
	public final float[] textWidths;
	public final Paint.FontMetrics labelMetrics;
	public final Paint.FontMetrics valueMetrics;
	public String statusText;
	public final float[] sourcePoints;
	public final float[] targetPoints;
	public float[] cornerPoints;
	public final float[] mappedPoints;
	public final float[] screenPoints;
	public final float[] worldPoints;
	public final float[] scratchPoint;
	public final Matrix inverseMatrix;
	public final float[] touchPoint;
	public int pointerCount;
	public SurfaceAnimator animator;
	public final float[] labelOffsets;
	public final float[] iconOffsets;
	public final Model3dLoader modelLoader;
	public final ViewProjection hitTester;
	public RenderOptions renderOptions;
	public volatile Projection projection;
	public LatLng center;
	public int surfaceWidth;
	public int surfaceHeight;
	public int tileCount;
	public int visibleCount;
	public double centerLat;
	public double centerLon;
	public int headingMode;
	public double courseValue;
	public String titleText;
	public String unitText;
	public int layerIndex;
	public int widthOverride;
	public int renderMode;
	/**
	 * Holds the reason for the last surface result; fallback reports append the earlier text after
	 * passing it through stripRenderParams.
	 */
	public String debugReport;
	public final LinkedHashMap tileCache;
	/**
	 * Compared by identity with the map returned for the current key; a frame is reused only if
	 * both maps are unchanged.
	 */
	public HashMap lastSurfaceMap;
	/**
	 * Staging surface payloads for altKey, reported as "staging" in fallback text.
	 */
	public HashMap altCache;
	public HashMap lastBillboardMap;
	public HashMap altTexts;
	/**
	 * Bank of payload caches keyed by render key; an entry is removed when restored, so the
	 * staging fields become its only holder.
	 */
	public final LinkedHashMap layerCaches;
	public final HashSet billboardSet;
	public final HashSet pendingKeys;
	public final HashSet readyKeys;
	public final HashSet failedKeys;
	public final HashSet activeSet;
	public HashSet currentKeys;
	public HashSet emptySet;
	/**
	 * Points at currentKeys when the new key is already published, otherwise at the staging
	 * emptySet.
	 */
	public HashSet activeSet2;
	public final ArrayList dirtyNodes;
	/**
	 * Guards activeKey, generation, the pending, ready, failed and active sets, and activeSet2.
	 */
	public final Object lock;
	/**
	 * Key seen on the last draw; any difference triggers the full reset.
	 */
	public String activeKey;
	/**
	 * Key of the payload that is currently published; staging is skipped when the new key equals
	 * it.
	 */
	public String activePayloadKey;
	/**
	 * Key owning the staging caches; empty when staging holds no banked payload.
	 */
	public String altKey;
	public volatile boolean attached;
	public final RenderScheduler renderScheduler;

	// Draws the point-cloud world-node surface; returns false when the caller has to fall back to direct drawing.
	public final boolean drawPointCloudSurface(Canvas canvas, FrameRequest request, Projection viewport, boolean offscreenTarget, int backgroundColor) {
		// These early returns leave debugReport untouched, unlike the fallbacks further down.
		if (!this.attached || request.surface == null || viewport == null || this.getWidth() <= 0 || this.getHeight() <= 0) {
			return false;
		}

		// Runs before expandBounds and the visible-cell queries, which all read this.projection
		// rather than the viewport argument.
		this.updateMatrix();
		Projection expanded = this.hitTester.expandBounds(this.projection);
		int nodeSize = tileSizeForScale(this.projection.resolution);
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
			synchronized (host.stateLock) {
				mapState = host.icon.sourcePath + "|source-generation=" + host.sourceGeneration;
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
		pointBuilder.append(Float.toHexString(this.getDensityScale()));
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
				this.refreshItems();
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
				clearAllW(this.altCache);
				clearAllV(this.altTexts);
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
				PayloadBankEntry banked = (PayloadBankEntry) this.layerCaches.remove(key);
				if (banked == null) {
					this.altCache = new HashMap<>();
					this.altTexts = new HashMap<>();
					this.emptySet = new HashSet<>();
					this.cacheBytesAlt = 0L;
					this.billboardCount = 0L;
					Log.i("MfdClean", "pc-world-node-payload-bank state=miss retained=" + this.layerCaches.size());
				} else {
					this.altCache = banked.surfaces;
					this.altTexts = banked.billboards;
					this.emptySet = banked.emptyCells;
					this.cacheBytesAlt = banked.surfaceBytes;
					this.billboardCount = banked.billboardBytes;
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
		this.updateWorldNodes(layout, selected, frame, request, settingsMatch ? viewport : null, vessel, offscreenTarget, backgroundColor, key);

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
					+ " queued=" + queuedCount + " " + stripRenderParams(this.debugReport);
			return false;
		}

		// Kept so a new publication can be told apart from a repeated one.
		TileEntry previous = this.currentFrame;
		long previousSequence;
		if (previous == null) {
			previousSequence = 0L;
		} else {
			previousSequence = previous.sequence;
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
					+ " queued=" + queuedCount + " " + stripRenderParams(this.debugReport);
			return false;
		}

		boolean sequenceChanged = frame.sequence != previousSequence;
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
			List groups = frame.bitmapGroups;
			if (groups != null && !groups.isEmpty()) {
				Paint.Style style = this.paint.getStyle();
				this.paint.setStyle(Paint.Style.FILL);
				this.paint.setShader(null);
				for (BitmapGroup group : (List<BitmapGroup>) groups) {
					if (group != null && group.atlas != null && !group.cells.isEmpty()) {
						SurfaceAtlas atlas = group.atlas;
						Bitmap bitmap;
						// The bitmap is read under the atlas monitor; a group whose atlas has none
						// yet is skipped this frame.
						synchronized (atlas) {
							if (atlas.hasBitmap()) {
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
						float atlasX0 = this.projection.worldXToScreenX(atlas.x0);
						float atlasX1 = this.projection.worldXToScreenX(atlas.x1);
						float atlasY0 = this.projection.mercYToScreenY(atlas.y0);
						float atlasY1 = this.projection.mercYToScreenY(atlas.y1);
						this.atlasDestRect.set(Math.min(atlasX0, atlasX1), Math.min(atlasY0, atlasY1), Math.max(atlasX0, atlasX1), Math.max(atlasY0, atlasY1));
						// A fully covered group draws the whole atlas into one rectangle;
						// otherwise each cell copies its own source region.
						if (group.fullCover) {
							canvas.drawBitmap(bitmap, null, this.atlasDestRect, this.paint);
						} else {
							for (GridCell cell : (List<GridCell>) group.cells) {
								if (cell == null || !atlas.sourceRectFor(cell, this.atlasSourceRect)) {
									continue;
								}

								float cellX0 = this.projection.worldXToScreenX(cell.x0);
								float cellX1 = this.projection.worldXToScreenX(cell.x1());
								float cellY1 = this.projection.mercYToScreenY(cell.y1());
								float cellY0 = this.projection.mercYToScreenY(cell.y0);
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
		reportBuilder.append(frame.exactCount);
		reportBuilder.append(" fallback=");
		reportBuilder.append(frame.fallbackCount);
		reportBuilder.append(" pending=");
		reportBuilder.append(frame.pendingCount);
		reportBuilder.append(" billboard=");
		reportBuilder.append(frame.billboards.size());
		reportBuilder.append(" seq=");
		reportBuilder.append(frame.sequence);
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
		int override = this.widthOverride;
		int width = override < 0 ? this.getWidth() : override;
		return Math.max(this.clampedX(), Math.min(width, this.getWidth()));
	}
}
