/*
 * Serves one cache directory through the documents-provider API, so a test can hand the app a tree
 * URI as the system folder picker would. install() sets the static directory and registers the
 * provider. Every later callback resolves document ids against that directory: "root" is the
 * directory itself and "root/<name>" is a file directly inside it. install() must run before any
 * query, because the callbacks read the static field it sets.
 */
package ru.lordevio.navigation;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A folder the system's tree picker hands out: documents "root/<name>" are files in one directory. */
public final class FolderProvider extends DocumentsProvider {
    static final String AUTHORITY = "test.folder";
    /**
     * Shared by every instance and assigned only in install(); it stays null until then.
     */
    static File directory;

    /** Registers the provider over a fresh directory and returns the tree URI the picker would give. */
    public static Uri install() {
        directory = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked-folder");
        // mkdirs does nothing when the directory already exists, so files from an earlier install
        // in the same process are kept.
        directory.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        // DocumentsProvider refuses to attach unless the provider is exported, grants URI
        // permissions and uses MANAGE_DOCUMENTS for both read and write, so all four settings are
        // needed.
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        // The tree's document id "root" is the one file() maps to the directory itself.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File file(String id) {
        // Any id other than "root" must start with "root/"; for example "root/a.gpx" becomes
        // directory/a.gpx after the first five characters are cut.
        return id.equals("root") ? directory : new File(directory, id.substring("root/".length()));
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID,
                DocumentsContract.Root.COLUMN_DOCUMENT_ID});
        cursor.addRow(new Object[]{"root", "root"});
        return cursor;
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE});
        cursor.addRow(new Object[]{id, file(id).getName(), id.equals("root")
                ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream"});
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID});
        // The parent argument is ignored and the directory is listed flat, with each id prefixed
        // the same way file() strips it.
        for (String name : directory.list()) cursor.addRow(new Object[]{"root/" + name});
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parent, String id) {
        // For example, parent "root" and id "root/x" give true, as does any id under the prefix.
        return id.startsWith(parent + "/");
    }

    @Override
    public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
        try {
            // createNewFile returns false for an existing name, so a duplicate fails instead of
            // being renamed; that case and an I/O error both surface as FileNotFoundException, the
            // only checked exception the signature allows.
            if (!new File(directory, name).createNewFile()) throw new FileNotFoundException(name);
        } catch (IOException e) {
            throw new FileNotFoundException(name);
        }
        return "root/" + name;
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
        // parseMode turns mode strings such as "r", "w" or "rw" into open flags.
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }
}
