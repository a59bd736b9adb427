package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.link.Hosts
import io.nekohasekai.sagernet.validation.vtr
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Import of OpenConnect profiles: an openconnect command line (or its config file form, one
 * option per line) and AnyConnect XML profiles with their host list.
 */
object OcImport {

    /** One server of an AnyConnect profile. */
    class HostEntry(
        @JvmField val name: String,
        @JvmField val address: String,
        @JvmField val userGroup: String,
    )

    /** Options that take a value (long names, without the dashes). */
    @JvmField
    val OPTION_HAS_VALUE = setOf(
        "user", "protocol", "authgroup", "usergroup", "servercert", "cafile", "certificate", "sslkey",
        "key-password", "useragent", "os", "version-string", "local-hostname", "mtu", "base-mtu", "cookie",
        "token-mode", "token-secret", "dtls-local-port", "queue-len", "force-dpd", "reconnect-timeout",
        "interface", "compression", "form-entry", "mca-certificate", "mca-key", "mca-key-password",
        "csd-wrapper", "trojan-interval", "server",
    )

    /** Options without a value that this model keeps. */
    @JvmField
    val FLAGS = setOf(
        "no-dtls", "pfs", "no-http-keepalive", "no-xmlpost", "no-external-auth", "no-passwd",
        "allow-insecure-crypto", "disable-ipv6", "no-system-trust",
    )

    /** Options that only matter to the openconnect program itself and are skipped. */
    @JvmField
    val IGNORED = setOf(
        "passwd-on-stdin", "non-inter", "background", "quiet", "verbose", "script", "setuid", "pid-file",
        "syslog", "timestamp", "dump-http-traffic", "no-proxy", "libproxy", "script-tun", "printcookie",
        "authenticate", "cookieonly", "cookie-on-stdin", "batch",
    )

    private val SHORT = mapOf(
        "u" to "user", "g" to "authgroup", "c" to "certificate", "k" to "sslkey", "C" to "cookie",
        "m" to "mtu", "i" to "interface", "s" to "script", "b" to "background", "q" to "quiet", "v" to "verbose",
    )

    /** An IPv6 literal in brackets; any other host (also host:port) as it is. */
    @JvmStatic
    fun wrapIpv6Host(host: String): String =
        if (Hosts.parseIpv6(host.substringBefore('%')) != null) "[$host]" else host

    @JvmStatic
    fun looksLikeXml(text: String): Boolean = text.trimStart().startsWith("<")

    /** Whether the text is an openconnect command line rather than a config file. */
    @JvmStatic
    fun isCommandLine(text: String): Boolean {
        val first = VpnFileImport.tokenize(text.lineSequence().firstOrNull().orEmpty()).firstOrNull() ?: return false
        return first == "openconnect" || first.endsWith("/openconnect") || first.startsWith("-")
    }

    /** Reads the HostEntry items of an AnyConnect profile into [out]; false when there are none. */
    @JvmStatic
    fun readAnyConnectHosts(xml: String, out: MutableList<HostEntry>, messages: MutableList<String>): Boolean {
        val document = try {
            val factory = DocumentBuilderFactory.newInstance()
            factory.isNamespaceAware = false
            factory.isExpandEntityReferences = false
            for (feature in listOf(
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd",
            )) runCatching { factory.setFeature(feature, false) }
            factory.newDocumentBuilder().parse(xml.trim().byteInputStream())
        } catch (e: Exception) {
            messages.add(vtr(R.string.validation_oc_profile_empty))
            return false
        }
        val hosts = document.getElementsByTagName("HostEntry")
        for (i in 0 until hosts.length) {
            val host = hosts.item(i) as? Element ?: continue
            fun text(tag: String) = host.getElementsByTagName(tag).item(0)?.textContent?.trim().orEmpty()
            val address = text("HostAddress").ifEmpty { text("HostName") }
            if (address.isEmpty()) continue
            out.add(HostEntry(text("HostName"), address, text("UserGroup")))
        }
        if (out.isEmpty()) messages.add(vtr(R.string.validation_oc_anyconnect_no_usable_host))
        return out.isNotEmpty()
    }

    /** Sets the server (and user group path) and name of [oc] from [entry]. */
    @JvmStatic
    fun applyHostEntry(entry: HostEntry, oc: OpenConnect, messages: MutableList<String>): Boolean {
        val base = entry.address.trimEnd('/')
        oc.setServerUrl(if (entry.userGroup.isEmpty()) base else "$base/${entry.userGroup.trimStart('/')}")
        if (oc.server.isEmpty()) {
            messages.add(vtr(R.string.validation_oc_no_server))
            return false
        }
        if (oc.flavor.isEmpty()) oc.flavor = "anyconnect"
        oc.name = entry.name.ifEmpty { oc.server }
        return true
    }

    /** Applies openconnect options (--name=value, --name value, -x value, a bare server) to [oc]. */
    @JvmStatic
    fun walkArgs(args: List<String>, oc: OpenConnect, messages: MutableList<String>) {
        var i = 0
        while (i < args.size) {
            val arg = args[i++]
            if (arg == "openconnect" || arg.endsWith("/openconnect")) continue
            if (!arg.startsWith("-")) {
                oc.setServerUrl(arg)
                continue
            }
            var name: String
            var value: String? = null
            if (arg.startsWith("--")) {
                name = arg.substring(2)
                if ('=' in name) {
                    value = name.substringAfter('=')
                    name = name.substringBefore('=')
                }
            } else {
                val letter = arg.substring(1, minOf(2, arg.length))
                name = SHORT[letter] ?: letter
                if (arg.length > 2) value = arg.substring(2)
            }
            if (name in IGNORED) {
                if (value == null && (name == "script" || name == "setuid" || name == "pid-file")) i++
                continue
            }
            if (name in OPTION_HAS_VALUE && value == null) value = args.getOrNull(i++)
            if (name !in OPTION_HAS_VALUE && name !in FLAGS) {
                messages.add("--$name")
                continue
            }
            apply(oc, name, value.orEmpty())
        }
    }

    private fun apply(oc: OpenConnect, name: String, value: String) {
        when (name) {
            "user" -> oc.username = value
            "protocol" -> oc.flavor = value.lowercase()
            "authgroup", "usergroup" -> oc.auth_group = value
            "servercert" -> oc.tls.peer_fingerprint.add(value)
            "cafile" -> oc.tls.certificate_authority_path = value
            "certificate" -> oc.tls.client_certificate_path = value
            "sslkey" -> oc.tls.client_key_path = value
            "key-password" -> oc.tls.client_key_password = value
            "mca-certificate" -> oc.tls.mca_certificate_path = value
            "mca-key" -> oc.tls.mca_key_path = value
            "mca-key-password" -> oc.tls.mca_key_password = value
            "no-system-trust" -> oc.tls.system_trust_disabled = true
            "useragent" -> oc.user_agent = value
            "os" -> oc.reported_os = value
            "version-string" -> oc.version = value
            "local-hostname" -> oc.local_hostname = value
            "mtu" -> oc.mtu = QtStrings.toInt(value)
            "base-mtu" -> oc.base_mtu = QtStrings.toInt(value)
            "cookie" -> oc.cookie = value
            "token-mode" -> oc.token.mode = value
            "token-secret" -> oc.token.secret = value
            "dtls-local-port" -> oc.dtls_local_port = QtStrings.toInt(value)
            "queue-len" -> oc.queue_length = QtStrings.toInt(value)
            "force-dpd" -> oc.dpd_interval = if (value.all(Char::isDigit)) value + "s" else value
            "reconnect-timeout" -> oc.reconnect_timeout = if (value.all(Char::isDigit)) value + "s" else value
            "trojan-interval" -> oc.trojan_interval = if (value.all(Char::isDigit)) value + "s" else value
            "interface" -> oc.interface_name = value
            "compression" -> oc.compression_mode = value
            "csd-wrapper" -> oc.csd.wrapper_path = value
            "server" -> oc.setServerUrl(value)
            "no-dtls" -> oc.no_udp = true
            "pfs" -> oc.pfs = true
            "no-http-keepalive" -> oc.http_keepalive_disabled = true
            "no-xmlpost" -> oc.xml_post_disabled = true
            "no-external-auth" -> oc.external_auth_disabled = true
            "no-passwd" -> oc.password_authentication_disabled = true
            "allow-insecure-crypto" -> oc.allow_insecure_crypto = true
            "disable-ipv6" -> oc.ipv6_disabled = true
        }
    }
}
