/*
 * Models an OpenVPN endpoint profile. parseFromJson reads the top-level options, then passes the
 * "tls" object to the nested Tls. writeOwn adds the OpenVPN keys on top of the base object, and
 * both exportToJson and build call it, so export and build emit the same shape. The top-level
 * helpers filter incoming values through diagnostics: ovpnKeep decides whether one value is
 * stored, ovpnKeepItems applies it to each list item, and ovpnReadChecked applies it to one key
 * with a fallback default. validate hands each rule to OpenVpnChecks and passes every resulting
 * message to addIssue under a field name.
 */
package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.acceptOptional
import io.nekohasekai.sagernet.validation.addIssue

/**
 * The three tunnel_dns values. A new profile starts at prefer, and parseFromJson stores whatever
 * string it finds under tunnel_dns without comparing it to these.
 */
const val TUNNEL_DNS_NONE = "none"
const val TUNNEL_DNS_PREFER = "prefer"
const val TUNNEL_DNS_STRICT = "strict"

/**
 * Accepted values for the top-level network key, checked with oneOf in parseFromJson. The empty
 * entry lets an unset network pass.
 */
val OPENVPN_NETWORKS = listOf("", "udp", "udp4", "udp6", "tcp", "tcp4", "tcp6")

/**
 * When diagnostics are active, acceptOptional decides. It receives the reported key, the message
 * produced by the caller's check, and the raw value.
 */
internal fun ovpnKeep(key: String, detail: String, value: String): Boolean =
    // With diagnostics inactive, every value is kept and detail is ignored.
    !ParseDiag.active() || acceptOptional(key, detail, value)

/**
 * Items are trimmed and blanks are dropped before checking. check runs on every non-blank item
 * even when diagnostics are inactive. Kept items stay trimmed and in order.
 */
internal fun ovpnKeepItems(key: String, array: List<String>, check: (String) -> String): List<String> =
    array.map { it.trim() }.filter { it.isNotEmpty() && ovpnKeep(key, check(it), it) }

/**
 * jsonKey is the lookup key and key is the name reported to diagnostics, so they may differ.
 * Unlike ocReadChecked, check always runs when the key exists.
 */
internal fun ovpnReadChecked(json: JsonObject, jsonKey: String, key: String, def0: String, check: (String) -> String): String {
    // A missing key returns def0 before check runs, so absent keys never reach diagnostics.
    if (!json.contains(jsonKey)) return def0
    val v = json.string(jsonKey)
    // A rejected value is not stored. The field takes def0 instead; for example, cipher falls back
    // to "".
    return if (!ovpnKeep(key, check(v), v)) def0 else v
}

/** OpenVPN (TLS or static-key mode), run as a sing-box endpoint. */
class OpenVpn : Outbound("openvpn") {

    /**
     * Holds tls.control_wrap. Export writes this block only when type is non-empty, so a key,
     * key_path or direction without a type is not exported.
     */
    class ControlWrap {
        var type = ""
        var key = ""
        var key_path = ""
        var direction = ""
    }

    /** The OpenVPN TLS options; the CA certificate and server name are the common ones. */
    class Tls : io.nekohasekai.sagernet.outbound.common.Tls() {
        var server_name_type = ""
        /**
         * Certificate and key material is kept as lists of strings. Export writes each list as a
         * JSON array, and only when it has items.
         */
        var client_certificate: MutableList<String> = mutableListOf()
        var client_certificate_path = ""
        var client_key: MutableList<String> = mutableListOf()
        var client_key_path = ""
        var peer_fingerprint: MutableList<String> = mutableListOf()
        var crl_path = ""
        var remote_certificate_ku = ""
        var remote_certificate_eku = ""
        var remote_certificate_tls = ""
        var certificate_profile = ""
        var ns_certificate_type = ""
        var version_min = ""
        var version_max = ""
        var cipher = ""
        var groups = ""
        var control_wrap = ControlWrap()

        /**
         * Every field is reassigned on each call, so nothing survives from an earlier parse.
         * Always returns true; rejected values are handled field by field rather than failing the
         * parse.
         */
        override fun parseFromJson(obj: JsonObject): Boolean {
            server_name = obj.string("server_name")
            server_name_type = obj.string("server_name_type")
            certificate = VpnFileImport.listable(obj, "certificate")
            certificate_path = obj.string("certificate_path")
            client_certificate = VpnFileImport.listable(obj, "client_certificate")
            client_certificate_path = obj.string("client_certificate_path")
            client_key = VpnFileImport.listable(obj, "client_key")
            client_key_path = obj.string("client_key_path")
            // Fingerprints are reported under tls.peer_fingerprint, and each non-blank one is
            // passed through OpenVpnChecks.openVpnFingerprint.
            peer_fingerprint = ovpnKeepItems("tls.peer_fingerprint", VpnFileImport.listable(obj, "peer_fingerprint"),
                OpenVpnChecks::openVpnFingerprint).toMutableList()
            crl_path = obj.string("crl_path")
            remote_certificate_ku = obj.string("remote_certificate_ku")
            remote_certificate_eku = obj.string("remote_certificate_eku")
            remote_certificate_tls = obj.string("remote_certificate_tls")
            certificate_profile = obj.string("certificate_profile")
            ns_certificate_type = obj.string("ns_certificate_type")
            version_min = obj.string("version_min")
            version_max = obj.string("version_max")
            // Looked up as "cipher" but reported as "tls.cipher", keeping it apart from the
            // top-level cipher field. A rejected value leaves this empty.
            cipher = ovpnReadChecked(obj, "cipher", "tls.cipher", "", OpenVpnChecks::openVpnTlsCipher)
            groups = obj.string("groups")
            val wrap = obj.obj("control_wrap")
            control_wrap.type = wrap.string("type")
            control_wrap.key = wrap.string("key")
            control_wrap.key_path = wrap.string("key_path")
            control_wrap.direction = wrap.string("direction")
            return true
        }

        /**
         * Only non-empty scalar values are written, so an unset option is left out of the output
         * rather than written as "".
         */
        override fun exportToJson(): JsonObject {
            val o = JsonObject()
            for ((k, v) in listOf(
                "server_name" to server_name, "server_name_type" to server_name_type,
                "certificate_path" to certificate_path, "client_certificate_path" to client_certificate_path,
                "client_key_path" to client_key_path, "crl_path" to crl_path,
                "remote_certificate_ku" to remote_certificate_ku, "remote_certificate_eku" to remote_certificate_eku,
                "remote_certificate_tls" to remote_certificate_tls, "certificate_profile" to certificate_profile,
                "ns_certificate_type" to ns_certificate_type, "version_min" to version_min,
                "version_max" to version_max, "cipher" to cipher, "groups" to groups,
            )) if (v.isNotEmpty()) o[k] = v
            // Lists with no items are omitted, in the same way as the empty strings above.
            for ((k, v) in listOf("certificate" to certificate, "client_certificate" to client_certificate,
                "client_key" to client_key, "peer_fingerprint" to peer_fingerprint))
                if (v.isNotEmpty()) o[k] = JsonValues.stringArray(v)
            // type gates the whole block. The other three wrap fields are added inside it only
            // when they are set.
            if (control_wrap.type.isNotEmpty()) {
                val wrap = jsonObjectOf("type" to control_wrap.type)
                if (control_wrap.key.isNotEmpty()) wrap["key"] = control_wrap.key
                if (control_wrap.key_path.isNotEmpty()) wrap["key_path"] = control_wrap.key_path
                if (control_wrap.direction.isNotEmpty()) wrap["direction"] = control_wrap.direction
                o["control_wrap"] = wrap
            }
            return o
        }

        /**
         * The built TLS object is identical to the export and does not use context.
         */
        override fun build(context: BuildContext): JsonObject = exportToJson()
    }

    /**
     * One pull filter, made of an action and a text. Export always writes both keys, even when
     * they are empty.
     */
    class PullFilter {
        var action = ""
        var text = ""
    }

    /**
     * One remote. server_port defaults to 0, and export writes all three keys for each entry,
     * including an empty network.
     */
    class Remote {
        var server = ""
        var server_port = 0
        var network = ""
    }

    override val tls = Tls()
    /**
     * Defaults to "tls". parseFromJson also turns an empty JSON mode into "tls", and security()
     * treats only "static_key" as the static-key mode.
     */
    var mode = "tls"
    var network = ""
    var servers: MutableList<Remote> = mutableListOf()
    var remote_random = false
    var username = ""
    var password = ""
    var auth_retry = ""
    var static_challenge = ""
    var static_challenge_echo = false
    var static_key = ""
    var static_key_path = ""
    var key_direction = ""
    var cipher = ""
    var data_ciphers: MutableList<String> = mutableListOf()
    var data_ciphers_fallback = ""
    var address: MutableList<String> = mutableListOf()
    var peer_address = ""
    var peer_address_ipv6 = ""
    var route_no_pull = false
    var pull_filters: MutableList<PullFilter> = mutableListOf()
    var renegotiate_interval = ""
    var renegotiate_disabled = false
    /**
     * renegotiate_bytes and renegotiate_packets are Longs read with integer(). Export writes them
     * only when they are greater than 0.
     */
    var renegotiate_bytes = 0L
    var renegotiate_packets = 0L
    var tls_timeout = ""
    var handshake_window = ""
    var ping_restart = ""
    var ping_restart_disabled = false
    /**
     * Written only when positive, so 0 means unset.
     */
    var mss_fix = 0
    var mss_fix_disabled = false
    var mss_fix_mode = ""
    /**
     * A fresh profile has prefer. parseFromJson replaces this only when the key is present.
     */
    var tunnel_dns = TUNNEL_DNS_PREFER

    override fun isEndpoint(): Boolean = true

    override fun displayType(): String = "OpenVPN"

    /**
     * The first matching branch wins. With mode "static_key" the result is always Weak, whatever
     * the TLS settings. With any other mode, the result is Weak when the CA list, the CA path and
     * the fingerprint list are all empty, and Secure as soon as any one of them is set.
     */
    override fun security(): SecurityInfo = when {
        mode == "static_key" -> SecurityInfo("Static Key", "", SecurityLevel.Weak)
        tls.certificate.isEmpty() && tls.certificate_path.isEmpty() && tls.peer_fingerprint.isEmpty() ->
            SecurityInfo("Unverified TLS", "", SecurityLevel.Weak)
        else -> SecurityInfo("TLS", "", SecurityLevel.Secure)
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        // A wrong type returns false before any field is touched, including the base fields.
        if (json.string("type") != "openvpn") return false
        // Runs first so the base class fills its own fields. The OpenVPN fields read below are
        // independent of it.
        super.parseFromJson(json)
        mode = json.string("mode").ifEmpty { "tls" }
        // Anything outside OPENVPN_NETWORKS goes through ovpnKeep. If it is not kept, network
        // stays "".
        network = ovpnReadChecked(json, "network", "network", "") { io.nekohasekai.sagernet.validation.Validation.oneOf(it, OPENVPN_NETWORKS) }
        // Array entries that are not objects are skipped silently. The result replaces the
        // previous list entirely.
        servers = json.array("servers").filterIsInstance<JsonObject>().map { o ->
            Remote().also {
                it.server = o.string("server")
                it.server_port = o.int("server_port")
                it.network = o.string("network")
            }
        }.toMutableList()
        remote_random = json.bool("remote_random")
        username = json.string("username")
        password = json.string("password")
        auth_retry = json.string("auth_retry")
        static_challenge = json.string("static_challenge")
        static_challenge_echo = json.bool("static_challenge_echo")
        static_key = json.string("static_key")
        static_key_path = json.string("static_key_path")
        // Read with variantString, unlike the plain string reads around it.
        key_direction = json.variantString("key_direction")
        cipher = json.string("cipher")
        data_ciphers = VpnFileImport.listable(json, "data_ciphers")
        data_ciphers_fallback = json.string("data_ciphers_fallback")
        address = VpnFileImport.listable(json, "address")
        peer_address = json.string("peer_address")
        peer_address_ipv6 = json.string("peer_address_ipv6")
        route_no_pull = json.bool("route_no_pull")
        // As with servers, entries that are not objects are dropped.
        pull_filters = json.array("pull_filters").filterIsInstance<JsonObject>().map { o ->
            PullFilter().also {
                it.action = o.string("action")
                it.text = o.string("text")
            }
        }.toMutableList()
        renegotiate_interval = json.string("renegotiate_interval")
        renegotiate_disabled = json.bool("renegotiate_disabled")
        renegotiate_bytes = json.integer("renegotiate_bytes")
        renegotiate_packets = json.integer("renegotiate_packets")
        tls_timeout = json.string("tls_timeout")
        handshake_window = json.string("handshake_window")
        ping_restart = json.string("ping_restart")
        ping_restart_disabled = json.bool("ping_restart_disabled")
        mss_fix = json.int("mss_fix")
        mss_fix_disabled = json.bool("mss_fix_disabled")
        mss_fix_mode = json.string("mss_fix_mode")
        // Without this key, tunnel_dns keeps its current value instead of becoming empty.
        if (json.contains("tunnel_dns")) tunnel_dns = json.string("tunnel_dns")
        // TLS is parsed only when "tls" is an object. Otherwise the Tls fields keep their current
        // values.
        if (json.isObject("tls")) tls.parseFromJson(json.obj("tls"))
        return true
    }

    /**
     * writeOwn runs after the base export, so any key it sets replaces a base key of the same
     * name.
     */
    override fun exportToJson(): JsonObject = super.exportToJson().also { writeOwn(it) }

    override fun build(context: BuildContext) = super.build(context).also { writeOwn(it.json) }

    private fun writeOwn(json: JsonObject) {
        // mode is always written, even at its "tls" default, so the output never relies on the
        // reader's default.
        json["mode"] = mode
        for ((k, v) in listOf(
            "network" to network, "username" to username, "password" to password, "auth_retry" to auth_retry,
            "static_challenge" to static_challenge, "static_key" to static_key, "static_key_path" to static_key_path,
            "key_direction" to key_direction, "cipher" to cipher, "data_ciphers_fallback" to data_ciphers_fallback,
            "peer_address" to peer_address, "peer_address_ipv6" to peer_address_ipv6,
            "renegotiate_interval" to renegotiate_interval, "tls_timeout" to tls_timeout,
            "handshake_window" to handshake_window, "ping_restart" to ping_restart, "mss_fix_mode" to mss_fix_mode,
        )) if (v.isNotEmpty()) json[k] = v
        // Booleans are written only when true, so false is expressed by the key being absent.
        for ((k, v) in listOf("static_challenge_echo" to static_challenge_echo, "route_no_pull" to route_no_pull,
            "renegotiate_disabled" to renegotiate_disabled, "ping_restart_disabled" to ping_restart_disabled,
            "mss_fix_disabled" to mss_fix_disabled, "remote_random" to remote_random)) if (v) json[k] = true
        // Zero or negative counters are omitted. For example, renegotiate_bytes = 0 produces no
        // key.
        if (renegotiate_bytes > 0) json["renegotiate_bytes"] = renegotiate_bytes
        if (renegotiate_packets > 0) json["renegotiate_packets"] = renegotiate_packets
        if (mss_fix > 0) json["mss_fix"] = mss_fix
        if (data_ciphers.isNotEmpty()) json["data_ciphers"] = JsonValues.stringArray(data_ciphers)
        if (address.isNotEmpty()) json["address"] = JsonValues.stringArray(address)
        if (servers.isNotEmpty()) json["servers"] = JsonArray().also { a ->
            servers.forEach { r -> a.add(jsonObjectOf("server" to r.server, "server_port" to r.server_port, "network" to r.network)) }
        }
        if (pull_filters.isNotEmpty()) json["pull_filters"] = JsonArray().also { a ->
            pull_filters.forEach { f -> a.add(jsonObjectOf("action" to f.action, "text" to f.text)) }
        }
        // Always written, unlike most fields, so the prefer default is explicit in the output.
        json["tunnel_dns"] = tunnel_dns
        // The tls key is added only when the Tls export produced at least one key.
        tls.exportToJson().takeIf { it.isNotEmpty() }?.let { json["tls"] = it }
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        // Defaults are Error severity and an empty reported value. The calls below override them
        // where needed.
        fun check(field: String, message: String, value: String = "", severity: Severity = Severity.Error) =
            addIssue(issues, severity, field, message, value)
        check("static_key", OpenVpnChecks.openVpnStaticKeyMissing(this))
        check("address", OpenVpnChecks.openVpnStaticAddress(this))
        check("cipher", OpenVpnChecks.openVpnStaticCipher(this), cipher)
        // Each conflicting field named by openVpnModeConflicts gets its own warning.
        for (field in OpenVpnChecks.openVpnModeConflicts(this))
            check(field, OpenVpnChecks.openVpnModeConflict(this, field), severity = Severity.Warning)
        check("tls.client_certificate", OpenVpnChecks.openVpnClientPair(this))
        check("tls.certificate", OpenVpnChecks.openVpnTlsVerification(this), severity = Severity.Warning)
        check("tls.version_min", OpenVpnChecks.openVpnTlsVersions(this))
        check("ping_restart", OpenVpnChecks.openVpnPingRestart(this))
        check("renegotiate_interval", OpenVpnChecks.openVpnRenegotiate(this))
        check("tls.control_wrap", OpenVpnChecks.openVpnControlWrapKey(this))
        check("tls.control_wrap.direction", OpenVpnChecks.openVpnControlWrapDirection(this))
        check("tls.remote_certificate_tls", OpenVpnChecks.openVpnRemoteCertificate(this))
        check("mss_fix", OpenVpnChecks.openVpnMssFix(this))
        // Each server is checked on its own, and its host is reported as the value, so two bad
        // hosts give two issues.
        for (r in servers) check("servers", OpenVpnChecks.openVpnRemoteHost(r.server), r.server)
    }

    override fun supportsCredentialStrip(): Boolean = true

    /**
     * Clears passwords and private key material, including control_wrap's key. Client
     * certificates, the CA, the fingerprints and the server list are kept.
     */
    override fun stripCredentials() {
        username = ""
        password = ""
        static_key = ""
        static_key_path = ""
        tls.client_key.clear()
        tls.client_key_path = ""
        tls.control_wrap.key = ""
        tls.control_wrap.key_path = ""
    }
}
