/*
 * Pairs a value range and a selector with a nested StyleDescriptor, and formats both as one
 * US-locale line. That line includes an extent that ChartUtils computes from the nested fields.
 */
package app.chart;

import java.util.Locale;

public final class ChartStyleReport {
    public final int flags;
    public final double minValue;
    public final double maxValue;
    public final int selector;
    public final StyleDescriptor nested;

    public ChartStyleReport(int flags, double minValue, double maxValue, int selector, StyleDescriptor nested) {
        this.flags = flags;
        this.minValue = minValue;
        this.maxValue = maxValue;
        // Only 8 bits are kept, so the selector fills the two-digit hex field; for example 0x1234
        // becomes 0x34.
        this.selector = selector & 0xFF;
        this.nested = nested;
    }

    /**
     * nested must be non-null. Its fields are formatted by an inner String.format, and that result
     * becomes the outer nested argument. The width1 value comes from computeScaledExtent, called
     * with type, base, min, inset, flags and a final 1.0f.
     */
    public final String describe() {
        return String.format(Locale.US,
                "228DD60 flags=0x%X min=%.3f max=%.3f selector=0x%02X nested=%s",
                flags,
                minValue,
                maxValue,
                selector,
                String.format(Locale.US,
                        "228DE80 flags=0x%X type=%d base=%d min=%d inset=%d palette=0x%02X dash=0x%X gate20=%d width1=%d",
                        nested.flags,
                        nested.type,
                        nested.base,
                        nested.min,
                        nested.inset,
                        nested.palette,
                        nested.dash,
                        nested.gate20,
                        ChartUtils.computeScaledExtent(nested.type, nested.base, nested.min, nested.inset, nested.flags, 1.0f)));
    }
}
