/*
 * Names new threads by kind: kind 0 gives a non-daemon terminal I/O thread, and any other kind
 * gives a daemon mirror thread that does not keep the JVM alive.
 */
package app.track;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable r) {
        switch (this.kind) {
            case 0:
                return new Thread(r, "lordevio-track-terminal-io");
            default:
                Thread thread = new Thread(r, "lordevio-completed-track-mirror");
                thread.setDaemon(true);
                return thread;
        }
    }
}
