package io.nekohasekai.sagernet.route

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.validation.vtr
import java.util.Base64

/**
 * Route profiles as share links: [PREFIX] and the profile's JSON (name, default outbound, the rules
 * as the core reads them) in URL-safe base64.
 */
object RouteShare {

    const val PREFIX = "throne://route/"

    /** What an import produced: the profile (null when [fatal] says why not), warnings, and whether the input was a bare rule array. */
    class Imported(
        val profile: RouteProfile?,
        val warnings: List<String> = emptyList(),
        val fatal: String = "",
        val legacyArray: Boolean = false,
    )

    /** The share link of [profile]; [ruleName] names the outbounds above 0. */
    @JvmStatic
    fun toShareLink(profile: RouteProfile, ruleName: (Long) -> String): String {
        val json = JsonObject()
        json["name"] = profile.name
        json["default_outbound"] = RouteRule.outboundTag(profile.default_outbound_id, ruleName)
        json["rules"] = JsonArray().also { list ->
            profile.rules.forEach { rule ->
                val r = rule.toRuleJson(true, null, ruleName)
                if (r.isNotEmpty()) {
                    if (rule.name.isNotEmpty()) r["name"] = rule.name
                    list.add(r)
                }
            }
        }
        val data = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toCompact().toByteArray())
        return PREFIX + data
    }

    /**
     * Reads a share link, a profile JSON object or a bare JSON array of rules. [resolve] turns an
     * outbound name back into its id.
     */
    @JvmStatic
    fun fromShareInput(input: String, resolve: (String) -> Long?): Imported {
        var text = input.trim()
        if (text.startsWith(PREFIX, ignoreCase = true)) {
            val data = text.substring(PREFIX.length).trim()
            text = try {
                String(Base64.getUrlDecoder().decode(data.trimEnd('=').replace('+', '-').replace('/', '_')))
            } catch (e: IllegalArgumentException) {
                return Imported(null, fatal = vtr(R.string.route_import_bad_link))
            }
        }
        val value = try {
            JsonInput.parseValue(text)
        } catch (e: Exception) {
            return Imported(null, fatal = e.message ?: e.toString())
        }
        val legacy = value is JsonArray
        val json = when (value) {
            is JsonObject -> value
            is JsonArray -> JsonObject().also { it["rules"] = value }
            else -> return Imported(null, fatal = vtr(R.string.route_import_not_json))
        }
        val warnings = ArrayList<String>()
        val profile = RouteProfile()
        profile.name = json.string("name")
        profile.default_outbound_id = when {
            "default_outbound_id" in json -> json.integer("default_outbound_id")
            "default_outbound" in json -> json.string("default_outbound").let { RouteRule.outboundId(it) ?: resolve(it) ?: -1L }
            else -> -1L
        }
        profile.remote_url = json.string("remote_url")
        profile.is_remote = profile.remote_url.isNotEmpty()
        if (json.isObject("dns")) {
            profile.dns = RouteDns.fromJson(json.obj("dns"))
            profile.custom_dns = true
        }
        for (item in json.array("rules")) {
            if (item !is JsonObject) continue
            val rule = RouteRule()
            warnings.addAll(rule.readJson(item, resolve))
            profile.rules.add(rule)
        }
        return Imported(profile, warnings, legacyArray = legacy)
    }
}
