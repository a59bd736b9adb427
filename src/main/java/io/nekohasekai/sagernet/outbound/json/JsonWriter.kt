package io.nekohasekai.sagernet.outbound.json

/** Writes the JSON text of a value, compact or indented by four spaces. */
object JsonWriter {

    @JvmStatic
    fun writeCompact(value: Any?): String = StringBuilder().also { write(it, value, -1, 0) }.toString()

    @JvmStatic
    fun writeIndented(value: Any?): String = StringBuilder().also { write(it, value, 4, 0) }.toString()

    private fun write(out: StringBuilder, value: Any?, indent: Int, depth: Int) {
        when (value) {
            null, JsonNull -> out.append("null")
            is String -> quote(out, value)
            is Boolean -> out.append(if (value) "true" else "false")
            is Long -> out.append(value)
            is Double -> out.append(number(value))
            is JsonObject -> {
                if (value.isEmpty()) {
                    out.append("{}")
                    return
                }
                out.append('{')
                var first = true
                for (k in value.keys()) {
                    if (!first) out.append(',')
                    first = false
                    newline(out, indent, depth + 1)
                    quote(out, k)
                    out.append(if (indent >= 0) ": " else ":")
                    write(out, value[k], indent, depth + 1)
                }
                newline(out, indent, depth)
                out.append('}')
            }
            is JsonArray -> {
                if (value.isEmpty()) {
                    out.append("[]")
                    return
                }
                out.append('[')
                var first = true
                for (v in value) {
                    if (!first) out.append(',')
                    first = false
                    newline(out, indent, depth + 1)
                    write(out, v, indent, depth + 1)
                }
                newline(out, indent, depth)
                out.append(']')
            }
            else -> write(out, JsonValues.normalize(value), indent, depth)
        }
    }

    private fun newline(out: StringBuilder, indent: Int, depth: Int) {
        if (indent < 0) return
        out.append('\n')
        repeat(indent * depth) { out.append(' ') }
    }

    /** Whole doubles below 2^53 are written without a fraction; NaN and infinities as null. */
    private fun number(v: Double): String = when {
        !v.isFinite() -> "null"
        v == kotlin.math.floor(v) && kotlin.math.abs(v) < 9007199254740992.0 -> v.toLong().toString()
        else -> v.toString()
    }

    private fun quote(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                else -> if (c < ' ') out.append(String.format("\\u%04x", c.code)) else out.append(c)
            }
        }
        out.append('"')
    }
}
