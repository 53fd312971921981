/*
 * Routes clicks from several user-guide buttons to one UserGuideActivity. The integer action code
 * given at construction decides which activity method each click runs.
 */
package app.gauge;

import android.view.View;

import ru.lordevio.navigation.ui.UserGuideActivity;

public final class GuideButtonListener implements View.OnClickListener {
    public final int action;
    public final UserGuideActivity activity;

    public GuideButtonListener(UserGuideActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        UserGuideActivity activity = this.activity;
        // Codes 2 and 6 both reopen the contents at 0. Any code outside 0 to 6 falls to default
        // and moves one chapter forward rather than doing nothing.
        switch (this.action) {
            case 0:
                int i = UserGuideActivity.COLOR_LIGHT;
                activity.onBackPressed();
                return;
            case 1:
                int i2 = UserGuideActivity.COLOR_LIGHT;
                GeoUtils.finishWithCloseResult(activity);
                return;
            case 2:
                int i3 = UserGuideActivity.COLOR_LIGHT;
                activity.showContents(0);
                return;
            case 3:
                int i4 = UserGuideActivity.COLOR_LIGHT;
                activity.stepToMatch(false);
                return;
            case 4:
                int i5 = UserGuideActivity.COLOR_LIGHT;
                activity.stepToMatch(true);
                return;
            case 5:
                // currentChapter is read at click time, so repeated clicks keep stepping from
                // wherever the activity is now. No bound is applied here, so chapter range
                // handling is left to showChapter.
                activity.showChapter(activity.currentChapter - 1, 0);
                return;
            case 6:
                int i7 = UserGuideActivity.COLOR_LIGHT;
                activity.showContents(0);
                return;
            default:
                activity.showChapter(activity.currentChapter + 1, 0);
                return;
        }
    }
}
