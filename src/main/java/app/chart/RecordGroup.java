/*
 * Immutable indexed, labeled list of points; a null label becomes empty and values pass through
 * Helpers.unmodifiableCopy.
 */
package app.chart;

import app.actions.Helpers;
import java.util.ArrayList;
import java.util.List;

public final class RecordGroup {
	public final int index;

	public final String label;

	public final List<IntPoint> values;

	public RecordGroup(int index, String label, ArrayList<IntPoint> values) {
		this.index = index;
		this.label = label != null ? label : "";
		this.values = Helpers.unmodifiableCopy(values);
	}
}
