/*
 * Holds one frame's values: raw and display scale, a signature and generation number, source key,
 * detail and status text, and the item group and feature set it carries. The no-argument
 * constructor builds a placeholder with a NaN scale, empty strings, ItemGroup.ofMissing and
 * FeatureSet.empty, and create only forwards to the full constructor.
 */
package app.chart;

/**
 * Immutable frame published by the chart render worker. signature, sourceKey and status are never
 * null after construction; detail, group and featureSet are stored exactly as passed.
 */
public final class FrameRequest {
    public final double rawScale;
    public final String signature;
    public final long generation;
    public final int displayScale;
    public final String sourceKey;
    public final String detail;
    public final String status;
    public final ItemGroup group;
    public final FeatureSet featureSet;

    public FrameRequest() {
        this(Double.NaN, "", 0L, 0, "", "", "", ItemGroup.ofMissing("no-frame-request"), FeatureSet.empty("-", "no-frame-request"));
    }

    public static FrameRequest create(double score,
                             String label,
                             long stamp,
                             int rank,
                             String title,
                             String subtitle,
                             String note,
                             ItemGroup group,
                             FeatureSet detail) {
        return new FrameRequest(score, label, stamp, rank, title, subtitle, note, group, detail);
    }

    /**
     * Arguments map by position, not by name: score becomes rawScale, label signature, stamp
     * generation, rank displayScale, title sourceKey, subtitle detail, note status and detail the
     * featureSet.
     */
    public FrameRequest(double score,
                       String label,
                       long stamp,
                       int rank,
                       String title,
                       String subtitle,
                       String note,
                       ItemGroup group,
                       FeatureSet detail) {
        this.rawScale = score;
        this.signature = label == null ? "" : label;
        this.generation = stamp;
        this.displayScale = rank;
        this.sourceKey = title == null ? "" : title;
        this.detail = subtitle;
        this.status = note == null ? "" : note;
        this.group = group;
        this.featureSet = detail;
    }
}
