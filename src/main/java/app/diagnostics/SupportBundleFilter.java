/*
 * Selects exported support zips by name prefix and suffix when listing a directory.
 */
package app.diagnostics;

import java.io.File;
import java.io.FilenameFilter;

/** Bundle filter. */
public final class SupportBundleFilter implements FilenameFilter {
    /** Creates a filter instance. */
    public SupportBundleFilter() {
    }

    @Override
    public boolean accept(File dir, String name) {
        // Files ending in .zip.tmp fail the suffix test, so pruning never counts them.
        return name != null && name.startsWith("bluewave-support-") && name.endsWith(".zip");
    }
}
