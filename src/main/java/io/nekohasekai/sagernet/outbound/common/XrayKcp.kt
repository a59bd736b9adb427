/*
 * Holds six KCP transport tuning values with preset defaults and moves them between JSON, where
 * all six are written and read, and share links, which carry two. The VALUES table of key names
 * and property references drives both JSON methods, so a setting added there is covered by export
 * and import together.
 */
package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.outbound.link.ParsedLink
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.acceptOptional
import kotlin.reflect.KMutableProperty1

class XrayKcp {
    var mtu: Long = DEFAULT_MTU
    var tti: Long = DEFAULT_TTI
    var uplinkCapacity: Long = DEFAULT_UPLINK_CAPACITY
    var downlinkCapacity: Long = DEFAULT_DOWNLINK_CAPACITY
    var cwndMultiplier: Long = DEFAULT_CWND_MULTIPLIER
    var maxSendingWindow: Long = DEFAULT_MAX_SENDING_WINDOW

    fun build(context: BuildContext): JsonObject = exportToJson()

    fun exportToJson(): JsonObject = JsonObject().apply {
        // Every value is written, defaults included, in the key order of VALUES.
        for ((name, property) in VALUES) set(name, property.get(this@XrayKcp))
    }

    // Share links carry only mtu and tti
    fun exportToLink(): List<Pair<String, String>> = listOf(
        "mtu" to mtu.toString(),
        "tti" to tti.toString(),
    )

    fun parseFromJson(obj: JsonObject): Boolean {
        // The JSON checks run only while ParseDiag reports active; otherwise each raw value goes
        // straight to Validation.toInt.
        val diag = ParseDiag.active()
        for ((key, property) in VALUES) {
            if (!obj.contains(key)) continue
            val raw = xrayKcpJsonText(obj.get(key))
            // xrayKcpCheck receives the current mtu, and because mtu is first in VALUES, an mtu in
            // the same object is already applied when later keys are checked.
            if (diag && !acceptOptional("kcpSettings.$key", xrayKcpCheck(key, raw, mtu), raw)) continue
            // Text that Validation.toInt turns into null leaves the field at its earlier value; an
            // accepted number is widened to Long.
            Validation.toInt(raw)?.let { property.set(this, it.toLong()) }
        }
        return true
    }

    fun parseFromLink(link: String): Boolean = parseFromLink(LinkParser.parse(link))

    /**
     * Unlike the HTTP-upgrade parser, this does not test link validity and always returns true;
     * unlike the JSON path, the checks here always run, with mtu handled before tti.
     */
    fun parseFromLink(link: ParsedLink): Boolean {
        val q = link.query
        for ((key, property) in listOf(
            "mtu" to XrayKcp::mtu,
            "tti" to XrayKcp::tti,
        )) {
            if (!q.has(key)) continue
            val raw = q.value(key)
            if (acceptOptional(key, xrayKcpCheck(key, raw, mtu), raw)) Validation.toInt(raw)?.let { property.set(this, it.toLong()) }
        }
        return true
    }

    companion object {
        const val DEFAULT_MTU: Long = 1350
        const val DEFAULT_TTI: Long = 50
        const val DEFAULT_UPLINK_CAPACITY: Long = 5
        const val DEFAULT_DOWNLINK_CAPACITY: Long = 20
        const val DEFAULT_CWND_MULTIPLIER: Long = 1
        /**
         * 2 * 1024 * 1024 = 2097152.
         */
        const val DEFAULT_MAX_SENDING_WINDOW: Long = 2 * 1024 * 1024

        @JvmField
        val VALUES: List<Pair<String, KMutableProperty1<XrayKcp, Long>>> = listOf(
            "mtu" to XrayKcp::mtu,
            "tti" to XrayKcp::tti,
            "uplinkCapacity" to XrayKcp::uplinkCapacity,
            "downlinkCapacity" to XrayKcp::downlinkCapacity,
            "cwndMultiplier" to XrayKcp::cwndMultiplier,
            "maxSendingWindow" to XrayKcp::maxSendingWindow,
        )

        /**
         * Same keys as VALUES, mapped to the default constants above.
         */
        @JvmField
        val DEFAULTS = mapOf(
            "mtu" to DEFAULT_MTU,
            "tti" to DEFAULT_TTI,
            "uplinkCapacity" to DEFAULT_UPLINK_CAPACITY,
            "downlinkCapacity" to DEFAULT_DOWNLINK_CAPACITY,
            "cwndMultiplier" to DEFAULT_CWND_MULTIPLIER,
            "maxSendingWindow" to DEFAULT_MAX_SENDING_WINDOW,
        )
    }
}
