/*
 * Records an uncaught exception into the diagnostics crash file, then passes it on to the
 * previously installed handler. It uses DiagnosticsLog's context, lock and exporting guard, so it
 * writes nothing until a context has been stored.
 */
package app.diagnostics;

import android.content.Context;
import android.os.Looper;

import app.ais.MapUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Synchronously records uncaught exceptions before delegating to the previous handler. */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    /** Previous handler. */
    public final Thread.UncaughtExceptionHandler defaultHandler;

    /** Creates the handler. */
    public CrashHandler(Thread.UncaughtExceptionHandler previous) {
        defaultHandler = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        // If a crash comes while a crash is already being written, the guard fails and recording
        // is skipped, but delegation below still runs.
        if (DiagnosticsLog.exporting.compareAndSet(false, true)) {
            try {
                Context context = DiagnosticsLog.appContext;
                if (context != null) {
                    // foreground is true only when the crashing thread is the main looper thread.
                    boolean foreground = thread == Looper.getMainLooper().getThread();
                    List<String> lines = MapUtils.describeCrash(error, foreground);
                    synchronized (DiagnosticsLog.lock) {
                        DiagnosticsLog.writePendingCrashes(context, lines);
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                DiagnosticsLog.exporting.set(false);
            }
        }
        // Delegation runs whatever recording did, and every Throwable from recording is swallowed.
        // A null previous handler is skipped, and so is this handler itself, so it never calls
        // back into itself.
        Thread.UncaughtExceptionHandler previous = defaultHandler;
        if (previous != null && previous != this) previous.uncaughtException(thread, error);
    }
}
