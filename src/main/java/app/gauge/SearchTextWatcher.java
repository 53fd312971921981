/*
 * Recomputes search matches as the user types. The two other callbacks are deliberately empty.
 */
package app.gauge;

import android.text.Editable;
import android.text.TextWatcher;

import ru.lordevio.navigation.ui.UserGuideActivity;

public final class SearchTextWatcher implements TextWatcher {
    public final UserGuideActivity activity;

    public SearchTextWatcher(UserGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        int i = UserGuideActivity.COLOR_LIGHT;
        // Runs synchronously on every change, including each typed or deleted character, so the
        // matches track the field's current text.
        this.activity.updateMatches();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void afterTextChanged(Editable s) {}
}
