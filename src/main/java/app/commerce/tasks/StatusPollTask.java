/*
 * Polls one payment order's status through the access-token wrapper until the status is neither
 * "created" nor "pending". With longWait it makes up to 6 attempts 1.5 s apart, about 7.5 s of
 * sleeping in total, otherwise it makes one attempt. It returns the last status read, even if that
 * is still pending.
 */
package app.commerce.tasks;

import app.commerce.fetch.DeviceEnroller;
import app.commerce.fetch.OrderOrDownloadFetcher;
import app.commerce.fetch.PaymentOrder;

import java.io.IOException;

import org.json.JSONException;

import ru.lordevio.navigation.commerce.CommerceActivity;

public final class StatusPollTask implements ThrowingTask {
   public final CommerceActivity activity;
   public final boolean longWait;
   public final String key;

   public StatusPollTask(CommerceActivity activity, boolean longWait, String key) {
      this.activity = activity;
      this.longWait = longWait;
      this.key = key;
   }

   @Override
   public final Object run() throws IOException, JSONException {
      CommerceActivity activity = this.activity;
      int attempts;
      if (this.longWait) {
         attempts = 6;
      } else {
         attempts = 1;
      }

      PaymentOrder status = null;
      int attempt = 0;

      // The outer loop never repeats: the inner loop either returns or falls through to the final
      // return.
      while(true) {
         while(attempt < attempts) {
            DeviceEnroller client = activity.client;
            status = (PaymentOrder)client.withAccessToken(new OrderOrDownloadFetcher(client, this.key, 1));
            if (!"created".equals(status.status) && !"pending".equals(status.status)) {
               return status;
            }

            ++attempt;
            // There is no sleep after the final attempt, so the result comes back immediately.
            if (attempt < attempts) {
               try {
                  Thread.sleep(1500L);
               } catch (InterruptedException e) {
                  // Restores the interrupt flag and returns the last status read instead of
                  // throwing.
                  Thread.currentThread().interrupt();
                  return status;
               }
            }
         }

         return status;
      }
   }
}
