/*
 * Responds to every inset change by posting an overlay-only refresh (DialogRefreshTask kind 1)
 * onto the layout's message queue. The insets are returned unchanged, so the relayout runs later
 * on the UI thread rather than inside the dispatch.
 */
package app.actions;

import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import ru.lordevio.navigation.MainActivity;

/**
 * An {@link android.view.View.OnApplyWindowInsetsListener} that reflows the overlays whenever the
 * system insets change.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final LinearLayout layout;
    public final MainActivity activity;

    public InsetsListener(MainActivity activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        layout.post(new DialogRefreshTask(activity, layout, 1));
        return insets;
    }
}
