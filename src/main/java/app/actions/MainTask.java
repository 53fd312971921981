/*
 * Runs one background job chosen by kind. Kind 0 imports a premium license from a content URI, 1
 * shows a delete prompt for a route point, 2 runs the NMEA TCP reader loop with reconnect backoff,
 * and any other kind builds and caches a weather forecast. The generic target, data, extra and
 * port fields carry per-kind values, and each branch casts them to its own types. The license and
 * forecast results return to the UI thread through runOnUiThread. The reader loop ends once its
 * session generation is no longer current, then clears the owner's reader state under the owner
 * lock.
 */
package app.actions;

import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;

import app.ais.DecodeException;
import app.ais.NmeaTcpConnection;
import app.ais.SourceState;
import app.chart.WeatherForecast;
import app.diagnostics.DiagnosticsLog;
import app.geo.LatLng;
import app.track.WriteResult;
import app.weather.OverlayManager;
import license.PremiumLicenseManager;
import ru.lordevio.navigation.MainActivity;

/**
 * Runnable that performs one of several tasks, selected by kind: premium license import,
 * route point deletion prompt, NMEA TCP reader loop, or forecast build.
 */
public final class MainTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Object data;
    public final Object extra;
    /**
     * An integer whose meaning depends on kind: the import mode, the route point index, the value
     * appended after the host and a colon, or the maximum tile size in km.
     */
    public final int port;

    public MainTask(Object target, Object data, Object extra, int port, int kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
        this.extra = extra;
        this.port = port;
    }

    /**
     * Kind-1 constructor: deleteCheckSeconds is stored in port and later passed to the delete
     * dialog as the route point index.
     */
    public MainTask(MainActivity target, LatLng data, int deleteCheckSeconds, ActionRunnable5 extra) {
        this.kind = 1;
        this.target = target;
        this.data = data;
        this.port = deleteCheckSeconds;
        this.extra = extra;
    }

    /**
     * Forecast constructor (kind 3, which takes the default branch). zoomLevel is stored in port
     * and read there as the maximum tile size in km.
     */
    public MainTask(OverlayManager builder, ArrayList tiles,
            int zoomLevel, String threatLevel, IssuerRegistry registry) {
        this.kind = 3;
        this.target = builder;
        this.data = tiles;
        this.port = zoomLevel;
        this.extra = registry;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                Uri contentUri = (Uri) data;
                PremiumLicenseManager manager = (PremiumLicenseManager) extra;
                int mode = port;
                try {
                    // The finally block closes the stream even when importLicense throws. A close
                    // failure is only logged, so it does not replace the import outcome.
                    InputStream stream = null;
                    WriteResult license;
                    try {
                        stream = activity.getContentResolver().openInputStream(contentUri);
                        // A content provider can return null here. Throwing turns that into the
                        // same rejection path as any other failure.
                        if (stream == null) {
                            throw new IOException("Document provider returned no input");
                        }
                        license = manager.importLicense(stream);
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                DiagnosticsLog.logMessage("PREMIUM_SOURCE_CLOSE_FAILED");
                            }
                        }
                    }
                    // The license, mode and source flags go to a kind-0 PopupPositioner on the UI
                    // thread. A failure in opening, importing or reading the flags is logged and
                    // shown as a rejection message instead.
                    int sourceFlags = activity.sourceFlags(contentUri);
                    activity.runOnUiThread(new PopupPositioner(activity, license, mode, sourceFlags, 0));
                } catch (Exception e) {
                    DiagnosticsLog.logMessage("PREMIUM_LICENSE_IMPORT_FAILED");
                    String message = MainActivity.describeFailure("Премиум-лицензия отклонена", e);
                    activity.runOnUiThread(new TextActionRunnable(activity, message, 0));
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                String position = MainActivity.formatPosition((LatLng) data);
                ActionRunnable5 task = (ActionRunnable5) extra;
                int index = port;
                activity.showDeleteDialog("Удалить точку маршрута?",
                        position, new WaypointTask(activity, index, task, 1));
                return;
            }
            case 2: {
                NmeaTcpConnection owner = (NmeaTcpConnection) target;
                SourceState session = (SourceState) data;
                String host = (String) extra;
                int role = port;
                // The session's sourceId is the generation this loop serves. Every status update
                // and retry is checked against it.
                int generation = session.sourceId;
                try {
                    // The reconnect wait starts at 1000 ms. It is reset to 1000 after each
                    // attached connection and doubled after each wait, up to a cap of 15000.
                    long delay = 1000L;
                    while (owner.isCurrentGeneration(generation)) {
                        owner.updateStatus(1, generation, host + ":" + role);
                        Socket socket = null;
                        try {
                            IOException failure = null;
                            try {
                                try {
                                    // A SecurityException from the Wi-Fi connect becomes a
                                    // DecodeException with a code and a user message.
                                    socket = owner.connectViaWifi(role, host);
                                } catch (SecurityException e) {
                                    throw new DecodeException("NMEA_WIFI_PERMISSION_DENIED",
                                            "Нет разрешения на доступ к Wi-Fi сети");
                                }
                                // If the owner does not accept the socket, the socket is closed
                                // and the loop ends without retrying.
                                if (!owner.attachSocket(session, socket)) {
                                    NmeaTcpConnection.closeQuietly(socket);
                                    return;
                                }
                                owner.updateStatus(2, generation, host + ":" + role);
                                try {
                                    owner.readNmeaLines(session, socket);
                                    // A stream that ends while the generation is still current is
                                    // reported as NMEA_TCP_STREAM_CLOSED. If the generation has
                                    // changed, the end is taken as a normal stop.
                                    if (owner.isCurrentGeneration(generation)) {
                                        throw new DecodeException("NMEA_TCP_STREAM_CLOSED",
                                                "Поток NMEA закрыт прибором");
                                    }
                                } catch (IOException e) {
                                    failure = e;
                                }
                                delay = 1000L;
                            } catch (IOException e) {
                                failure = e;
                            }
                            // handleIoError decides whether a failure is retried. A false result
                            // ends the loop.
                            if (failure != null && !owner.handleIoError(session, failure)) {
                                return;
                            }
                        } finally {
                            // owner.socket is cleared under the owner lock only if it still holds
                            // this socket, which leaves a newer socket in place.
                            synchronized (owner) {
                                if (owner.socket == socket) {
                                    owner.socket = null;
                                }
                            }
                            NmeaTcpConnection.closeQuietly(socket);
                        }

                        if (!owner.isCurrentGeneration(generation)) {
                            break;
                        }
                        // Wait on the monotonic clock in short slices so a generation
                        // change ends the wait quickly.
                        long deadline = SystemClock.elapsedRealtime();
                        // Clamping to zero and saturating at Long.MAX_VALUE keep the deadline from
                        // wrapping to a negative value on overflow.
                        long safeDeadline = Math.max(0L, deadline);
                        long safeDelay = Math.max(0L, delay);
                        long sleepUntil =
                                safeDelay > Long.MAX_VALUE - safeDeadline
                                        ? Long.MAX_VALUE
                                        : safeDeadline + safeDelay;
                        while (owner.isCurrentGeneration(generation)) {
                            long now = SystemClock.elapsedRealtime();
                            long safeStart = Math.max(0L, deadline);
                            long safeNow = Math.max(0L, now);
                            long safeSleepUntil = Math.max(safeStart, sleepUntil);
                            // The remaining wait is 0 when the clock reads before the start or at
                            // or past the deadline. For example, start 5000, delay 2000 and now
                            // 6200 give 800 ms, slept as slices of at most 250 ms.
                            long remain =
                                    safeNow < safeStart || safeNow >= safeSleepUntil
                                            ? 0L
                                            : safeSleepUntil - safeNow;
                            if (remain <= 0) {
                                break;
                            }
                            try {
                                Thread.sleep(Math.min(remain, 250L));
                            } catch (InterruptedException e) {
                                // The interrupt flag is restored and the wait ends early. The
                                // outer loop still retries while the generation is current.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                        // A run of failures waits 1000, 2000, 4000 and 8000 ms, then 16000 is
                        // capped at 15000.
                        delay = Math.min(15000L, delay * 2L);
                    }
                } finally {
                    synchronized (owner) {
                        // Cleanup happens only if the owner's generation still matches this loop.
                        // The session and status are reset only when that generation is also
                        // disabled.
                        if (owner.generation.hasIndex(generation)) {
                            owner.readerThread = null;
                            if (!owner.generation.enabled) {
                                NmeaTcpConnection.resetSession(session);
                                if (owner.currentSession == session) {
                                    owner.currentSession = null;
                                }
                                owner.status = "";
                            }
                        }
                    }
                }
                return;
            }
            default: {
                OverlayManager builder = (OverlayManager) target;
                ArrayList tiles = (ArrayList) data;
                int maxTileKms = port;
                IssuerRegistry registry2 = (IssuerRegistry) extra;
                try {
                    try {
                        // The forecast JSON is written to the cache file before the result goes to
                        // the UI thread as a kind-11 BackgroundTask. Any exception is described
                        // and sent as kind 10 instead.
                        WeatherForecast fc = builder.buildForecast(tiles, maxTileKms);
                        OverlayManager.writeCache(builder.cacheFile,
                                fc.toJson());
                        OverlayManager catalog =
                                (OverlayManager) registry2.primary;
                        ((MainActivity) registry2.secondary)
                                .runOnUiThread(new BackgroundTask(registry2, catalog, fc, 11));
                    } catch (Exception e) {
                        String message = OverlayManager.describeError(e);
                        OverlayManager catalog =
                                (OverlayManager) registry2.primary;
                        ((MainActivity) registry2.secondary)
                                .runOnUiThread(new BackgroundTask(registry2, catalog, message, 10));
                    }
                } finally {
                    // requestRunning is cleared under builder.lock in every outcome, success or
                    // failure.
                    synchronized (builder.lock) {
                        builder.requestRunning = false;
                    }
                }
                return;
            }
        }
    }
}
