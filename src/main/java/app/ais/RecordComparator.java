/*
 * Orders records of many unrelated types with one raw Comparator, choosing the rule from the mode
 * fixed at construction. Each mode casts both arguments to its own type, so the comparator must
 * only be given the type its mode expects, or compare throws ClassCastException. Modes 0 to 13
 * each have their own case, and any other mode value falls through to the gauge slot ordering.
 * Private helpers turn codes into ranks (join, path, band), compute box areas and order files by
 * name or by canonical path.
 */
package app.ais;

import app.chart.FeatureSet;
import app.chart.GlyphRef;
import app.chart.GlyphShape;
import app.chart.MapObject;
import app.commerce.fetch.PurchaseOption;
import app.gauge.GaugeSlot;
import app.gauge.GridCell;
import app.gauge.MapTile;
import app.gauge.MapView;
import app.route.BoundingBox;
import app.route.ChannelMarker;
import app.route.ZoneSegment;
import license.ProtectedMapRepository;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

public final class RecordComparator implements Comparator {
    /**
     * Picks the case in compare; values outside 0 to 13, negatives included, select the default
     * case.
     */
    public final int mode;

    public RecordComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.mode) {
            case 0: {
                Target a = (Target) left;
                Target b = (Target) right;
                // Visible targets come before hidden ones, whatever their range.
                if (a.visible != b.visible) return a.visible ? -1 : 1;
                // An unknown (NaN) range sorts after every known range.
                double rangeA = Double.isNaN(a.range) ? Double.MAX_VALUE : a.range;
                double rangeB = Double.isNaN(b.range) ? Double.MAX_VALUE : b.range;
                int i = Double.compare(rangeA, rangeB);
                // Equal ranges, including two unknown ones that both became Double.MAX_VALUE, fall
                // back to ascending x.
                return i != 0 ? i : Double.compare(a.x, b.x);
            }

            case 1: {
                ZoneSegment a = (ZoneSegment) left;
                ZoneSegment b = (ZoneSegment) right;
                // The arguments are swapped so that larger areas sort first; a null segment, null
                // bounds or an empty box counts as area 0, so a box of area 12.0 sorts before any
                // of them.
                return Double.compare(area((b == null) ? null : b.bounds), area((a == null) ? null : a.bounds));
            }

            case 2: {
                ChannelMarker left_ = (ChannelMarker) left;
                ChannelMarker right_ = (ChannelMarker) right;
                // Nearest marker first, by ascending distance.
                return Double.compare(left_.distance, right_.distance);
            }

            case 3: {
                Map.Entry<String, Integer> a = (Map.Entry<String, Integer>) left;
                Map.Entry<String, Integer> b = (Map.Entry<String, Integer>) right;
                // The larger Integer value comes first, because b is compared to a; equal values
                // then order by ascending key, e.g. (b,5),(c,2),(a,5) sorts to (a,5),(b,5),(c,2).
                int i = b.getValue().compareTo(a.getValue());
                return i == 0 ? a.getKey().compareTo(b.getKey()) : i;
            }

            case 4: {
                GlyphShape left_ = (GlyphShape) left;
                GlyphShape right_ = (GlyphShape) right;
                int i;
                // The same reference, both null included, is equal; a single null sorts last.
                if (left_ == right_) return 0;
                if (left_ == null) return 1;
                if (right_ == null) return -1;

                // Line join decides first: code 4, then 1, 2, 3, then any other code.
                int joinLeft = joinRank(left_.lineJoin);
                int joinRight = joinRank(right_.lineJoin);
                if (joinLeft != joinRight) return joinLeft < joinRight ? -1 : 1;

                // Caps compare with negative values after all non-negative ones.
                i = compareCap(left_.lineCap, right_.lineCap);
                if (i != 0) return i;

                // Path modes 2 and 3 share first place, then 1, then all others.
                int pathLeft = pathOrder(left_.pathMode);
                int pathRight = pathOrder(right_.pathMode);
                if (pathLeft != pathRight) return pathLeft < pathRight ? -1 : 1;

                // Closed shapes come first; closed and open shapes then compare on different
                // fields.
                if (left_.closed != right_.closed) return left_.closed ? -1 : 1;
                if (left_.closed) {
                    // shapeType and fillRule are masked to compare as unsigned 32-bit values, so
                    // -1 (4294967295) sorts after 0 and after any positive int.
                    i = Long.compare(left_.shapeType & 0xFFFFFFFFL, right_.shapeType & 0xFFFFFFFFL);
                    if (i != 0) return i;
                    i = Long.compare(left_.fillRule & 0xFFFFFFFFL, right_.fillRule & 0xFFFFFFFFL);
                    if (i != 0) return i;
                    i = Integer.compare(left_.opacity, right_.opacity);
                    if (i != 0) return i;
                    i = Integer.compare(left_.offsetY, right_.offsetY);
                    if (i != 0) return i;
                    i = Integer.compare(left_.offsetX, right_.offsetX);
                    if (i != 0) return i;
                    i = Integer.compare(left_.dashWidth, right_.dashWidth);
                    if (i != 0) return i;
                    return Integer.compare(left_.strokeWidth, right_.strokeWidth);
                }
                // Open shapes skip the fill and offset fields and compare miter limit, then dash
                // width, then stroke width.
                i = Integer.compare(left_.miterLimit, right_.miterLimit);
                if (i != 0) return i;
                i = Integer.compare(left_.dashWidth, right_.dashWidth);
                if (i != 0) return i;
                return Integer.compare(left_.strokeWidth, right_.strokeWidth);
            }

            case 5: {
                PurchaseOption left_ = (PurchaseOption) left;
                PurchaseOption right_ = (PurchaseOption) right;
                // Titles compare without regard to case; equal titles fall back to ascending rank.
                int i = left_.title.compareToIgnoreCase(right_.title);
                return i == 0 ? Integer.compare(left_.rank, right_.rank) : i;
            }

            case 6:
                // Delegates the whole ordering to FeatureSet.compareEntries.
                return FeatureSet.compareEntries((MapObject) left, (MapObject) right);

            case 7: {
                GlyphRef left_ = (GlyphRef) left;
                GlyphRef right_ = (GlyphRef) right;
                int i;
                if (left_ == right_) return 0;
                if (left_ == null) return 1;
                if (right_ == null) return -1;

                // This mirrors mode 4 on the raw polygon header: resolved headers sort first and
                // compare their five layout units; both then end on the feature index (mask,
                // -1 last) and then order.
                if (left_.raw.resolved != right_.raw.resolved) return left_.raw.resolved ? -1 : 1;
                if (left_.raw.resolved) {
                    i = Long.compare(left_.raw.unitA & 0xFFFFFFFFL, right_.raw.unitA & 0xFFFFFFFFL);
                    if (i != 0) return i;
                    i = Long.compare(left_.raw.unitB & 0xFFFFFFFFL, right_.raw.unitB & 0xFFFFFFFFL);
                    if (i != 0) return i;
                    i = Integer.compare(left_.raw.unitC, right_.raw.unitC);
                    if (i != 0) return i;
                    i = Integer.compare(left_.raw.unitD, right_.raw.unitD);
                    if (i != 0) return i;
                    i = Integer.compare(left_.raw.unitE, right_.raw.unitE);
                    if (i != 0) return i;
                }
                // Reached either when both headers are resolved with equal units or when neither
                // is resolved, in which case the units are never read.
                i = compareCap(left_.raw.mask, right_.raw.mask);
                if (i != 0) return i;
                return Integer.compare(left_.index, right_.index);
            }

            case 8: {
                byte[] left_ = (byte[]) left;
                byte[] right_ = (byte[]) right;
                for (int index = 0; index < left_.length; index++) {
                    // Bytes are widened as unsigned, so 0xFF (255) sorts after 0x01 (1), and the
                    // result is the raw difference, here 254, not just -1 or 1.
                    int diff = (left_[index] & 0xFF) - (right_[index] & 0xFF);
                    if (diff != 0) return diff;
                }
                // Zero when every byte within left's length matches.
                return 0;
            }

            case 9:
                return fileNameOrder((File) left, (File) right);

            case 10:
                return fileNameOrder((File) left, (File) right);

            case 11:
                // Compares the strings ProtectedMapRepository.canonicalPath returns for each file,
                // without regard to case.
                return protectedPathOrder((File) left, (File) right);

            case 12: {
                MapTile left_ = (MapTile) left;
                MapTile right_ = (MapTile) right;
                // Right is passed before left, so the order is the reverse of compareInt's
                // left-to-right result: height decides first, then width.
                int i = MapView.compareInt(right_.getHeight(), left_.getHeight());
                return i != 0 ? i : MapView.compareInt(right_.getWidth(), left_.getWidth());
            }

            case 13: {
                GridCell left_ = (GridCell) left;
                GridCell right_ = (GridCell) right;
                // Descending size, then descending y, and only then ascending x; e.g. equal size
                // and y with x values of 2 and 5 puts x 2 first.
                int deep = Integer.compare(right_.size, left_.size);
                if (deep == 0) {
                    deep = Integer.compare(right_.y, left_.y);
                    if (deep == 0) deep = Integer.compare(left_.x, right_.x);
                }
                return deep;
            }

            default: {
                GaugeSlot left_ = (GaugeSlot) left;
                GaugeSlot right_ = (GaugeSlot) right;
                int i;
                if (left_ == right_) return 0;
                if (left_ == null) return 1;
                if (right_ == null) return -1;

                // Kinds 1, 2, 3 and 8 rank 0 to 3; every other kind ranks after them.
                int gkLeft = bandRank(left_.kind);
                int gkRight = bandRank(right_.kind);
                i = MapView.compareInt(gkLeft, gkRight);
                if (i != 0) return i;

                // Computed here but applied only after the extra or extraValue comparisons leave a
                // tie, so order serves as a late tiebreak.
                int rank = MapView.compareRank(left_.order, right_.order);
                // Slots with extra data come before slots without it.
                if (left_.hasExtra != right_.hasExtra) return left_.hasExtra ? -1 : 1;
                if (left_.hasExtra) {
                    i = MapView.compareExtra(left_.extraPrimary, right_.extraPrimary);
                    if (i != 0) return i;
                    i = MapView.compareExtra(left_.extraSecondary, right_.extraSecondary);
                    if (i != 0) return i;
                    i = MapView.compareInt(left_.weightA, right_.weightA);
                    if (i != 0) return i;
                    i = MapView.compareInt(left_.weightB, right_.weightB);
                    if (i != 0) return i;
                    i = MapView.compareInt(left_.weightC, right_.weightC);
                    if (i != 0) return i;
                } else {
                    // Without extras only extraValue is compared; the check below handles the
                    // result of both branches.
                    i = MapView.compareInt(left_.extraValue, right_.extraValue);
                }
                if (i != 0) return i;
                if (rank != 0) return rank;
                // Any remaining tie goes to code, then to tiebreak.
                i = MapView.compareInt(left_.code, right_.code);
                if (i != 0) return i;
                return MapView.compareInt(left_.tiebreak, right_.tiebreak);
            }
        }
    }

    private static double area(BoundingBox box) {
        // A null or empty box has area 0 instead of a computed one.
        if (box == null || box.isEmpty) {
            return 0.0;
        }
        // Height times width, e.g. y from 1 to 4 and x from 2 to 6 gives 3 * 4 = 12.0.
        return (box.maxY - box.minY) * (box.maxX - box.minX);
    }

    private static int joinRank(int lineJoin) {
        // Code 4 ranks first, then 1, 2, 3; every other code, negatives included, shares rank 4.
        if (lineJoin == 4) return 0;
        if (lineJoin == 1) return 1;
        if (lineJoin == 2) return 2;
        if (lineJoin == 3) return 3;
        return 4;
    }

    /** Non-negative values in ascending order, negative values after all of them. */
    private static int compareCap(int a, int b) {
        if (a == b) return 0;
        // Example: compareCap(3, 5) is -1 and compareCap(-1, 5) is 1. Two negative values compare
        // in ascending order.
        if (a < 0 && b < 0) return Integer.compare(a, b);
        // Reached with at least one non-negative value: a negative a sorts after; with both values
        // non-negative the larger sorts after; a negative b falls through to -1.
        if (a < 0 || b >= 0 && a >= b) return 1;
        return -1;
    }

    private static int pathOrder(int pathMode) {
        if (pathMode == 2 || pathMode == 3) return 0;
        if (pathMode == 1) return 1;
        return 2;
    }

    private static int bandRank(int kind) {
        if (kind == 1) return 0;
        if (kind == 2) return 1;
        if (kind == 3) return 2;
        if (kind == 8) return 3;
        // Other kinds keep their own order offset by 4, with negatives clamped to 0: kind 0 and
        // kind -3 both give 4, and kind 5 gives 9.
        return Math.max(0, kind) + 4;
    }

    private static int fileNameOrder(File a, File b) {
        // Only the last path element is compared, without regard to case, so a/Chart.dat and
        // b/chart.dat compare equal; modes 9 and 10 both use this.
        return a.getName().compareToIgnoreCase(b.getName());
    }

    private static int protectedPathOrder(File a, File b) {
        return ProtectedMapRepository.canonicalPath(a).compareToIgnoreCase(ProtectedMapRepository.canonicalPath(b));
    }
}
