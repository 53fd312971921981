package app.actions;

import android.view.View;

import app.gauge.ClampedScrollView;
import ru.lordevio.navigation.MainActivity;

/**
 * Applies a posted scroll only if the scrolled view is still the activity's active one.
 *  0: scrolls straight to the stored position
 *  otherwise: scrolls to the stored position, clamped to the content height
 */
public final class ScrollRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final ClampedScrollView scrollView;
    public final int scrollY;

    /**
     * The mode picks plain or clamped scrolling; scrollY is the stored offset to restore.
     */
    public ScrollRunnable(MainActivity activityValue, ClampedScrollView scrollViewValue, int scrollYValue, int modeValue) {
        mode = modeValue;
        activity = activityValue;
        scrollView = scrollViewValue;
        scrollY = scrollYValue;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // The scroll is dropped if another view became active between posting and running,
                // so a stale position never lands on the wrong view.
                if (activity.activeScrollView == scrollView) scrollView.scrollTo(0, scrollY);
                return;
            default:
                if (activity.activeScrollView == scrollView) {
                    final View content = scrollView.getChildAt(0);
                    // The largest valid offset is content height minus view height, floored at 0.
                    // With content 1200 and view 800, a stored 600 scrolls to 400. With no child
                    // it scrolls to 0.
                    final int max = content == null ? 0 : Math.max(0, content.getHeight() - scrollView.getHeight());
                    scrollView.scrollTo(0, Math.min(scrollY, max));
                }
                return;
        }
    }
}
