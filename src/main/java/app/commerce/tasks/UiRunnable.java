/*
 * Applies one posted UI update to its target, chosen by action. Action 0 scrolls a ScrollView to
 * value. Action 1 shows value as a percentage on a PhoneActivationClientActivity's progress bar
 * and status text. Anything else scrolls a UserGuideActivity's scroll view. The target is held as
 * KeyEvent.Callback, a type both views and activities implement, and is cast per action.
 */
package app.commerce.tasks;

import android.view.KeyEvent;
import android.widget.ScrollView;

import ru.lordevio.navigation.securemap.PhoneActivationClientActivity;
import ru.lordevio.navigation.ui.UserGuideActivity;

public final class UiRunnable implements Runnable {
   public final int action;
   public final KeyEvent.Callback target;
   public final int value;

   public UiRunnable(KeyEvent.Callback target, int value, int action) {
      this.action = action;
      this.target = target;
      this.value = value;
   }

   @Override
   public final void run() {
      int value = this.value;
      KeyEvent.Callback target = this.target;
      switch(this.action) {
      case 0:
         ((ScrollView)target).scrollTo(0, value);
         return;
      case 1:
         PhoneActivationClientActivity activity = (PhoneActivationClientActivity)target;
         activity.progressBar.setProgress(value);
         // Value 42, for example, appends "42%" to the label.
         activity.statusText.setText("Получение карты: " + value + '%');
         return;
      // The user guide offset is clamped at 0, so a negative value scrolls to the top.
      default:
         ((UserGuideActivity)target).scrollView.scrollTo(0, Math.max(0, value));
      }
   }
}
