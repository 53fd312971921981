/*
 * Draws one map layer at a time onto an Android Canvas and returns per-layer counts. For each
 * layer it chooses between two paths. A direct path batches line segments into drawLines calls
 * when the layer holds only segments. A general path builds typed draw ops once per layer and
 * caches them. When the caller passes a FeatureSet's own lists, those are swapped for the set's
 * per-layer lists. The one Paint, the lineBuffer and the two layer-keyed caches are reused on
 * every call. Each path therefore resets the paint's alpha, shader and xfermode before it returns,
 * and the public counters record flushes, cache hits and culled segments.
 */
package app.gauge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import app.chart.FeatureSet;
import app.chart.FrameRequest;
import app.chart.GlyphShape;
import app.chart.LineSegment;
import app.chart.PointLabel;
import app.chart.RasterPatch;
import app.chart.RenderOptions;
import app.data.DataQuery;
import app.data.DataSet;
import app.data.DataSource;
import app.geo.GeoPoint;
import app.geo.Viewport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class MapView extends View {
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
  public DataSet dataSet;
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
  public int frameCount;
  public float textScale;
  public DataQuery dataQuery;
  public DataSource primarySource;
  public boolean layoutDirty;
  public DataSource secondarySource;
  public boolean touchActive;
  public boolean attached;
  public float lastScale;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final RectF boundsRect = new RectF();
  public final RectF clipRect = new RectF();
  public final Path scratchPath = new Path();
  public final float[] matrixValues;
  public final Path clipPath;
  public final int[] location;
  public final Paint.FontMetrics fontMetrics;
  public final RectF textBounds;
  public final String[] titleLines;
  public final String[] subtitleLines;
  public int labelCount;
  public float labelOffset;
  public final float[] pointBuffer;
  public final float[] mappedPoints;
  public float[] pathPoints;
  public final float[] cornerPoints;
  public final float[] mappedCorners;
  public final float[] srcQuad;
  public final float[] dstQuad;
  public final float[] arrowPoints;
  public final float[] tickPoints;
  public float[] dashPattern;
  public int scheduledFrames;
  public long lastFrameTime;
  public PendingRender pendingRender;
  public final float[] labelPoints;
  /**
   * Holds pending segments as x1,y1,x2,y2 floats between flushes; with at most 16384 segments
   * pending, writes reach index 65535, so it needs at least 65536 entries.
   */
  public final float[] lineBuffer;
  /**
   * Maps an Integer layer to its built op list. Entries are valid only for opCacheKey and are all
   * dropped when the key from cacheKey changes.
   */
  public final HashMap opCache;
  /**
   * Maps an Integer layer to the segment list from filterSegments, under the same key-and-clear
   * scheme as opCache but keyed by segmentCacheKey.
   */
  public final HashMap segmentCache;
  public RenderOptions renderOptions;
  /**
   * drawLayer projects labels through this viewport when the caller passes a null viewport;
   * volatile, so a write from another thread is seen by the next read.
   */
  public volatile Viewport currentViewport;
  public GeoPoint center;
  public int dragStartX;
  public int dragStartY;
  public int lastTouchX;
  public int lastTouchY;
  public double zoomLevel;
  public final LinkedHashMap tileCache;
  public HashMap iconCache;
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
  public static void applyViewportTransform(Canvas canvas, Viewport prepared, Viewport current) {
    if (prepared != null && current != null) {
      double drawMpp = current.metersPerPixel;
      // Nothing is applied unless both meters-per-pixel values are finite and positive, which
      // keeps the scale division well defined.
      if (!(drawMpp <= 0.0) && !Double.isNaN(drawMpp) && !Double.isInfinite(drawMpp)) {
        double preparedMpp = prepared.metersPerPixel;
        if (!(preparedMpp <= 0.0) && !Double.isNaN(preparedMpp) && !Double.isInfinite(preparedMpp)) {
          // Ratio of the two resolutions: prepared at 2 m/px and drawn at 1 m/px gives scale 2, so
          // the prepared content is shown twice as large.
          float scale = (float) (preparedMpp / drawMpp);
          GeoPoint preparedCenter = prepared.center;
          float centerX = current.xOf(preparedCenter);
          float centerY = current.yOf(preparedCenter);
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
              Boolean.toString(identity), Double.valueOf(preparedCenter.x), Double.valueOf(preparedCenter.y), Double.valueOf(preparedMpp),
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
      AtlasImage image = (AtlasImage) item;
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
    for (Disposable item : (List<Disposable>) items) {
      if (item != null) {
        item.dispose();
      }
    }
  }

  public static void recycleOwnedBitmaps(Collection images) {
    if (images != null) {
      for (AtlasImage image : (Collection<AtlasImage>) images) {
        // Only bitmaps the image owns are recycled; bitmaps it borrows are left for their owner,
        // and already recycled ones are skipped.
        if (image != null && image.ownsBitmap) {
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
      for (SharedBitmap shared : (List<SharedBitmap>) bitmaps) {
        if (shared != null) {
          // Locking each SharedBitmap makes the decrement and the recycle one step for any other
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
  public final DrawStats drawLayer(Canvas canvas, Viewport viewport, RectF bounds, List shapes, List segments, int layer, FrameRequest request, boolean fullDetail) {
    // The empty list also stands in for the shape, raster and label lists of any layer other than
    // 1, 2, 3 or 8.
    List labels = Collections.EMPTY_LIST;
    FeatureSet features = request.features;
    boolean usePrimaryLabels = features != null && labels == features.labels;
    List layerShapes;
    List layerSegments;
    List layerRasters;
    if (features != null) {
      layerShapes = shapes;
      // Lists are compared by identity, so a caller that passes a filtered copy keeps its own
      // lists and none of the per-layer substitution happens.
      if (shapes == features.shapes) {
        layerSegments = segments;
        if (segments == features.segments && labels == features.rasters && (labels == features.labels || labels == features.altLabels)) {
          // The whole feature set was passed in: use its per-layer lists.
          if (layer == 1) {
            layerShapes = features.shapesLayer1;
          } else if (layer == 2) {
            layerShapes = features.shapesLayer2;
          } else if (layer == 3) {
            layerShapes = features.shapesLayer3;
          } else if (layer == 8) {
            layerShapes = features.shapesLayer8;
          } else {
            // Layers outside 1, 2, 3 and 8 get no shapes from the feature set.
            layerShapes = labels;
          }
          // Segments come from segmentsFor(layer), while shapes, rasters and labels come from
          // fixed per-layer fields.
          layerSegments = features.segmentsFor(layer);
          if (layer == 1) {
            layerRasters = features.rastersLayer1;
          } else if (layer == 2) {
            layerRasters = features.rastersLayer2;
          } else if (layer == 3) {
            layerRasters = features.rastersLayer3;
          } else if (layer == 8) {
            layerRasters = features.rastersLayer8;
          } else {
            layerRasters = labels;
          }
          if (usePrimaryLabels) {
            if (layer == 1) {
              labels = features.labelsLayer1;
            } else if (layer == 2) {
              labels = features.labelsLayer2;
            } else if (layer == 3) {
              labels = features.labelsLayer3;
            } else if (layer == 8) {
              labels = features.labelsLayer8;
            }
          } else {
            if (layer == 1) {
              labels = features.altLabelsLayer1;
            } else if (layer == 2) {
              labels = features.altLabelsLayer2;
            } else if (layer == 3) {
              labels = features.altLabelsLayer3;
            } else if (layer == 8) {
              labels = features.altLabelsLayer8;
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
            int shapeLayer = shape.layer;
            if (shapeLayer >= layer && shapeLayer <= layer) {
              // An optional shape does not block the direct path when renderOptions exists and
              // hides optional shapes, because it would not be drawn anyway.
              if (shape.optional) {
                RenderOptions options = renderOptions;
                if (options != null && !options.showOptional) {
                  continue;
                }
              }
              break general;
            }
          }
        }
        if (layerRasters != null) {
          for (Object item : layerRasters) {
            RasterPatch raster = (RasterPatch) item;
            if (raster != null && raster.layer == layer) {
              break general;
            }
          }
        }
        if (labels != null) {
          for (Object item : labels) {
            PointLabel label = (PointLabel) item;
            if (label != null && label.layer == layer) {
              break general;
            }
          }
        }
        RenderOptions options = renderOptions;
        // The direct path is used when there are no options at all or when fastSegments is on;
        // otherwise even a segment-only layer goes through draw ops.
        if (options == null || options.fastSegments) {
          FeatureSet featureSet = request.features;
          // Again compared by identity, so only the feature set's own segment lists count as
          // coming from it.
          boolean fromFeatures = featureSet != null && (layerSegments == featureSet.segments || layerSegments == featureSet.segmentsFor(layer));
          if (fromFeatures) {
            List batches;
            if (layer == 1) {
              batches = featureSet.batchesLayer1;
            } else if (layer == 2) {
              batches = featureSet.batchesLayer2;
            } else if (layer == 3) {
              batches = featureSet.batchesLayer3;
            } else if (layer == 8) {
              batches = featureSet.batchesLayer8;
            } else {
              batches = Collections.EMPTY_LIST;
            }
            List altBatches;
            if (layer == 1) {
              altBatches = featureSet.altBatchesLayer1;
            } else if (layer == 2) {
              altBatches = featureSet.altBatchesLayer2;
            } else if (layer == 3) {
              altBatches = featureSet.altBatchesLayer3;
            } else if (layer == 8) {
              altBatches = featureSet.altBatchesLayer8;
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
              DrawStats stats = new DrawStats();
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
              stats.segments = 0;
              return stats;
            }
          }
          List lines;
          // Segments not taken from the feature set start empty, so they always go through the
          // cache-or-filter step below.
          if (!fromFeatures) {
            lines = Collections.EMPTY_LIST;
          } else {
            lines = request.features.segmentsFor(layer);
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
            return new DrawStats();
          }
          DrawStats stats = new DrawStats();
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
          stats.segments = drawn;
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
      return new DrawStats();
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
    DrawStats stats = new DrawStats();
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
          stats.shapes++;
          stats.noteShape(shape);
        }
        index = end - 1;
      } else if (kind == 1) {
        // Run of line segments, batched into drawLines calls.
        int end;
        for (end = index + 1; end < ops.size() && ((DrawOp) ops.get(end)).kind == 1; end++) {}
        // Segment runs can appear more than once among the ops, so each run adds to the running
        // total instead of replacing it.
        int previous = stats.segments;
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
        stats.segments = previous + drawn;
        index = end - 1;
      } else if (kind == 2) {
        // Single shape that may be scaled around its pivot.
        GlyphShape shape = op.shape;
        if (shape != null) {
          float scale = symbolScale();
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
        stats.shapes++;
        stats.noteShape(op.shape);
      } else if (kind == 3) {
        // Run of raster patches, drawn with bitmap filtering.
        int end;
        for (end = index + 1; end < ops.size() && ((DrawOp) ops.get(end)).kind == 3; end++) {}
        int previous = stats.rasters;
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
                RasterPatch raster = rasterOp.raster;
                if (raster != null) {
                  drawRaster(canvas, viewport, raster);
                  drawn++;
                }
              }
            }
          } finally {
            paint.setFilterBitmap(filterBitmap);
          }
        }
        stats.rasters = previous + drawn;
        index = end - 1;
      } else if (kind == 4) {
        PointLabel label = op.label;
        // Because of short-circuiting, reserveLabelSpace is called only for labels that need space
        // and only when decluttering is enabled. Labels that need space are dropped when
        // decluttering is off.
        if (label != null && label.text.length() != 0 && (!label.needsSpace || isDeclutterEnabled() && reserveLabelSpace(label))) {
          Viewport target;
          if (viewport == null) {
            // With no viewport passed, labels are projected through the shared currentViewport.
            target = this.currentViewport;
          } else {
            target = viewport;
          }
          float x = target.projectX(label.x) + label.offsetX;
          float y = target.projectY(label.y);
          float offsetY = label.offsetY;
          drawLabel(canvas, label, x - label.offsetX, y + offsetY - offsetY);
        }
        stats.labels++;
      }
    }
    // Final reset so the shared paint leaves this method with no xfermode, no shader and full
    // alpha, whatever the last op set.
    paint.setXfermode(null);
    paint.setShader(null);
    paint.setAlpha(255);
    return stats;
  }
}
