/*
 * Wraps a byte array and the activity so that passing the bytes to the activity's enrollment
 * export can be queued and run later as a Runnable.
 */
package app.actions;

import ru.lordevio.navigation.MainActivity;

public final class ByteDispatchRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final byte[] data;

    public ByteDispatchRunnable(MainActivity mainActivity, byte[] bArr, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.data = bArr;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        byte[] bArr = this.data;
        // Whatever the mode value is (0, 1 or any other), the same bytes go to exportEnrollment.
        // The mode only selects a branch.
        switch (this.mode) {
            case 1:
                float[] fArr = MainActivity.PLAYBACK_SPEEDS;
                mainActivity.exportEnrollment(bArr);
                return;
            default:
                float[] fArr3 = MainActivity.PLAYBACK_SPEEDS;
                mainActivity.exportEnrollment(bArr);
                return;
            case 0:
                float[] fArr2 = MainActivity.PLAYBACK_SPEEDS;
                mainActivity.exportEnrollment(bArr);
                return;
        }
    }
}
