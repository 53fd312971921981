package app.chart;

/**
 * Static gate for verbose render diagnostics; opt in with -Dmfd.pc.verboseRenderDiagnostics=true
 * or MFD_PC_VERBOSE_RENDER_DIAGNOSTICS=1.
 */
public abstract class VerboseDiagnostics {
    /**
     * Read once at class initialisation; later changes to the property or environment have no
     * effect.
     */
    public static final boolean VERBOSE = Boolean.getBoolean("mfd.pc.verboseRenderDiagnostics")
            || "1".equals(System.getenv("MFD_PC_VERBOSE_RENDER_DIAGNOSTICS"));

    public static boolean isVerbose() {
        return VERBOSE;
    }
}
