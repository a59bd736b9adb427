/*
 * Holds one outbound's Xray mux choice as a useDefault flag, an enabled flag and four optional
 * overrides, and turns that choice into the mux JSON object at build time. Links, Clash entries
 * and JSON objects fill the fields. The link and JSON parsers end by dropping a lone
 * xudpConcurrency of 16, so an old saved default does not read as custom. buildMux uses either the
 * global preset or customSettings, which lays the overrides over that preset. getMuxState and
 * saveMuxState map the fields to four UI states, and the export methods write out only what the
 * outbound sets itself.
 */
package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.outbound.link.ParsedLink
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.acceptOptional
import io.nekohasekai.sagernet.validation.addIssue

/**
 * Xray 出站的 mux 设置; 未设置的字段沿用全局预设.
 */
class XrayMultiplex : MuxStateModel<XrayMuxSettings> {

    /** true: 沿用全局 mux 开关与参数 */
    var useDefault = true
    /**
     * Only read when useDefault is false, and the overrides below take effect only when this is
     * also true.
     */
    var enabled = false
    var concurrency: Int? = null          // null=预设
    var maxConnections: Int? = null       // null=预设
    var xudpConcurrency: Int? = null      // null=预设
    var xudpProxyUDP443: String = ""      // reject/allow/skip, 空=预设

    /** 只剩旧默认值 xudpConcurrency=16 时视为未设置 */
    private fun dropLegacyXudpDefault() {
        // Example: a link carrying only mux_xudp_concurrency=16 leaves xudpConcurrency null here,
        // so hasOwnSettings is false and getMuxState reports 1 instead of 3.
        if (concurrency == null && maxConnections == null && xudpProxyUDP443.isEmpty()
            && xudpConcurrency == 16
        ) xudpConcurrency = null
    }

    fun hasOwnSettings(): Boolean =
        concurrency != null || maxConnections != null || xudpConcurrency != null || xudpProxyUDP443.isNotEmpty()

    /**
     * If useDefault is set or no field is overridden, buildMux uses the plain preset.
     */
    val isCustom: Boolean get() = !useDefault && enabled && hasOwnSettings()

    fun build(context: BuildContext): JsonObject = buildMux(context, context.xrayMuxDefaultOn)

    /** useDefault 时由 defaultOn 决定是否启用, 否则看 enabled; 未启用时返回空对象 */
    fun buildMux(context: BuildContext, defaultOn: Boolean): JsonObject {
        // Example: useDefault=true with defaultOn=false returns the empty object, while
        // useDefault=false with enabled=true goes on to build whatever defaultOn is.
        if (if (useDefault) !defaultOn else !enabled) return JsonObject()
        val preset = if (isCustom) customSettings(context) else XrayMuxSettings.preset(context)
        return preset.build()
    }

    /** 0=默认, 1=开启, 2=关闭, 3=自定义 */
    override fun getMuxState(): Int =
        when {
            useDefault -> 0
            !enabled -> 2
            // useDefault is checked before enabled, and a disabled mux reads as 2 even if
            // overrides are still stored.
            hasOwnSettings() -> 3        // 自定义
            else -> 1
        }

    override fun saveMuxState(state: Int) {
        // States 0 and 2 both leave enabled false. Only 3 keeps the overrides, so saving 3 with no
        // overrides stored also reads back as 1.
        useDefault = state == 0
        enabled = state == 1 || state == 3
        if (state != 3) clearOwnSettings()
    }

    override fun setCustomSettings(settings: XrayMuxSettings) {
        concurrency = settings.concurrency
        maxConnections = settings.max_connections
        xudpConcurrency = settings.xudp_concurrency
        xudpProxyUDP443 = settings.xudp_proxy_udp443
    }

    override fun customSettings(context: BuildContext): XrayMuxSettings {
        // Each null or empty field falls back to the global value, so with only concurrency=4 set
        // the result is 4 plus the preset's other three values.
        val preset = XrayMuxSettings.preset(context)
        return XrayMuxSettings(
            concurrency = concurrency ?: preset.concurrency,
            max_connections = maxConnections ?: preset.max_connections,
            xudp_concurrency = xudpConcurrency ?: preset.xudp_concurrency,
            xudp_proxy_udp443 = xudpProxyUDP443.ifEmpty { preset.xudp_proxy_udp443 },
        )
    }

    fun clearOwnSettings() {
        concurrency = null
        maxConnections = null
        xudpConcurrency = null
        xudpProxyUDP443 = ""
    }

    fun parseFromLink(link: ParsedLink): Boolean {
        if (!link.isValid) return false
        val query = link.query
        if (query.has("mux")) {
            // Only "1" or "true" turns mux on, and any other value such as "0" turns it off. The
            // key's presence alone moves the outbound off the global default.
            enabled = query.value("mux").replace("1", "true").equals("true")
            useDefault = false
        }
        // Absent or rejected keys keep the current value, so parsing onto an existing object
        // overwrites only what the link carries.
        concurrency = query.readQueryCount("mux_concurrency", concurrency)
        maxConnections = query.readQueryCount("mux_max_connections", maxConnections)
        xudpConcurrency = query.readQueryCount("mux_xudp_concurrency", xudpConcurrency)
        if (query.has("mux_xudp_proxy_udp443")) {
            val raw = query.value("mux_xudp_proxy_udp443")
            // When acceptOptional returns false, the previous mode stays.
            if (acceptOptional("mux_xudp_proxy_udp443", XrayMuxChecks.xrayXudpProxyUDP443(raw), raw)) {
                xudpProxyUDP443 = raw
            }
        }
        dropLegacyXudpDefault()
        return true
    }

    fun parseFromLink(raw: String): Boolean = parseFromLink(LinkParser.parse(raw))

    fun parseFromClash(proxy: ClashProxy): Boolean {
        val smux = proxy.obj("smux")
        // A Clash entry always takes the outbound off the global default, even when smux is
        // disabled.
        enabled = smux.bool("enabled")
        useDefault = false
        val maxStreams = smux.int("max-streams")
        val maxConns = smux.int("max-connections")
        // max-streams wins, and min-streams is read only when max-streams is not positive but
        // max-connections is. Example: max-streams 0, max-connections 4 and min-streams 2 give
        // concurrency 2 and maxConnections 4.
        when {
            maxStreams > 0 -> concurrency = maxStreams
            maxConns > 0 -> {
                maxConnections = maxConns
                val minStreams = smux.int("min-streams")
                if (minStreams > 0) concurrency = minStreams
            }
        }
        return true
    }

    fun parseFromJson(json: JsonObject): Boolean {
        if (json.isEmpty()) return false
        if (json.contains("enabled")) {
            enabled = json.bool("enabled")
            useDefault = false
        }
        concurrency = json.readJsonCount("concurrency", concurrency)
        maxConnections = json.readJsonCount("maxConnections", maxConnections)
        xudpConcurrency = json.readJsonCount("xudpConcurrency", xudpConcurrency)
        if (json.contains("xudpProxyUDP443")) {
            val raw = json.string("xudpProxyUDP443")
            // Outside a diagnostics pass the string is stored unchecked, and during one,
            // acceptOptional decides.
            if (!ParseDiag.active() || acceptOptional("mux.xudpProxyUDP443", XrayMuxChecks.xrayXudpProxyUDP443(raw), raw)) {
                xudpProxyUDP443 = raw
            }
        }
        dropLegacyXudpDefault()
        return true
    }

    /** useDefault 时不导出任何参数 */
    fun exportToLink(): List<Pair<String, String>> {
        // A disabled override exports just mux=false, which parseFromLink reads back as
        // useDefault=false and enabled=false.
        if (useDefault) return emptyList()
        val out = mutableListOf<Pair<String, String>>()
        out += "mux" to (if (enabled) "true" else "false")
        if (enabled) {
            concurrency?.let { out += "mux_concurrency" to it.toString() }
            maxConnections?.let { out += "mux_max_connections" to it.toString() }
            xudpConcurrency?.let { out += "mux_xudp_concurrency" to it.toString() }
            if (xudpProxyUDP443.isNotEmpty()) out += "mux_xudp_proxy_udp443" to xudpProxyUDP443
        }
        return out
    }

    fun exportToJson(): JsonObject {
        val json = JsonObject()
        if (useDefault) return json
        json["enabled"] = enabled
        if (enabled) {
            concurrency?.let { json["concurrency"] = it }
            maxConnections?.let { json["maxConnections"] = it }
            xudpConcurrency?.let { json["xudpConcurrency"] = it }
            if (xudpProxyUDP443.isNotEmpty()) json["xudpProxyUDP443"] = xudpProxyUDP443
        }
        return json
    }

    fun validate(issues: MutableList<Issue>) {
        // Each non-null count goes to addIssue with its range message. The UDP/443 mode goes to
        // addIssue even when it is empty.
        if (!isCustom) return
        listOf(
            "mux.concurrency" to concurrency,
            "mux.maxConnections" to maxConnections,
            "mux.xudpConcurrency" to xudpConcurrency,
        ).forEach { (path, v) ->
            if (v != null) addIssue(issues, Severity.Error, path, countMessage(v.toString()), v.toString())
        }
        addIssue(issues, Severity.Error, "mux.xudpProxyUDP443",
            XrayMuxChecks.xrayXudpProxyUDP443(xudpProxyUDP443), xudpProxyUDP443)
    }
}
