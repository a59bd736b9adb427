/*
 * Turns free-form text holding IP addresses, prefixes, ranges and optional ports into deduplicated
 * entries with canonical CIDR text, and formats entries back into text. parseIpListText reads the
 * text one line at a time: it cuts comments, joins spaced ranges, splits the line into fields and
 * tokens, and marks each token as Address, Port or Other. It then decides whether the line is a
 * header row, a set of entries, or rejected input. Each address goes through parseNetwork
 * (address, then v4 or v6, then mask) into an Addr holding 128 bits in hi and lo; cidr and format
 * render it, and coverRange splits ranges into aligned blocks. The dedup set, the counters and the
 * header's port column live for one call and carry across lines.
 */
package io.nekohasekai.sagernet.scan

/**
 * Lenient parser for candidate address lists. Handles comments (`#`, `//`,
 * `;`), delimited columns with an optional header row naming a port column,
 * port suffixes (`1.2.3.4:443`, `[::1]:443`, `1.2.3.4 443`), bracketed and
 * compressed IPv6, IPv4-mapped IPv6, bare addresses (implicit /32 or /128),
 * address ranges (`a-b`, including the shortened last octet form for IPv4),
 * and stray whitespace, in any combination. Output is always normalized
 * canonical CIDR text.
 *
 * /0 prefixes and ranges spanning a whole address family are rejected.
 */
object IpListParse {

    /**
     * Only the first 5 rejected values are kept as samples, each cut to 64 characters, while
     * rejectedCount still counts every rejection.
     */
    private const val MAX_SAMPLES = 5
    /**
     * Sentinel from addressToken and rangeToken meaning "not an address". It differs from -1 (an
     * address with no port) and from every port 0..65535.
     */
    private const val NOT_ADDRESS = Int.MIN_VALUE
    private const val SAMPLE_CHARS = 64

    /**
     * For a prefix line ("192.0.2.0/24"): how many addresses it covers,
     * saturating at 2^63. 1 for a plain host, 0 if unparseable.
     */
    @JvmStatic
    fun addressCount(input: String): ULong {
        // An empty string covers nothing.
        if (input.isEmpty()) return 0u
        val slash = input.indexOf('/')
        // Text without a slash counts as one host; the address part is not checked.
        if (slash < 0) return 1u
        val v6 = input.substring(0, slash).contains(':')
        val hostBits = if (v6) 128 else 32
        val prefix = decimal(input.substring(slash + 1), 3)
        if (prefix < 0 || prefix > hostBits) return 0u
        val exponent = hostBits - prefix
        // Exponents of 63 or more return 2^63, so the shift never goes past the top bit of the
        // ULong.
        return if (exponent >= 63) 1uL shl 63 else 1uL shl exponent
    }

    /**
     * Decodes the bytes as UTF-8 and hands off to the String overload.
     */
    @JvmStatic
    @JvmOverloads
    fun parseIpListText(input: ByteArray, defaultPort: Int = 0): IpListParseResult =
        parseIpListText(input.toString(Charsets.UTF_8), defaultPort)

    @JvmStatic
    @JvmOverloads
    fun parseIpListText(rawText: String, defaultPort: Int = 0): IpListParseResult {
        // A default port outside 1..65535 becomes 0, which means no port.
        val port0 = if (defaultPort in 1..65535) defaultPort else 0
        // Drops a leading byte order mark so the first token still parses.
        val text = if (rawText.startsWith('\uFEFF')) rawText.substring(1) else rawText
        val entries = ArrayList<IpListEntry>()
        val rejected = ArrayList<String>()
        var rejectedCount = 0
        var duplicates = 0
        // Keys are "cidr port", so the same prefix with two different ports gives two entries.
        val seen = HashSet<String>()

        /** Field index of the header column that supplies ports, or -1. */
        var portColumn = -1
        // Set once a header row is seen. From then on every line is strict, and ports come from
        // the header's column instead of the next token.
        var portHeaderDone = false
        // A header is looked for only on the first line that yields tokens. Blank and comment-only
        // lines do not clear this flag.
        var firstLine = true

        // Counts every rejection but stores only the capped, truncated samples.
        fun reject(value: String) {
            rejectedCount++
            if (rejected.size < MAX_SAMPLES) rejected.add(value.take(SAMPLE_CHARS))
        }

        // A port of 0 or -1 falls back to the default port, so an explicit ":0" ends up with
        // port0.
        fun addEntries(cidrs: List<String>, port: Int) {
            val effectivePort = if (port > 0) port else port0
            for (cidr in cidrs) {
                // A repeat of the same CIDR and effective port is counted as a duplicate and not
                // added.
                if (!seen.add("$cidr $effectivePort")) {
                    duplicates++ // duplicate counts as skipped
                    continue
                }
                entries.add(IpListEntry(cidr, effectivePort, 0))
            }
        }

        var lineStart = 0
        while (lineStart < text.length) {
            // Lines split on '\n' only. A trailing '\r' is removed later by trimmed, because
            // isSpace covers '\t'..'\r'.
            val lineEnd = text.indexOf('\n', lineStart).let { if (it >= 0) it else text.length }
            var rawLine = text.substring(lineStart, lineEnd)
            lineStart = lineEnd + 1

            // '#' is cut before "//". ';' starts a comment only at the start of a line, because
            // elsewhere it is a column separator.
            rawLine.indexOf('#').let { if (it >= 0) rawLine = rawLine.substring(0, it) }
            rawLine.indexOf("//").let { if (it >= 0) rawLine = rawLine.substring(0, it) }
            val line = trimmed(rawLine)
            if (line.isEmpty() || line.startsWith(';')) continue

            // Only lines with a dash or en dash are rewritten, so "a - b" becomes one range token.
            val joined = if (line.contains('-') || line.contains('\u2013')) joinRanges(line) else line
            // Any comma, semicolon, tab or pipe makes the line delimited, and it is then split by
            // columns instead of whitespace.
            val hasDelimiter = joined.any { isSeparator(it) }

            // Fields are split by the delimiter (or whitespace), each field may
            // still hold several whitespace-separated tokens.
            val fields = split(joined, hasDelimiter).map { unquote(it) }
            // Tokens from all fields go into one flat list, so an address in one column can bind
            // to a port in the next column.
            val tokens = ArrayList<Token>()
            for ((i, field) in fields.withIndex()) {
                for (part in split(field, false)) {
                    val t = Token(unquote(part), i)
                    if (t.text.isEmpty()) continue
                    val cidrs = ArrayList<String>()
                    // addressToken fills cidrs (one entry for a literal, several for a range) and
                    // returns the port, -1 or NOT_ADDRESS.
                    val port = addressToken(t.text, cidrs)
                    if (port != NOT_ADDRESS) {
                        t.kind = Kind.Address
                        t.cidrs = cidrs
                        t.port = port
                    } else {
                        // A non-address that is a number from 0 to 65535 becomes a Port token;
                        // anything else is Other.
                        t.port = parsePort(t.text)
                        t.kind = if (t.port >= 0) Kind.Port else Kind.Other
                    }
                    tokens.add(t)
                }
            }
            if (tokens.isEmpty()) continue

            // Delimited lines, and every line after a header row, hold only candidates.
            val strict = hasDelimiter || portHeaderDone
            // These flags are gathered over all tokens before the line is classified.
            var columnNameSeen = false
            var addressTokens = 0
            var addressSyntaxSeen = false
            for (t in tokens) {
                if (t.kind == Kind.Address) addressTokens++
                else if (looksLikeAddress(t.text)) addressSyntaxSeen = true
                if (isColumnName(t.text)) columnNameSeen = true
            }

            if (addressTokens == 0) {
                // A header needs the first line, no address-like text and at least one column
                // word. For "ip,port", fields[1] holds "port", so portColumn is 1.
                if (firstLine && !addressSyntaxSeen && columnNameSeen) {
                    // Header row: remember the first column whose name mentions a port.
                    portColumn = fields.indexOfFirst { it.contains("port", true) }
                    firstLine = false
                    portHeaderDone = true
                    continue
                }
                // On a loose line with no address, every token is rejected on its own.
                if (!strict) {
                    for (t in tokens) reject(t.text)
                } else if (addressSyntaxSeen) {
                    // Address syntax that failed to parse anywhere on the line.
                    for (t in tokens) if (looksLikeAddress(t.text)) reject(t.text)
                } else {
                    // A strict line with nothing address-like is rejected once, as the whole
                    // joined line.
                    reject(joined)
                }
            } else {
                for ((i, t) in tokens.withIndex()) {
                    // Skips a port token already bound to the address before it.
                    if (t.consumed) continue
                    when (t.kind) {
                        Kind.Address -> {
                            var port = t.port
                            if (port < 0 && portHeaderDone) {
                                // The header's port column supplies the port.
                                if (portColumn >= 0 && portColumn < fields.size && portColumn != t.field) {
                                    parsePort(fields[portColumn]).let { if (it >= 0) port = it }
                                }
                            } else if (port < 0 && i + 1 < tokens.size && tokens[i + 1].kind == Kind.Port) {
                                // Address followed by a bare port token -> bind them
                                port = tokens[i + 1].port
                                tokens[i + 1].consumed = true
                            }
                            addEntries(t.cidrs, port)
                        }
                        // A lone port on a strict line is ignored without being counted.
                        Kind.Port -> if (!strict) reject(t.text)
                        // Other text on a strict line is rejected only if it looks like an
                        // address, so extra columns such as names pass silently.
                        Kind.Other -> if (!strict || looksLikeAddress(t.text)) reject(t.text)
                    }
                }
            }
            // Any line that reached classification ends header detection.
            firstLine = false
        }

        return IpListParseResult(entries, rejectedCount, duplicates, rejected)
    }

    /** Normalized, de-duplicated entries for the given CIDRs; unparseable ones are dropped. */
    @JvmStatic
    fun entriesFromCidrs(cidrs: List<String>, defaultPort: Int): List<IpListEntry> {
        // Ports outside 0..65535 become 0. All entries share this one port, so dedup is keyed by
        // CIDR alone.
        val port = if (defaultPort < 0 || defaultPort >= 65536) 0 else defaultPort
        val out = ArrayList<IpListEntry>(cidrs.size)
        val seen = HashSet<String>()
        for (cidr in cidrs) {
            val normalized = normalizeCidr(cidr)
            // Unparseable text normalizes to "" and is dropped. So are later copies of the same
            // normalized CIDR.
            if (normalized.isEmpty() || !seen.add(normalized)) continue
            out.add(IpListEntry(normalized, port, 0))
        }
        return out
    }

    @JvmStatic
    fun formatEntry(entry: IpListEntry): String {
        if (isHostCidr(entry.cidr)) {
            val slash = entry.cidr.indexOf('/')
            return formatTarget(if (slash < 0) entry.cidr else entry.cidr.substring(0, slash), entry.port)
        }
        val port = entry.port
        if (port <= 0) return entry.cidr
        return "${entry.cidr} $port"
    }

    @JvmStatic
    fun formatTarget(host: String, port: Int): String {
        if (port <= 0) return host
        // IPv6 hosts are bracketed so the port's colon cannot be read as part of the address.
        if (host.contains(':')) return "[$host]:$port"
        return "$host:$port"
    }

    /** True for a bare address or a /32 (IPv4) or /128 (IPv6) prefix. */
    @JvmStatic
    fun isHostCidr(cidr: String): Boolean {
        if (cidr.isEmpty()) return false
        val slash = cidr.indexOf('/')
        if (slash < 0) return true
        // The prefix is compared as text, so only a literal "32" or "128" counts as a host.
        return cidr.substring(slash + 1) == if (cidr.substring(0, slash).contains(':')) "128" else "32"
    }

    /** Canonical CIDR text, or an empty string if unparseable. */
    @JvmStatic
    fun normalizeCidr(text: String): String {
        // Returns "" when parseNetwork fails; otherwise returns the masked network in cidr form.
        val addr = Addr()
        val bits = parseNetwork(text, addr)
        if (bits < 0) return ""
        return cidr(addr, bits)
    }

    // region parsing

    class Addr(
        @JvmField var v6: Boolean = false,
        @JvmField var hi: Long = 0L, // first 64 bits (v6 only)
        @JvmField var lo: Long = 0L, // last 64 bits (both families; v4 in low 32)
    ) {
        /**
         * Returns a separate Addr, because rangeToken and coverRange change their copies in place.
         */
        fun copy(): Addr = Addr(v6, hi, lo)

        /**
         * Keeps the low 32 bits. For an IPv4-mapped address (::ffff:a.b.c.d) those bits are the
         * IPv4 address.
         */
        fun toV4() { v6 = false; hi = 0; lo = lo and 0xffffffffL }
    }

    enum class Kind { Address, Port, Other }

    /**
     * field is the index of the column the token came from. It lets the header's port column skip
     * the address's own column.
     */
    class Token(@JvmField val text: String, @JvmField val field: Int) {
        var consumed = false
        var kind = Kind.Other
        var cidrs: List<String> = emptyList()
        var port = -1
    }

    /**
     * Any colon means IPv6. A zone suffix after '%' is dropped before parsing.
     */
    private fun address(text: String, addr: Addr): Boolean = if (text.contains(':')) {
        val zone = text.indexOf('%')
        addr.v6 = true
        v6(if (zone >= 0) text.substring(0, zone) else text, addr)
    } else {
        val v = v4(text)
        if (v < 0) false else {
            // IPv4 is stored in the low 32 bits of lo, with hi cleared.
            addr.v6 = false; addr.hi = 0; addr.lo = v; true
        }
    }

    /** literal with optional port, bracket form, or address range; returns the port, -1 or NOT_ADDRESS */
    private fun addressToken(field: String, out: MutableList<String>): Int {
        if (field.isEmpty()) return NOT_ADDRESS
        // Any ASCII dash sends the token to range parsing, port suffix included.
        if (field.indexOf('-') >= 0) return rangeToken(field, out)
        var address = field
        var port = -1
        // "[::1]:443" splits into port 443 and address "[::1]". A tail like "/64" is left in place
        // for parseNetwork to read.
        if (field.startsWith('[')) {
            val close = field.indexOf(']')
            if (close < 0) return NOT_ADDRESS
            val rest = field.substring(close + 1)
            if (rest.startsWith(':')) {
                port = parsePort(rest.substring(1))
                if (port < 0) return NOT_ADDRESS
                address = field.substring(0, close + 1)
            }
        } else {
            // Exactly one colon means IPv4 with a port. An IPv6 literal has at least two colons,
            // so it never takes this path.
            val colons = field.count { it == ':' }
            if (colons == 1) {
                val colon = field.indexOf(':')
                port = parsePort(field.substring(colon + 1))
                if (port < 0) return NOT_ADDRESS
                address = field.substring(0, colon)
            }
        }
        val addr = Addr()
        val bits = parseNetwork(address, addr)
        // A token that fails to parse here becomes NOT_ADDRESS, and the caller tries it as a port.
        if (bits < 0) return NOT_ADDRESS
        out.add(cidr(addr, bits))
        return port
    }

    private fun rangeToken(field: String, out: MutableList<String>): Int {
        val dash = field.indexOf('-')
        var first = field.substring(0, dash)
        var rest = field.substring(dash + 1)
        var port = -1
        if (rest.startsWith('[')) {
            val close = rest.indexOf(']')
            if (close < 0) return NOT_ADDRESS
            val after = rest.substring(close + 1)
            if (after.isNotEmpty()) {
                if (!after.startsWith(':')) return NOT_ADDRESS
                port = parsePort(after.substring(1))
                if (port < 0) return NOT_ADDRESS
            }
            rest = rest.substring(0, close + 1)
        } else if (rest.count { it == ':' } == 1) {
            val colon = rest.indexOf(':')
            port = parsePort(rest.substring(colon + 1))
            if (port < 0) return NOT_ADDRESS
            rest = rest.substring(0, colon)
        }
        val a = Addr()
        var b = Addr()
        if (!rangeEnd(first, a)) return NOT_ADDRESS
        // The short last-octet form is tried only for IPv4 first ends, as up to three digits.
        val secondV4 = if (a.v6) -1 else decimal(rest, 3)
        if (secondV4 >= 0) {
            // last-octet form: 192.168.1.1-3
            if (secondV4 > 255 || rest.length > 1 && rest[0] == '0') return NOT_ADDRESS
            b = a.copy(); b.lo = (a.lo and 0xffL.inv()) or secondV4.toLong()
        } else {
            // Both ends must be the same family once mapped IPv6 has been turned into IPv4.
            if (!rangeEnd(rest, b) || b.v6 != a.v6) return NOT_ADDRESS
        }
        var low = a; var high = b
        if (less(high, low)) { low = b; high = a }
        return if (coverRange(low, high, out)) port else NOT_ADDRESS
    }

    private fun rangeEnd(text: String, addr: Addr): Boolean {
        var s = text
        // Brackets are optional around each end, as in "[::1]-[::5]".
        if (s.startsWith('[') && s.endsWith(']')) s = s.substring(1, s.length - 1)
        if (s.contains('/')) return false // CIDRs cannot be range ends
        if (!address(s, addr)) return false
        // An IPv4-mapped end becomes IPv4 so it can pair with a plain IPv4 end.
        if (isMapped(addr)) addr.toV4()
        return true
    }

    /** masks addr to its network and returns the prefix length, or -1; mapped IPv6 becomes IPv4 */
    private fun parseNetwork(input: String, addr: Addr): Int {
        var text = trimmed(input)
        var bracketTail = ""
        // For "[2001:db8::]/32", the prefix comes from bracketTail "/32" and the address from
        // inside the brackets.
        if (text.startsWith('[')) {
            val close = text.indexOf(']')
            if (close < 0) return -1
            bracketTail = text.substring(close + 1)
            if (bracketTail.isNotEmpty() && !bracketTail.startsWith('/')) return -1
            text = text.substring(1, close)
        }
        val slash = text.indexOf('/')
        var addressPart = text
        var prefixText = ""
        var hasPrefix = false
        if (slash >= 0) {
            // A prefix may appear inside the brackets or after them, but not in both places.
            if (bracketTail.isNotEmpty()) return -1
            addressPart = text.substring(0, slash)
            prefixText = text.substring(slash + 1)
            hasPrefix = true
        } else if (bracketTail.isNotEmpty()) {
            prefixText = bracketTail.substring(1)
            hasPrefix = true
        }
        if (!address(addressPart, addr)) return -1
        // With no prefix, the full width is used, so a bare address becomes a /32 or /128 host.
        var prefix = bits(addr)
        if (hasPrefix) {
            val value = decimal(prefixText, 3)
            // A prefix wider than the family, such as /33 on IPv4, is rejected.
            if (value < 0 || value > prefix) return -1
            prefix = value
        }
        // ::ffff:a.b.c.d with a covering prefix is an IPv4 network in IPv6 clothing
        if (isMapped(addr) && prefix >= 96) {
            addr.toV4()
            prefix -= 96
        }
        if (prefix == 0) return -1 // /0 is rejected
        mask(addr, prefix)
        return prefix
    }

    /** IPv4 dotted quad with ASCII digits, 0..255, no leading zeros */
    private fun v4(text: String): Long {
        var octets = 0
        var value = 0L
        var start = 0
        while (true) {
            val end = text.indexOf('.', start)
            val field = if (end < 0) text.substring(start) else text.substring(start, end)
            // Each octet is one to three digits. An empty field fails here, so "1..2.3" is
            // rejected.
            val octet = decimal(field, 3)
            if (octet < 0 || octet >= 256 || field.length > 1 && field[0] == '0') return -1
            octets++
            if (octets > 4) return -1
            value = (value shl 8) or octet.toLong()
            if (end < 0) break
            start = end + 1
        }
        // Fewer than four octets, as in "1.2.3", is rejected.
        return if (octets == 4) value else -1
    }

    /** IPv6 literal, with optional embedded IPv4 tail */
    private fun v6(text: String, addr: Addr): Boolean {
        val head = IntArray(8)
        val tail = IntArray(8)
        // At most one "::" is allowed. Without it, exactly eight groups are required.
        val cc = text.indexOf("::")
        val headCount: Int
        val tailCount: Int
        if (cc < 0) {
            headCount = v6Part(text, true, head)
            if (headCount != 8) return false
            tailCount = 0
        } else {
            if (text.indexOf("::", cc + 1) >= 0) return false
            headCount = v6Part(text.substring(0, cc), false, head)
            if (headCount < 0) return false
            tailCount = v6Part(text.substring(cc + 2), true, tail)
            // "::" must stand for at least one zero group, so the explicit groups on both sides
            // total at most 7.
            if (tailCount < 0 || headCount + tailCount > 7) return false
        }
        val groups = IntArray(8)
        for (i in 0 until headCount) groups[i] = head[i]
        // Tail groups are placed flush right. "2001:db8::1" becomes 2001,db8,0,0,0,0,0,1.
        for (i in 0 until tailCount) groups[8 - tailCount + i] = tail[i]
        var hi = 0L
        var lo = 0L
        // Groups 0..3 are packed into hi and groups 4..7 into lo, sixteen bits each.
        for (i in 0 until 4) hi = (hi shl 16) or groups[i].toLong()
        for (i in 4 until 8) lo = (lo shl 16) or groups[i].toLong()
        addr.hi = hi
        addr.lo = lo
        return true
    }

    /** groups separated by ':'; the last part may be embedded IPv4 */
    private fun v6Part(text: String, allowV4: Boolean, out: IntArray): Int {
        // An empty side of "::" has no groups, as the head of "::1" shows.
        if (text.isEmpty()) return 0
        var count = 0
        var start = 0
        while (true) {
            val end = text.indexOf(':', start)
            val field = if (end < 0) text.substring(start) else text.substring(start, end)
            // An embedded IPv4 is allowed only as the last field of a part that permits it. It
            // fills two group slots, so it needs count of 6 or less.
            if (end < 0 && allowV4 && field.contains('.')) {
                if (count > 6) return -1
                val v = v4(field)
                if (v < 0) return -1
                out[count++] = (v ushr 16).toInt()
                out[count++] = (v and 0xffffL).toInt()
                return count
            }
            // A group needs one to four hex digits, and no more than eight groups are allowed.
            if (field.isEmpty() || field.length > 4 || count >= 8) return -1
            var value = 0
            for (ch in field) {
                val digit = hexDigit(ch)
                if (digit < 0) return -1
                value = (value shl 4) or digit
            }
            out[count++] = value
            if (end < 0) return count
            start = end + 1
        }
    }

    private fun hexDigit(ch: Char): Int = when (ch) {
        in '0'..'9' -> ch - '0'
        in 'a'..'f' -> ch - 'a' + 10
        in 'A'..'F' -> ch - 'A' + 10
        else -> -1
    }

    /** up to maxDigits decimal digits, -1 otherwise */
    private fun decimal(text: String, maxDigits: Int): Int {
        // The digit limit keeps the value within Int. Signs and spaces are refused.
        if (text.isEmpty() || text.length > maxDigits) return -1
        var value = 0
        for (ch in text) {
            if (ch !in '0'..'9') return -1
            value = value * 10 + (ch - '0')
        }
        return value
    }

    private fun parsePort(text: String): Int {
        val port = decimal(text, 5)
        // Five digits can reach 99999, so values above 65535 are refused. Port 0 is accepted here.
        return if (port in 0..65535) port else -1
    }

    /**
     * True for addresses inside ::ffff:0:0/96.
     */
    private fun isMapped(addr: Addr): Boolean =
        addr.v6 && addr.hi == 0L && (addr.lo ushr 32) == 0xffffL

    // endregion
    // region numeric-range covering

    private fun bits(addr: Addr): Int = if (addr.v6) 128 else 32

    /** clears the host bits: canonical network address */
    private fun mask(addr: Addr, bits: Int) {
        if (!addr.v6) {
            // Here bits is 1..32, so the shift count stays 0..31. At /32 the mask is all ones.
            addr.lo = addr.lo and (0xffffffffL and (0xffffffffL shl (32 - bits)))
            return
        }
        when {
            bits < 64 -> {
                // bits == 0 is handled apart, because a JVM long shift by 64 would act as a shift
                // by 0.
                addr.hi = addr.hi and if (bits == 0) 0 else (-1L shl (64 - bits))
                addr.lo = 0
            }
            bits == 64 -> addr.lo = 0
            // Prefixes 65..127 mask only lo. At 128 nothing is cleared.
            bits < 128 -> addr.lo = addr.lo and (-1L shl (128 - bits))
        }
    }

    /**
     * Compared as unsigned, because IPv6 addresses with the top bit set are negative as Long.
     */
    private fun less(a: Addr, b: Addr): Boolean =
        if (a.hi != b.hi) java.lang.Long.compareUnsigned(a.hi, b.hi) < 0
        else java.lang.Long.compareUnsigned(a.lo, b.lo) < 0

    private fun cidr(addr: Addr, bits: Int): String {
        val h = bits(addr)
        val text = format(addr)
        // A full-width prefix is written as a bare address with no "/bits".
        return if (bits >= h) text else "$text/$bits"
    }

    /** canonical RFC 5952 text for IPv6; IPv4 dotted quad for v4 */
    private fun format(addr: Addr): String {
        if (!addr.v6) {
            val v = addr.lo
            return "${(v ushr 24) and 0xffL}.${(v ushr 16) and 0xffL}.${(v ushr 8) and 0xffL}.${v and 0xffL}"
        }
        val groups = IntArray(8)
        // hi and lo are split back into eight 16-bit groups, most significant first.
        for (i in 0 until 4) groups[i] = ((addr.hi ushr (48 - i * 16)) and 0xffffL).toInt()
        for (i in 0 until 4) groups[4 + i] = ((addr.lo ushr (48 - i * 16)) and 0xffffL).toInt()
        // longest run of zero groups (length >= 2)
        var bestStart = -1
        // Starting at length 1 means a single zero group is never shortened to "::". The strict
        // '>' keeps the first of two equal runs. For example, 2001:db8:0:0:1:0:0:1 prints as
        // "2001:db8::1:0:0:1".
        var bestLength = 1
        var i = 0
        while (i < 8) {
            if (groups[i] != 0) { i++; continue }
            var j = i
            while (j < 8 && groups[j] == 0) j++
            if (j - i > bestLength) { bestStart = i; bestLength = j - i }
            i = j
        }
        val out = StringBuilder()
        var k = 0
        while (k < 8) {
            if (k == bestStart) {
                out.append("::")
                k += bestLength
                continue
            }
            // A colon goes between groups but not right after "::". Integer.toHexString gives
            // lowercase without leading zeros.
            if (out.isNotEmpty() && out[out.length - 1] != ':') out.append(':')
            out.append(Integer.toHexString(groups[k]))
            k++
        }
        return out.toString()
    }

    /** Split [low..high] into the fewest aligned blocks; fails for the whole address family */
    private fun coverRange(low0: Addr, high: Addr, out: MutableList<String>): Boolean {
        // Works on a copy, because low is moved forward block by block.
        var low = low0.copy()
        val h = bits(low)
        val fullHi = if (low.v6) -1L else 0L
        val fullLo = if (low.v6) -1L else 0xffffffffL
        // Only the range from all zeros to all ones in the family is refused. Any other range
        // yields at least one block.
        if (low.hi == 0L && low.lo == 0L && high.hi == fullHi && high.lo == fullLo) {
            return false // whole family as one block
        }
        while (true) {
            // largest power-of-two block starting at `low`: bounded by alignment...
            val zeros = when {
                low.lo != 0L -> java.lang.Long.numberOfTrailingZeros(low.lo)
                low.hi != 0L -> 64 + java.lang.Long.numberOfTrailingZeros(low.hi)
                else -> 128
            }
            val alignment = minOf(zeros, h)
            // ...and by the remaining span high - low (inclusive)
            val diffLo = high.lo - low.lo
            val borrow = if (java.lang.Long.compareUnsigned(high.lo, low.lo) < 0) 1 else 0
            val diffHi = high.hi - low.hi - borrow
            val plusLo = diffLo + 1
            val plusHi = diffHi + if (plusLo == 0L) 1 else 0
            val span = if (plusHi != 0L) 64 + bitWidth(plusHi) - 1 else bitWidth(plusLo) - 1
            val capacity = minOf(alignment, span)

            out.add(cidr(low, h - capacity))

            // advance low past the block; done when the block reaches high
            val next = low.copy()
            when {
                // Setting the low capacity bits gives the last address in the block. Capacities
                // above 64 also set bits in hi.
                capacity >= 64 -> { next.lo = -1L; if (capacity > 64) next.hi = next.hi or ((1L shl (capacity - 64)) - 1) }
                capacity > 0 -> next.lo = next.lo or ((1L shl capacity) - 1)
            }
            // The loop stops when a block ends exactly at high.
            if (next.hi == high.hi && next.lo == high.lo) return true
            // carry-safe +1
            next.lo += 1
            next.hi += if (next.lo == 0L) 1 else 0
            low = next
        }
    }

    /**
     * Returns the number of significant bits, and 0 for zero. Callers subtract 1 to get the floor
     * of log2.
     */
    private fun bitWidth(value: Long): Int = 64 - java.lang.Long.numberOfLeadingZeros(value)

    // endregion
    // region tokenizing

    private fun trimmed(text: String): String {
        var begin = 0
        var end = text.length
        // Trims the whitespace that isSpace recognizes, which is wider than ASCII only.
        while (begin < end && isSpace(text[begin])) begin++
        while (end > begin && isSpace(text[end - 1])) end--
        return text.substring(begin, end)
    }

    /** ASCII whitespace, NEL, NBSP and Unicode space, line and paragraph separators. */
    private fun isSpace(ch: Char): Boolean =
        ch == ' ' || ch in '\t'..'\r' || ch == '\u0085' || ch == '\u00a0' ||
            (ch >= '\u0080' && Character.getType(ch).let { it == Character.SPACE_SEPARATOR.toInt() || it == Character.LINE_SEPARATOR.toInt() || it == Character.PARAGRAPH_SEPARATOR.toInt() })

    private fun isSeparator(ch: Char): Boolean =
        ch == ',' || ch == ';' || ch == '\t' || ch == '|'

    private fun split(line: String, delimited: Boolean): List<String> {
        val out = ArrayList<String>()
        // Whitespace mode gathers runs of non-space characters, so repeated spaces leave no empty
        // parts.
        if (!delimited) {
            // whitespace splitting; empty parts are dropped
            var start = 0
            var i = 0
            var inToken = false
            while (i <= line.length) {
                val atEnd = i == line.length
                val isSep = atEnd || isSpace(line[i])
                if (isSep) {
                    if (inToken) out.add(line.substring(start, i))
                    inToken = false
                    start = i + 1
                } else if (!inToken) {
                    inToken = true
                }
                i++
            }
            return out
        }
        // Delimited mode keeps empty fields, so field indexes stay in line with the header's
        // columns.
        var start = 0
        for (i in line.indices) {
            if (isSeparator(line[i])) {
                out.add(line.substring(start, i))
                start = i + 1
            }
        }
        // The text after the last separator is always added, even when it is empty.
        out.add(line.substring(start))
        return out
    }

    /** strips surrounding whitespace and leading/trailing quote characters (no CSV escaping) */
    private fun unquote(field: String): String {
        var s = trimmed(field)
        var begin = 0
        var end = s.length
        while (begin < end && (s[begin] == '"' || s[begin] == '\'')) begin++
        while (end > begin && (s[end - 1] == '"' || s[end - 1] == '\'')) end--
        return trimmed(s.substring(begin, end))
    }

    /** "1.2.3.4 - 1.2.3.6" -> "1.2.3.4-1.2.3.6" (Unicode dash tolerated as user input) */
    private fun joinRanges(line: String): String {
        val out = StringBuilder(line.length)
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            if (ch == '-' || ch == '\u2013') {
                // spaces around a dash between address characters are dropped
                var left = out.length
                while (left > 0 && isSpace(out[left - 1])) left--
                var right = i + 1
                while (right < line.length && isSpace(line[right])) right++
                if (left > 0 && right < line.length &&
                    rangeChar(out[left - 1]) && rangeChar(line[right])
                ) {
                    // Drops the spaces already written before the dash.
                    out.setLength(left)
                    out.append('-')
                    i = right
                    continue
                }
            }
            // A dash without range characters on both sides is kept as it is.
            out.append(ch)
            i++
        }
        return out.toString()
    }

    /**
     * Includes hex letters, so IPv6 ends such as "::a - ::f" are joined too.
     */
    private fun rangeChar(ch: Char): Boolean =
        hexDigit(ch) >= 0 || ch == '.' || ch == ':' || ch == '[' || ch == ']'

    /**
     * Whether a token is shaped like an address, even if it failed to parse.
     * Validity (octets, ranges, prefixes) is decided by the parser, not here.
     */
    private fun looksLikeAddress(text: String): Boolean {
        if (text.isEmpty()) return false
        // Brackets or "::" count as IPv6-shaped. Seven or more colons count as a full IPv6.
        if (text.startsWith('[') || text.contains("::")) return true
        if (text.count { it == ':' } >= 7) return true // full IPv6
        if (text.count { it == '.' } < 2) return false
        val first = text[0]
        if (first !in '0'..'9') return false
        return text.all { it in '0'..'9' || it == '.' || it == '/' || it == ':' || it == '-' }
    }

    /** header words that mark a column-name row */
    private val COLUMN_NAMES = listOf(
        "address", "host", "hostname", "cidr", "subnet", "network", "prefix",
        "range", "endpoint", "server", "target",
    )

    /**
     * Matches words starting with "ip" or "addr", any word containing "port", or an exact entry
     * from COLUMN_NAMES, ignoring case.
     */
    private fun isColumnName(text: String): Boolean =
        (text.startsWith("ip", true)) || text.startsWith("addr", true) ||
            text.contains("port", true) || COLUMN_NAMES.any { it.equals(text, true) }

    // endregion
}
