/*
 * Pairs a File with a DeviceLicense and keeps both references as given.
 */
package license;

import java.io.File;

public final class FileRef {
    public final File file;
    public final DeviceLicense store;

    public FileRef(File file, DeviceLicense store) {
        this.file = file;
        this.store = store;
    }
}
