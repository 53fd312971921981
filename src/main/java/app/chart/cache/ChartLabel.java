/*
 * Holds a name, detail and token; a null name becomes empty, while detail and token are stored as
 * given, null included.
 */
package app.chart.cache;

public final class ChartLabel {
    public final String name, detail, token;
    public ChartLabel(String name, String detail, String token) {
        this.name = name == null ? "" : name;
        this.detail = detail;
        this.token = token;
    }
}
