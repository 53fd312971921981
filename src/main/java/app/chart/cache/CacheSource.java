package app.chart.cache;

/** Cached tile source that a ChartReader can hold as its data. */
public final class CacheSource {
}
