package repository;

import java.io.File;
import java.io.IOException;

/** Checks on the licence repository's directory before anything is installed into it. */
public final class RepositoryChecks {
    private RepositoryChecks() {
    }

    /**
     * The root may be missing (it is created on the first import), but when present it must be a directory of
     * its own, not a file or a link to another place.
     */
    public static void verify(File root) throws IOException {
        if (!root.exists()) {
            return;
        }
        File parent = root.getAbsoluteFile().getParentFile();
        File resolved = parent == null ? root.getCanonicalFile()
                : new File(parent.getCanonicalFile(), root.getName());
        if (!root.isDirectory() || !resolved.getCanonicalFile().equals(resolved)) {
            throw new IOException("Каталог лицензий повреждён или подменён");
        }
    }
}
