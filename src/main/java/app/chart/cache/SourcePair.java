/*
 * Pairs a publication summary with its deletion summary for PointCandidates.collect, which handles
 * either being null; a null name becomes "".
 */
package app.chart.cache;

import app.chart.DeletionSummary;
import app.chart.PublicationSummary;

public final class SourcePair {

    public final PublicationSummary source;
    public final DeletionSummary meta;
    public final String name;

    public SourcePair(PublicationSummary source, DeletionSummary meta, String name) {
        this.source = source;
        this.meta = meta;
        this.name = name != null ? name : "";
    }
}
