/*
 * Holds scan options, writes them to JSON and reads them back, and fingerprints the fields that
 * decide which targets a scan covers. fromJson changes a field only when its key holds the
 * expected JSON type. It clamps numbers into a fixed range and cleans ports, so a missing or
 * mistyped key keeps the current value. toJson nests the profile ids under warp and resolver
 * objects, and fromJson reads them from the same places.
 */
package io.nekohasekai.sagernet.scan

import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import java.security.MessageDigest

// settings of a scan: ports, port policy, shuffle, IPv6 and limits
class ScanConfig(
    // port list, cleaned by cleanPorts when read from JSON
    var ports: List<Int> = emptyList(),
    var portMode: PortMode = PortMode.Merge,
    var shuffle: Boolean = true,
    var scanIpv6: Boolean = false,
    var stopAfter: Int = 0,
    var concurrency: Int = 64,
    var spawnIntervalMs: Int = 2,
    // -1 = not set
    var warpProfileId: Long = -1,
    var resolverProfileId: Long = -1,
) {
    enum class PortMode(val key: String) {
        Ignore("ignore"),
        Merge("merge"),
        List("list"),
    }

    /**
     * Gives a new object with the same field values, but the ports list itself is shared rather
     * than copied.
     */
    fun copy() = ScanConfig(
        ports = ports,
        portMode = portMode,
        shuffle = shuffle,
        scanIpv6 = scanIpv6,
        stopAfter = stopAfter,
        concurrency = concurrency,
        spawnIntervalMs = spawnIntervalMs,
        warpProfileId = warpProfileId,
        resolverProfileId = resolverProfileId,
    )

    // sha1("{base_list_id}|{ports csv}|{portMode}|{shuffle 0/1}|{ipv6 0/1}") hex
    fun targetSpecHash(baseListId: Long): String {
        // Concurrency, stopAfter, spawn interval and profile ids are left out, so changing them
        // keeps the same hash. Ports are cleaned first, so [443, 443, 0] and [443] give the same
        // hash.
        val s = "$baseListId|${cleanPorts(ports).joinToString(",")}|${portMode.key}|${if (shuffle) 1 else 0}|${if (scanIpv6) 1 else 0}"
        val md = MessageDigest.getInstance("SHA-1")
        val d = md.digest(s.toByteArray(Charsets.UTF_8))
        // Masking with 0xff turns each signed byte into two lowercase hex digits, which gives 40
        // characters for a SHA-1 digest.
        return d.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun toJson(): JsonObject = jsonObjectOf(
        "ports" to JsonArray().apply { ports.forEach { add(it) } },
        "portMode" to portMode.key,
        "shuffle" to shuffle,
        "ipv6" to scanIpv6,
        "stopAfter" to stopAfter,
        "concurrency" to concurrency,
        "spawnIntervalMs" to spawnIntervalMs,
        "warp" to jsonObjectOf("profileId" to warpProfileId),
        "resolver" to jsonObjectOf("profileId" to resolverProfileId),
    )

    fun fromJson(json: JsonObject) {
        (json["ports"] as? JsonArray)?.let { arr ->
            ports = cleanPorts(arr.mapNotNull { if (it is Long || it is Double) JsonValues.toInt(it) else null })
        }
        readBool(json, "shuffle")?.let { shuffle = it }
        // An empty portMode string leaves the mode as it is, and any other unknown text selects
        // Merge.
        json.string("portMode").takeIf { it.isNotEmpty() }?.let { s ->
            portMode = when (s) {
                "ignore" -> PortMode.Ignore
                "list" -> PortMode.List
                else -> PortMode.Merge
            }
        }
        readBool(json, "ipv6")?.let { scanIpv6 = it }
        readInt(json, "stopAfter", 0, 1_000_000_000)?.let { stopAfter = it }
        readInt(json, "concurrency", 1, 1000)?.let { concurrency = it }
        readInt(json, "spawnIntervalMs", 0, 1000)?.let { spawnIntervalMs = it }
        // Profile ids are read as Int and clamped to -1..Int.MAX_VALUE, so a stored id above that
        // range comes back as Int.MAX_VALUE.
        readInt(json.obj("warp"), "profileId", -1, Int.MAX_VALUE)?.let { warpProfileId = it.toLong() }
        readInt(json.obj("resolver"), "profileId", -1, Int.MAX_VALUE)?.let { resolverProfileId = it.toLong() }
    }

    companion object {
        // strict field validation
        private fun readBool(json: JsonObject, key: String): Boolean? = when (val v = json[key]) {
            is Boolean -> v
            else -> null
        }

        /**
         * Accepts both Long and Double and clamps through Double before truncating, so 2.9 becomes
         * 2 and a concurrency of 5000 becomes 1000.
         */
        private fun readInt(json: JsonObject, key: String, min: Int, max: Int): Int? = when (val v = json[key]) {
            is Long, is Double -> JsonValues.toDouble(v).coerceIn(min.toDouble(), max.toDouble()).toInt()
            else -> null
        }

        // clean a port list: dedup, keep each in 1..65535, preserve order
        @JvmStatic
        fun cleanPorts(ports: List<Int>): List<Int> {
            val out = ArrayList<Int>()
            // Checking membership in out keeps the first occurrence and the input order, so [80,
            // 0, 443, 80] gives [80, 443]. The check scans out each time, so the cost grows with
            // the square of the list length.
            for (p in ports) if (p in 1..65535 && p !in out) {
                out.add(p)
            }
            return out
        }
    }
}
