/*
 * Builds what the map view draws. It sorts the map features into grid cells, packs icon and label
 * images into shared texture pages, and draws single sprites and text labels straight onto a
 * canvas. It can also build a projected circle outline and works out cache keys for frame
 * requests. bucketItems gives each cell its own lists. buildLabelAtlas turns one cell's icons and
 * labels into pages plus placements. drawLabel and drawIfVisible draw text directly, using the
 * same size, alignment and colour rules as the atlas path. Many final fields are scratch objects
 * that each call overwrites, so their contents hold only until the next call.
 */
package gauge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.View;

import app.actions.Helpers;
import app.ais.RecordComparator;
import app.chart.FeatureSet;
import app.chart.FrameRequest;
import app.chart.GlyphShape;
import app.chart.MapObject;
import app.chart.PcPointIcon;
import app.chart.PointLabel;
import app.chart.RenderOptions;
import app.chart.Span;
import app.geo.LatLng;
import geo.Viewport;
import grid.CellKey;
import overlay.Layer;
import overlay.LayerState;
import app.gauge.Polyline;
import app.track.NavigationJournal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MapView extends View {
    public int bottomInset;
    public int batchSize;
    public int clusterCount;
    public boolean animate;
    public int clipBottom;
    public Layer layer;
    public int markerCount;
    public NavigationJournal cachedTrack;
    public boolean antialiasing;
    public boolean clipEnabled;
    public int labelCacheHits;
    public boolean nightMode;
    public int columnCount;
    public float clipRadius;
    public int selectedIndex;
    public LayerState layerState;
    public Polyline activeTask;
    public boolean hasCursor;
    public Polyline hoverItem;
    public boolean redrawPending;
    public boolean layoutPending;
    public boolean followMode;
    public float zoomFactor;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG. drawSprite passes this paint to drawBitmap.
     */
    public final Paint paint = new Paint(1);
    /**
     * Both drawLabel and buildLabelAtlas change this paint's size, style, colour and bold flag.
     * Each resets style to FILL and bold to off before returning.
     */
    public final Paint textPaint = new Paint(1);
    public final LabelRenderer labelIndex = new LabelRenderer();
    /**
     * drawSprite overwrites this rectangle with each sprite's destination on screen.
     */
    public final RectF clipRect = new RectF();
    public final RectF bounds = new RectF();
    public final RectF tempBounds = new RectF();
    public final Path path = new Path();
    public final Matrix matrix;
    public final float[] matrixValues;
    /**
     * buildCirclePath writes its ring here. It rewinds the path at the start of every call, so
     * after any false return the path is empty.
     */
    public final Path routePath;
    public final Path clipPath;
    public final Path arrowPath;
    public final RectF boundsEnd;
    public final RectF scratchBounds;
    public final Paint.FontMetrics fontMetrics;
    public final RectF dirtyRegion;
    public final String[] labelTexts;
    public final float[] pointBuf;
    /**
     * drawIfVisible gets the label's screen position here from mapPoint: x at index 0, y at index
     * 1.
     */
    public final float[] screenPoint;
    public final float[] pointScratch;
    public final float[] lineScratch;
    public float[] cachedPoints;
    public final float[] cornerScratch;
    /**
     * This is the output buffer for hitTester.projectPoint in buildCirclePath. Indexes 0 and 1 are
     * read back as each vertex.
     */
    public final float[] edgeBuffer;
    public final float[] quadPoints;
    public final float[] anchorBuffer;
    public final Matrix inverseMatrix;
    public final float[] lineBuffer;
    public float[] transform;
    public int atlasWidth;
    public int atlasHeight;
    public FrameState pendingFrame;
    public long lastDrawTime;
    public FrameState currentFrame;
    public final float[] segmentStart;
    public final float[] segmentEnd;
    public final HashMap bucketMap;
    public final ViewProjection hitTester;
    public RenderOptions renderOptions;
    /**
     * Because the field is volatile, a new viewport written by another thread is seen on the next
     * read in buildCirclePath and drawIfVisible.
     */
    public volatile Viewport projection;
    public LatLng center;
    public int lastWidth;
    public int cachedZoom;
    public int cachedCount;
    public double originX;
    public double originY;
    public int labelCount;
    public String distanceLabel;
    public float anchorX;
    public final LinkedHashMap tileCache;
    /**
     * In the code shown, this set is only changed while holding lock, in removeInFlight.
     */
    public final HashSet pendingKeys;
    public final Object lock;

    /**
     * Sorts every feature into the grid cells listed in keys and returns one PathSet per key,
     * built from the cells, borders, paths and labels lists in that order. keys must not be empty,
     * because the cell size comes from the first key. Shapes and borders go into every cell their
     * padded bounds overlap. Icons and labels go only into the one cell that holds their anchor. A
     * feature that falls only in cells outside keys is dropped.
     */
    public final HashMap<GridCell, PathSet> bucketItems(ArrayList<GridCell> keys, FeatureSet features, Viewport viewport) {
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

        for (GlyphShape shape : features.slots) {
            if (shape == null) {
                continue;
            }

            // shapeRect is shared by all shapes. Clearing it and resetting hasBounds stops the
            // previous shape's bounds from merging into this one.
            shapeRect.setEmpty();
            boolean hasBounds = false;

            // A shape's bounds are the union of its non-empty fill paths. Passing true to
            // computeBounds asks for exact bounds, not control-point bounds.
            for (Path fillPath : shape.fillPaths) {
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
                for (List<Span> ring : shape.contours) {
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
                if (getTileRange(viewport, tileSize, shapeRect, tmpBounds)) {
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

        for (MapObject object : features.definitions) {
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
            if (getTileRange(viewport, tileSize, shapeRect, tmpBounds)) {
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

        for (PcPointIcon icon : features.features) {
            // Icons with zero or negative width or height are dropped before bucketing.
            if (icon == null || icon.width <= 0 || icon.height <= 0) {
                continue;
            }

            // floorToStep snaps the anchor to the origin of its cell, so each icon lands in
            // exactly one cell.
            int tileX = floorToStep(icon.mercatorX, tileSize);
            int tileY = floorToStep(icon.mercatorY, tileSize);
            lookup.x = tileX;
            lookup.y = tileY;
            lookup.size = Math.max(16, tileSize);
            CellLists lists = buckets.get(lookup);
            if (lists != null) {
                lists.paths.add(icon);
            }
        }

        for (PointLabel label : features.records) {
            // Labels with empty text never reach any cell.
            if (label == null || label.text.length() == 0) {
                continue;
            }

            int tileX = floorToStep(label.mercatorX, tileSize);
            int tileY = floorToStep(label.mercatorY, tileSize);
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
        if (tileHandle == null || tileHandle.base.length() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder(tileHandle.base);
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
            for (PcPointIcon sprite : layer.areas) {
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
            for (PointLabel label : layer.markers) {
                if (label == null || label.text.length() == 0 || !isAreaType(label.mode) || !isPointVisible(label)) {
                    continue;
                }

                String labelText = formatDistance(label);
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
                float textSize = Math.max(2.0f, label.pixelSize * (label.depthPath ? getLineWidth() * 2.0f : getDensityScale()));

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
                float baseY = alignOffset(label.align);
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
            recycleBitmaps(atlasSlots.values());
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
                    int capacity = computeCacheSize(remaining);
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
                    int bitmapWidth = clampCacheSize(Math.max(32, pageWidth));
                    int bitmapHeight = clampCacheSize(Math.max(32, pageHeight));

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

            List<LabelPlacement> labels = new ArrayList<>(placements.size());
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
                releaseCachedBitmaps(pages);
                return null;
            }

            return PageSet.create(pages, labels);
        } catch (RuntimeException e) {
            releaseCachedBitmaps(pages);
            throw e;
        } catch (OutOfMemoryError e) {
            releaseCachedBitmaps(pages);
            throw e;
        } finally {
            // This runs on success and on failure alike, after the slots are drawn into pages or
            // abandoned.
            recycleBitmaps(atlasSlots.values());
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

        String text = formatDistance(label);
        if (text.length() == 0) {
            return;
        }

        textPaint.setStyle(Paint.Style.FILL);
        // The size rule matches the atlas path: twice getLineWidth for depthPath labels, otherwise
        // getDensityScale, with a floor of 2 px.
        float sizeScale = label.depthPath ? getLineWidth() * 2.0f : getDensityScale();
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
        float paddingY = alignOffset(label.align);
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
        routePath.rewind();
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
                routePath.rewind();
                return false;
            }
            if (i == 0) {
                routePath.moveTo(edgeBuffer[0], edgeBuffer[1]);
            } else {
                routePath.lineTo(edgeBuffer[0], edgeBuffer[1]);
            }
        }

        routePath.close();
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
}
