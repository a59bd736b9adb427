package io.nekohasekai.sagernet.outbound.config

import io.nekohasekai.sagernet.outbound.link.Hosts

/**
 * Parses predefined DNS entries. Each line maps one or more domains to a
 * single IP address:
 *
 *   1.1.1.1 cloudflare-dns.com dns.google
 *   [2606:4700:4700::1001] cloudflare-dns.com. # comment
 *
 * Fields are whitespace-separated; `#` anywhere starts a comment; IPv6 is
 * accepted with or without enclosing brackets and is canonicalized. Domains
 * are lowercased with trailing dots stripped and kept in order of first
 * appearance, duplicates removed.
 */
object PredefinedDns {

    private val WHITESPACE = Regex("\\s+")

    /** A literal IP -> bare IP and whether it is IPv6; a zone id is dropped. */
    private fun normalizeAddress(raw: String): Pair<String, Boolean>? {
        // Brackets go first so a bracketed IPv6 literal parses like a bare one.
        val text = raw.removePrefix("[").removeSuffix("]")
        val zone = text.indexOf('%')
        val address = if (zone >= 0) text.substring(0, zone) else text

        // A colon marks IPv6; anything else must parse as IPv4.
        return if (address.contains(':')) {
            Hosts.parseIpv6(address)?.let { Hosts.formatIpv6(it) to true }
        } else {
            Hosts.parseIpv4(address)?.let { Hosts.formatIpv4(it) to false }
        }
    }

    /** Null = a bad entry. */
    @JvmStatic
    fun parse(lines: List<String>): List<PredefinedDnsEntry>? {
        val result = ArrayList<PredefinedDnsEntry>()
        val byDomain = HashMap<String, Int>()

        for (line in lines) {
            // A comment-only line trims to empty and is skipped.
            val text = line.substringBefore('#').trim()
            val fields = text.split(WHITESPACE).filter { it.isNotEmpty() }
            if (fields.isEmpty()) continue
            // An address with no domain fails the whole parse.
            if (fields.size < 2) return null

            val (address, isV6) = normalizeAddress(fields[0]) ?: return null

            for (index in 1 until fields.size) {
                var host = fields[index].lowercase()
                // Every trailing dot goes, e.g. "dns.google.." becomes "dns.google"; a dots-only
                // domain fails.
                while (host.endsWith('.')) host = host.dropLast(1)
                if (host.isEmpty()) return null

                // The first appearance fixes the domain's position; later lines only add new
                // addresses.
                val entry = byDomain.getOrPut(host) {
                    result.add(PredefinedDnsEntry(host))
                    result.lastIndex
                }
                val list = if (isV6) result[entry].v6 else result[entry].v4
                if (address !in list) list.add(address)
            }
        }
        return result
    }
}
