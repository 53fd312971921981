/*
 * Groups one source's decoder with a 250 ms throttle for AIS callbacks, a 500 ms throttle for NMEA
 * callbacks, and two ConnectTask references.
 */
package app.ais;

/** Per-source AIS decoder, callback throttles and sinks. */
public final class SourceState {
	public final int sourceId;
	public final AisDecoder decoder = new AisDecoder();
	public final IntervalScheduler fastThrottle;
	public final IntervalScheduler slowThrottle;
	public ConnectTask primarySink;
	public ConnectTask secondarySink;

	public SourceState(int sourceId) {
		this.sourceId = sourceId;
		fastThrottle = new IntervalScheduler(250L);
		slowThrottle = new IntervalScheduler(500L);
	}
}
