/*
 * IOException that carries an HTTP status, an error code and a retry hint.
 */
package app.commerce.fetch;

import java.io.IOException;

public final class ApiException extends IOException {
    public final int statusCode;
    public final boolean retryable;
    public final int retryAfter;
    public final String errorCode;

    /**
     * A null or empty message or code falls back to a fixed default, and retryAfter is clamped to
     * zero or more, so -5 becomes 0.
     */
    public ApiException(int statusCode, String errorCode, String message, boolean retryable, int retryAfter) { super(message == null || message.length() == 0 ? "Сервер отклонил запрос" : message); this.statusCode = statusCode; this.errorCode = errorCode == null || errorCode.length() == 0 ? "server.unknown_error" : errorCode; this.retryable = retryable; this.retryAfter = Math.max(0, retryAfter); }
}
