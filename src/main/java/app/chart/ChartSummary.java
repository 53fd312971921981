/*
 * Holds a chart definition's summary values: offsets, version, stride, slot and definition counts,
 * body base, a load state object and load issues. decodePolygon reads the fields in byte order and
 * builds a summary through the second constructor. describe renders the values as one line.
 */
package app.chart;

import app.route.CommerceApi;
import app.route.TextUtils2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class ChartSummary {
	public final int tableOffset;

	public final int chartVersion;

	public final int recordStride;

	public final int slotCount;

	public final int definitionCount;

	public final int bodyBase;

	public final Object loadState;

	public final List<LoadIssue> issues;

	public final String source;

	public ChartSummary(int tableOffset, int chartVersion, int recordStride, int slotCount, int definitionCount, int bodyBase, CommerceApi loadState, ArrayList<?> loaded, ArrayList<LoadIssue> issues, String source) {
		this.tableOffset = tableOffset;
		this.chartVersion = chartVersion;
		this.recordStride = recordStride;
		this.slotCount = slotCount;
		this.definitionCount = definitionCount;
		this.bodyBase = bodyBase;
		this.loadState = loadState;
		Collections.unmodifiableList(new ArrayList<>(loaded));
		// The issues list is copied into an unmodifiable list.
		this.issues = Collections.unmodifiableList(new ArrayList<LoadIssue>(issues));
		this.source = source;
	}

	public ChartSummary(int tableOffset, int chartVersion, ChartHeader3 header, List<LoadIssue> issues,
						int declaredBodyCount, int recordStride, int slotCount, int definitionCount,
						int entryLimit, int entryCount, int bodyBase, String source) {
		this.tableOffset = tableOffset;
		this.chartVersion = chartVersion;
		this.loadState = header;
		// Null issues become an empty list. slotCount and bodyBase keep 16 bits, definitionCount
		// keeps 8 bits, and a negative recordStride becomes 0.
		this.issues = issues == null ? Collections.<LoadIssue>emptyList() : TextUtils2.unmodifiableCopy(issues);
		Math.max(0, declaredBodyCount);
		this.recordStride = Math.max(0, recordStride);
		this.slotCount = slotCount & 0xFFFF;
		this.definitionCount = definitionCount & 0xFF;
		this.bodyBase = bodyBase & 0xFFFF;
		this.source = source;
	}

	public String describe() {
		// loadState must be a CommerceApi whose store is a LinkedHashMap, or the casts throw
		// ClassCastException; an empty source prints as "-".
		return String.format(
				Locale.US,
				"pc22A8240 tableOffset=0x%X chartVersion=%d mode=%d recordStride=0x%X slotCount=%d definitions=%d bodyBase=0x%X loaded=%d issues=%d source=%s",
				tableOffset,
				chartVersion,
				0,
				recordStride,
				slotCount,
				definitionCount,
				bodyBase,
				((LinkedHashMap<?, ?>) ((CommerceApi) loadState).store).size(),
				issues.size(),
				source.length() == 0 ? "-" : source);
	}

	/**
	 * A polygon (area) definition: the common header, then u16 record stride, u16 slot count,
	 * u8 fill palette index, u16 body count, u16 entry limit, u16 entry count and u16 body base.
	 */
	public static ChartSummary decodePolygon(Valued bytes, String source, int version) {
		ChartHeader3 header = ChartUtils.decodeRecord(bytes, source, version);
		// Only feature type 3 is accepted; any other type throws IllegalArgumentException.
		if (header.width != 3) {
			throw new IllegalArgumentException("PC 227EEA0 polygon reader got feature type " + header.width);
		}
		// The one-element array is the shared read position, starting at header.channels and
		// handed to each read in turn, so the reads must stay in this order.
		int[] read = {header.channels};
		int recordStride = ChartUtils.u16(bytes, read);
		int slotCount = ChartUtils.u16(bytes, read);
		int fill = ChartUtils.u8(bytes, read);
		int bodies = ChartUtils.u16(bytes, read);
		int entryLimit = ChartUtils.u16(bytes, read);
		int entryCount = ChartUtils.u16(bytes, read);
		int bodyBase = ChartUtils.u16(bytes, read);
		// The table offset is 0, no issues are kept, and the header's name becomes the source.
		return new ChartSummary(0, version, header, null, bodies, recordStride, slotCount, fill,
			    entryLimit, entryCount, bodyBase, header.name);
	}
}
