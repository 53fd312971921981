package app.actions;

import java.util.concurrent.ThreadFactory;

/**
 * A {@link java.util.concurrent.ThreadFactory} that gives every thread it creates the same name.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final String prefix;

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        // prefix is used as the whole name with no counter, so every thread gets the same name.
        return new Thread(runnable, prefix);
    }
}
