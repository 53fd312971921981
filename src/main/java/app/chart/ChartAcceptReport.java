package app.chart;

/** Whether a chart source was accepted for rendering when its session was opened, and why. */
public final class ChartAcceptReport {
    public final boolean accepted;
    public final String reason;

    public ChartAcceptReport(boolean accepted, String reason) {
        this.accepted = accepted;
        this.reason = reason == null ? "" : reason;
    }
}
