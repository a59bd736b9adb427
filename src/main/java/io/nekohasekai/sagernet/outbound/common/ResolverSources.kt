package io.nekohasekai.sagernet.outbound.common

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.outbound.link.Hosts
import io.nekohasekai.sagernet.scan.IpListEntry
import io.nekohasekai.sagernet.scan.IpListsRepo
import io.nekohasekai.sagernet.validation.Family
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.acceptOptional
import io.nekohasekai.sagernet.validation.vplural
import io.nekohasekai.sagernet.validation.vtr

import java.util.HashMap
import java.util.HashSet

/**
 * Turns a resolver row's source — its typed lines plus an optional managed IP list —
 * into the resolver entries each transport flavor expects ([ResolverBuild]).
 */
object ResolverSources {

    /**
     * One processed line's result. [error] is empty when the line parsed fine and holds
     * the user-facing reason when it didn't.
     */
    class Line {
        /**
         * port 0 means no port was given. bits is set only for Range.
         */
        var kind: Kind = Kind.Skip
        var host: String = ""
        var v6: Boolean = false
        var bits: Int = 0
        var port: Int = 0
        var scheme: String = ""
        var path: String = ""
        var error: String = ""
    }

    /**
     * missing is true for an absent or hidden list. entries never exceed MAX_LIST_ENTRIES.
     */
    class ListRead(
        @JvmField val missing: Boolean,
        @JvmField val truncated: Boolean,
        @JvmField val name: String,
        @JvmField val entries: List<IpListEntry>,
    )

    /**
     * Bound to one resolver build: a managed list is read once, not once per row and
     * transport, and each list's diagnostic is logged once.
     */
    class Cache {
        @JvmField val lists = HashMap<Int, ListRead>()
        @JvmField val logged = HashSet<Int>()
    }

    /**
     * Set only inside scope(). Outside it, readList queries the repository on every call and
     * logOnce drops its message.
     */
    private val cache = ThreadLocal<Cache>()

    private val URL_SCHEMES = listOf("udp", "tcp", "tls", "https")

    /** Most entries one dnstt build emits. */
    private const val MAX_EXPANDED = 4096

    /**
     * Builds the entries for one resolver source. The first invalid typed line stops the build and
     * returns the entries gathered so far with a message naming that line. Managed-list entries
     * that can't be used are counted and logged, never returned as an error.
     */
    @JvmStatic
    @JvmOverloads
    fun build(
        source: ResolverSource,
        flavor: ResolverFlavor,
        label: String,
        context: BuildContext = BuildContext.DEFAULT,
    ): ResolverBuild {
        val out = JsonArray()
        val seen = HashSet<String>()
        val limit = when (flavor) {
            ResolverFlavor.Dnstt -> MAX_EXPANDED
            ResolverFlavor.MasterDns -> 0 // appends verbatim, nothing to expand
            ResolverFlavor.Xdns -> 256
        }

        /** Adds [entry] unless its signature is already in; false once the cap is reached. */
        fun add(entry: Any, signature: String): Boolean {
            // A duplicate reports success, so the list loop never counts it as skipped. It returns
            // before the cap check, so a duplicate still succeeds once the cap is full.
            if (signature in seen) return true
            // A limit of 0 means no cap (MasterDNS). Typed lines ignore the result; only list
            // entries count a refusal as skipped.
            if (limit > 0 && out.size >= limit) return false
            seen.add(signature)
            out.add(entry)
            return true
        }

        fun invalid(raw: String, reason: String): ResolverBuild =
            ResolverBuild(out, "$label: the resolver \"${raw.trim()}\" is invalid: $reason")

        for (raw in source.lines) {
            // XDNS has its own grammar, so its lines are parsed and rendered separately.
            if (flavor == ResolverFlavor.Xdns) {
                val parsed = parseXdns(raw)
                if (parsed.error.isNotEmpty()) return invalid(raw, parsed.error)
                if (parsed.kind != Kind.Url) continue
                val rendered = xdnsText(parsed)
                add(rendered, rendered)
                continue
            }
            val line = parse(raw, flavor)
            // A malformed line is rejected outright rather than skipped.
            var reason = line.error
            if (reason.isEmpty()) reason = rangeLimit(line, if (flavor == ResolverFlavor.Dnstt) DNSTT_RANGE_HOSTS else MASTERDNS_RANGE_HOSTS)
            if (reason.isNotEmpty()) return invalid(raw, reason)
            when (line.kind) {
                Kind.Skip -> continue

                Kind.System -> if (flavor == ResolverFlavor.Dnstt) {
                    add(jsonObjectOf("type" to "system"), "system")
                } else {
                    add("system", "system")
                }

                Kind.Url -> {
                    val entry = urlObject(line, context.utlsFingerprint)
                    add(entry, key(entry))
                }

                // MasterDNS takes the line as text; dnstt gets one udp object per address.
                Kind.Host, Kind.Range -> if (flavor != ResolverFlavor.Dnstt) {
                    val text = masterDnsText(line)
                    add(text, text)
                } else if (line.kind == Kind.Host) {
                    val entry = udpObject(line.host, line.port)
                    add(entry, key(entry))
                } else {
                    for (address in rangeAddresses(line)) {
                        val entry = udpObject(address, line.port)
                        add(entry, key(entry))
                    }
                }
            }
        }

        // Append the entries of the linked managed IP list, if any.
        val listId = source.ipListId
        if (listId >= 0) {
            val list = readList(listId)
            var skipped = 0
            for (endpoint in list.entries) {
                val line = Line()
                // List entries must be an IP or CIDR; host names in a list are counted as skipped.
                if (!target(endpoint.cidr.trim(), line)) {
                    skipped++
                    continue
                }
                // A port outside 1..65535 becomes 0, meaning no explicit port. Dnstt then omits
                // server_port, and the XDNS form below uses 53.
                line.port = endpoint.port.takeIf { it in 1..65535 } ?: 0
                if (flavor == ResolverFlavor.MasterDns) {
                    // Nothing to expand, so the host ceiling is the whole bound.
                    if (rangeLimit(line, MASTERDNS_RANGE_HOSTS).isNotEmpty()) {
                        skipped++; continue
                    }
                    val text = masterDnsText(line)
                    add(text, text)
                    continue
                }
                // Held to the same range width as a manually typed dnstt line.
                if (rangeLimit(line, 256L).isNotEmpty()) { skipped++; continue }
                val ends = if (line.kind == Kind.Range) rangeAddresses(line) else listOf(line.host)
                for (end in ends) {
                    val ok = if (flavor == ResolverFlavor.Dnstt) {
                        val entry = udpObject(end, line.port)
                        add(entry, key(entry))
                    } else {
                        // XDNS list entries become udp URLs with an explicit port, matching what
                        // xdnsText renders for typed lines, so the two dedupe against each other.
                        val udp = "udp://" + hostPort(end, line.v6, if (line.port > 0) line.port else 53)
                        add(udp, udp)
                    }
                    if (!ok) skipped++
                }
            }
            // Only one diagnostic is reported per list, in this order: missing, empty, truncated,
            // then skipped entries.
            val diag = when {
                list.missing -> R.string.resolver_iplist_gone.vtr()
                list.entries.isEmpty() ->
                    R.string.resolver_iplist_empty.vtr(list.name)
                list.truncated ->
                    R.string.resolver_iplist_truncated.vtr(list.name, MAX_LIST_ENTRIES.toString())

                skipped > 0 ->
                    R.plurals.resolver_iplist_skipped.vplural(skipped, skipped, list.name)

                else -> ""
            }
            if (diag.isNotEmpty()) logOnce(listId, "$label: $diag")
        }

        // An empty pool falls back to the system resolver; dnstt expects it as an object.
        if (out.isEmpty() && flavor != ResolverFlavor.Xdns) {
            if (flavor == ResolverFlavor.Dnstt) out.add(jsonObjectOf("type" to "system"))
            else out.add("system")
        }
        return ResolverBuild(out, "")
    }

    private fun logOnce(listId: Int, message: String) {
        val active = cache.get() ?: return
        if (active.logged.add(listId)) Logs.w(message)
    }

    /** Parse one line by this flavor's grammar. */
    private fun parse(raw: String, flavor: ResolverFlavor): Line {
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith('#')) return Line()
        if (line.equals("system", ignoreCase = true)) return Line().apply { kind = Kind.System }

        if (line.contains("://")) {
            // Only dnstt takes URL resolvers here.
            if (flavor == ResolverFlavor.Dnstt) return parseUrl(line, flavor)
            return failed(shapeMessage(flavor))
        }

        val noPort = Line()
        // A bare IP or CIDR is tried before any port split, so "::1" is taken as a host and not
        // cut at its last colon.
        if (target(line, noPort)) return noPort

        // A bracketed host ends at its closing bracket; otherwise the port follows the
        // last colon, so a bare IPv6 address with a port is never split inside the host.
        val host: String; val portText: String
        if (line.startsWith('[')) {
            val close = line.indexOf(']')
            if (close <= 0 || line.getOrNull(close + 1) != ':') {
                host = ""; portText = ""
            } else {
                host = line.substring(1, close).trim()
                portText = line.substring(close + 2).trim()
            }
        } else {
            val colon = line.lastIndexOf(':')
            if (colon <= 0) {
                host = ""; portText = ""
            } else {
                host = line.substring(0, colon).trim()
                portText = line.substring(colon + 1).trim()
            }
        }
        val withPort = Line()
        if (host.isEmpty() || portText.isEmpty() || !target(host, withPort)) {
            return failed(shapeMessage(flavor))
        }
        val portError = Validation.port(portText)
        if (portError.isNotEmpty()) return failed(portError)
        withPort.port = Validation.toInt(portText)?.toInt() ?: 0
        return withPort
    }

    private fun parseUrl(line: String, flavor: ResolverFlavor): Line {
        val scheme = line.substring(0, line.indexOf("://")).lowercase()
        // XDNS takes no tls resolvers.
        if (scheme !in URL_SCHEMES || (flavor == ResolverFlavor.Xdns && scheme == "tls")) {
            return failedShape(flavor)
        }
        var rest = line.substring(line.indexOf("://") + 3)
        // Drop a path before the authority logic sees it, or a trailing colon inside
        // it (for example /dns:query) would be read as a port.
        val pathStart = rest.indexOf('/')
        val path: String
        if (pathStart >= 0) {
            path = rest.substring(pathStart)
            rest = rest.substring(0, pathStart)
        } else path = ""
        if (rest.isEmpty()) return failedShape(flavor)
        // Whitespace, query, fragment and userinfo markers are refused in both the authority and
        // the path.
        if (rest.any { it.isSeparator() }) return failedShape(flavor)
        if (path.any { it.isSeparator() }) return failedShape(flavor)
        // Only HTTPS resolvers carry a path.
        if (path.isNotEmpty() && path != "/" && scheme != "https") {
            return failed(R.string.validation_resolver_path.vtr())
        }

        var port: String? = null
        if (rest.startsWith('[')) {
            val close = rest.indexOf(']')
            if (close < 0) return failedShape(flavor)
            val bracketed = rest.substring(1, close)
            val afterBracket = rest.substring(close + 1)
            if (afterBracket.isNotEmpty()) {
                if (!afterBracket.startsWith(':')) return failedShape(flavor)
                port = afterBracket.substring(1)
            }
            if (Validation.ip(bracketed, Family.V6).isNotEmpty()) return failedShape(flavor)
            rest = bracketed
        } else {
            val colon = rest.lastIndexOf(':')
            if (colon >= 0) {
                if (rest.indexOf(':') != colon) return failedShape(flavor) // bare v6 must be bracketed
                port = rest.substring(colon + 1)
                rest = rest.substring(0, colon)
            }
        }
        val hostError = Validation.host(rest)
        if (hostError.isNotEmpty()) return failed(hostError)

        val parsed = Line()
        if (port != null) {
            if (port.isEmpty()) return failedShape(flavor)
            val portError = Validation.port(port)
            if (portError.isNotEmpty()) return failed(portError)
            parsed.port = Validation.toInt(port)?.toInt() ?: 0
        }
        parsed.kind = Kind.Url
        parsed.scheme = scheme
        // IP literals are canonicalized; names are kept in their ASCII form.
        parsed.host = if (Validation.ip(rest).isEmpty()) canonicalIp(rest) else Hosts.toAceHost(rest)
        // A name can't contain a colon once the port is stripped, so this is true only for IPv6
        // literals.
        parsed.v6 = rest.contains(':')
        parsed.path = if (path == "/") "" else path
        return parsed
    }

    private fun failedShape(flavor: ResolverFlavor): Line = failed(shapeMessage(flavor))

    private fun Char.isSeparator(): Boolean = isWhitespace() || this == '?' || this == '#' || this == '@'

    /**
     * XDNS's address grammar: URLs, and host:port pairs whose host is an IP literal.
     * `system`, ranges and bare IPv6 literals are refused with their own messages.
     */
    private fun parseXdns(raw: String): Line {
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith('#')) return Line()
        if (line.contains("://")) return parseUrl(line, ResolverFlavor.Xdns)
        if (line.equals("system", ignoreCase = true)) {
            return failed(R.string.validation_resolver_xdns_system.vtr())
        }
        // A range whose base is an IP is named as such, before the generic shape message.
        if (line.indexOf('/') >= 0) {
            val host = line.substring(0, line.indexOf('/')).replace("[", "")
            return failed(
                if (Validation.ip(host).isEmpty()) R.string.validation_resolver_xdns_range.vtr()
                else shapeMessage(ResolverFlavor.Xdns))
        }
        // An unbracketed IPv6 literal gets its own message; "[::1]:53" passes through the URL path
        // below.
        if (Validation.ip(line, family = Family.V6).isEmpty()) {
            return failed(R.string.validation_resolver_xdns_ipv6.vtr())
        }
        val carved = parseUrl("udp://$line", ResolverFlavor.Xdns)
        // Only IP-literal hosts are allowed without a scheme; a name here gets the shape message.
        if (carved.error.isEmpty() && Validation.ip(carved.host).isNotEmpty()) {
            return failed(shapeMessage(ResolverFlavor.Xdns))
        }
        return carved
    }

    /** The rendered XDNS address of [raw], or "" when it is not a usable URL line. */
    @JvmStatic
    fun xdnsAddress(raw: String): String {
        val line = parseXdns(raw)
        if (line.error.isNotEmpty() || line.kind != Kind.Url) return ""
        return xdnsText(line)
    }

    private fun xdnsText(line: Line): String {
        // Lowercased so that case variants of one host dedupe to one entry.
        var host = line.host.lowercase()
        if (line.scheme != "https") {
            // Non-HTTPS addresses always carry a port, 53 when none was given; HTTPS leaves it
            // implicit.
            return line.scheme + "://" + hostPort(host, line.v6, if (line.port > 0) line.port else 53)
        }
        if (line.v6) host = "[$host]"
        return "https://" + (if (line.port > 0) "$host:${line.port}" else host) + line.path
    }

    fun dnsttLineError(raw: String): String {
        val line = parse(raw, ResolverFlavor.Dnstt)
        val error = line.error
        if (error.isEmpty()) return rangeLimit(line, DNSTT_RANGE_HOSTS)
        return error
    }

    fun masterDnsLineError(raw: String): String {
        val line = parse(raw, ResolverFlavor.MasterDns)
        val error = line.error
        if (error.isEmpty()) return rangeLimit(line, MASTERDNS_RANGE_HOSTS)
        return error
    }

    fun xdnsLineError(raw: String): String = parseXdns(raw).error

    private fun hostPort(host: String, v6: Boolean, port: Int): String {
        if (port <= 0) return host
        val bracketed = if (v6) "[$host]" else host
        return "$bracketed:$port"
    }

    /**
     * Only these four fields decide duplicates; entries that differ only in their tls block count
     * as the same.
     */
    private fun key(obj: JsonObject): String =
        "${obj.string("type")}|${obj.string("server")}|${obj.int("server_port")}|${obj.string("path")}"

    @JvmStatic
    fun importLines(lines: List<String>, flavor: ResolverFlavor, name: String): List<String> {
        // Outside an import there is nothing to report to, so the lines pass unchanged.
        if (!ParseDiag.active()) return lines
        val accepted = ArrayList<String>()
        for (line in lines) {
            val text = line.trim()
            if (text.isEmpty()) continue
            // Only accepted lines count toward the limit. The warning is issued once, and the
            // remaining lines are dropped.
            if (accepted.size >= MAX_IMPORT_LINES) {
                ParseDiag.warn(name, R.string.validation_resolver_import_limit.vtr(MAX_IMPORT_LINES.toString()))
                break
            }
            val error = when (flavor) {
                ResolverFlavor.Dnstt -> ResolverChecks.dnsttLine(text)
                ResolverFlavor.MasterDns -> ResolverChecks.masterDnsLine(text)
                ResolverFlavor.Xdns -> ResolverChecks.xdnsLine(text)
            }
            // Keep only the lines the import diagnostics accept.
            if (acceptOptional(name, error, text)) {
                accepted.add(text)
            }
        }
        return accepted
    }

    private fun shapeMessage(flavor: ResolverFlavor): String = when (flavor) {
        ResolverFlavor.Dnstt -> R.string.validation_resolver_shape_dnstt.vtr()
        ResolverFlavor.MasterDns -> R.string.validation_resolver_shape_masterdns.vtr()
        ResolverFlavor.Xdns -> R.string.validation_resolver_shape_xdns.vtr()
    }

    private fun failed(message: String): Line = Line().apply { error = message }

    /**
     * Shared host/CIDR parse into [line]. Returns false when the text is neither an IP
     * nor a CIDR range.
     */
    private fun target(text: String, line: Line): Boolean {
        if (text.contains('/')) {
            if (Validation.cidr(text).isNotEmpty()) return false
            val slash = text.lastIndexOf('/')
            line.kind = Kind.Range
            line.host = canonicalIp(text.substring(0, slash))
            line.bits = text.substring(slash + 1).toInt()
        } else {
            if (Validation.ip(text).isNotEmpty()) return false
            line.kind = Kind.Host
            line.host = canonicalIp(text)
        }
        // Derived from the canonical host, so only IP literals containing a colon count as IPv6.
        line.v6 = line.host.contains(':')
        return true
    }

    /** Normalizes an IP literal to its canonical text; anything else comes back unchanged. */
    private fun canonicalIp(host: String): String {
        if (host.contains(':')) {
            Hosts.parseIpv6(host)?.let { bytes -> Hosts.formatIpv6(bytes)?.let { return it } }
            return host
        }
        Hosts.parseIpv4(host)?.let { number -> Hosts.formatIpv4(number)?.let { return it } }
        return host
    }

    /** Checks one dnstt resolver object and renders it as a resolver line. */
    @JvmStatic
    fun dnsttObjectLine(obj: JsonObject): DnsttResolverLine {
        val type = obj.string("type").lowercase()
        if (type == "system") return DnsttResolverLine("system", false, "")
        val server = Hosts.toAceHost(obj.string("server").trim())
        if (type !in URL_SCHEMES || server.isEmpty()) {
            return DnsttResolverLine("", false, R.string.validation_resolver_object.vtr())
        }
        // tcp_fallback is honored only for udp.
        val tcpFallback = type == "udp" && obj.bool("tcp_fallback")
        val port = obj.int("server_port")
        val v6 = server.contains(':')
        // A udp entry with an IP server is written as a bare host[:port], the form the line parser
        // reads as a Host.
        val address = if (type == "udp" && Validation.ip(server).isEmpty()) {
            hostPort(server, v6, port)
        } else {
            // The host is bracketed here with v6 false, because hostPort only brackets when a port
            // is present; this keeps IPv6 URLs bracketed even without a port.
            val base = type + "://" + hostPort(if (v6) "[$server]" else server, false, port)
            val path = obj.string("path")
            if (type == "https" && path.isNotEmpty()) base + (if (!path.startsWith('/')) "/$path" else path) else base
        }
        val serverName = obj.obj("tls").string("server_name").trim()
        // A mismatched server name is reported, but the address is still returned.
        val serverNameError = if (serverName.isNotEmpty() && Hosts.toAceHost(serverName) != server) {
            R.string.validation_resolver_server_name.vtr()
        } else ""
        return DnsttResolverLine(address, tcpFallback, serverNameError)
    }

    private fun udpObject(server: String, port: Int): JsonObject {
        val obj = jsonObjectOf("type" to "udp", "server" to server)
        if (port > 0) obj["server_port"] = port
        return obj
    }

    private fun urlObject(line: Line, fingerprint: String): JsonObject {
        val obj = jsonObjectOf("type" to line.scheme, "server" to line.host)
        if (line.port > 0) obj["server_port"] = line.port
        if (line.scheme == "https" && line.path.isNotEmpty()) obj["path"] = line.path
        if (line.scheme == "tls" || line.scheme == "https") {
            val tls = jsonObjectOf("enabled" to true)
            // A name host doubles as the server name; an IP host sets none.
            if (Validation.ip(line.host).isNotEmpty()) tls["server_name"] = line.host
            val utls = fingerprint.trim()
            // A blank or "unsafe" fingerprint leaves utls out of the tls block.
            if (utls.isNotEmpty() && utls != "unsafe") {
                tls["utls"] = jsonObjectOf("enabled" to true, "fingerprint" to utls)
            }
            obj["tls"] = tls
        }
        return obj
    }

    private const val MAX_LIST_ENTRIES = 65536
    private const val MAX_IMPORT_LINES = 4096

    private const val MAX_XDNS = 256

    /** Number of usable hosts in a range, saturating for very wide ones. */
    private fun rangeHosts(line: Line): Long {
        val length = (if (line.v6) 128 else 32) - line.bits
        // Beyond 40 host bits the count is treated as unlimited. This keeps the shift below far
        // from overflowing a Long.
        if (length > 40) return Long.MAX_VALUE
        // A /31 really is its two endpoints, and a /127 a pair; only IPv4 reserves both ends.
        var total = 1L shl length
        if (!line.v6) {
            if (line.bits < 31) total -= 2
        } else if (line.bits < 127) total -= 1
        return total
    }

    private const val DNSTT_RANGE_HOSTS = 256L
    private const val MASTERDNS_RANGE_HOSTS = 65536L

    /**
     * Error for a range with more than [hosts] usable addresses, naming the widest
     * IPv4 and IPv6 prefixes allowed; "" when the line is within the limit.
     */
    private fun rangeLimit(line: Line, hosts: Long): String {
        if (line.kind != Kind.Range || rangeHosts(line) <= hosts) return ""
        // Any limit up to 256 is described with the dnstt prefixes (/24, /120), and anything
        // larger with the MasterDNS ones (/16, /112).
        val v4 = hosts <= 256
        return R.string.validation_resolver_range_limit.vtr(hosts.toString(),
            if (v4) "24" else "16", if (v4) "120" else "112")
    }

    /** Every usable address of a dnstt range (broadcast excluded like a subnet). */
    private fun rangeAddresses(line: Line): List<String> {
        val hostBits = (if (line.v6) 128 else 32) - line.bits
        // Only ranges of at most 256 addresses are enumerated.
        if (hostBits !in 0..8) return emptyList()
        val size = 1 shl hostBits
        val firstHost = if (if (line.v6) line.bits < 127 else line.bits < 31) 1 else 0
        // IPv4 ranges wider than /31 also skip the broadcast address.
        val skipBroadcast = !line.v6 && line.bits < 31
        val out = ArrayList<String>()
        if (line.v6) {
            val base = Hosts.parseIpv6(line.host) ?: return emptyList()
            // Only the last byte varies within a range this narrow.
            val prefix = base[15].toInt() and (0xFF shl hostBits) and 0xFF
            for (low in firstHost until size) {
                val address = base.copyOf()
                address[15] = (prefix or low).toByte()
                out.add(Hosts.formatIpv6(address))
            }
        } else {
            val base = Hosts.parseIpv4(line.host) ?: return emptyList()
            val mask = (size - 1).toLong()
            val first = (base and mask.inv()) and 0xFFFF_FFFFL
            val end = if (skipBroadcast) size - 1 else size
            for (low in firstHost until end) out.add(Hosts.formatIpv4(first + low))
        }
        return out
    }

    private fun masterDnsText(line: Line): String {
        val host = if (line.kind == Kind.Range) "${line.host}/${line.bits}" else line.host
        return hostPort(host, line.v6, line.port)
    }

    private fun readList(listId: Int): ListRead {
        val active = cache.get()
        active?.lists?.get(listId)?.let { return it }
        val header = IpListsRepo.getIpListHeader(listId.toLong())
        // A hidden list is reported as gone, exactly like a deleted one.
        val read = if (header == null || header.isHidden()) ListRead(true, false, "", emptyList()) else {
            // Asks for one entry more than the maximum, so an extra row reveals truncation without
            // a separate count.
            val entries = IpListsRepo.getEntries(listId.toLong(), 0, MAX_LIST_ENTRIES + 1)
            val truncated = entries.size > MAX_LIST_ENTRIES
            ListRead(false, truncated, header.name,
                if (truncated) entries.subList(0, MAX_LIST_ENTRIES) else entries)
        }
        active?.lists?.put(listId, read)
        return read
    }

    /**
     * Runs [block] with a per-thread cache of list reads and logged diagnostics; a nested
     * call reuses the outer cache.
     */
    @JvmStatic
    fun <T> scope(block: () -> T): T {
        // A nested call leaves the outer cache in place. Only the outermost call removes it, so an
        // inner finally never clears the outer build's cache.
        if (cache.get() != null) return block() // already inside a scope
        cache.set(Cache())
        return try {
            block()
        } finally {
            cache.remove()
        }
    }

    enum class Kind { Skip, System, Host, Range, Url }

}
