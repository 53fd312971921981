/*
 * Pairs a CellInfo source with an integer index.
 */
package app.chart.cache;

import app.chart.CellInfo;

public final class ProviderRef {
    public final CellInfo source; public final int index;
    public ProviderRef(CellInfo s,int i){ source=s; index=i; }
}
