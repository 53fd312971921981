/*
 * Keeps one TCP connection to an instrument reached only over an on-link Wi-Fi route, reads
 * newline-terminated NMEA lines from it, hands each line to a SentenceTask and posts status to the
 * activity's UI thread. A generation guard ties these together: reset bumps its index and disables
 * it, and the reader, retry tasks and status paths re-check it under this object's monitor before
 * touching session state. Per-session retries run as ConnectTask on a single-thread scheduler,
 * with the primary slot tied to the fast throttle and the secondary slot to the slow one. I/O
 * failures are mapped to a log code and a user message.
 */
package app.ais;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.SystemClock;
import android.util.Log;

import app.actions.AisStatusUpdater;
import app.actions.NewsFeed;
import app.actions.SessionRunnable;
import app.diagnostics.DiagnosticsLog;
import app.fix.NmeaParser;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.lordevio.navigation.MainActivity;

/** TCP-подключение к прибору через Wi-Fi и чтение строк NMEA. */
public final class NmeaTcpConnection implements Closeable {
    /**
     * Used as the socket read timeout, so a read blocked for 75 s raises SocketTimeoutException,
     * which handleIoError reports as a timeout.
     */
    private static final int resolveWait   = 75000;

    /**
     * State codes for notifyStatus: idle after reset, error after a reported I/O failure.
     */
    private static final int STATE_IDLE = 0, STATE_ERROR = 3;

    // однопоточный планировщик отложенных повторов
    public final ScheduledThreadPoolExecutor scheduler;
    public final Context context;
    public volatile long connectedSince;
    public final VesselRegistry notifier;
    public final NewsFeed uiBridge;
    /**
     * Shared with ConnectTask and the reader loop; reset increases its index by one each time.
     */
    public final ToggleState generation = new ToggleState();

    /**
     * Retry tasks compare their session against this; reset sets it to null, which makes every
     * waiting ConnectTask stale.
     */
    public SourceState currentSession;

    public volatile long lastReadMillis;

    public volatile long lastWriteMillis;
    public volatile long lastSeenMillis;

    public volatile long retryDelayMillis;

    public Socket socket;

    public final NmeaParser listener;
    public Thread readerThread;

    public volatile String status = "";
    /**
     * Makes close run only once.
     */
    public boolean closed;

    public NmeaTcpConnection(MainActivity context, VesselRegistry notifier, NmeaParser listener, NewsFeed uiBridge) {
        this.context = context.getApplicationContext();
        this.notifier = notifier;
        this.listener = listener;
        this.uiBridge = uiBridge;
        // With one worker thread, scheduled retries run one at a time. Remove-on-cancel keeps
        // cancelled futures out of the queue, and the shutdown policies drop delayed tasks once
        // close shuts the pool down.
        scheduler = new ScheduledThreadPoolExecutor(1, new CallbackThreadFactory(0));
        scheduler.setRemoveOnCancelPolicy(true);
        scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        scheduler.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
    }

    /**
     * The slot is cleared before the future is cancelled, and cancel(false) does not interrupt a
     * task that is already running; such a task finds that its slot no longer holds it and returns
     * without acting.
     */
    public static void cancelSlot(SourceState s, boolean primary) {
        ConnectTask task = primary ? s.primarySink : s.secondarySink;
        if (primary) s.primarySink = null;
        else s.secondarySink = null;
        if (task != null && task.future != null) task.future.cancel(false);
    }

    /**
     * Accepts null because reset passes currentSession, which may be null. Cancels both slot tasks
     * and zeroes both throttles, so the next decision starts from an empty window.
     */
    public static void resetSession(SourceState s) {
        if (s == null) return;
        cancelSlot(s, true);
        cancelSlot(s, false);
        IntervalScheduler fast = s.fastThrottle;
        fast.armed = false;
        fast.fired = false;
        fast.pending = false;
        fast.lastTime = 0L;
        IntervalScheduler slow = s.slowThrottle;
        slow.armed = false;
        slow.fired = false;
        slow.pending = false;
        slow.lastTime = 0L;
    }

    public static void closeQuietly(Socket s) {
        if (s == null) return;
        try { s.close(); } catch (IOException ignored) { }
    }

    /// Завершает владение соединением и останавливает его внутренние callback-потоки.
    @Override
    public final synchronized void close() {
        if (closed) return;
        closed = true;
        // reset runs before shutdownNow, so waiting tasks are already stale. After shutdown, any
        // schedule call is rejected, which applyRetryDecision catches.
        reset();
        scheduler.shutdownNow();
    }

    /**
     * Привязывает подключённый сокет к сессии, если её поколение ещё актуально.
     * Возврат false означает, что сессия уже устарела.
     */
    public final synchronized boolean attachSocket(SourceState owner, Socket accepted) {
        // On false, the socket is not stored and the session state is left as it was.
        if (!generation.isEnabledFor(owner.sourceId)) return false;
        socket = accepted;
        if (listener != null) listener.reset();
        connectedSince = 0L;
        // Leftover fragments from an earlier connection are dropped under the decoder's own lock.
        synchronized (owner.decoder) { owner.decoder.fragments.clear(); }
        resetSession(owner);
        return true;
    }

    public final synchronized boolean isCurrentGeneration(int sourceId) {
        return generation.isEnabledFor(sourceId);
    }

    /** Решение 1 — повторить сейчас, 2 — запланировать повтор через stamp мс, иное — ничего. */
    public final void applyRetryDecision(SourceState s, boolean primary, Ticket ticket) {
        // Not synchronized itself; the call from ConnectTask.run holds this object's monitor while
        // the slot fields are read and written.
        int gen = s.sourceId;
        if (ticket.state == 1) {
            cancelSlot(s, primary);
            NewsFeed bridge = uiBridge;
            if (bridge != null) {
                long retrievedAtMs = bridge.retrievedAtMs;
                MainActivity activity = (MainActivity) bridge.items;
                if (primary) {
                    // The last SessionRunnable argument is 1 for the primary slot and 0 for the
                    // secondary one.
                    activity.runOnUiThread(new SessionRunnable(activity, retrievedAtMs, gen, 1));
                } else {
                    activity.runOnUiThread(new SessionRunnable(activity, retrievedAtMs, gen, 0));
                }
            }
            return;
        }
        if (ticket.state != 2) return;
        long throttledDelay = ticket.stamp;
        // A stale generation, a replaced session or an occupied slot stops the scheduling, so at
        // most one task waits per slot.
        if (!generation.isEnabledFor(gen) || currentSession != s
                || (primary ? s.primarySink : s.secondarySink) != null) return;
        
        ConnectTask next = new ConnectTask(this, s, primary);
        if (primary) s.primarySink = next;
        else s.secondarySink = next;
        
        try {
            // The delay is floored at 1 ms, so a zero stamp still goes through the scheduler.
            next.future = scheduler.schedule(next, Math.max(1L, throttledDelay), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException rejected) {
            // пул мог быть уже остановлен в close()
            if ((primary ? s.primarySink : s.secondarySink) == next) {
                // Only the task this call installed is removed, and the throttle's pending flag is
                // cleared because no task will now run for it.
                if (primary) s.primarySink = null;
                else s.secondarySink = null;
                (primary ? s.fastThrottle : s.slowThrottle).pending = false;
            }
        }
    }

    public final synchronized void closeSocket() {
        Socket current = socket;
        socket = null;
        closeQuietly(current);
    }

    /** Сообщает об ошибке ввода-вывода, если сессия ещё актуальна. */
    public final synchronized boolean handleIoError(SourceState s, IOException e) {
        int gen = s.sourceId;
        // When the generation is stale, the method returns false without logging or changing
        // status, so errors from a torn-down socket stay silent.
        if (!generation.isEnabledFor(gen)) return false;

        String reason;
        // A DecodeException carries its own message and code. Other exceptions get a fixed text
        // chosen by type, and any other IOException is reported as an interrupted connection.
        if (e instanceof DecodeException) reason = ((DecodeException) e).detail;
        else if (e instanceof SocketTimeoutException) reason = "Тайм-аут обмена с прибором";
        else if (e instanceof NoRouteToHostException) reason = "Локальный маршрут к прибору недоступен";
        else if (e instanceof ConnectException) reason = "Прибор отклонил Wi-Fi соединение";
        else if (e instanceof UnknownHostException) reason = "Адрес прибора не найден в Wi-Fi сети";
        else reason = "Соединение Wi-Fi с прибором прервано";

        String code;
        if (e instanceof DecodeException) code = ((DecodeException) e).summary;
        else if (e instanceof SocketTimeoutException) code = "NMEA_TCP_TIMEOUT";
        else if (e instanceof NoRouteToHostException) code = "NMEA_TCP_NO_ROUTE";
        else if (e instanceof ConnectException) code = "NMEA_TCP_CONNECT_FAILED";
        else if (e instanceof UnknownHostException) code = "NMEA_TCP_NAME_NOT_FOUND";
        else code = "NMEA_TCP_IO_FAILED";

        // The code goes to logcat and the diagnostics log; the message becomes status and is
        // posted with STATE_ERROR.
        Log.w("MfdClean", code);
        DiagnosticsLog.logMessage(code);
        status = reason;
        notifyStatus(STATE_ERROR, gen, reason);
        return true;
    }

    public final void reset() {
        // The generation is bumped and disabled before the socket is closed, so the reader loop
        // and retry tasks see the old session as stale once the blocked read fails. Not
        // synchronized itself; close calls it while holding the monitor. The idle notice carries
        // the new index.
        int gen = ++generation.index;
        generation.enabled = false;
        resetSession(currentSession);
        currentSession = null;
        closeSocket();
        if (readerThread != null) {
            readerThread.interrupt();
            readerThread = null;
        }
        if (listener != null) listener.reset();
        connectedSince = 0L;
        status = "";
        notifyStatus(STATE_IDLE, gen, "");
    }

    /**
     * Posts without any generation check; updateStatus is the guarded entry point.
     */
    public final void notifyStatus(int state, int generation, String detail) {
        NewsFeed handler = uiBridge;
        if (handler != null) {
            MainActivity activity = (MainActivity) handler.items;
            activity.runOnUiThread(new AisStatusUpdater(activity, handler.retrievedAtMs, generation, state, detail));
        }
    }

    /** Подключается к прибору только через Wi-Fi сеть, в локальный (без шлюза) маршрут которой попадает его адрес. */
    public final Socket connectViaWifi(int port, String host) throws DecodeException {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) throw new DecodeException("NMEA_WIFI_UNAVAILABLE", "Подключите телефон к Wi-Fi прибора");

        boolean wifi = false;
        boolean resolved = false;
        boolean connected = false;
        // wifi records that a Wi-Fi network was seen, resolved that a lookup succeeded, and
        // connected that a connect attempt was made and failed. The exceptions after the loop are
        // tested in that order.
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            // Networks that also carry VPN transport are skipped, along with non-Wi-Fi ones.
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
            wifi = true;
            LinkProperties link = cm.getLinkProperties(n);
            if (link == null) continue;

            InetAddress[] addresses;
            try {
                // The name is resolved through this network, and a lookup failure moves on to the
                // next network.
                addresses = n.getAllByName(host);
            } catch (UnknownHostException ex) {
                continue;
            }
            resolved = true;

            ArrayList<RoutePrefix> prefixes = new ArrayList<>();
            for (RouteInfo r : link.getRoutes()) {
                if (r == null) continue;
                IpPrefix destination = r.getDestination();
                if (destination != null && destination.getAddress() != null) {
                    InetAddress gateway = r.getGateway();
                    // A route counts as having a gateway only if the gateway is set and is not the
                    // wildcard address; destinations without an address are dropped.
                    prefixes.add(new RoutePrefix(destination.getAddress(), destination.getPrefixLength(), gateway != null && !gateway.isAnyLocalAddress(), r.isDefaultRoute()));
                }
            }
            
            for (InetAddress address : addresses) {
                if (address == null || address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isMulticastAddress()) continue;
                byte[] addr = address.getAddress();
                // Rejects IPv4 addresses whose first octet is 0 or at least 224, the all-ones
                // broadcast, and any address whose byte length is neither 4 nor 16.
                if (addr.length == 4 && ((addr[0] & 0xff) == 0 || (addr[0] & 0xff) >= 224 || addr[0] == -1 && addr[1] == -1 && addr[2] == -1 && addr[3] == -1) || addr.length != 16 && addr.length != 4) continue;
                
                boolean local = false;
                for (RoutePrefix r : prefixes) {
                    // Only on-link routes count: no gateway, not the default route and a prefix
                    // longer than zero, so a /0 route never makes an address local.
                    if (r == null || r.hasGateway || r.isDefault || r.prefixLength <= 0) continue;
                    InetAddress prefixAddr = r.prefixAddress;
                    if (prefixAddr == null || address.getAddress().length != prefixAddr.getAddress().length) continue;
                    
                    byte[] x = address.getAddress();
                    byte[] y = prefixAddr.getAddress();
                    if (x.length != y.length || r.prefixLength < 0 || r.prefixLength > x.length * 8) continue;
                    
                    boolean same = true;
                    // For a /20 prefix, full = 2 whole bytes are compared, then the third byte
                    // under mask 255 << 4 = 0xF0, so only its top four bits.
                    int full = r.prefixLength / 8;
                    for (int i = 0; i < full; i++) {
                        if (x[i] != y[i]) {
                            same = false;
                            break;
                        }
                    }
                    
                    if (!same) continue;
                    int bits = r.prefixLength % 8;
                    if (bits != 0) {
                        int mask = 255 << 8 - bits;
                        if ((x[full] & mask & 255) != (y[full] & mask & 255)) continue;
                    }
                    // адрес сети и широковещательный адрес IPv4 не подходят
                    byte[] raw = address.getAddress();
                    // For a /24, span is 256 and mask is 255, so host parts 0 and 255 (x.x.x.0 and
                    // x.x.x.255) are rejected; /31 and /32 skip this check.
                    if (raw.length == 4 && r.prefixLength < 31) {
                        long value = ((long) (raw[0] & 255) << 24) | (long) (raw[1] & 255) << 16 | (long) (raw[2] & 255) << 8 | raw[3] & 255;
                        long span = 1L << 32 - r.prefixLength;
                        long mask = span - 1L;
                        long hostPart = value & mask;
                        if (hostPart == 0L || hostPart == mask) continue;
                    }
                    local = true;
                    break;
                }

                if (!local) continue;
                Socket socket = null;
                try {
                    // The socket comes from the network's own factory, which binds it to that
                    // Wi-Fi network; connect waits up to 6000 ms.
                    socket = n.getSocketFactory().createSocket();
                    socket.setKeepAlive(true);
                    socket.setTcpNoDelay(true);
                    socket.setSoTimeout(resolveWait);
                    socket.connect(new InetSocketAddress(address, port), 6000);
                    return socket;
                } catch (IOException e) {
                    closeQuietly(socket);
                    // A failed attempt closes its socket and moves on to the next address, then to
                    // the next network.
                    connected = true;
                }
            }
        }

        if (!wifi) throw new DecodeException("NMEA_WIFI_UNAVAILABLE", "Подключите телефон к Wi-Fi прибора");
        if (!resolved) throw new DecodeException("NMEA_WIFI_NAME_NOT_FOUND", "Адрес прибора не найден в его Wi-Fi сети");
        if (!connected) throw new DecodeException("NMEA_WIFI_ENDPOINT_NOT_ON_LINK", "Адрес не принадлежит локальной Wi-Fi сети прибора");
        throw new DecodeException("NMEA_WIFI_CONNECT_FAILED", "Не удалось подключиться к прибору по Wi-Fi");
    }

    public final synchronized void updateStatus(int state, int generation, String detail) {
        // Drops updates whose generation index does not match, so a late status from an old
        // session cannot overwrite the current one; a null detail becomes an empty string.
        if (!this.generation.hasIndex(generation)) return;
        status = detail == null ? "" : detail;
        notifyStatus(state, generation, status);
    }

    /** Читает строки NMEA (не длиннее 512 байт) и передаёт их, пока поколение сессии актуально. */
    public final void readNmeaLines(SourceState session, Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        if (in == null) throw new IllegalArgumentException("input");
        InputStream reader = in instanceof BufferedInputStream ? in : new BufferedInputStream(in, 1024);
        // A line holds at most 512 bytes, counting a trailing CR, so a 512-byte sentence ending in
        // CRLF overflows.
        byte[] buffer = new byte[512];

        while (isCurrentGeneration(session.sourceId)) {
            int size = 0;
            boolean overflow = false;
            ReadResult result;
            while (true) {
                int current = reader.read();
                if (current < 0) {
                    // At end of stream an empty buffer ends reading. A partial line is still
                    // delivered, and the next read then hits end of stream again and yields
                    // END_OF_STREAM.
                    result = size == 0 && !overflow ? ReadResult.END_OF_STREAM : overflow ? ReadResult.OVERFLOWED : new ReadResult(new String(buffer, 0, size > 0 && buffer[size - 1] == 13 ? size - 1 : size, StandardCharsets.US_ASCII), false, false);
                    break;
                }

                if (current == 10) {
                    // LF ends a line and one trailing CR is stripped, so "$GPRMC,...\r\n" yields
                    // "$GPRMC,...". After an overflow, bytes up to the LF are discarded and
                    // OVERFLOWED is returned.
                    result = overflow ? ReadResult.OVERFLOWED : new ReadResult(new String(buffer, 0, size > 0 && buffer[size - 1] == 13 ? size - 1 : size, StandardCharsets.US_ASCII), false, false);
                    break;
                }
                
                if (!overflow) {
                    if (size == buffer.length) {
                        overflow = true;
                    } else {
                        buffer[size++] = (byte) current;
                    }
                }
            }

            // Only END_OF_STREAM stops the loop; overflowed results are still passed to
            // SentenceTask.
            if (result.terminal) break;
            // Both clocks are read before waiting for the monitor, so time spent waiting for the
            // lock does not shift the arrival time.
            long arrivalLocalMillis = System.currentTimeMillis();
            long arrivalRealtimeMillis = SystemClock.elapsedRealtime();
            // The generation is checked again under the monitor, and the task runs inline while
            // the monitor is held, so a reset cannot interleave with handling a line. A stale
            // generation ends the method without delivering the line.
            synchronized (NmeaTcpConnection.this) {
                ToggleState currentGeneration = generation;
                int owner = session.sourceId;
                SentenceTask callback = new SentenceTask(NmeaTcpConnection.this, result, arrivalLocalMillis, arrivalRealtimeMillis, session);
                if (!currentGeneration.isEnabledFor(owner)) return;
                callback.run();
            }
        }
    }
}
