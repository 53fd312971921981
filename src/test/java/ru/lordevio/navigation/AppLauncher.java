package ru.lordevio.navigation;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start: {@code mvn -q test-compile exec:java} runs {@link AppScreen}, which starts MainActivity under Robolectric.
 * Ends with System.exit because Robolectric leaves a non-daemon main thread behind.
 */
public final class AppLauncher {
    private AppLauncher() {}

    public static void main(String[] args) {
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.out));
        Result result = core.run(AppScreen.class);
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
