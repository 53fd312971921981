/*
 * Scroll adjustment for a ClampedScrollView. Mode 0 jumps to the top. Any other mode moves the
 * view only as far as needed for a visible, focused EditText to sit fully inside the padded
 * viewport.
 */
package app.actions;

import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;

import app.gauge.ClampedScrollView;
import ru.lordevio.navigation.MainActivity;

public final class ScrollFocusRunnable implements Runnable {
    public final int mode;
    public final ClampedScrollView view;

    public ScrollFocusRunnable(ClampedScrollView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        ClampedScrollView scroll = view;

        switch (mode) {
            case 0:
                float[] speeds = MainActivity.PLAYBACK_SPEEDS;

                scroll.fullScroll(View.FOCUS_UP);

                break;
            default:
                View focused = scroll.findFocus();

                if (focused instanceof EditText
                        && focused.isShown()) {
                    // The focused view's bounds are converted into the scroll view's content
                    // coordinates so they can be compared with scrollY.
                    Rect rect = new Rect(
                            0,
                            0,
                            focused.getWidth(),
                            focused.getHeight()
                    );

                    scroll.offsetDescendantRectToMyCoords(
                            focused,
                            rect
                    );

                    // Usable height excludes both paddings. A field taller than that is left where
                    // it is, because it cannot fit either way.
                    int available = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();

                    if (rect.height()
                            <= available) {

                        int scrollY =
                                scroll.getScrollY();

                        int visibleTop = scroll.getPaddingTop() + scrollY;

                        // With paddingTop 10, scrollY 100 and available 400, the visible band is
                        // 110..510. A bottom of 600 scrolls to 600-400-10 = 190, and a top of 50
                        // scrolls to 50-10 = 40.
                        if (rect.bottom
                                > visibleTop
                                + available) {

                            scroll.scrollTo(
                                    scroll.getScrollX(),
                                    rect.bottom
                                            - available
                                            - scroll.getPaddingTop()
                            );

                        } else if (rect.top
                                < visibleTop) {

                            scroll.scrollTo(
                                    scroll.getScrollX(),
                                    rect.top
                                            - scroll.getPaddingTop()
                            );
                        }
                    }
                }

                break;
        }
    }
}
