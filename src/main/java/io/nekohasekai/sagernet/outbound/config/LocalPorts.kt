package io.nekohasekai.sagernet.outbound.config

import java.net.InetAddress
import java.net.ServerSocket

/** Free local ports handed out to [PortLease]s, so two builds never get the same port. */
internal object LocalPorts {

    private val owners = HashMap<Int, PortLease>()

    @Synchronized
    fun reserve(count: Int, host: String, owner: PortLease): List<Int> {
        val ports = ArrayList<Int>(count)
        while (ports.size < count) {
            // Port 0 lets the system pick a free port; it is free again once the socket closes.
            val port = ServerSocket(0, 1, InetAddress.getByName(host)).use { it.localPort }
            if (owners.containsKey(port)) continue
            owners[port] = owner
            ports.add(port)
        }
        owner.ports.addAll(ports)
        return ports
    }

    @Synchronized
    fun release(owner: PortLease) {
        owner.ports.forEach { owners.remove(it) }
        owner.ports.clear()
    }
}
