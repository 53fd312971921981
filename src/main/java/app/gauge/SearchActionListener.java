/*
 * Handles the search key of the guide's search field. It steps to a match with true, then hides
 * the soft keyboard and drops focus from the field.
 */
package app.gauge;

import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import ru.lordevio.navigation.ui.UserGuideActivity;

public final class SearchActionListener implements TextView.OnEditorActionListener {
    public final UserGuideActivity activity;

    public SearchActionListener(UserGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        int i = UserGuideActivity.COLOR_LIGHT;
        UserGuideActivity activity = this.activity;
        // 3 is the IME "search" action
        if (actionId != 3) {
            // Returning false lets other actions, such as done or next, keep their default
            // handling.
            return false;
        }
        activity.stepToMatch(true);
        // Without a search field the step still happens and the event is still consumed.
        if (activity.searchField == null) {
            return true;
        }
        // The service lookup can yield null, so hiding the keyboard is skipped in that case.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.searchField.getWindowToken(), 0);
        }
        activity.searchField.clearFocus();
        return true;
    }
}
