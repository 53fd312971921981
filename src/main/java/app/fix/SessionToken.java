/*
 * Binds a transport listener's callbacks to the UdpReceiver session that created it and handles
 * each incoming datagram under the receiver's lock. onData drops datagrams from sessions that are
 * no longer current and shifts the receive moment into wall-clock time. It then parses the payload
 * through NmeaParser.parseBuffer with this token as context and updates the receiver's counters.
 * Finally it applies the shared 500 ms throttle, which either posts a PendingCheck to the UI
 * thread, schedules a delayed retry or does nothing.
 */
package app.fix;

import android.os.SystemClock;

import app.actions.NewsFeed;
import app.actions.PendingCheck;
import app.ais.Ticket;
import app.commerce.fetch.IntRange;
import app.route.NmeaParser;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

import ru.lordevio.navigation.MainActivity;

import sensor.transport.Datagram;
import sensor.transport.WifiMulticastListener;

/** Привязка транспортной сессии к приёмнику, создавшему её. */
public final class SessionToken {
    /**
     * UdpReceiver.start sets this once, after the listener is built. isCurrent requires it to be
     * the receiver's live session.
     */
    public WifiMulticastListener connection;
    /**
     * Reset to 0 before each parseBuffer call, which receives this token, and read right after the
     * call as the packet's accepted count.
     */
    public int acceptedSentences;
    public boolean budgetEnabled;
    public final UdpReceiver owner;
    /**
     * Equals the receiver's sessionCounter when created. Any later reset or start bumps the
     * counter, so this token stops being current.
     */
    public final long sessionId;

    public SessionToken(UdpReceiver owner, long sessionId) {
        this.owner = owner;
        this.sessionId = sessionId;
    }

    public void onData(Datagram datagram) {
        UdpReceiver owner = this.owner;
        synchronized (owner) {
            // Callbacks from a replaced or closed session fall out here before any counter or
            // throttle state changes.
            if (!owner.isCurrent(this)) {
                return;
            }

            owner.packetCount += 1L;
            long now = SystemClock.elapsedRealtime();
            long receivedAt = datagram.receivedAtMillis;
            long time = System.currentTimeMillis();
            // Keeps the wall-clock time positive even if the clock reports 0 or less.
            if (time <= 0L) {
                time = 1L;
            }
            // Переводим момент приёма в настенное время с учётом возраста пакета.
            if (receivedAt >= 0L && now >= 0L && receivedAt <= now) {
                // Applied only when both clocks are non-negative and the packet is not stamped in
                // the future. For example, now=10000 and receivedAt=9700 give age 300, so time
                // moves back 300 ms; an age not below time clamps time to 1.
                long age = now - receivedAt;
                if (age >= time) {
                    time = 1L;
                } else {
                    time -= age;
                }
            }
            acceptedSentences = 0;
            budgetEnabled = owner.packetBudgetEnabled;
            byte[] payload = datagram.payload;
            IntRange result = NmeaParser.parseBuffer(payload, payload.length, time, this);
            int accepted = acceptedSentences;
            owner.acceptedPackets += (long) accepted;
            // Adds result.maxValue plus any shortfall of accepted below minValue. For example,
            // maxValue 1, minValue 4 and accepted 3 add 2.
            owner.rejectedPackets += (long) (result.maxValue + Math.max(0, result.minValue - accepted));
            if (accepted > 0) {
                owner.lastPacketTime = time;
                RetryState throttle = owner.throttle;
                long clamped = Math.max(0L, SystemClock.elapsedRealtime());
                Ticket ticket;
                // Не чаще одного уведомления за 500 мс; остальные откладываются.
                decide: {
                    // The result is 1 to notify now and restart the window, 2 to retry after the
                    // rest of the window, or 0 to do nothing. For example, with the last notice at
                    // 1000 and now 1300, the first call gets 2 with a wait of 200, and later calls
                    // in that window get 0. A clock behind lastMillis falls through to notify.
                    if (throttle.armed) {
                        long last = throttle.lastMillis;
                        if (clamped >= last) {
                            long elapsed = clamped - last;
                            if (elapsed < 500L) {
                                if (throttle.throttled) {
                                    ticket = new Ticket(0, 0L);
                                    break decide;
                                }
                                throttle.throttled = true;
                                long wait = Math.max(1L, 500L - elapsed);
                                ticket = new Ticket(2, wait);
                                break decide;
                            }
                        }
                    }
                    throttle.armed = true;
                    throttle.throttled = false;
                    throttle.lastMillis = clamped;
                    ticket = new Ticket(1, 0L);
                }
                int state = ticket.state;
                if (state == 1) {
                    // An immediate notify cancels any pending retry, whose ScheduledFuture sits in
                    // list, so that retry cannot deliver a second notice.
                    Task pending = owner.pendingTask;
                    owner.pendingTask = null;
                    if (pending != null) {
                        Future stale = (ScheduledFuture) pending.list;
                        if (stale != null) {
                            stale.cancel(false);
                        }
                    }
                    NewsFeed manager = owner.manager;
                    long sessionId = this.sessionId;
                    MainActivity activity = (MainActivity) manager.items;
                    long requestId = manager.retrievedAtMs;
                    activity.runOnUiThread(new PendingCheck(activity, requestId, sessionId));
                } else if (state == 2) {
                    owner.scheduleRetry(this, ticket.stamp);
                }
            }
        }
    }
}
