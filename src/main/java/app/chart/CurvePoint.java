package app.chart;

/** Outer and inner value ranges of one map-record border, in chart units. */
public final class CurvePoint {
    public final double outerLower;
    public final double outerUpper;
    public final double innerLower;
    public final double innerUpper;

    public CurvePoint(double outerLower, double outerUpper, double innerLower, double innerUpper) {
        this.outerLower = outerLower;
        this.outerUpper = outerUpper;
        this.innerLower = innerLower;
        this.innerUpper = innerUpper;
    }
}
