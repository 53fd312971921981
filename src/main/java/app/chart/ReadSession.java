/*
 * Wraps either a FileHandle or TrackingOptions with a mutable closed flag; checkSession validates
 * a FileHandle session against a requested file before handing the handle back.
 */
package app.chart;

import app.track.TrackingOptions;
import java.io.File;

public final class ReadSession {
    public final Object source;
    public boolean closed;

    public ReadSession(final FileHandle source) {
        this.source = source;
        this.closed = false;
    }

    public ReadSession(final TrackingOptions source, final boolean digest) {
        this.source = source;
        // The digest flag becomes the closed state, so passing true creates a session that
        // checkSession rejects.
        this.closed = digest;
    }

    /**
     * Checks run in order: closed first, then the cast, which throws ClassCastException for a
     * TrackingOptions session, then a null input, then absolute-path equality. A handle with no
     * file accepts any input path.
     */
    public static FileHandle checkSession(final ReadSession session, final File input) {
        if (session.closed) {
            throw new IllegalStateException("PC B09A60 source read session is closed");
        }
        final FileHandle handle = (FileHandle) session.source;
        if (input == null) {
            throw new IllegalArgumentException("PC B09A60 source file is required");
        }
        final String source = handle.file == null ? "" : handle.file.getAbsolutePath();
        final String candidate = input.getAbsolutePath();
        if (source.length() != 0 && !source.equals(candidate)) {
            throw new IllegalArgumentException("PC B09A60 source read session mismatch: expected=" + source + " actual=" + candidate);
        }
        return handle;
    }
}
