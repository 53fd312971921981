/*
 * Warms the source-context cache for a list of chart files, stopping at the first file whose
 * session is already cached or loads successfully. Before each file it compares its generation
 * with the cache's under cacheLock and quits once they differ. Files that are null, have no
 * underlying file, or fail with an IOException or RuntimeException count as blocked, and the next
 * file is tried. The completion line and mark are written only when the loop ends normally; a
 * generation mismatch or a ChartException returns before them.
 */
package app.chart.cache;

import android.util.Log;

import app.actions.Helpers;
import app.chart.VerboseDiagnostics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public final class SourceContextPrewarmTask implements Runnable {
            public final ContextCache cache;
            public final ArrayList files;
            public final int generation;

            public SourceContextPrewarmTask(ContextCache cache, ArrayList files, int generation) {
                this.cache = cache;
                this.files = files;
                this.generation = generation;
            }

            @Override
            public void run() {
                ContextCache cache = this.cache;
                ArrayList files = this.files;
                int gen = this.generation;
                long started = System.currentTimeMillis();
                int ready = 0;
                int blocked = 0;
                for (Object value : files) {
                    ChartFile file = (ChartFile) value;
                    if (file == null || file.file == null) {
                        ++blocked;
                        continue;
                    }

                    boolean liveGeneration;
                    // Only this read is locked; loadSession later runs outside cacheLock, and a
                    // ChartException from it is logged as discarded-generation-changed.
                    synchronized (cache.cacheLock) {
                        liveGeneration = gen == cache.generation;
                    }
                    if (!liveGeneration) {
                        Locale locale = Locale.US;
                        Log.i("MfdClean", "pc-source-context-prewarm state=cancelled file=" + file.file.getName() + " generation=" + gen);
                        return;
                    }

                    String key = ContextCache.cacheKey(file);
                    GridSession cached;
                    // The key from ContextCache.cacheKey is looked up under the same lock that
                    // guards the generation.
                    synchronized (cache.cacheLock) {
                        cached = (GridSession) cache.cachedSessions.get(key);
                    }
                    if (cached != null) {
                        ++ready;
                        cache.mark("provider0-source-context-prewarm-first-ready:" + file.file.getName());
                        Log.i("MfdClean", "pc-source-context-prewarm file=" + file.file.getName() + " state=already-ready generation=" + gen);
                        // ready is at least 1 after the increment, so the loop ends at the first
                        // cached file.
                        if (ready > 0) {
                            break;
                        }
                        continue;
                    }
                    try {
                        // Loads the session under this task's generation, and a successful load
                        // ends the loop through the break below, so later files are tried only
                        // after earlier ones fail.
                        GridSession session = cache.loadSession(file, key, "provider0-prewarm", gen, true);
                        ++ready;
                        cache.mark("provider0-source-context-prewarm-first-ready:" + file.file.getName());
                        // The quiet form logs only the label, or "-" when it is empty, plus the
                        // entry count; the full description appears only when
                        // VerboseDiagnostics.VERBOSE is set.
                        if (VerboseDiagnostics.VERBOSE) {
                            Log.i("MfdClean", "pc-source-context-prewarm file=" + file.file.getName() + " state=ready " + session.description);
                        } else {
                            Log.i("MfdClean", "pc-source-context-prewarm file=" + file.file.getName() + " state=ready source=" + (session.label.length() == 0 ? "-" : session.label) + " records=" + session.entries.size() + " quiet=true");
                        }
                        if (ready > 0) break;
                    } catch (ChartException e) {
                        Locale locale = Locale.US;
                        Log.i("MfdClean", "pc-source-context-prewarm file=" + file.file.getName() + " state=discarded-generation-changed generation=" + gen);
                        return;
                    } catch (RuntimeException e) {
                        ++blocked;
                        Locale locale = Locale.US;
                        Log.i("MfdClean", "pc-source-context-prewarm file=" + file.file.getName() + " state=blocked error=" + e.getMessage());
                    } catch (IOException e) {
                        ++blocked;
                        Locale locale = Locale.US;
                        Log.i("MfdClean", "pc-source-context-prewarm file=" + file.file.getName() + " state=blocked error=" + e.getMessage());
                    }
                }

                long elapsed = System.currentTimeMillis() - started;
                Locale locale = Locale.US;
                // The summary weighs the ready and blocked counts against files.size(), so with
                // five files where the first fails and the second loads, it logs ready=1 blocked=1
                // files=5.
                Log.i("MfdClean", Helpers.buildString("pc-source-context-prewarm state=complete ready=", ready, " blocked=", blocked, " files=").append(files.size()) + " ms=" + elapsed + " generation=" + gen + " policy=prepared-context-cache-only-no-visible-adjacent-mix");
                cache.mark("provider0-source-context-prewarm-complete");
            }
        }
