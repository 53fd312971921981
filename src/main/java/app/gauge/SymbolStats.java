/*
 * Accumulates counters over GlyphShape values passed to tally, one per boolean flag and two for
 * fully transparent or fully opaque colours.
 */
package app.gauge;

import app.chart.GlyphShape;

public final class SymbolStats {

    public int totalCount;
    public int waypointCount;
    public int routeCount;
    public int trackCount;
    public int enabledCount;
    public int disabledCount;
    public int qualifiedCount;
    public int rejectedCount;
    public int strokedCount;
    public int smoothCount;
    public int transparentCount;
    public int opaqueCount;

    public final void tally(GlyphShape symbol) {
        if (symbol == null) {
            return;
        }
        // closed feeds enabledCount or disabledCount, visible feeds qualifiedCount, and filled
        // feeds rejectedCount; null shapes are skipped.
        if (symbol.closed) {
            enabledCount++;
        } else {
            disabledCount++;
        }
        if (symbol.visible) {
            qualifiedCount++;
        }
        if (symbol.filled) {
            rejectedCount++;
        }
        if (symbol.stroked) {
            strokedCount++;
        }
        if (symbol.smooth) {
            smoothCount++;
        }
        // >>> binds tighter than &, so this is the top byte: 0x80FF0000 gives 128, counted as
        // neither.
        int alpha = symbol.colorArgb >>> 24 & 0xff;
        if (alpha == 0) {
            transparentCount++;
        } else if (alpha == 255) {
            opaqueCount++;
        }
    }
}
