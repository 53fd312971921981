/*
 * Names threads "ais-callback" for kind 0 and "nmea-udp-callback" otherwise.
 */
package app.ais;

import java.util.concurrent.ThreadFactory;

/** Creates daemon callback threads: kind 0 for AIS, any other kind for NMEA UDP. */
public final class CallbackThreadFactory implements ThreadFactory {
	public final int threadKind;

	public CallbackThreadFactory(int threadKind) {
		this.threadKind = threadKind;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		switch (threadKind) {
			case 0 -> {
				Thread thread = new Thread(runnable, "ais-callback");
				// As daemon threads, pending callbacks do not keep the JVM running. The priority
				// one below normal favors other work.
				thread.setDaemon(true);
				thread.setPriority(Thread.NORM_PRIORITY - 1);
				return thread;
			}
			default -> {
				Thread thread = new Thread(runnable, "nmea-udp-callback");
				thread.setDaemon(true);
				thread.setPriority(Thread.NORM_PRIORITY - 1);
				return thread;
			}
		}
	}
}
