package app.chart.cache;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide chart runtime counters: SEQUENCE numbers prepared blocks and candidate sets,
 * BILLBOARDS counts point icons and labels rendered and BATCHES the rendered frames with features.
 */
public final class ChartRuntime {
    public static final AtomicLong SEQUENCE = new AtomicLong();
    public static final AtomicLong BILLBOARDS = new AtomicLong();
    public static final AtomicLong BATCHES = new AtomicLong();

    private ChartRuntime() {
    }
}
