/*
 * Immutable record of one load problem at a definition, slot and offset. A null message becomes
 * empty, and toString prints the offset in hex, e.g. 255 as 0xFF.
 */
package app.chart;

import java.util.Locale;

public final class LoadIssue {
	public final int definition;

	public final int slot;

	public final int offset;

	public final String message;

	public LoadIssue(int definition, int slot, int offset, String message) {
		this.definition = definition;
		this.slot = slot;
		this.offset = offset;
		this.message = message != null ? message : "";
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "LoadIssue{definition=%d,slot=%d,offset=0x%X,message=%s}",
				definition, slot, offset, message);
	}
}
