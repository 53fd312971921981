/*
 * Static helpers for screen layout and map overlays. They reject non-finite floats, clamp values
 * into ranges, and size indicator items from view dimensions and density. They also pick the
 * least-overlapping placement for a label box, check latitude and longitude ranges, and finish an
 * activity with a close result.
 */
package app.gauge;

import android.app.Activity;
import android.content.Intent;

import app.actions.TransformState;

public abstract class GeoUtils {

    /**
     * Index-paired with BIT_MASKS: the name at index i goes with the bit at index i.
     */
    public static final String[] CONSTELLATION_NAMES = {"GPS", "ГЛОНАСС", "Galileo", "BeiDou", "QZSS", "SBAS", "Прочие"};

    /**
     * One bit per name index, bits 0 to 6; together they make up the 127 that maskSeven uses.
     */
    public static final int[] BIT_MASKS = {1, 2, 4, 8, 16, 32, 64};

    public static boolean isFiniteValue(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    public static float clampRange(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Keeps the low seven bits and turns an empty result into all seven, so the result is always
     * 1..127; e.g. 5 gives 5, and 128 gives 127.
     */
    public static int maskSeven(int value) {
        int masked = value & 127;
        return masked == 0 ? 127 : masked;
    }

    /**
     * NaN, both infinities and negative values all become 0.
     */
    public static float clampNonNegative(float value) {
        return (!Float.isFinite(value) || value < 0.0f) ? 0.0f : value;
    }

    // A size or density to divide and scale by: values that are not finite or below 1 become 1.
    public static float safeDimension(float value) {
        return Float.isFinite(value) && value >= 1.0f ? value : 1.0f;
    }

    public static boolean isFiniteFloat(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    /**
     * Zero-width or zero-height rectangles fail, because right and bottom must be strictly greater
     * than left and top.
     */
    public static boolean isValidRect(float left, float top, float right, float bottom) {
        return isFiniteFloat(left)
                && isFiniteFloat(top)
                && isFiniteFloat(right)
                && isFiniteFloat(bottom)
                && (right > left)
                && (bottom > top);
    }

    // Keeps the clamped candidate box in best if it overlaps the given rectangles less than the
    // current best, or as much but nearer to the anchor.
    public static void choosePlacement(
            TransformState best,
            float x,
            float y,
            float anchorX,
            float anchorY,
            float minX,
            float minY,
            float maxX,
            float maxY,
            float margin,
            float[] rects,
            int size
    ) {
        // The candidate's top-left corner is clamped into the allowed range before scoring.
        float clampedX = clampRange(x, minX, maxX);
        float clampedY = clampRange(y, minY, maxY);

        // The box width is read from best.scaleY and its height from best.rotation, so these must
        // be set before the first call.
        float boxRight = clampedX + best.scaleY;
        float boxBottom = clampedY + best.rotation;

        float overlapArea = 0.0f;

        // rects is flat, four floats per rectangle (left, top, right, bottom); it must hold at
        // least size*4 values, and invalid rectangles are skipped.
        for (int i = 0; i < size; i++) {
            int index = i * 4;

            float otherLeft = rects[index];
            float otherTop = rects[index + 1];
            float otherRight = rects[index + 2];
            float otherBottom = rects[index + 3];

            if (!isValidRect(otherLeft, otherTop, otherRight, otherBottom)) {
                continue;
            }

            // Each other rectangle is grown by margin on every side. Example: a 10x10 box at (0,0)
            // against (5,5,20,20) with margin 0 gives 5*5 = 25 of overlap.
            float overlapWidth = Math.min(boxRight, otherRight + margin)
                    - Math.max(clampedX, otherLeft - margin);

            float overlapHeight = Math.min(boxBottom, otherBottom + margin)
                    - Math.max(clampedY, otherTop - margin);

            if (overlapWidth > 0.0f && overlapHeight > 0.0f) {
                overlapArea += overlapWidth * overlapHeight;
            }
        }

        float dx = clampedX - anchorX;
        float dy = clampedY - anchorY;
        float distanceSquared = (dx * dx) + (dy * dy);

        // While best.visible is false, the first candidate wins outright.
        boolean betterOverlap = !best.visible;

        if (!betterOverlap) {
            if (overlapArea < best.alpha) {
                betterOverlap = true;
            } else if (Float.compare(overlapArea, best.alpha) == 0
                    && distanceSquared < best.scaleZ) {
                betterOverlap = true;
            }
        }

        if (!betterOverlap) {
            return;
        }

        // The winner's overlap, distance, corner and far edges are written back into best for the
        // next comparison.
        best.visible = true;
        best.alpha = overlapArea;
        best.scaleZ = distanceSquared;
        best.scale = clampedX;
        best.pivot = clampedY;
        best.translateX = boxRight;
        best.translateY = boxBottom;
    }

    /**
     * The result code -1 is Activity.RESULT_OK; the intent carries a boolean extra set to true.
     */
    public static void finishWithCloseResult(Activity activity) {
        Intent intent = new Intent();
        intent.putExtra("ru.lordevio.navigation.extra.CLOSE_TO_USER_MAP", true);
        activity.setResult(-1, intent);
        activity.finish();
    }

    /**
     * Unlike safeDimension, values between 0 and 1 are kept; for example 0.5 stays 0.5.
     */
    public static float positiveOrOne(float value) {
        return (Float.isFinite(value) && value > 0f) ? value : 1f;
    }

    /**
     * Negative inputs count as 0, and rounding uses Math.round; e.g. 10 at scale 1.5 gives 15.
     */
    public static int scaledRound(int value, float scale) {
        return Math.max(0, Math.round(Math.max(0, value) * scale));
    }

    // Largest unscaled size whose scaled value fits the free space on both axes; along the first
    // axis the space is shared by paddingStart items, each with its own paddingTop on both sides.
    public static int computeVisibleCount(
            boolean horizontal,
            int width,
            int height,
            float density,
            int paddingStart,
            int paddingTop,
            int paddingBottom,
            int indicatorSize
    ) {
        int limit1 = horizontal ? width : height;
        // At least one item shares the first axis, which also keeps the division below from being
        // by zero.
        int safePadding1 = Math.max(1, paddingStart);

        // Bottom padding and indicator size are each applied on both sides, scaled by density.
        long padding1 = (2L * scaledRound(paddingBottom, density))
                + (2L * scaledRound(indicatorSize, density));

        long padding2 = (2L * scaledRound(paddingBottom, density))
                + (2L * scaledRound(indicatorSize, density));

        // Example: horizontal, width 1000, density 2, paddingStart 3, paddingTop 4, paddingBottom
        // 5, indicator 6 gives padding1 = 20 + 24 = 44, per-item padding 16*3 = 48, usable1 =
        // (1000 - 92) / 3 = 302.
        long usable1 = Math.max(0L, Math.max(1, limit1)
                - ((2L * scaledRound(paddingTop, density)) * safePadding1 + padding1)) / safePadding1;

        // Continuing the example: 302 / 2 = 151, and scaledRound(151, 2) = 302 fits, so
        // maxByLength is 151.
        int maxByLength = usable1 <= 0L
                ? 0
                : (int) Math.min(Integer.MAX_VALUE, Math.floor(usable1 / density));

        // Rounding up in scaledRound can overshoot the space, so the size steps down until its
        // scaled value fits.
        while (maxByLength > 0 && scaledRound(maxByLength, density) > usable1) {
            maxByLength--;
        }

        int limit2 = horizontal ? height : width;
        // In the example a height of 200 gives usable2 = 156, hence maxByOrthogonal 78, and the
        // result is min(151, 78) = 78.
        long usable2 = Math.max(0L, Math.max(1, limit2) - padding2);

        int maxByOrthogonal = (int) Math.min(Integer.MAX_VALUE, Math.floor(usable2 / density));

        while (maxByOrthogonal > 0 && scaledRound(maxByOrthogonal, density) > usable2) {
            maxByOrthogonal--;
        }

        return Math.min(maxByLength, maxByOrthogonal);
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Bounds are inclusive, so both poles and the antimeridian at ±180 pass.
     */
    public static boolean isValidLatLon(double lat, double lon) {
        return Double.isFinite(lat)
                && Double.isFinite(lon)
                && lat >= -90.0
                && lat <= 90.0
                && lon >= -180.0
                && lon <= 180.0;
    }

    /**
     * The &127 test limits the result to powers of two that fit in seven bits: only 1, 2, 4, 8,
     * 16, 32 and 64 return true.
     */
    public static boolean isPowerOfTwo(int value) {
        return value > 0
                && ((value - 1) & value) == 0
                && (value & 127) == value;
    }
}
