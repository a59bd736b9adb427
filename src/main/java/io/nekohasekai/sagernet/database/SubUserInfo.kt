package io.nekohasekai.sagernet.database

import org.json.JSONObject

/**
 * What a subscription server reported with its last update, kept as JSON in `sub_metadata_json`.
 * [serverInterval] is the update interval it asked for, in hours (0: none).
 */
class SubUserInfo(var serverInterval: Int = 0) {

    class Converter {
        fun toColumn(info: SubUserInfo): String = JSONObject().apply {
            if (info.serverInterval != 0) put("serverInterval", info.serverInterval)
        }.toString()

        /** Unreadable text gives an empty report. */
        fun fromColumn(column: String?): SubUserInfo {
            val json = try {
                JSONObject(column ?: "")
            } catch (_: Exception) {
                return SubUserInfo()
            }
            return SubUserInfo(json.optInt("serverInterval", 0))
        }
    }
}
