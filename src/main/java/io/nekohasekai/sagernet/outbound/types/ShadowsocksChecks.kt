/*
 * Checks Shadowsocks settings and returns a localized error message, or an empty string when the
 * input is valid. Passwords are checked according to the cipher method. Plugin option strings are
 * first parsed into a map by pluginArgs and readField, which advance one shared cursor. Each
 * supported plugin's modes are then checked against that map.
 */
package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.vtr
import kotlin.jvm.internal.Ref

object ShadowsocksChecks {

    /**
     * For 2022 methods the password is a colon-separated key list, and each key is checked in
     * order until the first failure; 128-bit AES needs 16-byte keys and the others need 32.
     */
    @JvmStatic
    fun shadowsocksPassword(method: String, password: String): String = when (method) {
        "2022-blake3-aes-128-gcm", "2022-blake3-chacha20-poly1305", "2022-blake3-aes-256-gcm" -> {
            val blake3Aes128Gcm = method == "2022-blake3-aes-128-gcm"
            val blake3Chacha20Poly1305 = method == "2022-blake3-chacha20-poly1305"
            var error = ""
            val keys = password.split(':')
            // The chacha20 method accepts exactly one key, so any colon is rejected outright.
            if (blake3Chacha20Poly1305 && keys.size > 1) {
                error = vtr(R.string.validation_ss_chacha_single_key)
            } else {
                for (i in keys.indices) {
                    val key = keys[i]
                    val requiredLength = if (blake3Aes128Gcm) 16 else 32
                    error = keyMessage(key, requiredLength)
                    if (error.isEmpty()) continue
                    // The item position is added only for multi-key passwords, e.g. "good:bad"
                    // reports item 2.
                    if (keys.size != 1) {
                        error = vtr(R.string.validation_item, (i + 1).toString(), error)
                    }
                    break
                }
            }
            error
        }

        "none" -> ""

        else -> if (password.isEmpty()) Validation.required(password) else ""
    }

    /**
     * Whitespace is rejected before the base64 length check runs.
     */
    private fun keyMessage(key: String, requiredLength: Int): String {
        for (char in key) {
            if (char.isWhitespace()) return vtr(R.string.validation_no_spaces)
        }
        return Validation.base64Key(key, requiredLength)
    }

    /**
     * With no plugin set, the options are ignored; a parse error wins over mode checks, and
     * unknown plugins pass once parsed.
     */
    @JvmStatic
    fun shadowsocksPluginOpts(plugin: String, opts: String): String {
        if (plugin.isEmpty()) return ""
        val pluginOpts = HashMap<String, String>()
        val pluginOptsError = pluginArgs(opts, pluginOpts)
        if (pluginOptsError.isNotEmpty()) return pluginOptsError

        when (plugin) {
            "obfs-local" -> {
                val obfsMode = pluginOpts["obfs"] ?: "http"
                if (obfsMode != "http" && obfsMode != "tls") {
                    return vtr(R.string.validation_ss_obfs_mode, obfsMode)
                }
            }

            "v2ray-plugin" -> {
                val pluginMode = pluginOpts["mode"] ?: "websocket"
                if (pluginMode != "websocket" && pluginMode != "quic") {
                    return vtr(R.string.validation_ss_v2ray_mode, pluginMode)
                }

                val mux = pluginOpts["mux"]
                // mux is checked only in websocket mode and must be an integer according to atoi.
                if (pluginMode == "websocket" && mux != null && !atoi(mux)) {
                    return vtr(R.string.validation_ss_v2ray_mux)
                }
            }
        }
        return ""
    }

    // Parses "key[=value];..." options; a backslash escapes the next character
    // and the first occurrence of a key wins.
    private fun pluginArgs(argsStr: String, args: MutableMap<String, String>): String {
        val l = argsStr.length
        // A mutable cursor lets readField advance the position seen by this loop.
        val p = Ref.IntRef()
        while (p.element < l) {
            val key = StringBuilder()
            if (!readField(p, l, argsStr, "=;", key)) return danglingMessage()
            if (key.isEmpty()) return vtr(R.string.validation_ss_plugin_opts_name)

            // A key without '=' gets the value "1", e.g. "tls;host=x" gives tls=1.
            val value = if (p.element < l && argsStr[p.element] == '=') {
                ++p.element
                val value = StringBuilder()
                if (!readField(p, l, argsStr, ";", value)) return danglingMessage()
                value.toString()
            } else {
                "1"
            }

            // Steps over the ';' separator; at the last field this moves the cursor past the end,
            // which ends the loop.
            ++p.element
            if (!args.contains(key.toString())) {
                args[key.toString()] = value
            }
        }
        return ""
    }

    private fun readField(
        p: Ref.IntRef, l: Int, s: String, sep: String, buf: StringBuilder
    ): Boolean {
        while (p.element < l && s[p.element] !in sep) {
            // A backslash as the final character has nothing to escape, so the field counts as
            // dangling.
            if (s[p.element] == '\\' && ++p.element == l) return false
            buf.append(s[p.element])
            ++p.element
        }
        return true
    }

    private fun danglingMessage() =
        vtr(R.string.validation_ss_plugin_opts_dangling)

    /**
     * Allows one leading '+', but rejects "+-5" and any surrounding whitespace before the integer
     * parse.
     */
    private fun atoi(s: String): Boolean {
        var text = s
        val plusSign = text.startsWith('+')
        if (plusSign) text = text.substring(1)

        return text == text.trim() &&
                (!plusSign || !text.startsWith('-')) &&
                Validation.toInt(text) != null
    }
}
