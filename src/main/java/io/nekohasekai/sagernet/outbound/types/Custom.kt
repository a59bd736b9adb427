/*
 * Removes from a custom profile's raw config the settings that would open ports, write files,
 * start programs or run reverse tunnels on this device, adding a Warning issue for each removal.
 * Custom keeps the profile kind and config text; its stripForeignState parses the text, sends it
 * to the sing-box or Xray helpers by kind, and writes the text back only when a helper reports a
 * change. The helpers edit the parsed JsonObject in place, return whether they changed anything,
 * and pass dotted path prefixes down so each issue names where the value was, such as
 * "outbounds[1].settings.reverse".
 */
package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.common.stripXrayFinalmaskKeyLog
import io.nekohasekai.sagernet.outbound.config.bridgeTagFor
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonNull
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.link.Hosts
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.vtr

/**
 * Inbound types that a full sing-box config may keep, and only when they listen on loopback or
 * leave listen blank.
 */
private val LOCAL_INBOUND_TYPES = listOf("mixed", "socks", "http", "direct", "redirect", "tproxy")

/**
 * Matches the key ignoring case and takes the first match in sorted key order; returns null when
 * no key matches.
 */
internal fun JsonObject.customValueNamed(name: String) =
    sortedKeys().firstOrNull { it.equals(name, true) }?.let { get(it) }

// Detects "//" or "/*" outside of string literals.
internal fun hasJsonComment(text: String): Boolean {
    var index = 0
    var inString = false
    while (index < text.length) {
        val character = text[index]
        if (inString) {
            if (character == '"') inString = false else if (character == '\\') index++
        } else if (character == '"') {
            inString = true
        } else if (character == '/' && index + 1 < text.length && (text[index + 1] == '/' || text[index + 1] == '*')) {
            return true
        }
        index++
    }
    return false
}

/**
 * Blank means null, JsonNull, an empty array or object, or an empty string; a string of spaces, a
 * number or false counts as set.
 */
private fun Any?.isBlank(): Boolean = this == null || this == JsonNull ||
        this is JsonArray && isEmpty() || this is JsonObject && isEmpty() ||
        (this as? String)?.isEmpty() == true

private fun JsonObject.isLocalSingBoxInbound(): Boolean {
    val keys = keysNamed("type")
    if (keys.isEmpty()) return false
    var allTun = true
    var allLocal = true
    for (key in keys) {
        val type = string(key)
        allTun = allTun && type == "tun"
        allLocal = allLocal && type in LOCAL_INBOUND_TYPES
    }
    if (allTun) return true
    if (!allLocal || keysNamed("tls").any { !get(it).isBlank() }) return false
    return keysNamed("listen").all { key ->
        get(key).isBlank() || JsonValues.toStringValue(get(key)).isLoopbackLiteral()
    }
}

// Accepts ::1, IPv4-mapped 127.x.x.x and IPv4 127.x.x.x.
private fun String.isLoopbackLiteral(): Boolean {
    val value = trim()
    if (value.contains(':')) {
        val address = Hosts.parseIpv6(value.substringBeforeLast('%'))
        if (address != null) {
            val loopback = address.take(15).all { it == 0.toByte() } && address[15] == 1.toByte()
            val mapped = address.take(10).all { it == 0.toByte() } &&
                    address[10] == 0xff.toByte() && address[11] == 0xff.toByte() &&
                    address[12] == 127.toByte()
            return loopback || mapped
        }
    }
    return Hosts.parseIpv4(value)?.let { it shr 24 == 127L } == true
}

/**
 * Only letters, digits and underscore count as a valid torrc option name; any other name is
 * reported and removed by stripLaunchers.
 */
private fun isTorOptionName(name: String) = name.isNotEmpty() && name.all {
    it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_'
}

// Matches option names that abbreviate a transport plugin option.
private fun isTorPluginOption(name: String) = name.length >= 4 &&
        ("ClientTransportPlugin".startsWith(name, true) ||
                "ServerTransportPlugin".startsWith(name, true))

/**
 * Returns every case variant of the key, such as "Inbounds" and "inbounds", in sorted order.
 */
internal fun JsonObject.keysNamed(name: String) =
    sortedKeys().filter { it.equals(name, true) }

/**
 * Values that are not arrays, and array elements that are not objects, are skipped. The
 * non-short-circuit or calls edit on every element even after an earlier element changed, and each
 * call gets a prefix like "outbounds[2].".
 */
internal fun JsonObject.editListNamed(name: String, pathPrefix: String, edit: (JsonObject, String) -> Boolean) =
    keysNamed(name).fold(false) { changed, key ->
        val values = get(key) as? JsonArray ?: return@fold changed
        values.withIndex().fold(changed) { valuesChanged, (index, value) ->
            valuesChanged or (value is JsonObject && edit(value, "$pathPrefix$key[$index]."))
        }
    }

/**
 * Calling edit before testing changed means every matching object is edited, not only the first.
 */
private fun JsonObject.editObjectNamed(name: String, pathPrefix: String, edit: (JsonObject, String) -> Boolean) =
    keysNamed(name).fold(false) { changed, key ->
        val value = get(key) as? JsonObject ?: return@fold changed
        edit(value, "$pathPrefix$key.") || changed
    }

private fun opensPortMessage() = vtr(R.string.validation_custom_opens_port)

private fun writesFileMessage() = vtr(R.string.validation_custom_writes_file)

private fun xrayReverseMessage() = vtr(R.string.validation_custom_xray_reverse)

/**
 * Each matching key with a non-blank value is removed and reported. includeValue decides whether
 * the removed value goes into the issue detail or the detail is left empty.
 */
private fun JsonObject.stripNamed(
    name: String,
    pathPrefix: String,
    issue: String,
    includeValue: Boolean,
    issues: MutableList<Issue>,
): Boolean {
    var changed = false
    // keysNamed builds a new filtered list, so removing keys from this object does not change the
    // list being iterated.
    keysNamed(name).forEach { key ->
        val value = get(key)
        if (!value.isBlank()) {
            issues += Issue(
                Severity.Warning,
                pathPrefix + key,
                issue,
                if (includeValue) JsonValues.toStringValue(value) else "",
            )
            remove(key)
            changed = true
        }
    }
    return changed
}

/**
 * Clears launcher settings from tor and openconnect outbounds; here the type is read from the
 * exact key "type", not matched ignoring case.
 */
internal fun JsonObject.stripLaunchers(path: String, issues: MutableList<Issue>): Boolean {
    var changed = false
    fun report(location: String, issue: String, executable: String = "") {
        issues += Issue(Severity.Warning, path + location, issue, executable); changed = true
    }
    fun strip(key: String, issue: String, includeExecutable: Boolean) {
        keysNamed(key).forEach { name ->
            if (!get(name).isBlank()) {
                report(name, issue, if (includeExecutable) JsonValues.toStringValue(get(name)) else "")
                remove(name)
            }
        }
    }
    when (string("type")) {
        "tor" -> {
            strip("executable_path", vtr(R.string.validation_custom_tor_executable), true)
            // The extra_args value is left out of the issue detail; the executable and data
            // directory values are shown.
            strip("extra_args", vtr(R.string.validation_custom_tor_args), false)
            strip("data_directory", vtr(R.string.validation_custom_tor_data_directory), true)
            // In torrc, an option with an invalid name is reported under the torrc key with the
            // option name as detail, and a transport plugin option is reported with its value.
            // Both are removed, and all other options stay.
            keysNamed("torrc").forEach { name ->
                val torrc = get(name) as? JsonObject ?: return@forEach
                torrc.sortedKeys().forEach { option ->
                    if (!isTorOptionName(option)) {
                        report(name, vtr(R.string.validation_custom_tor_option_name), option)
                    } else if (!isTorPluginOption(option)) {
                        // Returning here skips the remove below, so ordinary tor options are kept.
                        return@forEach
                    } else {
                        report("$name.$option", vtr(R.string.validation_custom_tor_plugin, option),
                            JsonValues.toStringValue(torrc.get(option)))
                    }
                    torrc.remove(option)
                }
            }
        }
        "openconnect" -> listOf("csd", "hip", "tncc").forEach { section ->
            keysNamed(section).forEach { sectionName ->
                val value = get(sectionName) as? JsonObject ?: return@forEach
                value.keysNamed("wrapper_path").forEach { name ->
                    if (!value.get(name).isBlank()) {
                        report("$sectionName.$name",
                            vtr(R.string.validation_custom_wrapper_path, section.uppercase()),
                            JsonValues.toStringValue(value.get(name)))
                        value.remove(name)
                    }
                }
            }
        }
    }
    return changed
}

/**
 * Applies to a whole sing-box config: filters inbounds, and removes services, certificate
 * providers, the log output file, Clash and V2Ray APIs, the debug listener, the cache file path
 * and namespace pid files.
 */
internal fun JsonObject.stripSingBoxExposure(issues: MutableList<Issue>): Boolean {
    var changed = false
    fun JsonObject.stripOutput(path: String) =
        stripNamed("output", path, writesFileMessage(), true, issues)
    fun JsonObject.stripListen(path: String) =
        stripNamed("listen", path, opensPortMessage(), true, issues)
    fun JsonObject.stripPath(path: String) =
        stripNamed("path", path, writesFileMessage(), true, issues)
    fun JsonObject.stripPidFile(path: String) =
        stripNamed("pid_file", path, writesFileMessage(), true, issues)
    fun JsonObject.stripApis(path: String): Boolean {
        var apisChanged = stripNamed("clash_api", path, vtr(R.string.validation_custom_clash_api), false, issues)
        keysNamed("v2ray_api").forEach { name ->
            val api = obj(name)
            // A v2ray_api section is removed as a whole, but only when it has a non-blank listen.
            if (api.keysNamed("listen").any { !api.get(it).isBlank() }) {
                issues += Issue(Severity.Warning, path + name, vtr(R.string.validation_custom_v2ray_api))
                remove(name)
                apisChanged = true
            }
        }
        val debugChanged = apisChanged or editObjectNamed("debug", path) { debug, debugPath ->
            debug.stripListen(debugPath)
        }
        return editObjectNamed("cache_file", path) { cache, cachePath ->
            cache.stripPath(cachePath)
        } or debugChanged
    }

    keysNamed("inbounds").forEach { name ->
        val values = get(name) as? JsonArray ?: return@forEach
        val kept = JsonArray()
        values.forEachIndexed { index, value ->
            val inbound = value as? JsonObject ?: JsonObject()
            if (inbound.isLocalSingBoxInbound()) {
                kept.add(value)
            } else {
                changed = true
                issues += Issue(
                    Severity.Warning,
                    "$name[$index]",
                    vtr(R.string.validation_custom_inbound_removed),
                    JsonValues.toStringValue(inbound.customValueNamed("type")),
                )
            }
        }
        // The array is replaced only when something was dropped, so an unchanged array stays as it
        // was.
        if (kept.size != values.size) set(name, kept)
    }
    // The non-short-circuit or makes every removal below run, whatever earlier steps returned.
    changed = changed or stripNamed("services", "", opensPortMessage(), false, issues)
    changed = stripNamed("certificate_providers", "", opensPortMessage(), false, issues) or changed or
            editObjectNamed("log", "") { log, path -> log.stripOutput(path) } or
            editObjectNamed("experimental", "") { experimental, path -> experimental.stripApis(path) }
    return editListNamed("network_namespaces", "") { namespace, path ->
        namespace.stripPidFile(path)
    } or changed
}

/**
 * Rewriting the rules must come first because it reads the inbound tags, and the inbounds key is
 * removed right after.
 */
internal fun JsonObject.stripXrayExposure(issues: MutableList<Issue>): Boolean {
    Custom.routeXrayListenerRulesViaBridge(this)
    return stripNamed("inbounds", "", vtr(R.string.validation_custom_xray_inbounds), false, issues) or
            stripNamed("api", "", opensPortMessage(), false, issues) or
            stripNamed("metrics", "", opensPortMessage(), false, issues) or
            stripNamed("reverse", "", xrayReverseMessage(), false, issues) or
            stripNamed("env", "", vtr(R.string.validation_custom_xray_env), false, issues) or
            stripNamed("geodata", "", vtr(R.string.validation_custom_xray_geodata), false, issues) or
            // Webhooks are removed from every routing rule, and then the access and error log file
            // paths are removed.
            editObjectNamed("routing", "") { routing, path ->
                routing.editListNamed("rules", path) { rule, rulePath ->
                    rule.stripNamed("webhook", rulePath, vtr(R.string.validation_custom_xray_webhook), false, issues)
                }
            } or
            editObjectNamed("log", "") { log, path ->
                val accessChanged = log.stripXrayFilePath("access", path, issues)
                // The error path is stripped before the access result is tested, so both log keys
                // are handled.
                log.stripXrayFilePath("error", path, issues) || accessChanged
            } or
            editListNamed("outbounds", "") { outbound, path -> outbound.stripXrayOutbound(path, issues) }
}

// "none" disables the log file and is kept.
private fun JsonObject.stripXrayFilePath(name: String, pathPrefix: String, issues: MutableList<Issue>): Boolean {
    var changed = false
    keysNamed(name).forEach { key ->
        val value = get(key)
        if (!value.isBlank() && JsonValues.toStringValue(value) != "none") {
            issues += Issue(
                Severity.Warning,
                pathPrefix + key,
                writesFileMessage(),
                JsonValues.toStringValue(value),
            )
            remove(key)
            changed = true
        }
    }
    return changed
}

/**
 * The two results are computed separately before being combined, so both settings and
 * streamSettings are always processed.
 */
internal fun JsonObject.stripXrayOutbound(path: String, issues: MutableList<Issue>): Boolean {
    val settingsChanged = editObjectNamed("settings", path) { settings, settingsPath ->
        settings.stripNamed("reverse", settingsPath, xrayReverseMessage(), false, issues)
    }
    val streamChanged = editObjectNamed("streamSettings", path) { stream, streamPath ->
        stream.stripKeyLog(streamPath, issues)
    }
    return settingsChanged || streamChanged
}

fun JsonObject.stripXrayStreamKeyLog(outboundPath: String, issues: MutableList<Issue>) =
    stripKeyLog(outboundPath, issues)

/**
 * Removes masterKeyLog from tlsSettings and realitySettings, then recurses through xhttp download
 * settings, which can hold their own TLS settings. A path can end as
 * "streamSettings.xhttpSettings.extra.downloadSettings.tlsSettings.masterKeyLog".
 */
private fun JsonObject.stripKeyLog(path: String, issues: MutableList<Issue>): Boolean {
    var changed = false
    listOf("tlsSettings", "realitySettings").forEach { key ->
        changed = changed or editObjectNamed(key, path) { settings, settingsPath ->
            settings.stripXrayFilePath("masterKeyLog", settingsPath, issues)
        }
    }
    // Applied to the xhttp settings themselves and to their "extra" object.
    val stripDownloadSettings: (JsonObject, String) -> Boolean = { settings, settingsPath ->
        settings.editObjectNamed("downloadSettings", settingsPath) { download, downloadPath ->
            download.stripKeyLog(downloadPath, issues)
        }
    }
    listOf("xhttpSettings", "splithttpSettings").forEach { key ->
        changed = changed or editObjectNamed(key, path) { settings, settingsPath ->
            val settingsChanged = stripDownloadSettings(settings, settingsPath)
            settings.editObjectNamed("extra", settingsPath, stripDownloadSettings) or settingsChanged
        }
    }
    return editObjectNamed("finalmask", path) { mask, maskPath ->
        stripXrayFinalmaskKeyLog(mask, maskPath, issues)
    } or changed
}

/**
 * A profile given as raw config text: one sing-box outbound ("outbound"), one Xray outbound
 * ("xrayoutbound"), or a whole sing-box or Xray config ("fullconfig", "xrayfullconfig").
 */
class Custom : io.nekohasekai.sagernet.outbound.Outbound("custom") {
    /**
     * One of "outbound", "xrayoutbound", "fullconfig" or "xrayfullconfig"; stripForeignState
     * handles any other value like "outbound".
     */
    var kind = "outbound"
    var config = ""

    val isFullConfig: Boolean get() = kind == "fullconfig" || kind == "xrayfullconfig"

    companion object {
        /**
         * Points routing rules that match one of the config's own inbounds at the bridge inbound
         * that stands for it ([bridgeTagFor]), since the
         * config's inbounds are removed.
         */
        @JvmStatic
        fun routeXrayListenerRulesViaBridge(config: JsonObject) {
            // Tags are kept by inbound position, with "" for an inbound that is not an object or
            // has no tag, so each index matches the inbounds array.
            val tags = config.array("inbounds").map { (it as? JsonObject)?.string("tag").orEmpty() }
            if (tags.none { it.isNotEmpty() } || !config.isObject("routing")) return
            fun bridged(tag: Any?): Any? {
                // A tag that is not a string, is not one of the config's tags, or matches an empty
                // tag stays as it is; for a duplicated tag the first position is used.
                val index = tags.indexOf(tag as? String ?: return tag)
                return if (index < 0 || tags[index].isEmpty()) tag else bridgeTagFor(tags, index)
            }
            for (rule in config.obj("routing").array("rules")) {
                val r = rule as? JsonObject ?: continue
                // Only the exact key "inboundTag" is rewritten. Each array element is mapped to a
                // new array, a single string is mapped directly, and other value types are left
                // alone.
                when (val inbound = r["inboundTag"]) {
                    is JsonArray -> r["inboundTag"] = JsonArray().also { a -> inbound.forEach { a.add(bridged(it)) } }
                    is String -> r["inboundTag"] = bridged(inbound)
                }
            }
        }
    }

    override fun hasServerEndpoint(): Boolean = false

    override fun isXray(): Boolean = kind == "xrayoutbound" || kind == "xrayfullconfig"

    override fun isXrayFullConfig(): Boolean = kind == "xrayfullconfig"

    override fun displayType(): String = when (kind) {
        "xrayoutbound" -> "Custom (Xray)"
        "fullconfig" -> "Custom Config"
        "xrayfullconfig" -> "Custom Config (Xray)"
        else -> "Custom"
    }

    override fun displayAddress(): String {
        val json = io.nekohasekai.sagernet.outbound.json.JsonInput.parseObjectOrNull(config) ?: return ""
        val server = JsonValues.toStringValue(json.customValueNamed("server"))
        val port = JsonValues.toStringValue(json.customValueNamed("server_port"))
        return if (server.isEmpty()) "" else if (port.isEmpty()) server else Hosts.displayAddress(server, port.toIntOrNull() ?: 0)
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        // Returns false unless the type is "custom", before the base class reads any fields.
        if (json.string("type") != "custom") return false
        super.parseFromJson(json)
        kind = json.string("kind").ifEmpty { "outbound" }
        // A config stored as a JSON object is turned into indented text; otherwise the string
        // value is used.
        config = if (json.isObject("config")) io.nekohasekai.sagernet.outbound.json.JsonWriter.writeIndented(json.obj("config"))
        else json.string("config")
        return true
    }

    override fun exportToJson(): JsonObject = super.exportToJson().also {
        it["kind"] = kind
        it["config"] = config
    }

    /** The config text as JSON, with the profile name as the tag of a single outbound. */
    override fun build(context: io.nekohasekai.sagernet.outbound.BuildContext): io.nekohasekai.sagernet.outbound.BuildResult {
        // Text that does not parse as an object yields an empty object together with the
        // validation message.
        val json = io.nekohasekai.sagernet.outbound.json.JsonInput.parseObjectOrNull(config)
            ?: return io.nekohasekai.sagernet.outbound.BuildResult(JsonObject(), vtr(R.string.validation_custom_outbounds_list))
        // The tag is set only for single-outbound kinds and a non-empty name; full configs keep
        // their own tags.
        if (!isFullConfig && name.isNotEmpty()) json["tag"] = name
        return io.nekohasekai.sagernet.outbound.BuildResult(json)
    }

    override fun buildXray(context: io.nekohasekai.sagernet.outbound.BuildContext) = build(context)

    override fun validate(issues: MutableList<Issue>, context: io.nekohasekai.sagernet.outbound.BuildContext) {
        super.validate(issues, context)
        io.nekohasekai.sagernet.validation.addIssue(issues, Severity.Error, "config", CustomChecks.customConfig(kind, config))
    }

    /** Removes what would open ports, write files or start programs on this device. */
    override fun stripForeignState(report: MutableList<Issue>) {
        super.stripForeignState(report)
        val json = io.nekohasekai.sagernet.outbound.json.JsonInput.parseObjectOrNull(config) ?: return
        // For "fullconfig", the non-short-circuit or runs the exposure pass, the top-level
        // launcher pass and the per-outbound launcher pass even when an earlier one changed
        // something.
        val changed = when (kind) {
            "fullconfig" -> json.stripSingBoxExposure(report) or json.stripLaunchers("", report) or
                    json.editListNamed("outbounds", "") { outbound, path -> outbound.stripLaunchers(path, report) }
            "xrayfullconfig" -> json.stripXrayExposure(report)
            "xrayoutbound" -> json.stripXrayOutbound("", report)
            else -> json.stripLaunchers("", report)
        }
        // The config is written again only when something was removed; otherwise the stored text
        // is left exactly as it was.
        if (changed) config = io.nekohasekai.sagernet.outbound.json.JsonWriter.writeIndented(json)
    }
}
