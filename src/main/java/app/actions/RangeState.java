/*
 * Mutable start and end coordinates plus a dirty flag; the end coordinates start at
 * Integer.MIN_VALUE.
 */
package app.actions;

public final class RangeState {
    public boolean dirty;

    public int startX;

    public int startY;

    public int endX =
            Integer.MIN_VALUE;

    public int endY =
            Integer.MIN_VALUE;
}
