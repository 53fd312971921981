package license;

import java.io.IOException;

/**
 * I/O failure that carries its underlying cause.
 */
public final class MapIntegrityException extends IOException {
    /**
     * The cause is kept, so callers can reach the underlying failure through getCause.
     */
    public MapIntegrityException(String message, Throwable cause) {
        super(message, cause);
    }
}
