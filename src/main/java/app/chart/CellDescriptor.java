/*
 * Holds one cell's fixed set of flags, bounds, mode and reason, and turns them into a single
 * US-locale diagnostic line. The caller supplies the raw, global and cell indices and the name.
 * The constructor normalizes two inputs so that formatCell can print them without further checks.
 */
package app.chart;

import java.util.Locale;

public final class CellDescriptor {
    public final boolean visible;
    public final boolean enabled;
    public final boolean hidden;
    public final boolean sampled;
    public final boolean flagged;
    public final double scaleArg;
    public final double upper;
    public final double lower;
    public final int flags28;
    public final int mode;
    public final String reason;

    public CellDescriptor(boolean visible,
            boolean enabled,
            boolean hidden,
            boolean sampled,
            boolean flagged,
            double scaleArg,
            double upper,
            double lower,
            int flags28,
            int mode,
            String reason) {
        this.visible = visible;
        this.enabled = enabled;
        this.hidden = hidden;
        this.sampled = sampled;
        this.flagged = flagged;
        this.scaleArg = scaleArg;
        this.upper = upper;
        this.lower = lower;
        // Only the low 8 bits are kept, so the value always fits the two-hex-digit flag28 field;
        // for example 0x1A5 is stored as 0xA5.
        this.flags28 = flags28 & 0xFF;
        this.mode = mode;
        // A null reason becomes an empty string, which formatCell then prints as "-".
        this.reason = reason == null ? "" : reason;
    }

    /**
     * name must be non-null because its length is read, and an empty name prints as "-". lower is
     * printed before upper, which is the reverse of the field order. A mode of Integer.MIN_VALUE
     * prints as "unbound" and any other value prints in decimal.
     */
    public final String formatCell(int raw, int global, int cell, String name) {
        return String.format(Locale.US,
                "raw=%d global=%d cell=%d name=%s scaleArgC=%.6f lower=%.6f upper=%.6f flag28=0x%02X sourceMode100=%s reason=%s",
                Integer.valueOf(raw),
                Integer.valueOf(global),
                Integer.valueOf(cell),
                name.length() == 0 ? "-" : name,
                Double.valueOf(scaleArg),
                Double.valueOf(lower),
                Double.valueOf(upper),
                Integer.valueOf(flags28),
                mode == Integer.MIN_VALUE ? "unbound" : Integer.toString(mode),
                reason.length() == 0 ? "-" : reason);
    }
}
