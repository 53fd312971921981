package app.chart;

/**
 * Immutable chart row. label, title and note are never null after construction; subtitle, group
 * and detail are stored exactly as passed.
 */
public final class ChartEntry {
    public final double score;
    public final String label;
    public final long stamp;
    public final int rank;
    public final String title;
    public final String subtitle;
    public final String note;
    public final ItemGroup group;
    public final FeatureSet detail;

    /**
     * Placeholder entry: NaN score, zero stamp and rank, empty strings, and a group and detail
     * both tagged "no-frame-request".
     */
    public ChartEntry() {
        this(Double.NaN, "", 0L, 0, "", "", "", ItemGroup.ofMissing("no-frame-request"), FeatureSet.empty("-", "no-frame-request"));
    }

    public static ChartEntry create(double score,
                             String label,
                             long stamp,
                             int rank,
                             String title,
                             String subtitle,
                             String note,
                             ItemGroup group,
                             FeatureSet detail) {
        int noteLength = note == null ? 0 : note.length();
        return new ChartEntry(score, label, stamp, rank, title, subtitle, note, group, detail);
    }

    public ChartEntry(double score,
                       String label,
                       long stamp,
                       int rank,
                       String title,
                       String subtitle,
                       String note,
                       ItemGroup group,
                       FeatureSet detail) {
        this.score = score;
        this.label = label == null ? "" : label;
        this.stamp = stamp;
        this.rank = rank;
        this.title = title == null ? "" : title;
        this.subtitle = subtitle;
        this.note = note == null ? "" : note;
        this.group = group;
        this.detail = detail;
    }
}
