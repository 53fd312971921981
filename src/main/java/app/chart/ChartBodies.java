/*
 * Turns a header's blocks into scaled point groups, with bounds for each group, overall bounds and
 * counts, and lazily builds and caches an area feature set from those groups. groups and
 * groupStats are parallel: index i of each describes the same block.
 */
package app.chart;

import app.actions.Helpers;
import java.util.ArrayList;
import java.util.List;

public final class ChartBodies {
	public final ChartHeader header;

	public final List<List<ChartEntry>> groups;

	public final List<Bounds> groupStats;

	public final Bounds total;

	public final int bodyCount;

	public final int entryCount;

	public final int qualifiedCount;

	public volatile FeatureSet2 cachedBody;

	public ChartBodies(ChartHeader header, ArrayList<List<ChartEntry>> groups,
					   ArrayList<Bounds> groupStats, Bounds total, int bodyCount, int entryCount,
					   int invalidCount, int sparseCount, int qualifiedCount) {
		this.header = header;
		this.groups = Helpers.unmodifiableCopy(groups);
		this.groupStats = Helpers.unmodifiableCopy(groupStats);
		this.total = total;
		// Counts are clamped at zero.
		this.bodyCount = Math.max(0, bodyCount);
		this.entryCount = Math.max(0, entryCount);
		Math.max(0, invalidCount);
		Math.max(0, sparseCount);
		this.qualifiedCount = Math.max(0, qualifiedCount);
	}

	public static ChartBodies build(ChartHeader header) {
		int bodyCount = 0;
		int entryCount = 0;
		int invalidCount = 0;
		int sparseCount = 0;
		int qualifiedCount = 0;
		ArrayList<List<ChartEntry>> groups = new ArrayList<>();
		ArrayList<Bounds> groupStats = new ArrayList<>();
		Bounds total = Bounds.emptyBounds();
		// Without a header or its table, everything stays empty and all counts are 0.
		if (header != null && header.table != null) {
			for (List<ChartEntry> source : (List<List<ChartEntry>>) header.summary.blocks) {
				bodyCount++;
				// Null blocks, or blocks with fewer than two entries, are counted in invalidCount.
				// entryCount adds every other block, even one later found sparse: a 5-entry block
				// adds 5 though scaling may leave one point.
				if (source == null || source.size() < 2) {
					invalidCount++;
					continue;
				}
				entryCount += source.size();
				List<ChartEntry> lines = ChartUtils.toScaledPoints(source, header.table.stride);
				if (lines.size() < 2) {
					sparseCount++;
					continue;
				}
				Bounds stats = Bounds.fromCells(lines);
				// A block qualifies when its bounds are non-empty and minX and minY are both at or
				// below zero.
				if (!stats.empty && stats.minX <= 0 && stats.minY <= 0) {
					qualifiedCount++;
				}
				groups.add(lines);
				groupStats.add(stats);
				total = total.union(stats);
			}
		}
		return new ChartBodies(header, groups, groupStats, total, bodyCount, entryCount, invalidCount,
				sparseCount, qualifiedCount);
	}

	public FeatureSet2 getBody() {
		FeatureSet2 result = cachedBody;
		if (result != null) {
			return result;
		}
		synchronized (this) {
			// The field is read again under the lock, so concurrent first calls build only once;
			// the volatile field lets later lock-free reads see the stored set.
			FeatureSet2 result2 = cachedBody;
			if (result2 != null) {
				return result2;
			}
			result2 = ChartUtils.buildAreaGroups(header, groups, bodyCount, entryCount);
			cachedBody = result2;
			return result2;
		}
	}
}
