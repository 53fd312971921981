/*
 * Recomputes the container's padding from the visible bounds DialogWindowHelper reports for it,
 * adding the fixed base padding on each side.
 */
package app.gauge;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

// Pads a dialog container so its content clears the system bars, on top of the base padding.
public final class PaddingUpdater implements Runnable {
        public final Activity activity;
        public final ViewGroup container;
        public final int paddingLeft, paddingTop, paddingRight, paddingBottom;

        public PaddingUpdater(
                Activity activity,
                ViewGroup container,
                int paddingLeft,
                int paddingTop,
                int paddingRight,
                int paddingBottom) {
            this.activity = activity;
            this.container = container;
            this.paddingLeft = paddingLeft;
            this.paddingTop = paddingTop;
            this.paddingRight = paddingRight;
            this.paddingBottom = paddingBottom;
        }

        @Override public final void run() {
            View root = container;
            // Does nothing until the container has a non-zero size, so it must run again after
            // layout to take effect.
            if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
            int width = root.getWidth();
            int height = root.getHeight();
            Rect sys = DialogWindowHelper.getVisibleBounds(
                    activity, root,
                    width <= 0 ? activity.getResources().getDisplayMetrics().widthPixels : width,
                    height <= 0 ? activity.getResources().getDisplayMetrics().heightPixels : height);
            // Each inset is the part of the view outside sys, clamped at 0. With width 1080 and
            // sys.right 1000, the right inset is 80 plus paddingRight.
            int applyLeft = Math.max(0, sys.left) + paddingLeft;
            int applyTop = Math.max(0, sys.top) + paddingTop;
            int applyRight = Math.max(0, root.getWidth() - sys.right) + paddingRight;
            int applyBottom =
                    Math.max(0, root.getHeight() - sys.bottom) + paddingBottom;
            // setPadding runs only when a value changed, avoiding a layout request on every run.
            if (container.getPaddingLeft() != applyLeft
                    || container.getPaddingTop() != applyTop
                    || container.getPaddingRight() != applyRight
                    || container.getPaddingBottom() != applyBottom) {
                container.setPadding(applyLeft, applyTop, applyRight, applyBottom);
            }
        }
    }
