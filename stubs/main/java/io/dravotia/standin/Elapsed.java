// Stand-in helper for the Go core's probes (outside code): the clock that measures real elapsed
// time. It lives outside io.dravotia.mobile, whose classes the app's host here instruments, so that
// a System.nanoTime() there follows the paused UI clock instead.
package io.dravotia.standin;

public final class Elapsed {
    private Elapsed() {
    }

    /** Nanoseconds of a monotonic clock; only differences between two readings count. */
    public static long now() {
        return System.nanoTime();
    }
}
