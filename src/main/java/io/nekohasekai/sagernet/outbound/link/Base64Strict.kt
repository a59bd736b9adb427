package io.nekohasekai.sagernet.outbound.link

import java.util.Base64

/** Base64 with a checked alphabet: padding is optional, any other stray character fails. */
object Base64Strict {

    /** The bytes of standard (or, with [urlSafe], URL-safe) base64; null when the text is not. */
    @JvmStatic
    @JvmOverloads
    fun decode(value: String, urlSafe: Boolean = false): ByteArray? {
        val body = value.trimEnd('=')
        if (value.length - body.length > 2) return null
        val ok = body.all {
            it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' ||
                (if (urlSafe) it == '-' || it == '_' else it == '+' || it == '/')
        }
        if (!ok || body.length % 4 == 1) return null
        return try {
            (if (urlSafe) Base64.getUrlDecoder() else Base64.getDecoder()).decode(body)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** Either alphabet, whitespace and padding ignored; empty when the text is not base64. */
    @JvmStatic
    fun decodeLenient(value: String): ByteArray {
        val body = value.filterNot { it.isWhitespace() }.trimEnd('=').replace('-', '+').replace('_', '/')
        return decode(body) ?: ByteArray(0)
    }

    @JvmStatic
    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    @JvmStatic
    fun encode(bytes: ByteArray, urlSafe: Boolean, padding: Boolean): String {
        var encoder = if (urlSafe) Base64.getUrlEncoder() else Base64.getEncoder()
        if (!padding) encoder = encoder.withoutPadding()
        return encoder.encodeToString(bytes)
    }

    /** The base64 of the UTF-8 bytes of [value]. */
    @JvmStatic
    fun encode(value: String, urlSafe: Boolean, padding: Boolean): String =
        encode(value.toByteArray(Charsets.UTF_8), urlSafe, padding)
}
