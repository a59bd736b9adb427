package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.link.Base64Strict
import io.nekohasekai.sagernet.outbound.link.LinkCodec
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.addIssue

/** The encryption methods sing-box's shadowsocks outbound takes. */
val shadowsocksMethods = listOf(
    "none",
    "2022-blake3-aes-128-gcm", "2022-blake3-aes-256-gcm", "2022-blake3-chacha20-poly1305",
    "aes-128-gcm", "aes-192-gcm", "aes-256-gcm", "chacha20-ietf-poly1305", "xchacha20-ietf-poly1305",
    "aes-128-ctr", "aes-192-ctr", "aes-256-ctr", "aes-128-cfb", "aes-192-cfb", "aes-256-cfb",
    "rc4-md5", "chacha20-ietf", "xchacha20",
)

/**
 * The method defaults to aes-128-gcm, and uot starts false.
 */
class Shadowsocks : Outbound("shadowsocks") {
    var method = "aes-128-gcm"
    var password = ""
    var plugin = ""
    var plugin_opts = ""
    var uot = false

    override fun hasMultiplex(): Boolean = true

    override fun displayType(): String = "Shadowsocks"

    // Checked in order. "none" gives None. A "2022-" prefix, a "-gcm" suffix or a "poly1305"
    // suffix gives AEAD; for example, chacha20-ietf-poly1305 is Secure. Everything else gives
    // Weak, including aes-256-cfb and unrecognised names.
    override fun security(): SecurityInfo = when {
        method == "none" -> SecurityInfo("Raw", "", SecurityLevel.None)
        method.startsWith("2022-") || method.endsWith("-gcm") || method.endsWith("poly1305") ->
            SecurityInfo("AEAD", "", SecurityLevel.Secure)
        else -> SecurityInfo("Weak Cipher", "", SecurityLevel.Weak)
    }

    /**
     * ss://base64(method:password)@host:port/?plugin=…#name (SIP002, the user info may also be
     * plain method:password), or the legacy ss://base64(method:password@host:port)#name.
     */
    override fun parseFromLink(link: String): Boolean {
        if (!link.startsWith("ss://")) return false
        var body = link.substring(5)
        val hash = body.indexOf('#')
        // The fragment is fully decoded into the tag and removed from the body before any base64
        // handling.
        val tag = if (hash >= 0) LinkCodec.decodeFully(body.substring(hash + 1)) else ""
        if (hash >= 0) body = body.substring(0, hash)
        // No '@' means the legacy form. Only the part before '?' is decoded, and any query is
        // re-attached. For example, base64("aes-128-gcm:pw@h:1")?plugin=x becomes
        // aes-128-gcm:pw@h:1?plugin=x.
        if ('@' !in body) {
            val decoded = Base64Strict.decodeLenient(body.substringBefore('?'))
            // An empty decode result, which includes input that is not valid base64, rejects the
            // link.
            if (decoded.isEmpty()) return false
            body = String(decoded, Charsets.UTF_8) + body.substring(body.substringBefore('?').length)
        }
        val url = LinkParser.parse("ss://$body")
        if (!readLinkEndpoint(url, this)) return false
        // The name is assigned from the fragment only after readLinkEndpoint succeeds.
        name = tag
        // A user part with no password means SIP002 base64 user info. Otherwise the method and
        // password are read as plain user and password.
        if (url.password.isEmpty() && url.userName.isNotEmpty()) {
            val info = String(Base64Strict.decodeLenient(url.userName), Charsets.UTF_8)
            // The decoded info must contain a colon, otherwise the link is rejected.
            if (':' !in info) return false
            method = info.substringBefore(':').lowercase()
            // The split is at the first colon, so "aes-128-gcm:pa:ss" gives the password "pa:ss".
            password = info.substringAfter(':')
        } else {
            method = url.userName.lowercase()
            password = url.password
        }
        val pluginText = url.query.value("plugin")
        if (pluginText.isNotEmpty()) {
            // The plugin value is split at the first ';'. For example, "obfs-local;obfs=http"
            // gives plugin obfs-local and options obfs=http.
            plugin = pluginText.substringBefore(';')
            plugin_opts = if (';' in pluginText) pluginText.substringAfter(';') else ""
        }
        // uot changes only when the parameter is present, and only "1" or "true" turn it on.
        if (url.query.has("uot")) uot = url.query.value("uot").let { it == "1" || it == "true" }
        return method.isNotEmpty()
    }

    // Maps a Clash proxy onto the fields. It fails for unknown plugins, an empty server or an
    // empty cipher.
    fun parseFromClash(proxy: ClashProxy): Boolean {
        server = proxy.string("server")
        serverPort = proxy.int("port")
        name = proxy.string("name")
        method = proxy.string("cipher").lowercase()
        password = proxy.string("password")
        uot = proxy.bool("udp-over-tcp")
        val opts = proxy.obj("plugin-opts")
        when (proxy.string("plugin")) {
            "obfs" -> {
                plugin = "obfs-local"
                // Clash's obfs plugin maps to obfs-local, with the mode and host written as
                // obfs-local options.
                plugin_opts = "obfs=${opts.string("mode")};obfs-host=${opts.string("host")}"
            }
            "v2ray-plugin" -> {
                plugin = "v2ray-plugin"
                // The mode defaults to websocket. For example, opts {tls: true, host: "a"} give
                // "mode=websocket;tls;host=a".
                val parts = mutableListOf("mode=${opts.string("mode").ifEmpty { "websocket" }}")
                if (opts.bool("tls")) parts += "tls"
                if (opts.string("host").isNotEmpty()) parts += "host=${opts.string("host")}"
                if (opts.string("path").isNotEmpty()) parts += "path=${opts.string("path")}"
                plugin_opts = parts.joinToString(";")
            }
            "" -> {}
            else -> return false
        }
        return server.isNotEmpty() && method.isNotEmpty()
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "shadowsocks") return false
        super.parseFromJson(json)
        method = json.string("method")
        password = json.string("password")
        plugin = json.string("plugin")
        plugin_opts = json.string("plugin_opts")
        // Either a true boolean or an object whose enabled is true turns UDP-over-TCP on.
        uot = json.bool("udp_over_tcp") || json.obj("udp_over_tcp").bool("enabled")
        return true
    }

    override fun exportToJson(): JsonObject {
        val json = super.exportToJson()
        writeOwn(json)
        return json
    }

    override fun build(context: BuildContext) = super.build(context).also { writeOwn(it.json) }

    private fun writeOwn(json: JsonObject) {
        // The method and password are always written, even when empty. plugin_opts is written
        // alongside a set plugin even when it is empty.
        json["method"] = method
        json["password"] = password
        if (plugin.isNotEmpty()) {
            json["plugin"] = plugin
            json["plugin_opts"] = plugin_opts
        }
        if (uot) json["udp_over_tcp"] = true
    }

    override fun exportToLink(): String {
        // The user part is base64 of method:password, as the SIP002 branch of parseFromLink
        // expects.
        val user = Base64Strict.encode("$method:$password", true, false)
        // Empty parts are dropped before joining, so a plugin with no options gives just the
        // plugin name.
        val query = if (plugin.isEmpty()) emptyList() else listOf("plugin" to listOf(plugin, plugin_opts).filter { it.isNotEmpty() }.joinToString(";"))
        return shareLink("ss", user, server, serverPort, query, name)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        // The method is required and must be in shadowsocksMethods.
        addIssue(issues, Severity.Error, "method", Validation.oneOf(method, shadowsocksMethods, Empty.Required), method)
        // The password rules depend on the method, so both are passed.
        addIssue(issues, Severity.Error, "password", ShadowsocksChecks.shadowsocksPassword(method, password))
        addIssue(issues, Severity.Error, "plugin_opts", ShadowsocksChecks.shadowsocksPluginOpts(plugin, plugin_opts), plugin_opts)
    }

    override fun supportsCredentialStrip(): Boolean = true

    // Only the password is cleared. The method and the plugin options stay.
    override fun stripCredentials() {
        password = ""
    }
}
