package io.nekohasekai.sagernet.outbound.link

/** Host names and IP literals: ACE (punycode) form, parsing and printing, private ranges. */
object Hosts {

    /**
     * The ASCII form of a host: IP literals stay as they are, each label of a domain is lowercased
     * and a label with non-ASCII characters becomes "xn--" + its punycode.
     */
    @JvmStatic
    fun toAceHost(host: String): String {
        if (host.isEmpty() || isIpAddress(host) || host.startsWith("[")) return host
        return host.split('.').joinToString(".") { label ->
            val lower = label.lowercase()
            if (lower.all { it.code < 128 }) lower
            else "xn--" + Punycode.encode(lower.codePoints().toArray().toList())
        }
    }

    @JvmStatic
    fun toAce(host: String): String = toAceHost(host)

    @JvmStatic
    fun isIpAddress(value: String): Boolean {
        val v = value.removePrefix("[").removeSuffix("]")
        return parseIpv4(v) != null || parseIpv6(v) != null
    }

    /** Loopback, private, link-local and shared (CGNAT) addresses, and "localhost". */
    @JvmStatic
    fun isPrivateHost(host: String): Boolean {
        val h = host.trim().removePrefix("[").removeSuffix("]").lowercase()
        if (h == "localhost" || h.endsWith(".localhost")) return true
        parseIpv4(h)?.let { return isPrivateIpv4(it) }
        val v6 = parseIpv6(h.substringBefore('%')) ?: return false
        if (v6.all { it == 0.toByte() }) return false
        if (v6.take(15).all { it == 0.toByte() } && v6[15] == 1.toByte()) return true
        val first = v6[0].toInt() and 0xff
        if (first and 0xfe == 0xfc) return true
        if (first == 0xfe && (v6[1].toInt() and 0xc0) == 0x80) return true
        // IPv4-mapped ::ffff:a.b.c.d
        if (v6.take(10).all { it == 0.toByte() } && v6[10] == 0xff.toByte() && v6[11] == 0xff.toByte()) {
            var n = 0L
            for (i in 12..15) n = (n shl 8) or (v6[i].toLong() and 0xff)
            return isPrivateIpv4(n)
        }
        return false
    }

    private fun isPrivateIpv4(n: Long): Boolean {
        val a = n shr 24
        val b = (n shr 16) and 0xff
        return a == 10L || a == 127L || (a == 172L && b in 16..31) || (a == 192L && b == 168L) ||
            (a == 169L && b == 254L) || (a == 100L && b in 64..127)
    }

    /** a.b.c.d with four decimal parts of 0..255 and no leading zeros. */
    @JvmStatic
    fun parseIpv4(value: String): Long? {
        val parts = value.split('.')
        if (parts.size != 4) return null
        var n = 0L
        for (p in parts) {
            if (p.isEmpty() || p.length > 3 || !p.all { it in '0'..'9' }) return null
            if (p.length > 1 && p[0] == '0') return null
            val v = p.toInt()
            if (v > 255) return null
            n = (n shl 8) or v.toLong()
        }
        return n
    }

    @JvmStatic
    fun formatIpv4(value: Long): String =
        "${(value shr 24) and 0xff}.${(value shr 16) and 0xff}.${(value shr 8) and 0xff}.${value and 0xff}"

    /** The 16 bytes of an IPv6 literal (with "::" and a trailing dotted IPv4 allowed). */
    @JvmStatic
    fun parseIpv6(value: String): ByteArray? {
        if (':' !in value) return null
        var text = value
        val lastColon = text.lastIndexOf(':')
        if ('.' in text.substring(lastColon + 1)) {
            val v4 = parseIpv4(text.substring(lastColon + 1)) ?: return null
            text = text.substring(0, lastColon + 1) + (v4 shr 16).toString(16) + ":" + (v4 and 0xffff).toString(16)
        }
        val double = text.indexOf("::")
        if (double >= 0 && text.indexOf("::", double + 1) >= 0) return null
        fun words(part: String): List<Int>? {
            if (part.isEmpty()) return emptyList()
            return part.split(':').map { g ->
                if (g.length !in 1..4 || !g.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
                g.toInt(16)
            }
        }
        val all: List<Int> = if (double < 0) {
            words(text)?.takeIf { it.size == 8 } ?: return null
        } else {
            val head = words(text.substring(0, double)) ?: return null
            val tail = words(text.substring(double + 2)) ?: return null
            if (head.size + tail.size > 7) return null
            head + List(8 - head.size - tail.size) { 0 } + tail
        }
        val bytes = ByteArray(16)
        for (i in 0 until 8) {
            bytes[2 * i] = (all[i] shr 8).toByte()
            bytes[2 * i + 1] = all[i].toByte()
        }
        return bytes
    }

    /** RFC 5952 text: lowercase, the longest run (two or more) of zero groups as "::". */
    @JvmStatic
    fun formatIpv6(bytes: ByteArray): String {
        val words = IntArray(8) { ((bytes[2 * it].toInt() and 0xff) shl 8) or (bytes[2 * it + 1].toInt() and 0xff) }
        var bestStart = -1
        var bestLen = 0
        var i = 0
        while (i < 8) {
            if (words[i] == 0) {
                var j = i
                while (j < 8 && words[j] == 0) j++
                if (j - i > bestLen && j - i >= 2) {
                    bestStart = i
                    bestLen = j - i
                }
                i = j
            } else i++
        }
        if (bestStart < 0) return words.joinToString(":") { it.toString(16) }
        val left = (0 until bestStart).joinToString(":") { words[it].toString(16) }
        val right = (bestStart + bestLen until 8).joinToString(":") { words[it].toString(16) }
        return "$left::$right"
    }

    /** host:port, with brackets around an IPv6 host. */
    @JvmStatic
    fun displayAddress(host: String, port: Int): String {
        val h = if (':' in host && !host.startsWith("[")) "[$host]" else host
        return "$h:$port"
    }
}
