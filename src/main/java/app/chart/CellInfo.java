/*
 * Holds a chart cell's value range, an 8-bit selector and a nested detail record, and derives
 * colors, an enabled test and a text dump from that detail and its style. Every method reads
 * nested and most read nested.style, so neither may be null.
 */
package app.chart;

import java.util.Locale;

public final class CellInfo {
	public final int flags;

	public final double minValue;

	public final double maxValue;

	public final int selector;

	public final CellDetail nested;

	public CellInfo(int flags, double minValue, double maxValue, int selector, CellDetail nested) {
		this.flags = flags;
		this.minValue = minValue;
		this.maxValue = maxValue;
		// Only the low 8 bits are kept: 0x1A3 becomes 0xA3, and -1 becomes 0xFF.
		this.selector = selector & 0xFF;
		this.nested = nested;
	}

	public String describe() {
		Locale locale = Locale.US;
		// A negative pattern resource, or a missing double or direct value, prints as "-";
		// Locale.US keeps a dot as the decimal point.
		String patternResource = nested.patternResource < 0 ? "-" : Integer.toString(nested.patternResource);
		String double96 = nested.hasDouble96 ? String.format(locale, "%.6f", nested.double96) : "-";
		String direct = nested.hasDirect ? String.format(locale, "0x%08X", nested.direct) : "-";
		String line = String.format(
				locale,
				"228DE80 flags=0x%X type=%d base=%d min=%d inset=%d palette=0x%02X dash=0x%X gate20=%d width1=%d",
				nested.style.flags,
				nested.style.type,
				nested.style.base,
				nested.style.min,
				nested.style.inset,
				nested.style.palette,
				nested.style.dash,
				nested.style.gate20,
				ChartUtils.computeScaledExtent(nested.style.type, nested.style.base, nested.style.min,
						nested.style.inset, nested.style.flags, 1.0F));
		String nestedText = String.format(
				locale,
				"228F170 flags=0x%X palette=0x%02X patternResource=%s double96=%s direct=%s line=%s",
				nested.flags,
				nested.palette,
				patternResource,
				double96,
				direct,
				line);
		return String.format(
				Locale.US,
				"228F050 flags=0x%X min=%.3f max=%.3f selector=0x%02X nested=%s",
				flags,
				minValue,
				maxValue,
				selector,
				nestedText);
	}

	public int resolveColor(ColorMapper colorMapper) {
		// A nested cell yields 0.
		if (!isNested()) {
			int nestedFlags = nested.flags;
			int rawColor;
			// A direct color, with its channels swapped, wins when flag 0x10 is set and a direct
			// value exists. Otherwise flag bit 1 is required, and palette 255 gives 0.
			if ((nestedFlags & 0x10) != 0 && nested.hasDirect) {
				rawColor = ChartUtils.swapChannelOrder(nested.direct);
			} else {
				if ((nestedFlags & 1) == 0) {
					return 0;
				}
				int palette = nested.palette;
				if (palette == 255) {
					return 0;
				}
				// Without a mapper, ChartUtils.colorToLevel maps the palette index.
				if (colorMapper == null) {
					rawColor = ChartUtils.colorToLevel(palette);
				} else {
					rawColor = colorMapper.mapColor(palette);
				}
			}
			int alpha = (rawColor >>> 24) & 0xFF;
			// alpha is scaled by a fixed full-opacity factor
			int scaledAlpha = (Math.max(0, Math.min(255, 255)) * alpha) / 255;
			// The factor is 255, so alpha stays as it was: raw 0x80FF0000 gives (255*128)/255 =
			// 128 and returns 0x80FF0000.
			return (rawColor & 0x00FFFFFF) | (scaledAlpha << 24);
		}
		return 0;
	}

	public boolean isEnabled() {
		// False only when style flag 0x80 is set and gate20 is 0.
		return (nested.style.flags & 0x80) == 0
				|| nested.style.gate20 != 0;
	}

	public int getFillColor() {
		// Needs style flag 0x10 and a palette other than 0xFF; unlike resolveColor it never uses a
		// mapper.
		if ((nested.style.flags & 0x10) != 0
				&& nested.style.palette != 0xFF) {
			int rawColor = ChartUtils.colorToLevel(nested.style.palette);
			int alpha = (rawColor >>> 24) & 0xFF;
			int scaledAlpha = (alpha * Math.max(0, Math.min(255, 255))) / 255;
			return (rawColor & 0x00FFFFFF) | (scaledAlpha << 24);
		}
		return 0;
	}

	public boolean isNested() {
		return (nested.flags & 0x04) != 0;
	}
}
