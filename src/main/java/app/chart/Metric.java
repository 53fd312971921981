/*
 * Immutable value with an enabled flag and a label, stored as given.
 */
package app.chart;

public final class Metric {
	public final double value;

	public final boolean enabled;

	public final String label;

	public Metric(double value, boolean enabled, String label) {
		this.value = value;
		this.enabled = enabled;
		this.label = label;
	}
}
