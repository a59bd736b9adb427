package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.link.Hosts

/** Text helpers of the VPN profile importers (OpenVPN, OpenConnect, WireGuard files). */
object VpnFileImport {

    /** A string value as a one-item list, an array as its string items. */
    @JvmStatic
    fun listable(obj: JsonObject, key: String): MutableList<String> = when (val v = obj[key]) {
        is String -> mutableListOf(v)
        is JsonArray -> v.strings().toMutableList()
        else -> mutableListOf()
    }

    /** The text without surrounding spaces, tabs, line breaks and a leading BOM. */
    @JvmStatic
    fun trimmed(value: String): String = value.removePrefix("\uFEFF").trim { isSpace(it) }

    @JvmStatic
    fun isSpace(c: Char): Boolean = c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u000B' || c == '\u000C'

    /**
     * Splits a config line into words: spaces separate, double or single quotes group, a backslash
     * escapes the next character; a '#' or ';' at the start of a word ends the line.
     */
    @JvmStatic
    fun tokenize(line: String): List<String> {
        val out = ArrayList<String>()
        val word = StringBuilder()
        var quote = 0.toChar()
        var inWord = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                c == '\\' && i + 1 < line.length && quote != '\'' -> {
                    word.append(line[i + 1])
                    inWord = true
                    i++
                }
                quote != 0.toChar() -> if (c == quote) quote = 0.toChar() else word.append(c)
                c == '"' || c == '\'' -> {
                    quote = c
                    inWord = true
                }
                isSpace(c) -> if (inWord) {
                    out.add(word.toString())
                    word.setLength(0)
                    inWord = false
                }
                (c == '#' || c == ';') && !inWord -> break
                else -> {
                    word.append(c)
                    inWord = true
                }
            }
            i++
        }
        if (inWord) out.add(word.toString())
        return out
    }

    /** "address/prefix" as (address, prefix); a bare address gets the full-length prefix. */
    @JvmStatic
    fun parseSubnet(value: String): Pair<String, Int>? {
        val text = value.trim()
        val address = text.substringBefore('/')
        val v6 = ':' in address
        if (if (v6) Hosts.parseIpv6(address) == null else Hosts.parseIpv4(address) == null) return null
        val max = if (v6) 128 else 32
        val prefix = if ('/' in text) text.substringAfter('/').toIntOrNull() ?: return null else max
        if (prefix !in 0..max) return null
        return address to prefix
    }
}
