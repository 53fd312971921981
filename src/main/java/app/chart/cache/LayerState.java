package app.chart.cache;

import app.chart.PolygonDiagnostics;

public final class LayerState {
    public final PolygonDiagnostics layer;
    public final String label;
    public final boolean visible, selectable;
    /**
     * A null label is stored as ""; layer is kept as given.
     */
    public LayerState(PolygonDiagnostics layer,String label,boolean visible,boolean selectable){ this.layer=layer; this.label=label==null?"":label; this.visible=visible; this.selectable=selectable; }
}
