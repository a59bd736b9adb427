/*
 * Reads a Clash proxy's "ws-opts" object, and its "servername", into a path, an ed value, a header
 * list and a host, all set once in the constructor.
 */
package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.import_.ClashProxy

internal class ClashWsOptions(proxy: ClashProxy) {
    val headers = ArrayList<String>()
    var path: String? = null
    var ed: Int? = null
    var host: String? = null

    init {
        val ws = proxy.obj("ws-opts")

        val rawPath = ws.string("path")
        if (rawPath.isNotEmpty()) {
            // For example, "/ws?ed=2048" gives path "/ws" and ed 2048.
            if (rawPath.contains("?ed=")) {
                val sp = rawPath.split("?ed=")
                path = sp[0]
                ed = QtStrings.toInt(sp[1])
            } else {
                path = rawPath
            }
        }

        var headerHost = ""
        // The first Host header, matched in any case, becomes the host; other headers are stored
        // as alternating key, value entries.
        ws.stringMap("headers").forEach { (k, v) ->
            if (k.equals("host", ignoreCase = true)) {
                if (headerHost.isEmpty()) headerHost = v
            } else {
                headers.add(k)
                headers.add(v)
            }
        }
        val servername = proxy.string("servername")
        // Stays null when both sources are empty.
        host = if (headerHost.isNotEmpty()) headerHost else servername.takeIf { it.isNotEmpty() }
    }
}
