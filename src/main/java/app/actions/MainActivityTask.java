/*
 * Runs one of many deferred jobs for the navigation screen, chosen by an integer kind, so one
 * Runnable type can be posted to handlers for route edits, map redraw ticks, forecast polling,
 * license refreshes and background saving. Every job reads and writes fields of the shared
 * MainActivity, and several repost themselves or another task on the activity's handlers. Two jobs
 * drain single-slot hand-offs under a lock and loop until the slot is empty. One guard makes the
 * subscription warning show once.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import app.diagnostics.DiagnosticsLog;
import app.track.NavigationJournal;
import ru.lordevio.navigation.MainActivity;

import java.io.File;
import java.util.Collections;

/**
 * Instances are immutable, and the kind fixed at construction picks which branch of run executes
 * each time the task is posted.
 */
public final class MainActivityTask implements Runnable {
   public final int kind;
   public final MainActivity activity;

   public MainActivityTask(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   /**
    * Always turns nightOn off, then shows at most one warning. finishing is set before the dialog,
    * so later calls return early, as do calls made while finishing, inactive or not tracking.
    */
   private final void showExpiryWarning() {
      MainActivity host = this.activity;
      host.nightOn = false;
      if (!host.active
            || !host.trackingActive
            || host.finishing
            || host.isFinishing()) {
         return;
      }

      host.finishing = true;
      long now = System.currentTimeMillis();
      long mapsExpiryRaw = 0L;
      if (host.licenseManager != null && host.licenseManager.hasMaps()) {
         // Each expiry is read under its owner's monitor. A zero from an absent owner or feature
         // fails the "after now" test, so it never warns.
         synchronized (host.licenseManager) {
            mapsExpiryRaw = host.licenseManager.nextExpiry;
         }
      }
      long mapsExpiry = mapsExpiryRaw;

      long premiumExpiryRaw = 0L;
      if (host.encryption != null && host.encryption.getFeatures() != 0) {
         synchronized (host.encryption) {
            premiumExpiryRaw = host.encryption.activeUntil;
         }
      }
      long premiumExpiry = premiumExpiryRaw;

      // Three days in milliseconds, which is 259,200,000.
      long WARN_WINDOW = 3L * 24 * 60 * 60 * 1000;
      // An expiry already past does not count. Example: now = 0 and mapsExpiry = 172,800,000 (two
      // days) gives mapsSoon true.
      boolean mapsSoon = mapsExpiry > now
            && mapsExpiry - now <= WARN_WINDOW;

      boolean premiumSoon = premiumExpiry > now
            && premiumExpiry - now <= WARN_WINDOW;

      if (mapsSoon || premiumSoon) {
         StringBuilder body = new StringBuilder();
         // Both, maps only, or premium only picks one of three message texts, and each ends with
         // the same reminder.
         if (mapsSoon && premiumSoon) {
            body.append("До окончания следующих подписок осталось не более "
                  + "трёх дней:\n\n" + "Лицензия карт - до " + MainActivity.formatDate(mapsExpiry)
                  + ".\nПремиум-доступ - до " + MainActivity.formatDate(premiumExpiry) + ".\n\n");
         } else if (mapsSoon) {
            body.append("Лицензия карт действует до " + MainActivity.formatDate(mapsExpiry)
                  + ". До окончания осталось не более трёх дней.\n\n");
         } else {
            body.append("Премиум-доступ действует до " + MainActivity.formatDate(premiumExpiry)
                  + ". До окончания осталось не более трёх дней.\n\n");
         }
         body.append("Не забудьте продлить подписку.");
         host.showDialog(new AlertDialog.Builder(host)
               .setTitle("Срок подписки подходит к концу")
               .setMessage(body.toString())
               .setPositiveButton("Понятно", null));
      }
   }

   @Override
   public final void run() {
      // Kinds 15 and 17 leave only through return, so they never fall through into the next case.
      switch (this.kind) {
         case 0:

         MainActivity host;
            host = this.activity;
            // The journal is reset before the redraw, so the map and track menu show the cleared
            // state.
            host.route.resetJournal(false);
            host.refreshMapView();
            host.showTrackMenu();
            break;
         case 1:

            this.activity.showForecastPoints();
            break;
         case 2:

            this.activity.showUpcomingPoints();
            break;
         case 3:

            this.activity.showSavedForecast();
            break;
         case 4:

            host = this.activity;
            // undoRoutePoint reports whether a point was removed. If none was, a short toast
            // appears (duration 0 is LENGTH_SHORT), and its text depends on whether the route is a
            // loop.
            if (host.route.undoRoutePoint()) {
                        host.refreshMapView();
                     } else {
                        Toast.makeText(
                              host, host.route.isLoop() ? "Промежуточных точек пока нет" : "В маршруте пока нет точек", 0
                           )
                           .show();
                     }
               break;
         case 5:

            host = this.activity;
            // Only an open route with at least two points is reversed.
            if (!host.route.loop && host.route.routePoints.size() >= 2) {
                        Collections.reverse(host.route.routePoints);
                        // Pending insertion state refers to positions in the old order, so it is
                        // cleared after reversing.
                        host.route.routeReversible = false;
                        host.route.pendingPoint = null;
                        host.route.pendingIndex = -1;
                        host.route.pendingFlag = false;
                        host.route.routeClosed = false;
                        if (host.route.navigating) {
                           // While navigating, the turn target restarts from startPoint so that
                           // guidance follows the new direction.
                           host.route.updateTurnTarget(host.route.startPoint);
                        }

                        host.refreshMapView();
                     }
               break;
         case 6:

            this.activity.applyPendingRoute(true);
            break;
         case 7:
            // nothing to do for this kind
            break;
         case 8:

            host = this.activity;
            // Cancels the mode only when the button exists, hasGpsFix is set and the route has a
            // target. The overlay and selection are then cleared, and a long toast is shown
            // (duration 1 is LENGTH_LONG).
            if (host.mobButton != null
                        && host.hasGpsFix
                        && host.route != null
                        && host.route.hasTarget()) {
                        host.dataChanged = true;
                        host.hasGpsFix = false;
                        host.route.overlayEnabled = false;
                        host.route.overlayPoint = null;
                        host.route.selectedId = 0L;
                        host.refreshMapView();
                        Toast.makeText(
                              host,
                              "Режим «Человек за бортом» отменён. Точка MOB сохранена в истории.",
                              1
                           )
                           .show();
                     }
               break;
         case 9:

            host = this.activity;
            // Periodic tick. It reposts hintTask every 2 seconds only while tracking and active,
            // so the chain stops once either flag is cleared.
            if (host.trackingActive && host.active) {
                        host.checkGpsFix();
                        if (host.mapView != null) {
                           // tileFlags takes the monotonic clock, while the refresh schedule takes
                           // wall-clock time.
                           int index = host.mapView.tileFlags(android.os.SystemClock.elapsedRealtimeNanos());
                           boolean indexChanged = host.mapView.currentTileFlags != index;
                           boolean redrawDue = host.mapView.updateRefreshSchedule(System.currentTimeMillis());
                           if (indexChanged || redrawDue) {
                              // currentTileFlags is updated before invalidate. dirty is set only when the
                              // index actually changed, not for a timed redraw.
                              host.mapView.currentTileFlags = index;
                              if (indexChanged) {
                                 host.mapView.dirty = true;
                              }

                              host.mapView.invalidate();
                           }
                        }

                        host.mainHandler.postDelayed(host.hintTask, 2000L);
                     }
               break;
         case 10: {
            host = this.activity;
            // Forecast poll. Example: alarmMinutes = 30 gives a 1,800,000 ms interval. With data
            // retrieved 600,000 ms ago and no retry delay, the task waits 1,200,000 ms. With no
            // deviceStatus, dueAt is now, so it requests at once.
            if (host.isFeatureEnabled(8) && host.trackingActive && host.navState == 1) {
               host.checkForUpdates(false);
               long now = System.currentTimeMillis();
               // interactionUntil is on the elapsedRealtime clock, unlike dueAt, which is on
               // wall-clock time. Values already passed clamp to 0.
               long retryDelay = Math.max(0L, host.interactionUntil - SystemClock.elapsedRealtime());
               long intervalMs = host.alarmMinutes * 60000L;
               long dueAt;
               if (host.deviceStatus == null) {
                  dueAt = now;
               } else {
                  dueAt = host.deviceStatus.retrievedAtMs + intervalMs;
               }
               boolean loading = host.autoSuspendEnabled;
               if (!loading && retryDelay <= 0L && now >= dueAt) {
                  host.requestWeather(false);
                  if (host.deviceStatus == null && !host.autoSuspendEnabled) {
                     host.scheduleNextAlarm();
                  }
               } else {
                  // check again once the retry delay or refresh interval has passed
                  long delay = loading ? 60000L : Math.max(1000L, Math.max(retryDelay, dueAt - now));
                  Handler handler = host.forecastHandler;
                  MainActivityTask task = host.alarmRunnable;
                  // Removing before posting keeps at most one pending alarmRunnable on
                  // forecastHandler.
                  handler.removeCallbacks(task);
                  handler.postDelayed(task, delay);
               }
            }
            break;
         }
         case 11:

            host = this.activity;
            if (host.isFeatureEnabled(8)
                  && host.trackingActive
                  && host.weatherWindVisible
                  && host.navState == 1
                  && !host.isViewInsideMap()) {
               host.refreshWarnings(false);
            }
            // The redraw is scheduled whether or not the warnings were refreshed.
            host.scheduleRedraw();
            break;
         case 12:

            host = this.activity;
            // Skips the request while the controller is already running, so repeated ticks don't
            // start overlapping requests.
            if (host.trackingActive && host.appVisible && host.adController != null && !host.adController.isRunning()) {
                        host.sendRequest();
                     }
               break;
         case 13:

            // Kinds 13 and 14 pass the same reason tag to the license refresh and the premium
            // refresh.
            this.activity.refreshMapLicense("elapsed-expiry");
            break;
         case 14:

            this.activity.refreshPremiumState("elapsed-expiry");
            break;
         case 15:

            host = this.activity;
            NavigationJournal journal;
            // save queued states until none is left
            while (true) {
               // pendingState holds one journal and is taken and emptied under dataLock. Saving
               // happens outside the lock, and a journal placed in the slot meanwhile is saved on
               // the next pass. Once the slot is empty, the audible flag is cleared and threads
               // waiting on dataLock are woken.
               synchronized (host.dataLock) {
                  journal = host.pendingState;
                  host.pendingState = null;
                  if (journal == null) {
                     host.aisAlarmAudible = false;
                     host.dataLock.notifyAll();
                     return;
                  }
               }

               if (host.gpxStorage != null) {
                  host.gpxStorage.saveState(journal);
               }
            }
         case 16: {
            host = this.activity;
            // The whole job is skipped while the activity is finishing, which leaves any pending
            // report in place.
            if (!host.isFinishing()) {
               Toast.makeText(host,
                     "Предыдущий запуск завершился с ошибкой. Локальный отчёт сохранён"
                           + " в разделе «Справка и сведения».",
                     Toast.LENGTH_LONG).show();
               // keep the pending crash report as the last one
               synchronized (DiagnosticsLog.lock) {
                  // ready is cleared under DiagnosticsLog.lock before the files move.
                  DiagnosticsLog.ready = false;
                  Context context = DiagnosticsLog.appContext;
                  if (context != null) {
                     File dir = DiagnosticsLog.diagnosticsDir(context);
                     File pending = new File(dir, "crash.pending");
                     File last = new File(dir, "last-crash.txt");
                     if (pending.isFile()) {
                        // The old report is deleted first because File.renameTo can fail when the
                        // target exists on some platforms. If the rename still fails, the pending
                        // file is deleted so it is not left behind.
                        DiagnosticsLog.deleteFile(last);
                        if (!pending.renameTo(last)) {
                           DiagnosticsLog.deleteFile(pending);
                        }
                     }
                  }
               }
            }
            break;
         }
         case 17:

            host = this.activity;
            // mirror the track while new requests keep arriving
            while (true) {
               // followMode is cleared under lock before each mirror sync. A request that arrives
               // during the sync sets it again and causes another pass, and editing is dropped
               // only when no request is left.
               synchronized (host.lock) {
                  if (!host.followMode) {
                     host.editing = false;
                     return;
                  }
                  host.followMode = false;
               }

               if (host.gpxStorage != null && !host.gpxStorage.syncMirror()) {
                  // A failed sync is only logged, and the loop goes on.
                  DiagnosticsLog.logMessage("TRACK_GPX_TERMINAL_MIRROR_FAILED");
               }
            }
         case 18:
            this.showExpiryWarning();
            break;
         case 19:

            this.activity.checkGpsFix();
            break;
         // Unknown kinds do the same as kind 19, a GPS fix check.
         default:
            this.activity.checkGpsFix();
            break;
      }
   }
}
