/*
 * Single-method source that opens a ChartSource on demand; opening may fail with an IOException.
 */
package app.chart.cache;

import license.ChartSource;

import java.io.IOException;

public interface ChartLoader {
    ChartSource open() throws IOException;
}
