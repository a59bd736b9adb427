package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.addIssue
import java.util.Locale

/**
 * These are the names sing-box accepts; "websocket" is mapped to "ws" in singBoxTransportType.
 */
val SING_BOX_TRANSPORTS = listOf("tcp", "ws", "httpupgrade", "http", "grpc", "quic")

/**
 * quic maps to an empty list, while tcp has no entry, so a tcp lookup returns null.
 */
internal val TRANSPORT_KEYS = mapOf(
    "http" to listOf("host", "path", "method", "headers", "idle_timeout", "ping_timeout"),
    "ws" to listOf("path", "headers", "max_early_data", "early_data_header_name"),
    "quic" to emptyList(),
    "grpc" to listOf("service_name", "idle_timeout", "ping_timeout", "permit_without_stream"),
    "httpupgrade" to listOf("host", "path", "headers"),
)

fun singBoxTransportType(type: String): String {
    // For example, " WebSocket " becomes "ws" and " GRPC" becomes "grpc"; other names pass
    // through lowercased.
    val item = type.trim().lowercase(Locale.ROOT)
    return if (item == "websocket") "ws" else item
}

/**
 * The type is compared exactly, so pass a normalized one; "QUIC" leaves tls unchanged.
 */
fun tlsForTransport(tls: JsonObject, transportType: String): JsonObject {
    // For QUIC, drop the uTLS settings unless REALITY is configured.
    if (transportType != "quic") return tls
    val reality = tls.contains("reality")
    val utls = tls.contains("utls")
    if (reality || !utls) return tls
    // The removal applies to the result of copy(), never to the argument itself.
    val gated = tls.copy()
    gated.remove("utls")
    return gated
}

/** The sing-box V2Ray transport block; an empty or "tcp" type means none. */
class Transport {
    var type = ""
    var host = ""
    var path = ""
    var method = ""
    var headers = JsonObject()
    var idle_timeout = ""
    var ping_timeout = ""
    var service_name = ""
    var permit_without_stream = false
    var max_early_data = 0
    var early_data_header_name = ""

    fun parseFromJson(obj: JsonObject): Boolean {
        if (obj.isEmpty()) return false
        type = singBoxTransportType(obj.string("type"))
        host = tlsStrings(obj, "host").firstOrNull().orEmpty()
        path = obj.string("path")
        method = obj.string("method")
        headers = obj.obj("headers").copy()
        idle_timeout = obj.string("idle_timeout")
        ping_timeout = obj.string("ping_timeout")
        service_name = obj.string("service_name")
        permit_without_stream = obj.bool("permit_without_stream")
        max_early_data = obj.int("max_early_data")
        early_data_header_name = obj.string("early_data_header_name")
        return true
    }

    /** Only the keys of [type] (see [TRANSPORT_KEYS]) that are set; empty for plain TCP. */
    fun exportToJson(): JsonObject {
        val o = JsonObject()
        val keys = TRANSPORT_KEYS[type] ?: return o
        o["type"] = type
        for (k in keys) when (k) {
            "host" -> if (host.isNotEmpty()) o[k] = if (type == "http") io.nekohasekai.sagernet.outbound.json.JsonArray.of(host) else host
            "path" -> if (path.isNotEmpty()) o[k] = path
            "method" -> if (method.isNotEmpty()) o[k] = method
            "headers" -> if (headers.isNotEmpty()) o[k] = headers.copy()
            "idle_timeout" -> if (idle_timeout.isNotEmpty()) o[k] = idle_timeout
            "ping_timeout" -> if (ping_timeout.isNotEmpty()) o[k] = ping_timeout
            "service_name" -> if (service_name.isNotEmpty()) o[k] = service_name
            "permit_without_stream" -> if (permit_without_stream) o[k] = true
            "max_early_data" -> if (max_early_data > 0) o[k] = max_early_data
            "early_data_header_name" -> if (early_data_header_name.isNotEmpty()) o[k] = early_data_header_name
        }
        return o
    }

    fun validate(issues: MutableList<Issue>, tls: Tls?) {
        addIssue(issues, Severity.Error, "transport.type", TransportChecks.transportType(type), type)
        addIssue(issues, Severity.Error, "transport.host", TransportChecks.transportHost(host, type), host)
        if (type == "quic") {
            addIssue(issues, Severity.Error, "transport.type",
                TransportChecks.quicTransport(tls?.enabled == true, tls?.utls?.enabled == true, tls?.reality?.enabled == true), type)
        }
    }
}
