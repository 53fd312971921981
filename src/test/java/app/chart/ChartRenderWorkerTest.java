/*
 * Starts a ChartRenderWorker over an empty temporary maps folder. A request for a view first
 * returns a placeholder without content; after the worker publishes, the frame's signature and
 * display scale must match a snapshot built for the same view.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import app.chart.cache.BottomSheet;
import app.geo.LatLng;
import app.geo.MapView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartRenderWorkerTest {

    @Test
    public void workerRendersTheRequestedViewAndPublishesItsFrame() throws Exception {
        File maps = Files.createTempDirectory("maps").toFile();
        BottomSheet provider = new BottomSheet(maps, null);
        ChartRenderWorker worker = new ChartRenderWorker(provider);
        MapView view = new MapView(new LatLng(59.9, 30.3), 40.0, 400f, 300f);

        FrameRequest placeholder = worker.requestFrame(view);
        assertFalse(ChartRenderWorker.hasContent(placeholder));
        provider.reload();
        ChartSnapshot snapshot = ChartSnapshot.create(view, worker.settingsSnapshot(), provider);
        FrameRequest frame;
        long deadline = System.currentTimeMillis() + 10_000L;
        // Waits on the worker's lock, up to 10 seconds in 100 ms slices, until a frame other than
        // the placeholder carries the expected signature.
        synchronized (worker.lock) {
            while ((worker.publishedFrame == placeholder || !worker.publishedFrame.signature.equals(snapshot.diagnostics))
                    && System.currentTimeMillis() < deadline) {
                worker.lock.wait(100L);
            }
            frame = worker.publishedFrame;
        }
        assertNotSame(placeholder, frame);
        assertEquals(snapshot.diagnostics, frame.signature);
        assertEquals(snapshot.displayScale, frame.displayScale);
        // With no charts in the folder the frame reports no chart for the view, yet its group
        // still has content.
        assertEquals("no-chart-for-view", frame.status);
        assertTrue(frame.group.hasContent());
        assertFalse(worker.matchesSettings(view, frame));
        // Once a frame is published, a later request for the same view returns it.
        assertEquals(frame, worker.requestFrame(view));
    }
}
