/*
 * Holds one style entry whose styleFlags bits say which of its values are present, and formats it
 * for logging. Bit 1 marks minValue, 2 maxValue, 4 selector and 8 the nested AttributeField. The
 * resource methods read the nested record only when bit 8 is set and the nested 0x100 bit is set
 * too.
 */
package app.chart;

import java.util.Locale;

public final class StyleEntry {
    public final int firstKey;
    public final int styleFlags;
    public final double minValue;
    public final double maxValue;
    public final int selector;
    public final AttributeField nested;

    /**
     * nested may be null only while bit 8 of styleFlags is clear, since hasResource and describe
     * read it whenever that bit is set.
     */
    public StyleEntry(int firstKey, int styleFlags, double minValue,
            double maxValue, int selector, AttributeField nested) {
        this.firstKey = firstKey;
        this.styleFlags = styleFlags;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.selector = selector;
        this.nested = nested;
    }

    public boolean hasNestedFlag() {
        return (styleFlags & 8) != 0;
    }

    public boolean hasResource() {
        // 0xFFFF marks a missing resource id.
        return hasNestedFlag()
                && (nested.nestedFlags & 0x100) != 0
                && nested.resource != 0xFFFF;
    }

    /**
     * Returns the nested resource id when present and 0xFFFF otherwise. An absent resource and a
     * stored 0xFFFF therefore give callers the same value.
     */
    public int getResourceId() {
        return hasResource() ? nested.resource : 0xFFFF;
    }

    public String describe() {
        final Locale locale = Locale.US;
        // A min or max counts as present only if its flag bit is set and it is not NaN. For
        // example, styleFlags 0x1 with minValue 1.5 prints min=1.500 and max=-, and Locale.US
        // keeps the decimal point a dot.
        final boolean hasMin = (styleFlags & 1) != 0 && !Double.isNaN(minValue);
        final boolean hasMax = (styleFlags & 2) != 0 && !Double.isNaN(maxValue);
        final boolean hasSelector = (styleFlags & 4) != 0;
        final String minText = hasMin
                ? String.format(locale, "%.3f", minValue)
                : "-";
        final String maxText = hasMax
                ? String.format(locale, "%.3f", maxValue)
                : "-";
        final String selectorText = hasSelector
                ? Integer.toString(selector)
                : "-";
        // For example, styleFlags 0x8 with nestedFlags 0x100 and resource 0x12 prints
        // resource=0x0012.
        final String builtIn = hasResource()
                ? String.format(locale, "0x%04X", getResourceId())
                : "-";
        // Takes the low byte of nested.byte0 when nested bit 1 is set, and 0 otherwise; a byte0 of
        // 0x1FF gives 255.
        final int resourceFourthByte = hasNestedFlag()
                && (nested.nestedFlags & 1) != 0
                        ? (nested.byte0 & 0xFF)
                        : 0;
        // Bit 0x800 of nestedFlags gates both offsets. word18 and word20 print as "-" when
        // negative and otherwise as their low 16 bits.
        final String nestedText = hasNestedFlag()
                ? String.format(
                        locale,
                        "nestedFlags=0x%X first=0x%X b0=%s reset4=%s b8=%s b12=%s b13=%s w18=%s w20=%s resource=%s i36=%s i40=%s b44=%s",
                        nested.nestedFlags,
                        nested.first,
                        ChartUtils.formatOptionalByte(nested.byte0),
                        Boolean.toString(nested.reset4),
                        ChartUtils.formatOptionalByte(nested.byte8),
                        ChartUtils.formatOptionalByte(nested.byte12),
                        ChartUtils.formatOptionalByte(nested.byte13),
                        nested.word18 < 0 ? "-" : Integer.toString(nested.word18 & 0xFFFF),
                        nested.word20 < 0 ? "-" : Integer.toString(nested.word20 & 0xFFFF),
                        (nested.nestedFlags & 0x100) != 0 && nested.resource != 0xFFFF
                                ? String.format(locale, "0x%04X", nested.resource)
                                : "-",
                        (nested.nestedFlags & 0x800) == 0 ? "-" : Integer.toString(nested.firstOffset),
                        (nested.nestedFlags & 0x800) != 0 ? Integer.toString(nested.secondOffset) : "-",
                        ChartUtils.formatOptionalByte(nested.byte44))
                : "-";
        return String.format(
                locale,
                "styleFlags=0x%X first=0x%X min=%s max=%s selector=%s resource=%s b17160Byte20=%d nested=%s",
                styleFlags,
                firstKey,
                minText,
                maxText,
                selectorText,
                builtIn,
                resourceFourthByte,
                nestedText);
    }
}
