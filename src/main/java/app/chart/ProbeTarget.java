package app.chart;

/** The path of a journal a probe result names, when no file was opened for it. */
public final class ProbeTarget {
    public final String path;

    public ProbeTarget(String path) {
        this.path = path == null ? "" : path;
    }
}
