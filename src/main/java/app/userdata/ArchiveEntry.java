/*
 * Binds a record name to its source file, throwing IllegalArgumentException if the name fails
 * UserDataVault.isValidRecordName, which is checked first, or if the path is not a regular file.
 */
package app.userdata;

import java.io.File;

public final class ArchiveEntry {
    public final String name;
    public final File file;

    public ArchiveEntry(File sourceFile, String recordName) {
        if (!UserDataVault.isValidRecordName(recordName)) {
            throw new IllegalArgumentException("Unsupported record name");
        }
        if (!sourceFile.isFile()) {
            throw new IllegalArgumentException("Record source is missing");
        }
        this.name = recordName;
        this.file = sourceFile;
    }
}
