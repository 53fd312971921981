/*
 * Prewarms cached chart data for a batch of adjacent-area requests, checking a shared cancellation
 * handle between steps. Each request resolves a map view from the ContextCache. Then each file in
 * the request's render selection gets a session entry loaded, area-body statistics gathered, area
 * geometry built while under the limit, and a point index looked up. Counters from every step feed
 * one summary log line. A finally block clears the cache's pending key and prewarm flags, whether
 * the run completes, is cancelled, hits OutOfMemoryError or throws.
 */
package app.chart.cache;

import android.util.Log;

import app.actions.SourceHolder;
import app.geo.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The generation captured at queue time decides, at the end of run(), whether this run may still
 * reset the cache's prewarm flags.
 */
public final class AdjacentPrewarmTask implements Runnable {
        public final ContextCache cache;
        public final String key;
        public final ArrayList requests;
        public final int generation;
        /**
         * Caps how many files across the whole run get area geometry; run() clamps it with
         * Math.max, so a negative value acts as zero.
         */
        public final int geometryLimit;
        /** The cache's priority when this run was queued; a newer priority stops the run. */
        public int priority;

        public AdjacentPrewarmTask(ContextCache cache, String key, ArrayList requests, int generation, boolean geometryQueued, int geometryLimit) {
            this.cache = cache;
            this.key = key;
            this.requests = requests;
            this.generation = generation;
            this.geometryLimit = geometryLimit;
        }

        @Override
        public void run() {
            ContextCache cache = this.cache;
            String key = this.key;
            ArrayList requests = this.requests;
            int gen = this.generation;
            SourceHolder cancel = new SourceHolder(this, 2);
            long started = System.nanoTime();
            int live = 0;
            int blocked = 0;
            int areaReady = 0;
            int areaBuilt = 0;
            int areaHit = 0;
            int areaPolygons = 0;
            long areaMs = 0L;
            int lineReady = 0;
            int lineBuilt = 0;
            int lineHit = 0;
            int lineLines = 0;
            long lineMs = 0L;
            int pointReady = 0;
            int pointBuilt = 0;
            int pointHit = 0;
            int pointIcons = 0;
            int pointLabels = 0;
            long pointMs = 0L;
            int pointIndexBuilt = 0;
            int pointIndexHit = 0;
            int pointIndexSkipped = 0;
            int areaBodyProcessed = 0;
            int areaBodyPolygons = 0;
            int areaBody49F100 = 0;
            int areaBodyRings = 0;
            int areaBodyPoints = 0;
            long areaBodyMs = 0L;
            try {
                boolean cancelled = false;
                int i = 0;
                int n = requests.size();
                // The label lets a cancellation found inside the per-file loop leave both loops at
                // once, and every exit through it sets cancelled so the summary reports
                // state=cancelled.
                requestLoop:
                while (i < n) {
                    PrewarmRequest req = (PrewarmRequest) requests.get(i++);
                    if (ContextCache.isCancelled(cancel)) {
                        cancelled = true;
                        break;
                    }
                    MapView cacheFile = cache.viewFor(req.file, req.level);
                    List files = req.context.files;
                    int j = 0;
                    while (j < files.size()) {
                        if (ContextCache.isCancelled(cancel)) {
                            cancelled = true;
                            break requestLoop;
                        }
                        String name = (String) files.get(j++);
                        // An entry without a source counts as blocked, and the loop moves to the
                        // next file without doing any further work for it.
                        SessionRecord entry = cache.loadEntry(name, cacheFile, req.scale, req.context.minY, "pc-adjacent-live-source-prewarm", cancel, null);
                        if (entry.source == null) {
                            ++blocked;
                            continue;
                        }
                        if (ContextCache.isCancelled(cancel)) {
                            cancelled = true;
                            break requestLoop;
                        }
                        ++live;
                        // Body stats are added to the totals before the truncation check, so a
                        // truncated pass still shows its partial counts in the log.
                        AreaBodyStats body = ContextCache.computeAreaBody(entry.source, cancel);
                        areaBodyPolygons += body.polygons;
                        areaBody49F100 += body.bodyRings49F100;
                        areaBodyRings += body.rings;
                        areaBodyPoints += body.points;
                        areaBodyMs += body.elapsedMs;
                        if (body.truncated || ContextCache.isCancelled(cancel)) {
                            cancelled = true;
                            break requestLoop;
                        }
                        // The areaBodyProcessed counter spans all requests, so with a limit of 3
                        // and five live non-zoom files only the first three get area geometry.
                        boolean overview = "zoom".equals(req.mode);
                        if (!overview && areaBodyProcessed < Math.max(0, this.geometryLimit)) {
                            ++areaBodyProcessed;
                            // j was advanced when the name was read, so j - 1 is this file's index
                            // in the selection's file list.
                            AreaGeometryResult area = cache.computeAreaGeometry(req, entry, j - 1, cancel);
                            if (area.ready) ++areaReady;
                            // A result that is both built and hit is tallied only as built, while
                            // ready is counted on its own.
                            if (area.built) ++areaBuilt;
                            else if (area.hit) ++areaHit;
                            areaPolygons += area.areas;
                            areaMs += area.elapsedMs;
                            if (ContextCache.isCancelled(cancel)) {
                                cancelled = true;
                                break requestLoop;
                            }
                        }
                        // The result is a three-way code: positive, zero and negative are tallied
                        // as built, hit and skipped respectively.
                        int built = cache.lookupPointIndex(entry.source, entry.name, req.scale);
                        if (built > 0) {
                            ++pointIndexBuilt;
                        } else if (built == 0) {
                            ++pointIndexHit;
                        } else {
                            ++pointIndexSkipped;
                        }
                    }
                }
                Locale locale = Locale.US;
                String state = cancelled ? "cancelled" : "complete";
                int fileCount = requests.size();
                // Dividing the nanoTime difference by 1,000,000 gives whole milliseconds, so
                // 2,500,000 ns logs as elapsedMs=2.
                long ms = (System.nanoTime() - started) / 1_000_000L;
                String shortKey = ContextCache.shortKey(500, key);
                StringBuilder sb = new StringBuilder();
                sb.append("pc-adjacent-live-source-prewarm state=").append(state);
                sb.append(" requests=").append(fileCount).append(" ready=").append(live).append(" blocked=").append(blocked);
                sb.append(" pointIndexBuilt=").append(pointIndexBuilt).append(" pointIndexHit=").append(pointIndexHit).append(" pointIndexSkipped=").append(pointIndexSkipped);
                sb.append(" areaBodyPolygons=").append(areaBodyPolygons).append(" areaBody49F100=").append(areaBody49F100).append(" areaBodyRings=").append(areaBodyRings).append(" areaBodyPoints=").append(areaBodyPoints).append(" areaBodyMs=").append(areaBodyMs);
                sb.append(" areaGeometryReady=").append(areaReady).append(" areaGeometryBuilt=").append(areaBuilt).append(" areaGeometryHit=").append(areaHit).append(" areaGeometryAreas=").append(areaPolygons).append(" areaGeometryMs=").append(areaMs);
                sb.append(" lineGeometryReady=").append(lineReady).append(" lineGeometryBuilt=").append(lineBuilt).append(" lineGeometryHit=").append(lineHit).append(" lineGeometryLines=").append(lineLines).append(" lineGeometryMs=").append(lineMs);
                sb.append(" pointGeometryReady=").append(pointReady).append(" pointGeometryBuilt=").append(pointBuilt).append(" pointGeometryHit=").append(pointHit).append(" pointGeometryIcons=").append(pointIcons).append(" pointGeometryLabels=").append(pointLabels).append(" pointGeometryMs=").append(pointMs);
                sb.append(" elapsedMs=").append(ms).append(" key=").append(shortKey);
                Log.i("MfdClean", sb.toString());
            } catch (OutOfMemoryError err) {
                // Back off prewarming for a minute and release cached memory.
                cache.backoffUntil = System.currentTimeMillis() + 60_000L;
                // The error is contained rather than rethrown: once the backoff time is stored,
                // the cache is trimmed, a collection is requested, and an oom-contained line
                // replaces the normal summary.
                cache.trimCache();
                System.gc();
                Locale locale = Locale.US;
                String shortKey = ContextCache.shortKey(500, key);
                StringBuilder sb = new StringBuilder();
                sb.append("pc-adjacent-live-source-prewarm state=oom-contained");
                sb.append(" requests=").append(requests.size());
                sb.append(" backoffMs=60000").append(" key=").append(shortKey);
                Log.e("MfdClean", sb.toString());
                // Returning here still runs the finally block, so the pending key and prewarm
                // flags are cleared even after an out-of-memory error.
                return;
            } finally {
                // The key is always removed under cache.lock, but the flags are cleared only when
                // this run's generation is still the active one, so an older run leaves a newer
                // run's flags alone.
                synchronized (cache.lock) {
                    cache.pending.remove(key);
                    if (gen == cache.activeGeneration) {
                        cache.prewarmActive = false;
                        cache.prewarmQueued = false;
                    }
                }
            }
        }
    }
