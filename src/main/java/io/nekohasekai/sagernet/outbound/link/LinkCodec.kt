package io.nekohasekai.sagernet.outbound.link

import java.io.ByteArrayOutputStream

/** Percent-encoding of link parts (UTF-8). */
object LinkCodec {

    /** Decodes every %XX escape; a malformed escape stays as it is. */
    @JvmStatic
    fun decodeFully(value: String): String {
        if ('%' !in value) return value
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < value.length) {
            val c = value[i]
            if (c == '%' && i + 2 < value.length && value.substring(i + 1, i + 3).toIntOrNull(16) != null) {
                out.write(value.substring(i + 1, i + 3).toInt(16))
                i += 3
            } else {
                val n = if (Character.isHighSurrogate(c) && i + 1 < value.length && Character.isLowSurrogate(value[i + 1])) 2 else 1
                out.write(value.substring(i, i + n).toByteArray(Charsets.UTF_8))
                i += n
            }
        }
        return out.toString("UTF-8")
    }

    /** Encodes every byte except the unreserved characters A-Z a-z 0-9 - . _ ~ */
    @JvmStatic
    fun percentEncodeAll(value: String): String {
        val sb = StringBuilder()
        for (b in value.toByteArray(Charsets.UTF_8)) {
            val c = b.toInt() and 0xff
            if (c in 'A'.code..'Z'.code || c in 'a'.code..'z'.code || c in '0'.code..'9'.code ||
                c == '-'.code || c == '.'.code || c == '_'.code || c == '~'.code
            ) sb.append(c.toChar())
            else sb.append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 15])
        }
        return sb.toString()
    }
}
