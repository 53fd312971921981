/*
 * Posts one progress step into the host's progress dialog: a percentage for the bar and label, and
 * a "part N of M" line with a message. It first checks that it still belongs to the current run.
 * sessionId must equal eventCounter, and task must be the host's current autoRouteChecker and
 * unchanged. Updates queued by an older or superseded run are therefore dropped.
 */
package app.actions;

import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import ru.lordevio.navigation.MainActivity;

public final class ProgressUpdateTask implements Runnable {
    public final int partCount;
    public final int partIndex;
    public final RouteChangeChecker task;
    public final int percent;

    public final MainActivity host;
    public final int sessionId;
    public final String message;

    public ProgressUpdateTask(MainActivity activity, int sessionId, RouteChangeChecker task, int percent, int partIndex, int partCount, String message) {
        this.host = activity;
        this.sessionId = sessionId;
        this.task = task;
        this.percent = percent;
        this.partIndex = partIndex;
        this.partCount = partCount;
        this.message = message;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.host;
        if (this.sessionId != mainActivity.eventCounter || this.task != mainActivity.autoRouteChecker || this.task.isChanged()) return;
        Dialog dialog = mainActivity.confirmDialog;
        // A dismissed or hidden dialog means the run's UI is gone, so the update is skipped.
        if (dialog == null || !dialog.isShowing()) return;
        // Clamps to 0..100: 130 shows 100 and -5 shows 0.
        int progress = Math.max(0, Math.min(100, this.percent));
        ProgressBar progressBar = mainActivity.progressBar;
        if (progressBar != null) progressBar.setProgress(progress);
        TextView progressPercentText = mainActivity.progressPercentText;
        if (progressPercentText != null) progressPercentText.setText(progress + " %");
        TextView progressStepText = mainActivity.progressStepText;
        // Each view is null-checked on its own, so the bar and percent still update when the step
        // text view is absent.
        if (progressStepText == null) return;
        Locale locale = Locale.US;
        StringBuilder append = new StringBuilder().append("Участок ");
        // Part numbers below 1 show as 1: partIndex 0 and partCount 0 give "Участок 1 из 1". A
        // null message leaves the second line empty.
        int max = Math.max(1, this.partIndex);
        int max2 = Math.max(1, this.partCount);
        String str = this.message;
        progressStepText.setText(append.append(max).append(" из ").append(max2).append("\n").append(str == null ? "" : str).toString());
    }
}
