/*
 * Runs one of three main-thread actions on a target object, chosen by kind. Kind 0 re-checks a
 * payment on a CommerceActivity. Kind 1 sets an AtomicBoolean flag. Any other kind restores the
 * controls of a PhoneActivationClientActivity.
 */
package app.commerce.tasks;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.lordevio.navigation.commerce.CommerceActivity;
import ru.lordevio.navigation.securemap.PhoneActivationClientActivity;

public final class ActivityRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public ActivityRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CommerceActivity activity = (CommerceActivity) this.target;
                // The check is skipped while the activity is destroyed, loading or already
                // checking, so a second check never starts on top of a running one.
                if (!activity.destroyed && !activity.loading && !activity.checkingPayment) {
                    activity.checkPayment(CommerceActivity.isPaymentReturn(activity.getIntent()));
                    return;
                }
                return;
            case 1:
                ((AtomicBoolean) this.target).set(true);
                return;
            default:
                PhoneActivationClientActivity.restoreControls((PhoneActivationClientActivity) this.target);
                return;
        }
    }
}
