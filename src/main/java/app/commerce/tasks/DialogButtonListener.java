/*
 * Handles a confirmation dialog's button. Action 0 signs a CommerceActivity out of its account,
 * and any other action finishes a PhoneActivationClientActivity. Sign-out clears the stored
 * session, sends logout with the old access token if a session was stored, then drops the cached
 * device status, products and subscriptions and rebuilds tab 2.
 */
package app.commerce.tasks;

import android.app.Activity;
import android.content.DialogInterface;

import app.commerce.fetch.AccountSession;
import app.commerce.fetch.DeviceEnroller;

import java.util.Collections;

import ru.lordevio.navigation.commerce.CommerceActivity;
import ru.lordevio.navigation.securemap.PhoneActivationClientActivity;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
   public final int action;
   public final Activity activity;

   public DialogButtonListener(Activity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      Activity target = this.activity;
      switch(this.action) {
      case 0:
         CommerceActivity commerce = (CommerceActivity)target;
         DeviceEnroller client = commerce.client;
         // Both the client monitor and the shared LOCK are held, so other code locking either one
         // never sees a half-cleared session. The session is loaded before it is cleared so its
         // token can still be passed to logout.
         synchronized(client) {
            synchronized(DeviceEnroller.LOCK) {
               AccountSession session = client.sessionStore.load();
               client.session = null;
               client.sessionStore.clear();
               if (session != null) {
                  client.logout(session.accessToken);
               }
            }
         }

         // The cached account data is reset after the locks are released, so buildUi shows the
         // signed-out state.
         commerce.deviceStatus = null;
         commerce.products = Collections.EMPTY_LIST;
         commerce.subscriptions = Collections.EMPTY_LIST;
         commerce.tab = 2;
         commerce.buildUi();
         return;
      default:
         ((PhoneActivationClientActivity)target).finish();
         return;
      }
   }
}
