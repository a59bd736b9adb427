/*
 * Watches the service state, the running core instance and the VPN service so callers can wait for
 * a quiet period and later test for disruption. acquire starts a shared poller that samples every
 * POLL_MS, and release ends that use; in between, awaitSettled waits for SETTLE_MS without change,
 * mark takes the epoch and disturbed compares against it. One static lock guards all shared
 * fields, and every change sampled bumps epoch and stamps lastChangeAt.
 */
package io.nekohasekai.sagernet.bg.scan;

import android.os.SystemClock;

import io.nekohasekai.sagernet.bg.BaseService;
import io.nekohasekai.sagernet.bg.CoreRuntime;
import io.nekohasekai.sagernet.database.DataStore;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

public final class VpnWindow {

    public final static class State {

        private final BaseService.State service;
        private final Object instance;
        private final Object vpn;

        public State(BaseService.State service, Object instance, Object vpn) {
            this.service = service;
            this.instance = instance;
            this.vpn = vpn;
        }

        public final Object getInstance() {
            return instance;
        }

        public final BaseService.State getService() {
            return service;
        }

        public final Object getVpn() {
            return vpn;
        }

        /**
         * Compares by reference, so a new object with equal contents still counts as a change.
         */
        public final boolean same(State other) {
            return this.service == other.service
                    && this.instance == other.instance
                    && this.vpn == other.vpn;
        }
    }

    public static final VpnWindow INSTANCE = new VpnWindow();
    private static final long POLL_MS = 100L;
    private static final long SETTLE_MS = 1000L;

    private static final Object lock = new Object();

    private static Thread poller;
    private static State lastState;
    private static long epoch = 0L;
    /**
     * Starts far in the past, so before any change the elapsed time already exceeds SETTLE_MS;
     * halving MIN_VALUE keeps that subtraction from overflowing.
     */
    private static long lastChangeAt = Long.MIN_VALUE / 2L;
    private static int users = 0;

    private VpnWindow() {
    }

    private final State current() {
        CoreRuntime.RunningCore running = CoreRuntime.INSTANCE.getRunning();
        return new State(
                DataStore.INSTANCE.getServiceState(),
                running != null ? running.getInstance()
                        : null,
                DataStore.INSTANCE.getVpnService()
        );
    }

    /**
     * Caller must hold lock. Without a previous snapshot this only records a baseline; otherwise
     * any difference bumps epoch and stamps lastChangeAt.
     */
    private final void sampleLocked() {
        State now = this.current();
        State was = lastState;
        if (was != null && !was.same(now)) {
            ++epoch;
            lastChangeAt = SystemClock.elapsedRealtime();
        }
        lastState = now;
    }

    /**
     * Interruption is swallowed, so a sleep can end early and the loops simply sample again.
     */
    private final void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {

        }
    }

    private final boolean transitional() {
        BaseService.State s = DataStore.INSTANCE.getServiceState();
        return s == BaseService.State.Connecting || s == BaseService.State.Stopping;
    }

    public final void acquire() {
        synchronized (lock) {
            // The first user takes a fresh baseline, so a stale snapshot is not counted as a
            // change; later users sample, which can bump epoch.
            if (users++ == 0) {
                lastState = this.current();
            } else {
                this.sampleLocked();
            }
            // Only one poller runs at a time. It clears poller and exits once users reaches zero,
            // so a later acquire starts a new one.
            if (poller == null) {
                Thread thread = new Thread(() -> {
                    while (true) {
                        synchronized (lock) {
                            if (users == 0) {
                                poller = null;
                                return;
                            }
                            VpnWindow.INSTANCE.sampleLocked();
                        }
                        VpnWindow.INSTANCE.sleep(POLL_MS);
                    }
                }, "scan-vpn-window");
                // Daemon, so the poller never keeps the process alive.
                thread.setDaemon(true);
                poller = thread;
                thread.start();
            }
        }
    }

    /**
     * Returns elapsed milliseconds once aborted, or once the service is neither Connecting nor
     * Stopping and the last change is at least SETTLE_MS old. onWaiting runs once, on the first
     * failed check. For example, a change at 5000 ms settles at a check at 6000 ms or later.
     */
    public final long awaitSettled(AtomicBoolean aborted, Function0 onWaiting) {
        long t0 = SystemClock.elapsedRealtime();
        boolean announced = false;
        while (!aborted.get()) {
            boolean settled;
            synchronized (lock) {
                this.sampleLocked();
                settled = !this.transitional() &&
                        SystemClock.elapsedRealtime() - lastChangeAt >= SETTLE_MS;
            }
            if (settled) break;
            if (!announced) {
                announced = true;
                onWaiting.invoke();
            }
            this.sleep(POLL_MS);
        }
        return SystemClock.elapsedRealtime() - t0;
    }

    public final boolean disturbed(long mark) {
        synchronized (lock) {
            this.sampleLocked();
            // A negative mark is always disturbed; otherwise a current transition or any epoch
            // change since mark() returns true.
            return mark < 0L
                    || this.transitional()
                    || epoch != mark;
        }
    }

    public final long mark() {
        synchronized (lock) {
            this.sampleLocked();
            // Gives -1 during Connecting or Stopping, which disturbed always reports as disturbed.
            return !this.transitional() ? epoch : -1L;
        }
    }

    public final void release() {
        synchronized (lock) {
            // Kept from going below zero, so an extra release is ignored.
            if (users > 0) users--;
        }
    }
}
