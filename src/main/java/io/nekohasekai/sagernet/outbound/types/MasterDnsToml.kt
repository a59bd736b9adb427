package io.nekohasekai.sagernet.outbound.types

/**
 * Reads the flat TOML of a MasterDNS client config: `KEY = value` lines, '#' comments, [section]
 * headers (their keys are read as top-level keys). Values: quoted strings, numbers (as Double),
 * true/false, and arrays of those.
 */
class MasterDnsToml(private val text: String) {

    private var pos = 0
    private var line = ""

    /** Fills [values] and the key [order]; false when a line is not valid TOML. */
    fun read(values: HashMap<String, Any?>, order: ArrayList<String>): Boolean {
        for (raw in text.lines()) {
            line = raw
            pos = 0
            skipSpace()
            if (end() || line[pos] == '#') continue
            if (line[pos] == '[') {
                if (!line.trim().endsWith("]")) return false
                continue
            }
            val key = readKey() ?: return false
            skipSpace()
            if (end() || line[pos] != '=') return false
            pos++
            skipSpace()
            val value = readValue() ?: return false
            skipSpace()
            if (!end() && line[pos] != '#') return false
            if (key !in values) order.add(key)
            values[key] = value
        }
        return true
    }

    private fun end() = pos >= line.length

    private fun skipSpace() {
        while (!end() && (line[pos] == ' ' || line[pos] == '\t')) pos++
    }

    private fun readKey(): String? {
        if (!end() && (line[pos] == '"' || line[pos] == '\'')) return readString()
        val start = pos
        while (!end() && (line[pos].isLetterOrDigit() || line[pos] == '_' || line[pos] == '-' || line[pos] == '.')) pos++
        return if (pos > start) line.substring(start, pos) else null
    }

    private fun readValue(): Any? {
        if (end()) return null
        return when (line[pos]) {
            '"', '\'' -> readString()
            '[' -> {
                pos++
                val list = ArrayList<Any?>()
                while (true) {
                    skipSpace()
                    if (end()) return null
                    if (line[pos] == ']') {
                        pos++
                        return list
                    }
                    list.add(readValue() ?: return null)
                    skipSpace()
                    if (!end() && line[pos] == ',') pos++
                }
                @Suppress("UNREACHABLE_CODE") null
            }
            else -> {
                val start = pos
                while (!end() && line[pos] != '#' && line[pos] != ',' && line[pos] != ']') pos++
                val word = line.substring(start, pos).trim()
                pos = start + line.substring(start, pos).trimEnd().length
                when (word) {
                    "true" -> true
                    "false" -> false
                    else -> word.replace("_", "").toDoubleOrNull()
                }
            }
        }
    }

    private fun readString(): String? {
        val quote = line[pos++]
        val out = StringBuilder()
        while (!end()) {
            val c = line[pos++]
            when {
                c == quote -> return out.toString()
                c == '\\' && quote == '"' && !end() -> {
                    when (val e = line[pos++]) {
                        'n' -> out.append('\n')
                        't' -> out.append('\t')
                        else -> out.append(e)
                    }
                }
                else -> out.append(c)
            }
        }
        return null
    }
}
