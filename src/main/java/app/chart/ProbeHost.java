package app.chart;

import java.io.File;

/** The journal file a probe result was read from. */
public final class ProbeHost {
    public final File file;

    public ProbeHost(File file) {
        this.file = file;
    }
}
