/*
 * Routes a click to one of three activities, chosen by the action code. Action 0 switches a
 * CommerceActivity tab. Action 1 changes which satellite systems a GnssDiagnosticsActivity shows.
 * Any other action opens a UserGuideActivity chapter. The stored activity is cast to the type its
 * action expects, so pairing an action with the wrong activity fails with ClassCastException.
 */
package app.commerce.tasks;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import app.gauge.GeoUtils;

import ru.lordevio.navigation.commerce.CommerceActivity;
import ru.lordevio.navigation.ui.GnssDiagnosticsActivity;
import ru.lordevio.navigation.ui.UserGuideActivity;

public final class ActivityClickListener implements View.OnClickListener {
   public final int action;
   public final Activity activity;
   public final int extra;

   public ActivityClickListener(Activity activity, int extra, int action) {
      this.action = action;
      this.activity = activity;
      this.extra = extra;
   }

   @Override
   public final void onClick(View view) {
      Activity target = this.activity;
      int value = this.extra;
      switch(this.action) {
      case 0:
         CommerceActivity commerce = (CommerceActivity)target;
         View scrollView = commerce.scrollView;
         if (scrollView != null) {
            commerce.scrollY = scrollView.getScrollY();
         }

         // The scroll offset saved just above is then set to 0 before buildUi, so the chosen tab
         // always opens at the top.
         commerce.tab = value;
         commerce.scrollY = 0;
         commerce.buildUi();
         return;
      case 1:
         GnssDiagnosticsActivity diagnostics = (GnssDiagnosticsActivity)target;
         // An extra of 0 means "show everything": 127 sets all seven low bits.
         if (value == 0) {
            diagnostics.setDisplayedSystems(127);
         } else {
            int shown = GeoUtils.maskSeven(diagnostics.displayedSystems);
            // If extra is a single system and it is the only one shown, toggling it would leave
            // nothing visible, so a toast refuses the change. For example, shown 4 with value 4 is
            // refused.
            if (GeoUtils.isPowerOfTwo(value) && shown == value) {
               Toast.makeText(diagnostics, "Оставьте хотя бы одну систему", 0).show();
            } else {
               int systems = GeoUtils.maskSeven(diagnostics.displayedSystems);
               if (GeoUtils.isPowerOfTwo(value)) {
                  // XOR flips the one bit, so systems 5 with value 4 becomes 1. A zero result is
                  // not applied, which keeps the set non-empty. If the value has several bits, the
                  // current masked set is re-applied unchanged.
                  int toggled = value ^ systems;
                  if (toggled != 0) {
                     systems = toggled;
                  }
               }

               diagnostics.setDisplayedSystems(systems);
            }
         }

         return;
      default:
         ((UserGuideActivity)target).showChapter(value, 0);
      }
   }
}
