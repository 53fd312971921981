/*
 * Carries a status result made of a success flag, a message, a code, an index and source, origin
 * and trace strings. message and trace are never null, and detail is always empty.
 */
package app.chart;

public final class StatusInfo {
    public final boolean success;
    public final String message;
    public final String code;
    public final int index;
    public final String detail;
    public final String source;
    public final String origin;
    public final String trace;

    public StatusInfo(boolean success, String message, String code, int index,
               String source, String origin, String trace) {
        this.success = success;
        this.message = message == null ? "" : message;
        this.code = code;
        this.index = index;
        this.detail = "";
        this.source = source;
        this.origin = origin;
        this.trace = trace == null ? "" : trace;
    }

    /**
     * A failed status with an empty message, index -1 and a fixed code; source and origin are
     * stored as given.
     */
    public static StatusInfo failure(String trace, String source, String origin) {
        return new StatusInfo(false, "", "B142B0-pre-AEC4A0-error", -1,
                source, origin, trace);
    }
}
