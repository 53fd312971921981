/*
 * Serves files from the app's cache subdirectory navigation-share to other apps as read-only
 * content URIs under the authority ru.lordevio.navigation.share. buildShareUri turns a file in
 * that directory into a URI whose single path segment is the file name. resolveSharedFile maps
 * such a URI back to a file only when its canonical parent is that same directory. openFile and
 * query both go through resolveSharedFile, while insert throws and delete and update report zero
 * rows.
 */
package ru.lordevio.navigation.sharing;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public final class NavigationShareProvider extends ContentProvider {
    /**
     * Creates the directory on demand; the result of mkdirs is not checked here, so onCreate tests
     * isDirectory itself.
     */
    public static File ensureShareDirectory(Context context) {
        File dir = new File(context.getCacheDir(), "navigation-share");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static Uri buildShareUri(Context context, File file) {
        if (context == null || file == null) return null;
        try {
            // Both paths are canonicalized so that symlinks or .. segments cannot place a file
            // outside the share directory; only direct children qualify, so a file in a nested
            // subfolder gets null.
            File root = ensureShareDirectory(context).getCanonicalFile();
            File canonicalFile = file.getCanonicalFile();
            if (!canonicalFile.getParentFile().equals(root)) return null;
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority("ru.lordevio.navigation.share")
                    .appendPath(canonicalFile.getName())
                    .build();
        } catch (IOException ignored) {
            // Any failure to canonicalize yields null rather than a URI.
            return null;
        }
    }

    public final File resolveSharedFile(Uri uri) {
        Context context = getContext();
        if (context == null || uri == null || !"ru.lordevio.navigation.share".equals(uri.getAuthority())) return null;
        String name = uri.getLastPathSegment();
        // Rejecting separators keeps the name a single path element; a segment of .. still passes
        // here, but it canonicalizes to the cache directory, whose parent is not root, so the
        // parent check below returns null.
        if (name == null || name.length() == 0 || name.contains("/") || name.contains("\\")) return null;
        try {
            File root = ensureShareDirectory(context).getCanonicalFile();
            File file = new File(root, name).getCanonicalFile();
            return file.getParentFile().equals(root) ? file : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    @Override public boolean onCreate() {
        Context context = getContext();
        return context != null && ensureShareDirectory(context).isDirectory();
    }

    /**
     * Picks the MIME type from the extension, ignoring case: TRACK.ZIP gives application/zip, and
     * any other or missing name falls back to GPX.
     */
    @Override public String getType(Uri uri) {
        String name = uri == null ? null : uri.getLastPathSegment();
        if (name != null) {
            name = name.toLowerCase(Locale.US);
            if (name.endsWith(".zip")) return "application/zip";
            if (name.endsWith(".txt") || name.endsWith(".log")) return "text/plain";
        }
        return "application/gpx+xml";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode not starting with r, such as w or rw, is refused before the file is looked up.
        if (mode == null || !mode.startsWith("r")) throw new FileNotFoundException("Read-only provider");
        File file = resolveSharedFile(uri);
        if (file == null || !file.isFile()) throw new FileNotFoundException("Shared GPX not found");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = resolveSharedFile(uri);
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        // One row is returned even when the URI resolves to no file, then with the placeholder
        // name shared-file and size 0; requested columns other than name and size stay null.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            String column = projection[i];
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                values[i] = file == null ? "shared-file" : file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                values[i] = file == null ? 0L : file.length();
            }
        }
        cursor.addRow(values);
        return cursor;
    }

    /**
     * Inserting throws, while delete and update just report that zero rows changed.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read-only provider"); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
