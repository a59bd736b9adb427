package io.nekohasekai.sagernet.route

import java.io.ByteArrayOutputStream
import java.net.URI

/** A link split into the parts its readers check. */
class UrlText(val scheme: String, val host: String) {

    companion object {
        /** The scheme (lower case) and host of [text], or null when it is not an absolute link. */
        @JvmStatic
        fun parse(text: String): UrlText? = try {
            val uri = URI(text.trim())
            if (uri.scheme == null) null else UrlText(uri.scheme.lowercase(), uri.host.orEmpty())
        } catch (e: Exception) {
            null
        }

        /** Decodes `%XX` escapes as UTF-8; everything else, '+' included, stays as it is. */
        @JvmStatic
        fun percentDecode(text: String): String {
            if ('%' !in text) return text
            val out = ByteArrayOutputStream(text.length)
            var i = 0
            while (i < text.length) {
                val ch = text[i]
                val hex = if (ch == '%' && i + 2 < text.length) text.substring(i + 1, i + 3).takeIf { s -> s.all { it.isLetterOrDigit() } }?.toIntOrNull(16) else null
                if (hex != null) {
                    out.write(hex)
                    i += 3
                } else {
                    val n = if (ch.isHighSurrogate() && i + 1 < text.length && text[i + 1].isLowSurrogate()) 2 else 1
                    out.write(text.substring(i, i + n).toByteArray(Charsets.UTF_8))
                    i += n
                }
            }
            return out.toString(Charsets.UTF_8.name())
        }
    }
}
