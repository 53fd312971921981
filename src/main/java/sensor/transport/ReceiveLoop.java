/*
 * Runs one of two jobs, chosen by kind. Kind 0 drains the bounded queue into the controller. Any
 * other kind selects a network, opens the socket session and runs the socket receive loop. Both
 * jobs run only while transport.state.isAwaiting(deadline) holds, and on exit each clears its own
 * thread field in the transport under the transport's monitor, if the field still names it.
 * Receiver failures are turned into numeric codes for handleFailure.
 */
package sensor.transport;

import app.actions.LicenseRestoreRequest;

import java.io.IOException;

public final class ReceiveLoop implements Runnable {
    public final int kind;
    public final WifiMulticastListener transport;
    public final long deadline;
    public final BoundedDatagramQueue queue;

    public ReceiveLoop(final WifiMulticastListener owner, final long deadlineNanos, final BoundedDatagramQueue datagrams, final int kind) {
        this.kind = kind;
        transport = owner;
        deadline = deadlineNanos;
        queue = datagrams;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                final WifiMulticastListener transport = this.transport;
                final long deadline = this.deadline;
                final var queue = this.queue;
                try {
            // poll returns within about 500 ms, so a change in state or a closed queue is seen
            // within roughly half a second.
            while (transport.state.isAwaiting(deadline)) {
                final boolean queueClosed;
                synchronized (queue) {
                    queueClosed = queue.closed;
                }
                // closed is read under the queue's monitor, the same one close writes it under.
                if (queueClosed) {
                    return;
                }
                final Datagram datagram = queue.poll();
                // The deadline is checked again after the wait, so a datagram taken after the
                // transport stopped awaiting is dropped.
                if (datagram == null || !transport.state.isAwaiting(deadline)) {
                    continue;
                }
                try {
                    transport.controller.onData(datagram);
                } catch (RuntimeException ignored) {
                    // A throwing handler does not stop the loop; it increments rejectedCount, and
                    // the new count is passed with code 24 to reportIfPowerOfTwo.
                    transport.reportIfPowerOfTwo(
                        24,
                        transport.rejectedCount.incrementAndGet()
                    );
                }
            }
            
                }catch(InterruptedException ignored){
                    // Restores the interrupt flag that wait cleared.
                    Thread.currentThread().interrupt();
                }finally{synchronized (transport) { if (transport.watchdogThread == Thread.currentThread()) { transport.watchdogThread = null; } }}
            }default -> {final WifiMulticastListener transport = this.transport;
                final long deadline = this.deadline;
                final var queue = this.queue;
                MulticastChannel session = null;
                try {
                    int failureCode;
                    try {
                        // Checked before and after network selection, so a transport that stopped
                        // meanwhile never opens a socket.
                        if (!transport.state.isAwaiting(deadline)) {
                            return;
                        }
                        final LicenseRestoreRequest selectedNetwork = transport.selectNetwork();
                        if (!transport.state.isAwaiting(deadline)) {
                            return;
                        }
                        session = transport.openSocket(selectedNetwork);
                        // The last state check and the publication of the session happen together
                        // under the transport monitor; if the state changed, this thread closes
                        // the session itself.
                        synchronized (transport) {
                            if (!transport.state.isAwaiting(deadline)) {
                                session.close();
                                return;
                            }
                            transport.session = session;
                        }
                        // Status 1 and the receive loop follow only if markDelivered succeeds;
                        // either way, the session is closed on return.
                        if (transport.state.markDelivered(deadline)) {
                            transport.notifyStatus(1);
                            transport.receiveLoop(deadline, session, queue);
                        }
                        session.close();
                        return;
                    } catch (final SensorTransportException failure) {
                        failureCode = failure.errorCode;
                    } catch (final SecurityException ignored) {
                        failureCode = 9;
                    } catch (final IOException ignored) {
                        failureCode = session == null ? 14 : 15;
                    } catch (final RuntimeException ignored) {
                        failureCode = 16;
                    } catch (final Throwable failure) {
                        WifiMulticastListener.closeSession(session);
                        throw failure;
                    }
                    try {
                        // handleFailure runs while the session is still open; the finally block
                        // closes it even if handleFailure throws.
                        transport.handleFailure(deadline, queue, failureCode);
                    } finally {
                        WifiMulticastListener.closeSession(session);
                    }
                } finally {
                    // Fields are cleared only if they still refer to this run, so a newer session
                    // or thread set meanwhile is kept.
                    synchronized (transport) {
                        if (transport.session == session) {
                            transport.session = null;
                        }
                        if (transport.receiveThread == Thread.currentThread()) {
                            transport.receiveThread = null;
                        }
                    }
                }
            }}
    }
}
