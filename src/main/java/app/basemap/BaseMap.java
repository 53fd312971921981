/*
 * Installs a bundled land database and turns it into two drawable spatial indexes. load makes sure
 * a verified copy of the database sits in the app's files directory, unpacking the gzipped asset
 * through a temporary file when it does not. It then reads the overview and detail layers into
 * MapFeature lists. buildIndex turns each feature into a Path in a compact local frame and files
 * its index in a 72 by 48 grid of cells, or in a separate list when its box covers many cells. The
 * two shared Paint objects are set up once, for fill and for stroke.
 */
package app.basemap;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.Path;

import app.ais.BitReader;
import app.ais.MapUtils;

import app.geo.GeoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class BaseMap {
    public static final double LON_SPAN =
            GeoUtils.lngToMercatorX(180.0) - GeoUtils.lngToMercatorX(-180.0);

    /**
     * Both indexes hold no shapes, cells or large-shape entries.
     */
    public static final BaseMap EMPTY = new BaseMap(
            new ShapeIndex(new BaseShape[0], new int[0][], new int[0], false),
            new ShapeIndex(new BaseShape[0], new int[0][], new int[0], false));

    public final ShapeIndex overviewIndex;
    public final ShapeIndex detailIndex;
    /**
     * ShapeIndex.drawShape changes the width of the stroke paint it is given while drawing and
     * puts the old width back afterwards.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BaseMap(ShapeIndex overviewIndex, ShapeIndex detailIndex) {
        this.overviewIndex = overviewIndex;
        this.detailIndex = detailIndex;
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public static final double MIN_LON =
            GeoUtils.lngToMercatorX(-180.0);
    public static final double MAX_LON =
            GeoUtils.lngToMercatorX(180.0);

    /**
     * Splits the range from MIN_LON to MAX_LON into 72 equal columns and clamps to 0..71: MIN_LON
     * gives 0, the midpoint gives 36, and MAX_LON gives 72, which is clamped to 71.
     */
    public static int lonColumn(double lon) {
        double x = (lon - MIN_LON) / (MAX_LON - MIN_LON) * 72.0;
        return Math.max(0, Math.min(71, (int) Math.floor(x)));
    }

    /**
     * Splits the range that starts at minMercatorY and spans mercatorHeight into 48 equal rows,
     * clamped to 0..47; a value equal to minMercatorY gives row 0, and minMercatorY plus half of
     * mercatorHeight gives row 24.
     */
    public static int latRow(double lat) {
        double minMercatorY = -3.0139579668291993E07;
        double mercatorHeight = 6.027915933658399E07;
        double row = (lat - minMercatorY) / mercatorHeight * 48.0;
        return Math.max(0, Math.min(47, (int) Math.floor(row)));
    }

    /**
     * The list must hold MapFeature objects whose rings are Ring objects. An interrupted thread
     * aborts with IOException, checked once per feature and again every 2048 points inside a ring
     * (i = 2048, 4096, ...).
     */
    public static ShapeIndex buildIndex(List all, boolean stroked) throws IOException {
        BaseShape[] shapes = new BaseShape[all.size()];
        for (int index = 0; index < all.size(); index++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Base-map loading cancelled");
            }
            MapFeature feature = (MapFeature) all.get(index);
            float width = feature.maxX - feature.minX;
            float height = feature.maxY - feature.minY;
            // The longer side of the box is shrunk to at most 1024 units: a 4096 by 1000 box gets
            // scale 4, while a 500 by 300 box keeps scale 1 and is not enlarged.
            float scale = Math.max(1f, Math.max(width, height) / 1024f);
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            for (Ring ring : (List<Ring>) feature.rings) {
                // Empty rings are skipped. Each other ring becomes its own closed subpath, and the
                // even-odd fill type makes a ring inside another cut a hole.
                if (ring.xs.length == 0) continue;
                // Points are stored as (x - minX) / scale, so local coordinates start at 0;
                // drawing with an origin of minX and the same scale maps them back.
                path.moveTo((ring.xs[0] - feature.minX) / scale,
                        (ring.ys[0] - feature.minY) / scale);
                for (int i = 1; i < ring.xs.length; i++) {
                    if ((i & 2047) == 0 && Thread.currentThread().isInterrupted()) {
                        throw new IOException("Base-map loading cancelled");
                    }
                    path.lineTo((ring.xs[i] - feature.minX) / scale,
                            (ring.ys[i] - feature.minY) / scale);
                }
                path.close();
            }
            shapes[index] = new BaseShape(path,
                    feature.minX, feature.minY, scale,
                    feature.minX, feature.minY, feature.maxX, feature.maxY);
        }
        if (shapes.length == 0) {
            return new ShapeIndex(new BaseShape[0], new int[0][0], new int[0], false);
        }
        final int columns = 72;
        final int rows = 48;
        // Grid slots start null and are created on first use. Each BitReader serves here only as a
        // growable list: data holds shape indices, bitLength counts them, and data doubles from 8
        // entries when full.
        BitReader[] cells = new BitReader[columns * rows];
        int[] large = new int[8];
        int largeCount = 0;
        for (int index = 0; index < shapes.length; index++) {
            BaseShape shape = shapes[index];
            // The bounding box picks an inclusive block of cells. A box covering 5 columns by 5
            // rows (25 cells) goes to the large list, while 4 by 6 (24 cells) still goes into the
            // grid.
            int minCol = lonColumn(shape.minX);
            int maxCol = lonColumn(shape.maxX);
            int minRow = latRow(shape.minY);
            int maxRow = latRow(shape.maxY);
            // Shapes spanning many cells are kept in a separate list instead of the grid.
            if ((maxCol - minCol + 1) * (maxRow - minRow + 1) > 24) {
                if (largeCount == large.length) {
                    int[] grown = new int[large.length * 2];
                    System.arraycopy(large, 0, grown, 0, large.length);
                    large = grown;
                }
                large[largeCount++] = index;
                continue;
            }
            for (int r = minRow; r <= maxRow; r++)
                for (int c = minCol; c <= maxCol; c++) {
                    // Cells are row-major, so row 2, column 3 is slot 147. A shape is added to
                    // every cell its box touches, so one index can appear in many cells.
                    int cellIndex = r * columns + c;
                    BitReader cell = cells[cellIndex];
                    if (cell == null) {
                        cell = new BitReader();
                        cell.data = new int[8];
                        cells[cellIndex] = cell;
                    }
                    if (cell.bitLength == cell.data.length) {
                        int[] grown = new int[cell.data.length * 2];
                        System.arraycopy(cell.data, 0, grown, 0, cell.data.length);
                        cell.data = grown;
                    }
                    cell.data[cell.bitLength++] = index;
                }
        }
        // Each buffer is trimmed to its count; cells that no shape touched stay null in
        // cellShapes.
        int[][] cellShapes = new int[cells.length][];
        for (int index = 0; index < cells.length; index++) {
            BitReader cell = cells[index];
            if (cell == null) continue;
            cellShapes[index] = new int[cell.bitLength];
            System.arraycopy(cell.data, 0, cellShapes[index], 0, cell.bitLength);
        }
        int[] largeShapes = new int[largeCount];
        System.arraycopy(large, 0, largeShapes, 0, largeCount);
        return new ShapeIndex(shapes, cellShapes, largeShapes, stroked);
    }

    /**
     * Every failure here, including cancellation and bad data, surfaces as IOException.
     */
    public static BaseMap load(Context context) throws IOException {
        byte[] sha256 = BaseMapFiles.expectedDigest;
        File directory = new File(context.getFilesDir(), "base-map");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create base-map directory");
        }
        File file = new File(directory, BaseMapFiles.CURRENT_FILE_NAME);
        // When the installed file already passes the size, header and digest checks, nothing is
        // copied and only the legacy files are removed.
        if (BaseMapFiles.isValidFile(file)) {
            for (String name : BaseMapFiles.legacyFileNames) {
                File legacy = new File(directory, name);
                if (legacy.isFile()) legacy.delete();
            }
        } else {
            // The asset is unpacked to a ".new" file first, and the installed name is replaced
            // only after that copy passes isValidFile.
            File part = new File(directory, BaseMapFiles.CURRENT_FILE_NAME + ".new");
            if (part.exists() && !part.delete()) {
                throw new IOException("Cannot replace temporary base map");
            }
            InputStream raw = null;
            GZIPInputStream input = null;
            FileOutputStream output = null;
            try {
                raw = context.getAssets().open(
                        BaseMapFiles.CURRENT_FILE_NAME + ".gz");
                input = new GZIPInputStream(
                        new BufferedInputStream(raw, 64 * 1024), 64 * 1024);
                output = new FileOutputStream(part, false);
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Base-map installation cancelled");
                    }
                    if (read == 0) continue;
                    output.write(buffer, 0, read);
                }
                output.flush();
                // Syncing forces the bytes to storage before the copy is validated and renamed.
                output.getFD().sync();
            } finally {
                // Closing the GZIPInputStream also closes the asset stream it wraps, so raw is
                // closed directly only when the gzip stream was never created.
                if (output != null) output.close();
                if (input != null) input.close();
                else if (raw != null) raw.close();
            }
            if (!BaseMapFiles.isValidFile(part)) {
                part.delete();
                throw new IOException("Bundled base map is invalid");
            }
            // The old file is removed before the rename, since File.renameTo onto an existing file
            // behaves differently across platforms. Each failure path also deletes the temporary
            // copy.
            if (file.exists() && !file.delete()) {
                part.delete();
                throw new IOException("Cannot replace installed base map");
            }
            if (!part.renameTo(file)) {
                part.delete();
                throw new IOException("Cannot publish installed base map");
            }
            for (String name : BaseMapFiles.legacyFileNames) {
                File legacy = new File(directory, name);
                if (legacy.isFile()) legacy.delete();
            }
        }
        List overview;
        List detail;
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // The application id read from the database header must equal this value, or the file
            // is rejected as not a GeoPackage.
            if (MapUtils.readApplicationId(database) != 0x47504B47) {
                throw new IOException("Base map is not a GeoPackage");
            }
            // Both layers are checked before either is read.
            MapUtils.checkLayer(database, "land_overview");
            MapUtils.checkLayer(database, "land_detail");
            ArrayList decodedOverview = MapUtils.readLayer(database, "land_overview");
            ArrayList decodedDetail = MapUtils.readLayer(database, "land_detail");
            overview = Collections.unmodifiableList(new ArrayList(decodedOverview));
            detail = Collections.unmodifiableList(new ArrayList(decodedDetail));
        } catch (RuntimeException error) {
            throw new IOException("Cannot read bundled base map", error);
        } finally {
            if (database != null) database.close();
        }
        // The indexes are built after the database is closed. Overview shapes get outlines, and
        // detail shapes are filled only.
        return new BaseMap(buildIndex(overview, true), buildIndex(detail, false));
    }
}
