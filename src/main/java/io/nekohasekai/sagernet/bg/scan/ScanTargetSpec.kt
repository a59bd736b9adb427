package io.nekohasekai.sagernet.bg.scan

import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.scan.IpListEntry

/**
 * An IP target source: `entries[]` ranges and/or `default_ports[]` expand into
 * host:port targets; `seed` is sent with the shuffle flag.
 */
class ScanTargetSpec(
    val entries: List<IpListEntry>,
    val defaultPorts: List<Int> = emptyList(),
    /** Target port model, sent to the core as `port_mode`. */
    val portMode: String = "",
    val shuffle: Boolean = false,
    val seed: Long = 0
) {
    /**
     * max_hosts_per_entry is always sent as 0, since this class has no field for it. seed is sent
     * even when shuffle is false.
     */
    fun toJson(): JsonObject = jsonObjectOf(
        "entries" to JsonArray().also { arr ->
            entries.forEach { e -> arr.add(jsonObjectOf("cidr" to e.cidr, "port" to e.port)) }
        },
        "default_ports" to JsonArray().also { arr -> defaultPorts.forEach { arr.add(it) } },
        "max_hosts_per_entry" to 0,
        "shuffle" to shuffle,
        "seed" to seed,
        "port_mode" to portMode
    )
}
