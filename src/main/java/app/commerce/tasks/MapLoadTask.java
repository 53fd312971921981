/*
 * Runs a commerce background job chosen by mode: mode 0 fetches the config, and any other mode
 * restores every active license. Restoring signs in and loads the license list through the
 * access-token wrapper, then filters it down to active entries. Each entry is then installed as a
 * map or imported as a premium license, with progress posted before and after it through one
 * ServiceTask reporter. The result is a CatalogBundle holding the full list plus an IntRange of
 * map and premium counts. Checked exceptions leave run through sneakyThrow.
 */
package app.commerce.tasks;

import android.content.Context;

import app.actions.ServiceTask;

import app.ais.MapUtils;

import app.commerce.fetch.DeviceEnroller;
import app.commerce.fetch.IntRange;
import app.commerce.fetch.LicenseRecord;
import app.commerce.fetch.MapDescriptor;
import app.commerce.fetch.OrderOrDownloadFetcher;
import app.commerce.fetch.ProgressReporter;
import app.commerce.fetch.ServerRequestFetcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import license.PremiumLicenseManager;

import ru.lordevio.navigation.commerce.CommerceActivity;

public final class MapLoadTask implements ThrowingTask {
   public final int mode;
   public final CommerceActivity activity;

   public MapLoadTask(CommerceActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public Object run() {
      try {
         CommerceActivity activity = this.activity;
         switch (this.mode) {
         case 0:
            return activity.fetchConfig();
         default:
            activity.client.ensureSignedIn();
            DeviceEnroller client = activity.client;
            List list = (List) client.withAccessToken(new ServerRequestFetcher(client, 3));
            // Single-element arrays give the reporter mutable state that it shares by reference.
            // The index starts at -1, before any item.
            long[] progressTime = {0L};
            int[] progressIndex = {-1};
            client = activity.client;
            ServiceTask reporter = new ServiceTask(activity, progressIndex, progressTime, 4);
            Context context = activity.getApplicationContext();
            // Progress totals use the filtered count, not the size of the full list.
            ArrayList items = MapUtils.activeLicenses(list);
            int mapCount = 0;
            int premiumCount = 0;
            for (int index = 0; index < items.size(); index++) {
               LicenseRecord item = (LicenseRecord) items.get(index);
               // Posts the item's start with both long values 0. The post after the item uses 1
               // and 1, including for products that are neither map nor premium.
               MapUtils.postProgress(reporter, item, index, items.size(), 0L, 0L);
               String id = item.licenseToken;
               if ("map".equals(item.product)) {
                  int size = items.size();
                  MapDescriptor record = (MapDescriptor) client.withAccessToken(new OrderOrDownloadFetcher(client, id, 0));
                  // A stored copy is used when there is one, otherwise the license is downloaded.
                  // fromCache records which source was used, because only a cached payload may be
                  // retried.
                  byte[] data = MapUtils.readStoredLicense(context, item, false);
                  boolean fromCache = data != null;
                  if (data == null) {
                     data = client.restoreLicense(id);
                  }
                  try {
                     try {
                        MapUtils.installCommercialMap(context, record, data, new ProgressReporter(reporter, item, index, size, 0));
                     } catch (IOException | GeneralSecurityException e) {
                        // a cached payload that cannot be installed is replaced by a fresh download
                        if (!fromCache) {
                           throw e;
                        }
                        // The failed copy is zeroed before data is replaced, since the finally
                        // block only wipes the array data holds at the end.
                        Arrays.fill(data, (byte) 0);
                        data = client.restoreLicense(id);
                        MapUtils.installCommercialMap(context, record, data, new ProgressReporter(reporter, item, index, size, 1));
                     }
                  } finally {
                     // Zeroes the payload on success and on failure. An exception from the retry
                     // propagates after this runs.
                     Arrays.fill(data, (byte) 0);
                  }
                  mapCount++;
               } else if ("premium".equals(item.product)) {
                  byte[] data = MapUtils.readStoredLicense(context, item, true);
                  boolean fromCache = data != null;
                  if (data == null) {
                     data = client.restoreLicense(id);
                  }
                  // A new manager is created for each premium item.
                  PremiumLicenseManager manager = PremiumLicenseManager.create(context);
                  try {
                     try {
                        manager.importLicense(new ByteArrayInputStream(data));
                     } catch (IOException | GeneralSecurityException e) {
                        if (!fromCache) {
                           throw e;
                        }
                        Arrays.fill(data, (byte) 0);
                        data = client.restoreLicense(id);
                        manager.importLicense(new ByteArrayInputStream(data));
                     }
                     // The premium state is re-read only after an import succeeds. A failed retry
                     // throws before that.
                     manager.refreshState();
                  } finally {
                     Arrays.fill(data, (byte) 0);
                  }
                  // Counts grow only after an install or import completes.
                  premiumCount++;
               }
               MapUtils.postProgress(reporter, item, index, items.size(), 1L, 1L);
            }
            IntRange counts = new IntRange(mapCount, premiumCount);
            return new CatalogBundle(list, counts);
         }
      } catch (Throwable thrown) {
         // Any throwable, checked or not, is rethrown unchanged without being wrapped.
         throw sneakyThrow(thrown);
      }
   }

   // rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the original object is thrown as is. The
      // RuntimeException return type only lets the caller write throw.
      throw (T) thrown;
   }
}
