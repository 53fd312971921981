package app.ais;

/**
 * One target entry: a vessel snapshot, its display coordinates, its range (NaN when unknown) and two flags.
 */
public final class Target {
    public final VesselSnapshot id;

    public final double x;

    public final double y;

    /**
     * NaN when unknown; RecordComparator mode 0 places NaN ranges after all known ones.
     */
    public final double range;

    /**
     * Visible targets sort first in RecordComparator mode 0.
     */
    public final boolean visible;

    public final boolean stale;

    public Target(VesselSnapshot id, double x, double y, double range, boolean visible, boolean stale) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.range = range;
        this.visible = visible;
        this.stale = stale;
    }
}
