package io.nekohasekai.sagernet.database

import org.json.JSONArray
import org.json.JSONObject

/**
 * A subscription's own settings, kept as JSON in `sub_options_json`.
 *
 * - [respectServerInterval]: follow the server's update interval; null follows the global switch.
 * - [updateInterval]: minutes between updates; 0 uses the global interval.
 * - [nameFilter], [nameExclude]: patterns a profile name must match / must not match.
 * - [typeExclude]: protocol ids to leave out; [countryFilter]: country rules.
 * - [userAgent], [device], [sendHwid], [tlsVersion], [httpVersion]: the group's request identity;
 *   empty (null) uses the global default.
 */
class SubscriptionOptions(
    var respectServerInterval: Boolean? = null,
    var updateInterval: Int = 0,
    var nameFilter: String = "",
    var nameExclude: String = "",
    var typeExclude: Collection<String> = emptyList(),
    var countryFilter: String = "",
    var userAgent: String = "",
    var device: String = "",
    var sendHwid: Boolean? = null,
    var tlsVersion: String = "",
    var httpVersion: String = "",
) {

    class Converter {
        fun toColumn(options: SubscriptionOptions): String = JSONObject().apply {
            options.respectServerInterval?.let { put("respectServerInterval", it) }
            if (options.updateInterval != 0) put("updateInterval", options.updateInterval)
            if (options.nameFilter.isNotEmpty()) put("nameFilter", options.nameFilter)
            if (options.nameExclude.isNotEmpty()) put("nameExclude", options.nameExclude)
            if (options.typeExclude.isNotEmpty()) put("typeExclude", JSONArray(options.typeExclude))
            if (options.countryFilter.isNotEmpty()) put("countryFilter", options.countryFilter)
            if (options.userAgent.isNotEmpty()) put("userAgent", options.userAgent)
            if (options.device.isNotEmpty()) put("device", options.device)
            options.sendHwid?.let { put("sendHwid", it) }
            if (options.tlsVersion.isNotEmpty()) put("tlsVersion", options.tlsVersion)
            if (options.httpVersion.isNotEmpty()) put("httpVersion", options.httpVersion)
        }.toString()

        /** Unreadable text gives the defaults. */
        fun fromColumn(column: String?): SubscriptionOptions {
            val json = try {
                JSONObject(column ?: "")
            } catch (_: Exception) {
                return SubscriptionOptions()
            }
            val types = json.optJSONArray("typeExclude")
            return SubscriptionOptions(
                respectServerInterval = if (json.has("respectServerInterval")) json.optBoolean("respectServerInterval") else null,
                updateInterval = json.optInt("updateInterval", 0),
                nameFilter = json.optString("nameFilter", ""),
                nameExclude = json.optString("nameExclude", ""),
                typeExclude = if (types == null) emptyList() else List(types.length()) { types.optString(it) },
                countryFilter = json.optString("countryFilter", ""),
                userAgent = json.optString("userAgent", ""),
                device = json.optString("device", ""),
                sendHwid = if (json.has("sendHwid")) json.optBoolean("sendHwid") else null,
                tlsVersion = json.optString("tlsVersion", ""),
                httpVersion = json.optString("httpVersion", ""),
            )
        }
    }
}
