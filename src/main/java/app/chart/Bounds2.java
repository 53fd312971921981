/*
 * Builds an immutable bounds record from raw integers and a list of CurvePoint objects, taking the
 * lower and upper values from the first point only.
 */
package app.chart;

import app.actions.Helpers;
import java.util.ArrayList;
import java.util.List;

public final class Bounds2 {
    public final int minX;
    public final int maxX;
    public final int kind;
    public final int layer;
    public final int span;
    public final boolean hasData;
    public final double lower;
    public final double upper;
    public final int sequence;

    public Bounds2(int preIndex, int instructionIndex, int depth, int dAtX, int dAtY, ArrayList dAtZ, int mtime) {
        this.minX = preIndex;
        this.maxX = instructionIndex;
        // Only the low byte is kept; the selector below also uses just the low byte of dAtX, so
        // dAtX 0x101 still selects the outer pair.
        this.kind = depth & 0xFF;
        int selector = dAtX & 0xFF;
        this.layer = dAtY;
        List points = Helpers.unmodifiableCopy(dAtZ);
        this.span = preIndex * 10;
        this.hasData = !points.isEmpty();
        // An empty list gives NaN for both bounds; otherwise the first element must be a
        // CurvePoint or the cast throws ClassCastException.
        double[] range = points.isEmpty() ? new double[] { Double.NaN, Double.NaN } : selector == 1
            ? new double[] { ((CurvePoint)points.get(0)).outerLower, ((CurvePoint)points.get(0)).outerUpper }
            : new double[] { ((CurvePoint)points.get(0)).innerLower, ((CurvePoint)points.get(0)).innerUpper };
        this.lower = range[0];
        this.upper = range[1];
        this.sequence = mtime;
    }
}
