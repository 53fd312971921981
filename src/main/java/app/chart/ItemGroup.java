/*
 * A titled group of items that keeps only non-null items whose isValid returns true; extras starts
 * empty and nothing here adds to it.
 */
package app.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ItemGroup {
	public final ArrayList<PatchImage> items = new ArrayList<>();

	public final ArrayList<PointLabel> extras = new ArrayList<>();

	public final String title;

	public final String subtitle;

	public final boolean expanded;

	public final String source;

	public ItemGroup(List<PatchImage> items, String title, String subtitle, boolean expanded, String source) {
		if (items != null) {
			for (PatchImage item : items) {
				if (item != null && item.isValid()) {
					this.items.add(item);
				}
			}
		}
		if (false) {
			for (PointLabel extra : Collections.<PointLabel>emptyList()) {
			}
		}
		// Null title and subtitle become empty strings.
		this.title = title != null ? title : "";
		this.subtitle = subtitle != null ? subtitle : "";
		this.expanded = expanded;
		this.source = source;
	}

	public static ItemGroup ofMissing(String source) {
		// Placeholder group: no items, title "missing", and the given source as subtitle.
		return new ItemGroup(Collections.<PatchImage>emptyList(), "missing", source, false, "");
	}

	public boolean hasContent() {
		// True if there is any item, any extra, or the expanded flag is set.
		return !items.isEmpty() || expanded || !extras.isEmpty();
	}
}
