/*
 * Holds rows of integers, each read as four ints, and the projected X range as integer bounds; the
 * double-to-int helpers clamp instead of overflowing.
 */
package app.geo;

public final class TileRanges {
    /**
     * Floor of the west edge and ceiling of the east edge, so the integer range covers the full
     * projected width.
     */
    public static final int minTile =
            floorToInt(GeoUtils.lngToMercatorX(-180));
    public static final int maxTile =
            ceilToInt(GeoUtils.lngToMercatorX(180));
    public static final int[][] EMPTY = new int[0][];

    public final int[][] rows;

    /**
     * A null array becomes the shared empty array.
     */
    public TileRanges(int[][] rows) {
        this.rows = rows == null ? EMPTY : rows;
    }

    public boolean isEmpty() {
        return rows.length == 0;
    }

    /**
     * Copies the first four entries, so changes to the result do not reach rows; a short row or a
     * bad index throws ArrayIndexOutOfBoundsException.
     */
    public int[] getRow(int index) {
        int[] source = rows[index];
        return new int[]{
                source[0], source[1], source[2], source[3]
        };
    }

    public static int floorToInt(double value) {
        if (Double.isNaN(value)) return 0;
        if (value <= Integer.MIN_VALUE) return Integer.MIN_VALUE;
        if (value >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) Math.floor(value);
    }

    public static int ceilToInt(double value) {
        if (Double.isNaN(value)) return 0;
        if (value <= Integer.MIN_VALUE) return Integer.MIN_VALUE;
        if (value >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) Math.ceil(value);
    }

    public static boolean isFiniteValue(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
