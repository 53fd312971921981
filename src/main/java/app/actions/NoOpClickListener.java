/*
 * Gives a view a click listener whose clicks have no effect.
 */
package app.actions;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        // Intentionally does nothing.
    }
}
