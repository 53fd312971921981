/*
 * Loads the base map from the app assets, checks its shape counts, and checks that the full
 * geopackage was copied into files/base-map. It then tests known points as land or water. colourAt
 * renders every overview shape into a 32×32 bitmap centred on a point and reads the centre pixel,
 * against a water background with a land fill.
 */
package app.basemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import app.geo.GeoUtils;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseMapTest {
    static final int WATER = Color.rgb(101, 180, 215);
    static final int LAND = Color.rgb(239, 222, 157);

    /**
     * Incremented before every drawShape call, so each call gets a new pass number.
     */
    static int pass;

    /** Draws the base map around (lat, lng) at 2 km a pixel and reads the centre pixel. */
    static int colourAt(BaseMap map, double lat, double lng) {
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(WATER);
        map.fillPaint.setColor(LAND);
        // half is 16 pixels at 2000 units each, 32000, so the query box matches the bitmap's
        // extent around the point.
        double x = GeoUtils.lngToMercatorX(lng), y = GeoUtils.latToMercatorY(lat), half = 16 * 2000.0;
        // Read in reverse, the transforms move (x, y) to the origin, scale it, then shift it to
        // pixel (16, 16), so the point lands on the sampled pixel.
        canvas.translate(16, 16);
        // Y is negated because Mercator y grows northwards while bitmap rows grow downwards.
        canvas.scale(1 / 2000f, -1 / 2000f);
        canvas.translate((float) -x, (float) -y);
        ShapeIndex shapes = map.overviewIndex;
        for (int i = 0; i < shapes.shapes.length; i++) {
            shapes.drawShape(canvas, i, ++pass, x - half, y - half, x + half, y + half, map.fillPaint, map.strokePaint);
        }
        return bitmap.getPixel(16, 16);
    }

    @Test
    public void baseMapLoadsFromTheAssetAndTellsLandFromWater() throws Exception {
        BaseMap map = BaseMap.load(RuntimeEnvironment.getApplication());
        assertEquals(5, map.overviewIndex.shapes.length);
        assertEquals(6, map.detailIndex.shapes.length);
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "base-map/world_land_full_v4.gpkg").isFile());
        assertEquals(LAND, colourAt(map, 48.85, 2.35));
        assertEquals(LAND, colourAt(map, 10.0, 23.0));
        assertEquals(LAND, colourAt(map, -25.0, 134.0));
        assertEquals(WATER, colourAt(map, -40.0, -30.0));
        assertEquals(WATER, colourAt(map, 0.0, -150.0));
        assertEquals(WATER, colourAt(map, 35.0, 18.0));
    }
}
