/*
 * Acts as a Gate that reports ready when a rendered snapshot for a given request sequence has gone
 * stale. Staleness is judged against the worker's current request, pending request and published
 * frame, all read under the worker's lock.
 */
package app.chart;

public final class StaleCheck implements Gate {
	public final ChartRenderWorker worker;
	public final ChartSnapshot snapshot;
	public final long requestSeq;

	public StaleCheck(ChartRenderWorker worker, ChartSnapshot snapshot, long requestSeq) {
		this.worker = worker;
		this.snapshot = snapshot;
		this.requestSeq = requestSeq;
	}

	@Override
	public final boolean isReady() {
		return stale(worker, snapshot, requestSeq);
	}

	private static boolean stale(ChartRenderWorker worker, ChartSnapshot snapshot, long requestSeq) {
		synchronized (worker.lock) {
			if (snapshot == null) return true;
			// A null snapshot is always stale; a matching sequence and diagnostics key means it is
			// still current.
			if (requestSeq == worker.requestSeq && snapshot.diagnostics.equals(worker.requestKey)) return false;
			// a matching pending request that is not off center keeps this snapshot current
			if (!ChartRenderWorker.hasContent(worker.publishedFrame)) {
				ChartSnapshot pending = worker.pendingRequest;
				if (pending != null && snapshot.matchesSnapshot(pending) && !pending.isOffCenter(worker.publishedFrame)) return false;
			}
			// Last, the worker's own active check can keep the snapshot current; anything else is
			// stale.
			if (worker.isActiveFor(snapshot, requestSeq)) return false;
			return true;
		}
	}
}
