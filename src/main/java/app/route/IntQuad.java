/*
 * Pair of integer points treated as an undirected segment. matchesEitherOrder is true when the
 * given endpoints equal the stored ones in either order.
 */
package app.route;

public final class IntQuad {

    public final int x1;
    public final int y1;
    public final int x2;
    public final int y2;

    public IntQuad(int x1, int y1, int x2, int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public final boolean matchesEitherOrder(int ax, int ay, int bx, int by) {
        return (x1 == ax && y1 == ay && x2 == bx && y2 == by)
                || (x1 == bx && y1 == by && x2 == ax && y2 == ay);
    }
}
