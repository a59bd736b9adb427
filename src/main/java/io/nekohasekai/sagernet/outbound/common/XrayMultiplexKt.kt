/*
 * Shared pieces for mux parsing: the allowed UDP/443 modes, a range message for counts between -1
 * and XRAY_MUX_MAX_COUNT, and readers for link and JSON values that return current when the key is
 * absent or not accepted.
 */
@file:JvmName("XrayMultiplexKt")

package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.link.LinkQuery
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.acceptOptional

val xrayXudpProxyUDP443Modes = listOf("reject", "allow", "skip")

internal fun countMessage(raw: String): String = Validation.int(raw, -1, XRAY_MUX_MAX_COUNT.toLong())

internal fun LinkQuery.readQueryCount(key: String, current: Int?): Int? {
    if (!has(key)) return current
    val raw = value(key)
    if (!acceptOptional(key, countMessage(raw), raw)) return current
    // A value that Validation.toInt cannot turn into a number also keeps current.
    return Validation.toInt(raw)?.toInt() ?: current
}

internal fun JsonObject.readJsonCount(key: String, current: Int?): Int? {
    if (!contains(key)) return current
    val count = int(key)
    return if (!ParseDiag.active() || acceptOptional("mux.$key", countMessage(count.toString()), count.toString())) count else current
}

internal const val XRAY_MUX_MAX_COUNT = 32767
