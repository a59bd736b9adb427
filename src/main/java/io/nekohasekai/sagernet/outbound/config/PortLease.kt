package io.nekohasekai.sagernet.outbound.config

import java.io.Closeable

/**
 * Owns the local ports reserved through it; closing the lease hands them back
 * to [LocalPorts].
 */
class PortLease : Closeable {

    /** The ports reserved under this lease. */
    internal val ports = ArrayList<Int>()

    override fun close() {
        LocalPorts.release(this)
    }

    /**
     * Passes this lease as owner, so the ports are handed back when it is closed.
     */
    internal fun reserve(count: Int, host: String = "127.0.0.1"): List<Int> = LocalPorts.reserve(count, host, this)
}
