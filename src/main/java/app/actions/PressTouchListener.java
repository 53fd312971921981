/*
 * Handles touches on buttons, with the kind code choosing the handling. Kind 0 passes the event to
 * swipe dismissal without consuming it. Kind 1 runs its own press logic: ACTION_DOWN marks the
 * press through the activity's hasGpsFix and dataChanged flags, and while a route target is active
 * it schedules refreshTask after a 5 s hold. ACTION_UP clicks only if the press is still marked
 * and dataChanged stays false. Any other kind goes to handlePanelTouch.
 */
package app.actions;

import android.view.MotionEvent;
import android.view.View;

import app.track.NavigationJournal;
import ru.lordevio.navigation.MainActivity;

public final class PressTouchListener implements View.OnTouchListener {
    public final MainActivity activity;

    public final int kind;
    public PressTouchListener(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    @Override public final boolean onTouch(View view, android.view.MotionEvent event) {
        MainActivity a = activity;
        float[] playbackSpeeds = MainActivity.PLAYBACK_SPEEDS;
        switch (kind) {
            case 0:
            a.handleSwipeDismiss(event);
            return false;
            case 1:
            if (view == null || event == null) return false;
            int maskedActionAlias = event.getActionMasked();
            android.os.Handler handler = a.mainHandler;
            MainActivityTask touchTask = a.refreshTask;
            if (maskedActionAlias == MotionEvent.ACTION_DOWN) {
                a.dataChanged = false;
                a.hasGpsFix = true;
                view.setPressed(true);
                // A pending hold task is removed before a new one may be posted, so at most one is
                // queued per press.
                handler.removeCallbacks(touchTask);
                // --- При активном MOB удержание 5 с запускает отложенную задачу. ---
                NavigationJournal journal = a.route;
                if (journal != null && journal.hasTarget()) {
                    // refreshTask runs only if no ACTION_UP, ACTION_CANCEL or move outside the
                    // button removes it within 5000 ms.
                    handler.postDelayed(touchTask, 5000L);
                }
            } else if (maskedActionAlias == MotionEvent.ACTION_MOVE) {
                // Палец вне кнопки снимает нажатие и отменяет отложенную задачу.
                boolean insideArea = event.getX() >= 0.0f && event.getX() <= (float) view.getWidth()
                    && event.getY() >= 0.0f && event.getY() <= (float) view.getHeight();
                view.setPressed(insideArea);
                if (!insideArea) {
                    a.hasGpsFix = false;
                    handler.removeCallbacks(touchTask);
                }
            } else if (maskedActionAlias == MotionEvent.ACTION_UP) {
                handler.removeCallbacks(touchTask);
                // The click decision is read before the flags reset. performClick then calls the
                // view's OnClickListener.
                boolean callClick = a.hasGpsFix && !a.dataChanged;
                a.hasGpsFix = false;
                view.setPressed(false);
                if (callClick) view.performClick();
            } else if (maskedActionAlias == MotionEvent.ACTION_CANCEL) {
                a.hasGpsFix = false;
                handler.removeCallbacks(touchTask);
                view.setPressed(false);
                a.dataChanged = false;
            }
            // After the null check, kind 1 consumes every event, including masked actions it does
            // not handle.
            return true;
        }
        return MainActivity.handlePanelTouch(a, event);
    }
}
