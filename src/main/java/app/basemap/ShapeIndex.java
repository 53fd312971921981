/*
 * Holds one layer's prepared shapes together with the grid lookup built for them, and draws single
 * shapes by index. cellShapes and largeShapes hold indices into shapes. lastDrawn keeps, for each
 * shape, the token of the last call that visited it, so a shape listed in several cells draws once
 * per token.
 */
package app.basemap;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ShapeIndex {
    public final BaseShape[] shapes;
    // 72 longitude columns x 48 Mercator latitude rows.
    public final int[][] cellShapes;
    public final int[] largeShapes;
    public final boolean stroked;
    public final int[] lastDrawn;
    public int drawCount;

    public ShapeIndex(BaseShape[] shapes, int[][] cellShapes, int[] largeShapes, boolean stroked) {
        this.shapes = shapes;
        this.cellShapes = cellShapes;
        this.largeShapes = largeShapes;
        this.stroked = stroked;
        this.lastDrawn = new int[shapes.length];
    }

    public final void drawShape(Canvas canvas, int index, int token,
                                double left, double bottom, double right, double top,
                                Paint fill, Paint stroke) {
        // Entries start at 0. The token is stored before the bounds test, so even a rejected shape
        // is skipped for the rest of that token.
        if (lastDrawn[index] == token) return;
        lastDrawn[index] = token;
        BaseShape shape = shapes[index];
        if (shape.maxX < left || shape.minX > right || shape.maxY < bottom || shape.minY > top) return;
        int saveCount = canvas.save();
        // A local point p is drawn at origin + p * scale.
        canvas.translate(shape.originX, shape.originY);
        canvas.scale(shape.scale, shape.scale);
        canvas.drawPath(shape.path, fill);
        if (stroked) {
            float width = stroke.getStrokeWidth();
            // Dividing by the scale keeps the outline at the paint's width on screen: width 2 at
            // scale 4 is set to 0.5. The width is put back afterwards.
            stroke.setStrokeWidth(width / shape.scale);
            canvas.drawPath(shape.path, stroke);
            stroke.setStrokeWidth(width);
        }
        canvas.restoreToCount(saveCount);
    }
}
