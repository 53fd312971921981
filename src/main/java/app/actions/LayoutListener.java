/*
 * Acts on layout changes according to mode. Mode 0 posts a kind-0 DialogRefreshTask for the main
 * activity's layout, and any other mode fits the guide layout's width to the changed view. The
 * activity is cast to MainActivity or UserGuideActivity accordingly, so the mode must match the
 * activity passed in.
 */
package app.actions;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.ui.UserGuideActivity;

/**
 * Reacts to a view's layout change: for the main activity it posts a layout update of the
 * block, otherwise it limits the guide page width to the available space.
 */
public final class LayoutListener implements View.OnLayoutChangeListener {

    public final int mode;
    public final Activity activity;
    public final LinearLayout layout;

    public LayoutListener(Activity activity, LinearLayout layout, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (mode) {
            case 0: {
                MainActivity host = (MainActivity) activity;
                // Posting runs the refresh on a later message-loop pass, outside this layout
                // callback.
                layout.post(new DialogRefreshTask(host, layout, 0));
                break;
            }
            default: {
                UserGuideActivity host = (UserGuideActivity) activity;
                // The width is the view's inner width, kept between 1 and dp(760). For example,
                // right - left = 1000 with 16 px padding on each side gives 968, which is then
                // capped at dp(760).
                int pageWidth =
                        Math.min(
                                Math.max(
                                        1,
                                        right
                                                - left
                                                - view.getPaddingLeft()
                                                - view.getPaddingRight()),
                                host.dp(760.0F));
                ViewGroup.LayoutParams current = layout.getLayoutParams();
                // Params are changed only when they are FrameLayout params and the width actually
                // differs, so an unchanged width does not request another layout.
                if (current instanceof FrameLayout.LayoutParams
                        && current.width != pageWidth) {
                    current.width = pageWidth;
                    layout.setLayoutParams(current);
                }
                break;
            }
        }
    }
}
