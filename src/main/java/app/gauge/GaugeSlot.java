package app.gauge;

/**
 * Sort keys of one gauge slot, ordered by RecordComparator: band (kind), slots with extra data
 * first (by extraPrimary, extraSecondary and the three weights), else by extraValue, then order,
 * code and tiebreak.
 */
public final class GaugeSlot {
    public final int kind;
    public final int order;
    public final boolean hasExtra;
    public final double extraPrimary;
    public final double extraSecondary;
    public final int weightA;
    public final int weightB;
    public final int weightC;
    public final int extraValue;
    public final int code;
    public final int tiebreak;

    public GaugeSlot(int kind, int order, boolean hasExtra, double extraPrimary, double extraSecondary,
                     int weightA, int weightB, int weightC, int extraValue, int code, int tiebreak) {
        this.kind = kind;
        this.order = order;
        this.hasExtra = hasExtra;
        this.extraPrimary = extraPrimary;
        this.extraSecondary = extraSecondary;
        this.weightA = weightA;
        this.weightB = weightB;
        this.weightC = weightC;
        this.extraValue = extraValue;
        this.code = code;
        this.tiebreak = tiebreak;
    }
}
