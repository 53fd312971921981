/*
 * Pairs a CacheSummary layer with a label, where null becomes empty, and flags saying whether the
 * layer is visible and selectable.
 */
package app.chart.cache;

import app.chart.CacheSummary;

public final class LayerState {
    public final CacheSummary layer;
    public final String label;
    public final boolean visible, selectable;
    public LayerState(CacheSummary layer,String label,boolean visible,boolean selectable){ this.layer=layer; this.label=label==null?"":label; this.visible=visible; this.selectable=selectable; }
}
