/*
 * Main-thread step that shows per-license progress on a CommerceActivity. It writes a counter, the
 * product name and an optional percentage into the label and sets the progress bar.
 */
package app.commerce.tasks;

import app.commerce.fetch.LicenseRecord;

import ru.lordevio.navigation.commerce.CommerceActivity;

public final class ProgressUpdater implements Runnable {
    public final CommerceActivity activity;
    public final int index;
    public final LicenseRecord step;
    public final int progress;
    public final int total;

    public ProgressUpdater(CommerceActivity activity, LicenseRecord step, int index, int total, int progress) {
        this.activity = activity;
        this.step = step;
        this.index = index;
        this.total = total;
        this.progress = progress;
    }

    @Override
    public final void run() {
        int i = CommerceActivity.bgColor;
        CommerceActivity activity = this.activity;
        LicenseRecord step = this.step;
        String label = step.productName;
        // Does nothing once loading has ended or while either view is missing.
        if (activity.loading && activity.progressLabel != null && activity.progressBar != null) {
            // A negative progress means the size is unknown
            String suffix = this.progress < 0 ? "" : " — " + this.progress + "%";
            // With index 0, total 3, progress 45 and name N, this gives "1/3 N — 45%"; a total of
            // 0 is shown as 1.
            activity.progressLabel.setText(((this.index + 1) + "/") + Math.max(1, this.total) + " " + label + suffix);
            activity.progressBar.setIndeterminate(this.progress < 0);
            if (this.progress >= 0) {
                activity.progressBar.setProgress(this.progress);
            }
        }
    }
}
