/*
 * Immutable description of one chart: its table, block grid, point, slot, coordinate and layout
 * settings, plus a lazily built ChartBodies cache. Each with method returns a new header that
 * copies every field except the ones it replaces. The copy shares the summary grid but starts with
 * an empty bodies cache. The constructor normalizes its inputs, so every copy passes through the
 * same defaults and masks again.
 */
package app.chart;

import app.actions.Helpers;
import app.chart.cache.BlockGrid;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ChartHeader {
	public final TableHeader table;

	public final String name;

	public final List<List<ChartEntry>> entries;

	public final BlockGrid summary;

	public final int bodyCount;

	public final int declaredCount;

	public final int pointOffset;

	public final int pointContext;

	public final int pointFlags;

	public final int qlistEntry;

	public final int entryLimit;

	public final boolean hasPayload;

	public final int depth;

	public final int maxDepth;

	public final String sourceTag;

	public final int slotCount;

	public final int slotStride;

	public final int mask;

	public final String tag;

	public final int startX;

	public final int startY;

	public final int endX;

	public final int endY;

	public final int widthHint;

	public final int heightHint;

	public final boolean resolved;

	public final int unitA;

	public final int unitB;

	public final int unitC;

	public final int unitD;

	public final int unitE;

	public final boolean flagged;

	public final double scale;

	public volatile ChartBodies cachedBodies;

	public ChartHeader(TableHeader table, String name, List<List<ChartEntry>> entries,
					   BlockGrid summary, int bodyCount, int declaredCount, int pointOffset,
					   int pointContext, int pointFlags, int qlistEntry, int entryLimit, boolean hasPayload,
					   int depth, int maxDepth, String sourceTag, int slotCount, int slotStride,
					   int mask, String tag, int startX, int startY, int endX, int endY,
					   int widthHint, int heightHint, boolean resolved, int unitA, int unitB,
					   int unitC, int unitD, int unitE, boolean flagged, double scale) {
		this.table = table;
		// Null name and tag become empty strings; bodyCount and maxDepth are clamped at zero.
		this.name = name != null ? name : "";
		// With no grid supplied, one is built from entries: a non-empty list becomes the single
		// block, otherwise there are no blocks. The version is 0 when there is no table.
		if (summary == null) {
			List wrapped;
			if (entries != null && !entries.isEmpty()) {
				ArrayList wrappedList = new ArrayList<>(1);
				wrapped = wrappedList;
				wrappedList.add(entries);
			} else {
				wrapped = Collections.emptyList();
			}
			summary = new BlockGrid(table == null ? 0 : table.chartVersion, entries == null ? 0 : entries.size(),
					entries, wrapped);
		}
		this.summary = summary;
		// entries is always read back from the grid, so when a grid is passed in, the entries
		// argument is not used.
		this.entries = (List<List<ChartEntry>>) this.summary.blocks;
		this.bodyCount = Math.max(0, bodyCount);
		this.declaredCount = declaredCount;
		this.pointOffset = pointOffset;
		this.pointContext = pointContext;
		this.pointFlags = pointFlags;
		this.qlistEntry = qlistEntry;
		this.entryLimit = entryLimit;
		this.hasPayload = hasPayload;
		this.depth = depth;
		this.maxDepth = Math.max(0, maxDepth);
		// A null or empty source tag gets a fixed default.
		this.sourceTag = sourceTag != null && sourceTag.length() != 0 ? sourceTag
				: "direct-B09A60-2299E00";
		this.slotCount = slotCount;
		this.slotStride = slotStride;
		// Non-negative masks keep 16 bits (0x12345 becomes 0x2345); any negative mask becomes -1.
		this.mask = mask >= 0 ? mask & 0xFFFF : -1;
		this.tag = tag != null ? tag : "";
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this.widthHint = widthHint;
		this.heightHint = heightHint;
		this.resolved = resolved;
		this.unitA = unitA;
		this.unitB = unitB;
		this.unitC = unitC;
		this.unitD = unitD;
		this.unitE = unitE;
		this.flagged = flagged;
		this.scale = scale;
	}

	public ChartBodies getBodies() {
		ChartBodies result = cachedBodies;
		if (result != null) {
			return result;
		}
		// The second read under the lock stops two threads from both building; ChartBodies.build
		// reads this header's table and summary.
		synchronized (this) {
			ChartBodies result2 = cachedBodies;
			if (result2 != null) {
				return result2;
			}
			result2 = ChartBodies.build(this);
			cachedBodies = result2;
			return result2;
		}
	}

	public String describe() {
		// Reports summary grid fields next to fixed numbers; declaredMatch is true only when the
		// grid's origin equals its block count.
		return String.format(
				Locale.US,
				"body+0x%X bodies=%d entries=%d declared=%d points=%d pointCtx+0x%X pointFlags=0x%X qlistEntry=%d declaredMatch=%s",
				96,
				summary.rowCount,
				summary.blockCount,
				summary.origin,
				summary.cellCount,
				32,
				summary.seek,
				4,
				Boolean.toString(summary.origin == summary.blockCount));
	}

	/**
	 * Replaces the slot count, stride, mask and tag; the mask goes through the constructor's
	 * 16-bit rule again.
	 */
	public ChartHeader withPointContext(int slotCount, int slotStride, int mask, String tag) {
		return new ChartHeader(table, name, entries, summary, bodyCount, declaredCount, pointOffset,
				pointContext, pointFlags, qlistEntry, entryLimit, hasPayload, depth, maxDepth, sourceTag,
				slotCount, slotStride, mask, tag, startX, startY, endX, endY, widthHint,
				heightHint, resolved, unitA, unitB, unitC, unitD, unitE, flagged, scale);
	}

	/**
	 * Replaces only the start and end coordinates.
	 */
	public ChartHeader withCounts(int startX, int startY, int endX, int endY) {
		return new ChartHeader(table, name, entries, summary, bodyCount, declaredCount, pointOffset,
				pointContext, pointFlags, qlistEntry, entryLimit, hasPayload, depth, maxDepth, sourceTag,
				slotCount, slotStride, mask, tag, startX, startY, endX, endY, widthHint, heightHint,
				resolved, unitA, unitB, unitC, unitD, unitE, flagged, scale);
	}

	/**
	 * Besides the five units, this also marks the header resolved.
	 */
	public ChartHeader withLayout(int unitA, int unitB, int unitC, int unitD, int unitE) {
		return new ChartHeader(table, name, entries, summary, bodyCount, declaredCount, pointOffset,
				pointContext, pointFlags, qlistEntry, entryLimit, hasPayload, depth, maxDepth, sourceTag,
				slotCount, slotStride, mask, tag, startX, startY, endX, endY, widthHint, heightHint,
				true, unitA, unitB, unitC, unitD, unitE, flagged, scale);
	}

	public ChartHeader withHeightHint(int heightHint) {
		return new ChartHeader(table, name, entries, summary, bodyCount, declaredCount, pointOffset,
				pointContext, pointFlags, qlistEntry, entryLimit, hasPayload, depth, maxDepth, sourceTag,
				slotCount, slotStride, mask, tag, startX, startY, endX, endY, widthHint, heightHint,
				resolved, unitA, unitB, unitC, unitD, unitE, flagged, scale);
	}

	public ChartHeader withWidthHint(int widthHint) {
		return new ChartHeader(table, name, entries, summary, bodyCount, declaredCount, pointOffset,
				pointContext, pointFlags, qlistEntry, entryLimit, hasPayload, depth, maxDepth, sourceTag,
				slotCount, slotStride, mask, tag, startX, startY, endX, endY, widthHint, heightHint,
				resolved, unitA, unitB, unitC, unitD, unitE, flagged, scale);
	}

	public ChartHeader withPayload(int scaleDx, int scaleDy) {
		// The new source tag is a fixed prefix plus the clamped scaleDy, joined by
		// Helpers.appendInt.
		String tag = Helpers.appendInt(Math.max(0, scaleDy),
				"type4-B09A60-2967DA0-2299E00-depth");
		// Any old suffix starting at "-payloadBodies" is carried over, so a tag ending in
		// "-payloadBodies2" keeps "-payloadBodies2".
		int index = sourceTag.indexOf("-payloadBodies");
		if (index >= 0) {
			tag += sourceTag.substring(index);
		}
		// Sets hasPayload, uses scaleDx as depth and the clamped scaleDy as maxDepth. this.tag
		// keeps the old tag, because the local tag holds the new source tag.
		return new ChartHeader(table, name, entries, summary, bodyCount, declaredCount, pointOffset,
				pointContext, pointFlags, qlistEntry, entryLimit, true, scaleDx, Math.max(0, scaleDy), tag,
				slotCount, slotStride, mask, this.tag, startX, startY, endX, endY, widthHint,
				heightHint, resolved, unitA, unitB, unitC, unitD, unitE, flagged, scale);
	}
}
