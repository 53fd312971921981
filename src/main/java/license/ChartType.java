package license;

/**
 * Map levels with their numeric code and chart file name.
 */
public enum ChartType {
    /**
     * Codes run 1 to 3 in declaration order, equal to ordinal plus one.
     */
    OVERVIEW(1, "overview.chart"),
    REGIONAL(2, "regional.chart"),
    DETAIL(3, "detail.chart"),;

    public final int code;
    public final String chartFile;

    ChartType(int code, String chartFile) {
        this.code = code;
        this.chartFile = chartFile;
    }
}
