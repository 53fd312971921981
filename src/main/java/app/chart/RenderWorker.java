package app.chart;

/**
 * Kind 0 is the chart provider's ready task: once the provider has indexed its charts, a request
 * that waited for it starts the worker thread. Kind 1 is the worker thread: it takes the pending
 * snapshot, renders it, publishes the frame unless it went stale, and runs the view refresh.
 */
public final class RenderWorker implements Runnable {
    public final ChartRenderWorker worker;
    public final int kind;

    public RenderWorker(ChartRenderWorker worker, int kind) {
        this.worker = worker;
        this.kind = kind;
    }

    @Override
    public void run() {
        ChartRenderWorker worker = this.worker;
        if (kind == 0) {
            synchronized (worker.lock) {
                if (worker.pendingRequest != null && !worker.paused) {
                    worker.startWorker();
                }
                worker.lock.notifyAll();
            }
            return;
        }
        while (true) {
            ChartSnapshot request;
            long generation;
            synchronized (worker.lock) {
                try {
                    while (worker.pendingRequest == null || worker.paused) {
                        worker.lock.wait();
                    }
                } catch (InterruptedException stop) {
                    worker.started = false;
                    return;
                }
                request = worker.pendingRequest;
                generation = worker.requestSeq;
                worker.activeRequest = request;
                worker.activeGeneration = generation;
            }
            FrameRequest frame;
            try {
                frame = worker.renderFrame(request, generation);
            } catch (RuntimeException failure) {
                frame = worker.cancelledFrame(request, generation, "render-failed:" + failure.getMessage());
            }
            boolean published = false;
            synchronized (worker.lock) {
                if (worker.activeRequest == request) {
                    worker.activeRequest = null;
                    worker.activeGeneration = 0L;
                }
                // A cancelled frame is dropped; a newer request stays pending for the next pass.
                if (!"pc-render2d-worker-stale-request-cancelled".equals(frame.status)) {
                    worker.publishedFrame = frame;
                    published = true;
                    if (worker.pendingRequest == request) {
                        worker.pendingRequest = null;
                        worker.firstPendingTime = 0L;
                        worker.publishTime = 0L;
                    }
                }
                worker.lock.notifyAll();
            }
            Runnable refresh = worker.palette;
            if (published && refresh != null) {
                refresh.run();
            }
        }
    }
}
