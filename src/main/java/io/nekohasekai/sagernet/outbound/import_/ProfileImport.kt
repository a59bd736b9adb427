/*
 * Picks a parser from the shape of the text and hands it a shared ImportReport and output list:
 * JSON by its first character, Clash YAML by a top-level proxies key, AnyConnect XML, an
 * openconnect command line, and otherwise share links, which may first be base64-decoded. Links,
 * Clash proxies and JSON entries all end in add, which runs the outbound's own parse with
 * diagnostics collected and keeps the outbound only when it parsed without an error. The app's
 * universal link re-enters parseJson from parseLinks. parse then reports the count of kept
 * outbounds.
 */
package io.nekohasekai.sagernet.outbound.import_

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.OutboundFactory
import io.nekohasekai.sagernet.outbound.common.DnsTunnels
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.link.Base64Strict
import io.nekohasekai.sagernet.outbound.types.AnyTls
import io.nekohasekai.sagernet.outbound.types.Http
import io.nekohasekai.sagernet.outbound.types.Hysteria
import io.nekohasekai.sagernet.outbound.types.Mieru
import io.nekohasekai.sagernet.outbound.types.OcImport
import io.nekohasekai.sagernet.outbound.types.OpenConnect
import io.nekohasekai.sagernet.outbound.types.Shadowsocks
import io.nekohasekai.sagernet.outbound.types.Snell
import io.nekohasekai.sagernet.outbound.types.Socks
import io.nekohasekai.sagernet.outbound.types.Ssh
import io.nekohasekai.sagernet.outbound.types.Trojan
import io.nekohasekai.sagernet.outbound.types.Tuic
import io.nekohasekai.sagernet.outbound.types.Vless
import io.nekohasekai.sagernet.outbound.types.Vmess
import io.nekohasekai.sagernet.outbound.types.WireGuard
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr

/**
 * Turns pasted or downloaded text into profiles: share links one per line (the whole text may be
 * base64), a Clash YAML document, or sing-box JSON (a config with "outbounds"/"endpoints", an
 * array, or one outbound). Every entry gets a [ParseReport]; the [ImportReport] of the run says
 * what was imported and what was skipped, and why.
 */
object ProfileImport {

    /**
     * outbounds holds only the entries that were kept, while report also covers every entry that
     * was skipped.
     */
    class Result(
        val outbounds: List<Outbound>,
        val report: ImportReport,
    ) {
        /** The report as text lines; empty when every entry was imported cleanly. */
        val messages: List<String>
            get() = if (report.hasProblems()) report.text().lines().filter { it.isNotBlank() } else emptyList()
    }

    /** Link schemes and the stored type each one parses into. */
    private val SCHEMES = mapOf(
        "ss" to "shadowsocks",
        "vmess" to "vmess",
        "vless" to "vless",
        "trojan" to "trojan",
        "anytls" to "anytls",
        "socks" to "socks", "socks4" to "socks", "socks4a" to "socks", "socks5" to "socks", "socks5h" to "socks",
        "http" to "http", "https" to "http",
        "naive+https" to "naive", "naive+quic" to "naive",
        "trusttunnel" to "trusttunnel",
        "shadowtls" to "shadowtls",
        "snell" to "snell",
        "mierus" to "mieru",
        "masque" to "masque",
        "ssh" to "ssh",
        "tuic" to "tuic",
        "hysteria" to "hysteria", "hysteria2" to "hysteria", "hy2" to "hysteria",
        "wireguard" to "wireguard", "wg" to "wireguard",
    )

    /** [xrayVlessPreference] reads vless:// links as Xray VLESS profiles rather than sing-box VLESS. */
    @JvmStatic
    fun parse(text: String, xrayVlessPreference: Boolean, context: BuildContext): Result {
        val report = ImportReport()
        val outbounds = ArrayList<Outbound>()
        // Dropping a leading byte-order mark lets a file saved with one still start with '{' or
        // '['.
        val body = text.removePrefix("\uFEFF").trim()
        // The checks run in order, so any text that none of the first four match is read as links.
        when {
            body.startsWith("{") || body.startsWith("[") -> parseJson(body, report, outbounds)
            looksLikeClash(body) -> parseClash(body, report, outbounds)
            OcImport.looksLikeXml(body) -> parseOpenConnect(body, true, report, outbounds)
            body.startsWith("openconnect ") -> parseOpenConnect(body, false, report, outbounds)
            else -> parseLinks(linkText(body), xrayVlessPreference, report, outbounds)
        }
        // This runs only when nothing was kept and nothing reported a problem, such as an empty or
        // comment-only text, so the run still carries a message rather than an empty report.
        if (outbounds.isEmpty() && !report.hasProblems()) report.addFatal(vtr(R.string.validation_import_nothing))
        // The count is that of kept outbounds, not of entries seen.
        report.setImported(outbounds.size)
        return Result(outbounds, report)
    }

    /** The routing link (…://routing/…) a subscription text carries, or "" when it has none. */
    @JvmStatic
    fun shippedRoutingLink(source: String): String =
        linkText(source.trim()).lineSequence().map { it.trim() }
            .firstOrNull { it.contains("://routing/", ignoreCase = true) }.orEmpty()

    /** The text itself when it holds a link, else its base64 decoding when that holds one. */
    private fun linkText(text: String): String {
        // Text that already contains '://' is used as it is, and no base64 decoding is tried.
        if ("://" in text) return text
        val decoded = String(Base64Strict.decodeLenient(text), Charsets.UTF_8)
        // When the decoding holds no link either, the original text goes on, so parseLinks reports
        // its lines as unsupported.
        return if ("://" in decoded) decoded else text
    }

    /**
     * The line must start at column zero, as in "proxies:" or "proxies: []", so an indented
     * proxies key under another key does not match.
     */
    private fun looksLikeClash(text: String): Boolean =
        text.lineSequence().any { it.trimEnd() == "proxies:" || it.startsWith("proxies:") }

    private fun parseLinks(text: String, preferXray: Boolean, report: ImportReport, out: MutableList<Outbound>) {
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            // Blank lines and '#' comment lines are skipped without a report.
            if (line.isEmpty() || line.startsWith("#")) continue
            // The app's own universal link: the stored JSON of one profile, base64 (URL-safe).
            if (line.startsWith(ProxyEntity.JSON_LINK)) {
                // The decoded JSON is reported like any JSON entry, and text that fails to decode
                // into JSON becomes a fatal parse error.
                parseJson(String(Base64Strict.decodeLenient(line.removePrefix(ProxyEntity.JSON_LINK)), Charsets.UTF_8), report, out)
                continue
            }
            // A line without '://' gets an empty scheme, which SCHEMES lacks, so only
            // dnsTunnelType can still give it a type.
            val scheme = line.substringBefore("://", "").lowercase()
            val type = if (scheme == "vless" && preferXray) "xrayvless" else SCHEMES[scheme] ?: dnsTunnelType(line)
            if (type == null) {
                // The report's source label is the first 48 characters of the line.
                report.add(failed(line.take(48), vtr(R.string.validation_import_unsupported_link)))
                continue
            }
            val outbound = OutboundFactory.newByType(type)
            // The label drops the '#' fragment and is cut to 48 characters, but the whole line,
            // fragment included, is passed to parseFromLink.
            add(line.substringBefore('#').take(48), report, out, outbound) { outbound.parseFromLink(line) }
        }
    }

    /** A DNS-tunnel link: its transport names MasterDNS or one of the dnstt modes. */
    private fun dnsTunnelType(line: String): String? {
        if (line.startsWith("slipnet://")) return "dnstt"
        // Any transport other than masterdns maps to dnstt.
        val transport = DnsTunnels.linkTransport(line)
        return when {
            transport.isEmpty() -> null
            transport == "masterdns" -> "masterdns"
            else -> "dnstt"
        }
    }

    private fun parseClash(text: String, report: ImportReport, out: MutableList<Outbound>) {
        // A YAML error becomes one fatal message and ends the Clash import, while a document
        // without proxies returns quietly and leaves parse to report that nothing was imported.
        val proxies = try {
            ClashYaml.document(text).proxies
        } catch (e: RuntimeException) {
            report.addFatal(e.message ?: e.toString())
            return
        } ?: return
        for (node in proxies) {
            val proxy = ClashProxy(node)
            // An unnamed proxy is labelled by its server.
            val source = proxy.string("name").ifEmpty { proxy.string("server") }
            val outbound: Outbound? = when (proxy.type) {
                "ss" -> Shadowsocks()
                "vmess" -> Vmess()
                "vless" -> Vless()
                "trojan" -> Trojan()
                "anytls" -> AnyTls()
                "socks5" -> Socks()
                "http" -> Http()
                "hysteria", "hysteria2" -> Hysteria()
                "tuic" -> Tuic()
                "wireguard" -> WireGuard()
                "ssh" -> Ssh()
                "snell" -> Snell()
                "mieru" -> Mieru()
                else -> null
            }
            if (outbound == null) {
                // The message names the Clash type, so the report shows which type was refused.
                report.add(failed(source, vtr(R.string.validation_import_unsupported_type, proxy.type)))
                continue
            }
            add(source, report, out, outbound) {
                // Each branch calls that type's own parseFromClash; the else gives false, which
                // add reports as an unreadable entry.
                when (outbound) {
                    is Shadowsocks -> outbound.parseFromClash(proxy)
                    is Vmess -> outbound.parseFromClash(proxy)
                    is Vless -> outbound.parseFromClash(proxy)
                    is Trojan -> outbound.parseFromClash(proxy)
                    is AnyTls -> outbound.parseFromClash(proxy)
                    is Socks -> outbound.parseFromClash(proxy)
                    is Http -> outbound.parseFromClash(proxy)
                    is Hysteria -> outbound.parseFromClash(proxy)
                    is Tuic -> outbound.parseFromClash(proxy)
                    is WireGuard -> outbound.parseFromClash(proxy)
                    is Ssh -> outbound.parseFromClash(proxy)
                    is Snell -> outbound.parseFromClash(proxy)
                    is Mieru -> outbound.parseFromClash(proxy)
                    else -> false
                }
            }
        }
    }

    private fun parseJson(text: String, report: ImportReport, out: MutableList<Outbound>) {
        // Malformed JSON becomes one fatal message, and no entry is tried.
        val value = try {
            JsonInput.parseValue(text)
        } catch (e: JsonInput.JsonParseException) {
            report.addFatal(e.message ?: e.toString())
            return
        }
        val entries = ArrayList<Any?>()
        // An array yields its elements, and a config yields its outbounds and then its endpoints
        // (array gives an empty array for a missing key). Any other value, even a bare string, is
        // one entry.
        when {
            value is JsonArray -> entries.addAll(value)
            value is JsonObject && (value.isArray("outbounds") || value.isArray("endpoints")) -> {
                entries.addAll(value.array("outbounds"))
                entries.addAll(value.array("endpoints"))
            }
            else -> entries.add(value)
        }
        for (entry in entries) {
            val json = entry as? JsonObject
            // A non-object entry has an empty source label.
            val source = json?.string("tag").orEmpty().ifEmpty { json?.string("type").orEmpty() }
            if (json == null) {
                report.add(failed(source, vtr(R.string.validation_import_entry_unreadable)))
                continue
            }
            val type = json.string("type")
            // Selectors, groups and the built-in outbounds of a full config are not profiles.
            if (type in listOf("selector", "urltest", "block", "dns") || type == "direct" && entries.size > 1) continue
            // A sing-box hysteria2 type is built as the stored hysteria type.
            val outbound = OutboundFactory.newByType(if (type == "hysteria2") "hysteria" else type)
            // An outbound with invalid set is reported as an unsupported type with the JSON type
            // in the message.
            if (outbound.invalid) {
                report.add(failed(source, vtr(R.string.validation_import_unsupported_type, type)))
                continue
            }
            add(source, report, out, outbound) { outbound.parseFromJson(json) }
        }
    }

    /** An AnyConnect XML profile (one profile per host) or an openconnect command line. */
    private fun parseOpenConnect(text: String, xml: Boolean, report: ImportReport, out: MutableList<Outbound>) {
        val messages = ArrayList<String>()
        val found = ArrayList<OpenConnect>()
        val ok = if (xml) OpenConnect.parseAnyConnectXml(text, found, messages)
        else OpenConnect().let { oc -> oc.parseOpenConnectProfile(text, messages).also { if (it) found.add(oc) } }
        // Parser messages become warnings that are attached to every profile found.
        val issues = messages.map { Issue(Severity.Warning, "", it) }
        // On failure the same messages are repeated as errors in one report labelled openconnect,
        // and profiles already found are still added below.
        if (!ok) report.add(ParseReport("openconnect", false, issues.map { Issue(Severity.Error, "", it.message) }))
        for (oc in found) {
            report.add(ParseReport(oc.displayName(), true, issues))
            out.add(oc)
        }
    }

    /** Runs [parse] with diagnostics on; the entry is kept when it parsed without an error. */
    private fun add(
        source: String,
        report: ImportReport,
        out: MutableList<Outbound>,
        outbound: Outbound,
        parse: () -> Boolean,
    ) {
        val issues = ArrayList<Issue>()
        val parsed = try {
            // The issues list serves as the sink for the diagnostics the parse reports while it
            // runs.
            ParseDiag.scoped(issues) { parse() }
        } catch (e: RuntimeException) {
            issues.add(Issue(Severity.Error, "", e.message ?: e.toString()))
            false
        }
        // A parse that returned true is still rejected when it logged an issue of error severity,
        // while warnings alone let it be kept.
        val ok = parsed && !Validation.hasError(issues)
        // A false result with no issue would leave an empty report, so a generic unreadable error
        // is added.
        if (!parsed && issues.isEmpty()) issues.add(Issue(Severity.Error, "", vtr(R.string.validation_import_entry_unreadable)))
        // Every entry gets a report, whether or not it was kept.
        report.add(ParseReport(source, ok, issues))
        if (ok) out.add(outbound)
    }

    /**
     * Builds a report for an entry that failed before any parse ran, with one error issue.
     */
    private fun failed(source: String, message: String) =
        ParseReport(source, false, listOf(Issue(Severity.Error, "", message)))
}
