package io.nekohasekai.sagernet.outbound.link

/** Splits a URL-shaped link into its decoded parts. */
object LinkParser {

    @JvmStatic
    fun parse(link: String): ParsedLink {
        val out = ParsedLink()
        val text = link.trim()
        val schemeEnd = text.indexOf(':')
        if (schemeEnd <= 0) return out
        val scheme = text.substring(0, schemeEnd)
        if (!scheme[0].isLetter() || !scheme.all { it.isLetterOrDigit() || it == '+' || it == '-' || it == '.' }) return out
        out.scheme = scheme.lowercase()
        var rest = text.substring(schemeEnd + 1)
        val hash = rest.indexOf('#')
        if (hash >= 0) {
            out.fragment = LinkCodec.decodeFully(rest.substring(hash + 1))
            rest = rest.substring(0, hash)
        }
        val question = rest.indexOf('?')
        if (question >= 0) {
            out.query = LinkQuery(rest.substring(question + 1))
            rest = rest.substring(0, question)
        }
        if (rest.startsWith("//")) {
            rest = rest.substring(2)
            val slash = rest.indexOf('/')
            val authority = if (slash >= 0) rest.substring(0, slash) else rest
            out.path = LinkCodec.decodeFully(if (slash >= 0) rest.substring(slash) else "")
            val at = authority.lastIndexOf('@')
            if (at >= 0) {
                val info = authority.substring(0, at)
                val colon = info.indexOf(':')
                out.userName = LinkCodec.decodeFully(if (colon >= 0) info.substring(0, colon) else info)
                out.password = LinkCodec.decodeFully(if (colon >= 0) info.substring(colon + 1) else "")
            }
            var hostPort = authority.substring(at + 1)
            var portText = ""
            if (hostPort.startsWith("[")) {
                val close = hostPort.indexOf(']')
                if (close < 0) return out
                val after = hostPort.substring(close + 1)
                if (after.isNotEmpty() && !after.startsWith(":")) return out
                portText = after.removePrefix(":")
                hostPort = hostPort.substring(1, close)
                if (Hosts.parseIpv6(hostPort.substringBefore('%')) == null) return out
            } else {
                val colon = hostPort.lastIndexOf(':')
                if (colon >= 0) {
                    portText = hostPort.substring(colon + 1)
                    hostPort = hostPort.substring(0, colon)
                }
            }
            if (portText.isNotEmpty()) {
                val port = portText.toIntOrNull()
                if (port == null || port < 0 || port > 65535 || !portText.all { it.isDigit() }) return out
                out.port = port
            }
            val host = LinkCodec.decodeFully(hostPort)
            if (host.any { it.isWhitespace() || it in "/?#@[]\\" }) return out
            out.host = host.lowercase()
        } else {
            out.path = LinkCodec.decodeFully(rest)
        }
        out.valid = true
        return out
    }
}
