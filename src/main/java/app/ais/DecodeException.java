package app.ais;

import java.io.IOException;

/** IOException carrying a summary message and a detail text. */
public final class DecodeException extends IOException {
	public final String summary;
	public final String detail;

	public DecodeException(String summary, String detail) {
		// The summary is also the exception message, while the detail is kept only in its field.
		super(summary);
		this.summary = summary;
		this.detail = detail;
	}
}
