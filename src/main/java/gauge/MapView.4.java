/*
 * Draws a heading marker at a focus position on the map, either as a flat symbol or as a small
 * shaded 3D vessel mesh rendered into a cached bitmap. drawRose projects the focus node to screen
 * coordinates, picks a marker diameter from markerCount and the view size, and returns early when
 * the point lies far outside the view. Colour settings choose a mesh variant, and whenever the 3D
 * path cannot be used, MarkerSymbols.drawMarker draws the flat marker instead. The mesh is
 * rasterised into the loader's shared bitmap only when the variant, rounded angles or size change,
 * so repeated frames reuse the same texture.
 */
package gauge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.View;
import app.geo.LatLng;
import geo.MapProjection;
import app.route.TextUtils2;
import app.track.Decryptor;
import app.track.HeadingState;
import app.track.SpeedState;
import java.util.LinkedHashMap;

public final class MapView extends View {
    public float tilt;
    public float rotation;
    public float bearing;
    public boolean nightMode;
    public int selectedIndex;
    public float cachedScale;
    public int cachedColumns;
    public float clipRadius;
    public int clipBottom;
    public int lastWidth;
    public Decryptor lastWindData;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final RectF tempBounds = new RectF();
    public final Path routePath;
    public final Paint.FontMetrics fontMetrics;
    public int cachedCount;
    public final float[] pointBuffer;
    /**
     * Receives the output of mapPoint; drawRose reads the adjusted x from index 0 and y from index
     * 1 right after the call.
     */
    public final float[] screenPoint;
    public final float[] boundsBuffer;
    public final float[] edgeBuffer;
    public float[] cachedPoints;
    public final float[] anchorBuffer;
    public final float[] workBuffer;
    public final float[] tempBuffer;
    public final float[] auxBuffer;
    public final float[] spareBuffer;
    public final Matrix transform;
    public final float[] transformBuffer;
    public float[] cachedCoords;
    public volatile MapProjection projection;
    public LatLng center;
    public int columnCount;
    public int darkColorSet;
    public int lastHeight;
    public int maxLabelY;
    public int markerCount;
    public double baseRadius;
    public double centerLat;
    public SpeedState settings;
    public int cursorIndex;
    public final LinkedHashMap tileCache;
    public final Model3dLoader gestureHandler;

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
                        fallbackMarkerColor, paint, routePath);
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
                        fallbackMarkerColor, paint, routePath);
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
                        fallbackMarkerColor, paint, routePath);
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
}
