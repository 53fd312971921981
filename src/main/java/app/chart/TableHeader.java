/*
 * Immutable table header. stride and baseOffset keep 16 bits (0x10040 becomes 0x40) and slotFlags
 * keeps 8 bits. Null entries become an empty list; other entries go through
 * TextUtils2.unmodifiableCopy.
 */
package app.chart;

import app.route.TextUtils2;
import java.util.Collections;
import java.util.List;

public final class TableHeader {
	public final int tableVersion;

	public final int chartVersion;

	public final int stride;

	public final int baseOffset;

	public final int slotFlags;

	public final List<CellInfo> entries;

	public TableHeader(int tableVersion, int chartVersion, int stride, int baseOffset,
					   int slotFlags, List<CellInfo> entries) {
		this.tableVersion = tableVersion;
		this.chartVersion = chartVersion;
		this.stride = stride & 0xFFFF;
		this.baseOffset = baseOffset & 0xFFFF;
		this.slotFlags = slotFlags & 0xFF;
		this.entries = entries == null ? Collections.<CellInfo>emptyList()
				: TextUtils2.unmodifiableCopy(entries);
	}
}
