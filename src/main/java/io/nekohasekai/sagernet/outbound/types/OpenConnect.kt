/*
 * Models one OpenConnect VPN endpoint and moves its settings between three forms: imported profile
 * text (an OpenConnect option list, a config file or AnyConnect XML), a stored JSON object, and
 * the runtime JSON that build produces. Each nested settings class follows the same contract:
 * parseFromJson merges in present keys, exportToJson writes only non-default values, and build
 * returns the runtime form. The outer class reads and writes those children. Callers drop any
 * child whose export comes back empty. validate reports problems without changing anything, while
 * stripForeignState and stripCredentials edit the object in place before it is shared.
 */
package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.BuildResult
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.link.Hosts
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.validation.CommonChecks
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.acceptOptional
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.addIssue
import io.nekohasekai.sagernet.validation.vtr

/**
 * Reads an optional string key. The default is returned when the key is absent. While ParseDiag is
 * active, check produces a reason for the value and acceptOptional decides whether to keep it; a
 * rejected value also yields the default. Callers pass the field's current value as def0, so a
 * rejected or missing key leaves the field unchanged. When diagnostics are inactive the raw value
 * is taken without running check.
 */
internal fun JsonObject.ocReadChecked(key: String, def0: String, check: (String) -> String): String {
    if (!contains(key)) return def0
    val v = string(key)
    return if (ParseDiag.active() && !acceptOptional(key, check(v), v)) def0 else v
}

/**
 * Integer version of ocReadChecked. The number is turned back into text so the same string-based
 * checks apply; for example, a dtls_local_port of 0 is checked as "0". A rejected value falls back
 * to def0.
 */
internal fun JsonObject.ocReadCheckedInt(key: String, def0: Int, check: (String) -> String): Int {
    if (!contains(key)) return def0
    val v = int_(key)
    val text = v.toString()
    return if (ParseDiag.active() && !acceptOptional(key, check(text), text)) def0 else v
}

/**
 * Outbound with type tag "openconnect". exportToJson is the stored form and keeps server_path,
 * otp_profile_id, only_advertised_routes and tunnel_dns. build is the runtime form: it folds host,
 * port and path into one "server" string and leaves those four out.
 */
class OpenConnect : Outbound("openconnect") {

    /**
     * TLS settings for the tunnel. Each list field holds inline material and its matching *_path
     * field holds a file location. validate checks each list/path pair for conflict, and the
     * profile import clears a path when inline material is present.
     */
    class Tls(
        override var insecure: Boolean = false,
        var system_trust_disabled: Boolean = false,
        override var server_name: String = "",
        var certificate_authority: MutableList<String> = mutableListOf(),
        var client_certificate: MutableList<String> = mutableListOf(),
        var client_key: MutableList<String> = mutableListOf(),
        var client_key_password: String = "",
        var peer_fingerprint: MutableList<String> = mutableListOf(),
        var certificate_authority_path: String = "",
        var client_certificate_path: String = "",
        var client_key_path: String = "",
        var mca_certificate: MutableList<String> = mutableListOf(),
        var mca_certificate_path: String = "",
        var mca_key: MutableList<String> = mutableListOf(),
        var mca_key_path: String = "",
        var mca_key_password: String = "",
    ) : io.nekohasekai.sagernet.outbound.common.Tls() {
        /**
         * An empty object returns false and changes nothing. Otherwise each present key overwrites
         * its field and absent keys keep their current values, so parsing into a populated object
         * merges rather than resets.
         */
        override fun parseFromJson(obj: JsonObject): Boolean {
            if (obj.isEmpty()) return false
            if (obj.contains("insecure")) insecure = obj.bool("insecure")
            if (obj.contains("server_name")) server_name = obj.string("server_name")
            if (obj.contains("peer_fingerprint")) {
                // A list key replaces the whole list; it is not appended to what is already
                // stored.
                peer_fingerprint = VpnFileImport.listable(obj, "peer_fingerprint")
            }
            if (obj.contains("system_trust_disabled")) system_trust_disabled = obj.bool("system_trust_disabled")
            if (obj.contains("certificate_authority")) certificate_authority = VpnFileImport.listable(obj, "certificate_authority")
            if (obj.contains("certificate_authority_path")) certificate_authority_path = obj.string("certificate_authority_path")
            if (obj.contains("client_certificate")) client_certificate = VpnFileImport.listable(obj, "client_certificate")
            if (obj.contains("client_certificate_path")) client_certificate_path = obj.string("client_certificate_path")
            if (obj.contains("client_key")) client_key = VpnFileImport.listable(obj, "client_key")
            if (obj.contains("client_key_path")) client_key_path = obj.string("client_key_path")
            if (obj.contains("client_key_password")) client_key_password = obj.string("client_key_password")
            if (obj.contains("mca_certificate")) mca_certificate = VpnFileImport.listable(obj, "mca_certificate")
            if (obj.contains("mca_certificate_path")) mca_certificate_path = obj.string("mca_certificate_path")
            if (obj.contains("")) mca_key = VpnFileImport.listable(obj, "")
            if (obj.contains("mca_key_path")) mca_key_path = obj.string("mca_key_path")
            if (obj.contains("mca_key_password")) mca_key_password = obj.string("mca_key_password")
            return true
        }

        /**
         * Writes only true flags and non-empty values, so a default Tls exports as an empty object
         * and the outer class then omits the "tls" key.
         */
        override fun exportToJson(): JsonObject {
            val obj = JsonObject()
            if (insecure) obj.set("insecure", true)
            // The server name is written through Hosts.toAceHost rather than as stored, so the
            // exported text can differ from the field and a later parse reads back the converted
            // form.
            if (server_name.isNotEmpty()) obj.set("server_name", Hosts.toAceHost(server_name))
            if (peer_fingerprint.isNotEmpty()) obj.set("peer_fingerprint", JsonValues.stringArray(peer_fingerprint))
            if (system_trust_disabled) obj.set("system_trust_disabled", true)
            if (certificate_authority.isNotEmpty()) obj.set("certificate_authority", JsonValues.stringArray(certificate_authority))
            if (certificate_authority_path.isNotEmpty()) obj.set("certificate_authority_path", certificate_authority_path)
            if (client_certificate.isNotEmpty()) obj.set("client_certificate", JsonValues.stringArray(client_certificate))
            if (client_certificate_path.isNotEmpty()) obj.set("client_certificate_path", client_certificate_path)
            if (client_key.isNotEmpty()) obj.set("client_key", JsonValues.stringArray(client_key))
            if (client_key_path.isNotEmpty()) obj.set("client_key_path", client_key_path)
            if (client_key_password.isNotEmpty()) obj.set("client_key_password", client_key_password)
            if (mca_certificate.isNotEmpty()) obj.set("mca_certificate", JsonValues.stringArray(mca_certificate))
            if (mca_certificate_path.isNotEmpty()) obj.set("mca_certificate_path", mca_certificate_path)
            if (mca_key.isNotEmpty()) obj.set("", JsonValues.stringArray(mca_key))
            if (mca_key_path.isNotEmpty()) obj.set("mca_key_path", mca_key_path)
            if (mca_key_password.isNotEmpty()) obj.set("mca_key_password", mca_key_password)
            return obj
        }

        /**
         * Starts from the export and then normalises fingerprints only in the runtime output; the
         * stored list is not modified. Each entry is trimmed and blanks are dropped, so [" AB ",
         * ""] becomes ["AB"]. If nothing survives, the key is removed rather than written as an
         * empty array.
         */
        override fun build(context: BuildContext): JsonObject {
            val obj = this.exportToJson()
            if (peer_fingerprint.isNotEmpty()) {
                val cleaned = peer_fingerprint.map { fp -> fp.trim() }.filter { fp -> fp.isNotEmpty() }
                if (cleaned.isNotEmpty()) obj.set("peer_fingerprint", JsonValues.stringArray(cleaned))
                else obj.remove("peer_fingerprint")
            }
            return obj
        }
    }

    /**
     * One-time-password token settings. mode gates the export, so a token with a secret but no
     * mode is left out entirely.
     */
    class Token(
        var mode: String = "",
        var secret: String = "",
        var secret_path: String = "",
        var pin: String = "",
        var password: String = "",
        var device_id: String = "",
        var counter: Long = 0,
    ) {
        fun parseFromJson(obj: JsonObject): Boolean {
            if (obj.isEmpty()) return false
            if (obj.contains("mode")) mode = obj.mandatoryString("mode")
            if (obj.contains("secret")) secret = obj.string("secret")
            if (obj.contains("secret_path")) secret_path = obj.string("secret_path")
            if (obj.contains("pin")) pin = obj.string("pin")
            if (obj.contains("password")) password = obj.string("password")
            if (obj.contains("device_id")) device_id = obj.string("device_id")
            if (obj.contains("counter")) counter = obj.integer("counter")
            return true
        }

        fun exportToJson(): JsonObject {
            val obj = JsonObject()
            // With no mode the other fields are not written: secret "abc" with mode "" exports {},
            // and the callers then drop the "token" key.
            if (mode.isEmpty()) return obj
            obj.set("mode", mode)
            if (secret.isNotEmpty()) obj.set("secret", secret)
            if (secret_path.isNotEmpty()) obj.set("secret_path", secret_path)
            if (pin.isNotEmpty()) obj.set("pin", pin)
            if (password.isNotEmpty()) obj.set("password", password)
            if (device_id.isNotEmpty()) obj.set("device_id", device_id)
            // Only a positive counter is written; 0 and negative values are treated as unset.
            if (counter > 0) obj.set("counter", counter)
            return obj
        }

        fun build(context: BuildContext): JsonObject = exportToJson()
    }

    /**
     * Holds a single script path. csd and hip each own one instance; both strip methods clear the
     * path.
     */
    class Wrapper(
        var wrapper_path: String = "",
    ) {
        fun parseFromJson(obj: JsonObject): Boolean {
            if (obj.isEmpty()) return false
            if (obj.contains("wrapper_path")) wrapper_path = obj.string("wrapper_path")
            return true
        }
        fun exportToJson(): JsonObject {
            val obj = JsonObject()
            if (wrapper_path.isNotEmpty()) obj.set("wrapper_path", wrapper_path)
            return obj
        }

        fun build(context: BuildContext): JsonObject = exportToJson()
    }

    class TnccCertificate(
        var certificate: MutableList<String> = mutableListOf(),
        var certificate_path: String = "",
    ) {
        /**
         * Returns false for an empty object, which Tncc.parseFromJson uses to skip such entries.
         */
        fun parseFromJson(obj: JsonObject): Boolean {
            if (obj.isEmpty()) return false
            if (obj.contains("certificate")) certificate = VpnFileImport.listable(obj, "certificate")
            if (obj.contains("certificate_path")) certificate_path = obj.string("certificate_path")
            return true
        }

        fun exportToJson(): JsonObject {
            val obj = JsonObject()
            if (certificate.isNotEmpty()) obj.set("certificate", JsonValues.stringArray(certificate))
            if (certificate_path.isNotEmpty()) obj.set("certificate_path", certificate_path)
            return obj
        }

        fun build(context: BuildContext): JsonObject = exportToJson()
    }

    /**
     * TNCC settings together with a list of certificates. The list is replaced as a whole on parse
     * and filtered on export.
     */
    class Tncc(
        var wrapper_path: String = "",
        var device_id: String = "",
        var user_agent: String = "",
        var machine_identification_enabled: Boolean = false,
        var certificates: MutableList<TnccCertificate> = mutableListOf(),
    ) {
        fun parseFromJson(obj: JsonObject): Boolean {
            if (obj.isEmpty()) return false
            if (obj.contains("wrapper_path")) wrapper_path = obj.string("wrapper_path")
            if (obj.contains("device_id")) device_id = obj.string("device_id")
            if (obj.contains("user_agent")) user_agent = obj.string("user_agent")
            if (obj.contains("machine_identification_enabled")) machine_identification_enabled = obj.bool("machine_identification_enabled")
            if (obj.contains("certificates")) {
                // Existing certificates are discarded first, so the key's contents replace the
                // list instead of adding to it.
                certificates.clear()
                for (item in obj.array("certificates")) {
                    val cert = TnccCertificate()
                    // An array item that is not an object is parsed as an empty object.
                    // parseFromJson rejects that, so such items and empty objects are both
                    // skipped.
                    if (cert.parseFromJson(item as? JsonObject ?: JsonObject())) certificates.add(cert)
                }
            }
            return true
        }

        fun exportToJson(): JsonObject {
            val obj = JsonObject()
            if (wrapper_path.isNotEmpty()) obj.set("wrapper_path", wrapper_path)
            if (device_id.isNotEmpty()) obj.set("device_id", device_id)
            if (user_agent.isNotEmpty()) obj.set("user_agent", user_agent)
            if (machine_identification_enabled) obj.set("machine_identification_enabled", true)
            // Certificates that export empty are left out, and the key is omitted when none
            // remain. An empty list therefore round-trips as an absent key.
            if (certificates.isNotEmpty()) {
                val array = JsonArray()
                for (item in certificates) {
                    val exported = item.exportToJson()
                    if (exported.isNotEmpty()) array.add(exported)
                }
                if (array.isNotEmpty()) obj.set("certificates", array)
            }
            return obj
        }

        fun build(context: BuildContext): JsonObject = exportToJson()
    }

    /**
     * Fortinet host-check settings. hostcheck gates the whole export.
     */
    class FortinetHostCheck(
        var hostcheck: String = "",
        var check_virtual_desktop: String = "",
    ) {
        fun parseFromJson(obj: JsonObject): Boolean {
            if (obj.isEmpty()) return false
            if (obj.contains("hostcheck")) hostcheck = obj.string("hostcheck")
            if (obj.contains("check_virtual_desktop")) check_virtual_desktop = obj.string("check_virtual_desktop")
            return true
        }

        fun exportToJson(): JsonObject {
            val obj = JsonObject()
            // check_virtual_desktop on its own is not exported; it is written only when hostcheck
            // is also set.
            if (hostcheck.isEmpty()) return obj
            obj.set("hostcheck", hostcheck)
            if (check_virtual_desktop.isNotEmpty()) obj.set("check_virtual_desktop", check_virtual_desktop)
            return obj
        }

        fun build(context: BuildContext): JsonObject = exportToJson()
    }

    /**
     * One prefilled login-form field. exportToJson drops entries that cannot be matched to a form.
     */
    class FormEntry(
        var promote: Boolean = false,
        var form_id: String = "",
        var submission_key: String = "",
        var name: String = "",
        var value: String = "",
    ) {
        fun parseFromJson(obj: JsonObject): Boolean {
            if (obj.isEmpty()) return false
            if (obj.contains("form_id")) form_id = obj.string("form_id")
            if (obj.contains("submission_key")) submission_key = obj.string("submission_key")
            if (obj.contains("name")) name = obj.string("name")
            if (obj.contains("value")) value = obj.string("value")
            if (obj.contains("promote")) promote = obj.bool("promote")
            return true
        }

        fun exportToJson(): JsonObject {
            val obj = JsonObject()
            // without a submission key the entry needs both form id and name
            if (submission_key.isEmpty()) {
                if (form_id.isEmpty()) return obj
                if (name.isEmpty()) return obj
            }
            // Reached either with a submission key or with both form id and name. For example, an
            // entry holding only submission_key "k" exports just that key, and one with form_id
            // and name but an empty value exports without "value".
            if (form_id.isNotEmpty()) obj.set("form_id", form_id)
            if (submission_key.isNotEmpty()) obj.set("submission_key", submission_key)
            if (name.isNotEmpty()) obj.set("name", name)
            if (value.isNotEmpty()) obj.set("value", value)
            if (promote) obj.set("promote", true)
            return obj
        }

        fun build(context: BuildContext): JsonObject = exportToJson()
    }

    /**
     * Mobile client identity, exported all-or-nothing.
     */
    class Mobile(
        var platform_version: String = "",
        var device_type: String = "",
        var device_unique_id: String = "",
    ) {
        fun parseFromJson(obj: JsonObject): Boolean {
            if (obj.isEmpty()) return false
            if (obj.contains("platform_version")) platform_version = obj.string("platform_version")
            if (obj.contains("device_type")) device_type = obj.string("device_type")
            if (obj.contains("device_unique_id")) device_unique_id = obj.string("device_unique_id")
            return true
        }

        fun exportToJson(): JsonObject {
            val obj = JsonObject()
            // If any one field is set, all three are written, including the empty ones.
            // device_type "android" alone exports
            // {"platform_version":"","device_type":"android","device_unique_id":""}.
            if (platform_version.isEmpty() && device_type.isEmpty() && device_unique_id.isEmpty()) return obj
            obj.set("platform_version", platform_version)
            obj.set("device_type", device_type)
            obj.set("device_unique_id", device_unique_id)
            return obj
        }

        fun build(context: BuildContext): JsonObject = exportToJson()
    }

    // server
    var server_path = ""

    // auth
    var flavor = ""
    var username = ""
    var password = ""
    var auth_group = ""
    var cookie = ""
    /**
     * Owned Token instance. stripCredentials replaces it with a fresh default rather than clearing
     * its fields.
     */
    var token = Token()
    /**
     * -1 means no OTP profile. Values of 0 or more are stored by exportToJson, are never sent by
     * build, and are reset by both strip methods.
     */
    var otp_profile_id = -1

    // client emulation
    var reported_os = ""
    var user_agent = ""
    var version = ""
    var local_hostname = ""
    var mobile = Mobile()

    // wrappers
    var csd = Wrapper()
    var hip = Wrapper()
    var tncc = Tncc()
    var fortinet_host_check = FortinetHostCheck()

    /**
     * Imported text profiles clear this list before parsing. Entries that export empty are skipped
     * in both JSON forms.
     */
    var form_entries = mutableListOf<FormEntry>()

    // transport
    var no_udp = false
    /**
     * 0 means unset. Only positive ports are written, and validate checks the port only when it is
     * non-zero.
     */
    var dtls_local_port = 0
    var compression_disabled = false
    var compression_mode = ""
    var ipv6_disabled = false
    var http_keepalive_disabled = false
    var xml_post_disabled = false
    var external_auth_disabled = false
    var password_authentication_disabled = false
    var tcp_keep_alive_enabled = false
    var pfs = false
    var mtu = 0
    var base_mtu = 0

    // timing
    var dpd_interval = ""
    var reconnect_timeout = ""
    var trojan_interval = ""
    /**
     * 0 means unset; only positive values are written.
     */
    var queue_length = 0

    // tls
    var allow_insecure_crypto = false
    /**
     * Overrides the base tls property with the OpenConnect-specific Tls subclass.
     */
    override var tls = Tls()

    // dns
    var only_advertised_routes = true
    /**
     * These two defaults are always written by exportToJson, even when unchanged, and are never
     * emitted by build.
     */
    var tunnel_dns = "prefer"

    // tunnel
    var system = false
    /**
     * Emitted under the key "name", which is a different key from the "tag" that build fills from
     * the outbound's own name.
     */
    var interface_name = ""

    // udp
    var udp_timeout = ""
    var udp_nat_max = 0
    var udp_mapping = ""
    var udp_filtering = ""

    // server
    fun composeServer(): String {
        // Builds the single server string used for display and for build. An empty server gives
        // "", so build omits the key. The host passes through OcImport.wrapIpv6Host. The port is
        // appended only when positive and not 443, and a leading slash is added to the path if
        // missing. For example, host "h", port 8443, path "grp" gives "h:8443/grp", while host
        // "h", port 443 and no path gives "h".
        if (server.isEmpty()) return ""
        var s = OcImport.wrapIpv6Host(server)
        if (serverPort > 0 && serverPort != 443) {
            s += ":$serverPort"
        }
        if (server_path.isNotEmpty()) {
            s += if (server_path.startsWith("/")) server_path else "/$server_path"
        }
        return s
    }

    /**
     * The port may be left unset because composeServer omits a missing or default port.
     */
    override fun serverPortOptional(): Boolean = true

    override fun isEndpoint(): Boolean = true

    override fun displayType(): String = "OpenConnect"

    /**
     * Shows the same composed string that build sends, so the displayed address and the runtime
     * server agree.
     */
    override fun displayAddress(): String = composeServer()

    fun setServerUrl(input: String) {
        val value = VpnFileImport.trimmed(input)
        if (value.isEmpty()) return
        val url = LinkParser.parse(if (value.contains("://")) value else "https://" + OcImport.wrapIpv6Host(value))
        if (!url.isValid || url.host.isEmpty()) return
        server = url.host
        if (url.port > 0) serverPort = url.port
        server_path = url.path
        // A bare root path is stored as empty so that composeServer does not append "/".
        if (server_path == "/") server_path = ""
    }

    @JvmOverloads
    fun parseOpenConnectProfile(input: String, messages: MutableList<String>? = null): Boolean {
        val outMsgs = mutableListOf<String>()
        fun flush() { messages?.addAll(outMsgs) }
        val value = VpnFileImport.trimmed(input)
        if (value.isEmpty()) {
            outMsgs.add(vtr(R.string.validation_oc_profile_empty))
            flush()
            return false
        }
        // AnyConnect XML branch. Host entries are tried in order and the first one that
        // applyHostEntry accepts wins. This branch returns before the fingerprint and form-entry
        // lists are cleared below.
        if (OcImport.looksLikeXml(value)) {
            val hosts = mutableListOf<OcImport.HostEntry>()
            if (!OcImport.readAnyConnectHosts(value, hosts, outMsgs)) {
                flush()
                return false
            }
            for (entry in hosts) {
                if (OcImport.applyHostEntry(entry, this, outMsgs)) {
                    flush()
                    return true
                }
            }
            outMsgs.add(vtr(R.string.validation_oc_anyconnect_no_usable_host))
            flush()
            return false
        }
        // Cleared only for text profiles, so the imported options replace these lists instead of
        // adding to whatever was stored before.
        tls.peer_fingerprint.clear()
        form_entries.clear()
        val options = mutableListOf<String>()
        // Command-line form: each segment is trimmed and has carriage returns removed. The
        // segments are then joined with spaces and tokenized as one string, so a command continued
        // across segments reads as a single argument list.
        if (OcImport.isCommandLine(value)) {
            val joined = StringBuilder()
            for (segment in value.split(*charArrayOf())) {
                var line = VpnFileImport.trimmed(segment).replace("\r", "")
                // A trailing backslash is removed so that a continuation mark does not end up
                // inside a token.
                if (line.endsWith('\\')) {
                    line = line.dropLast(1)
                }
                joined.append(line).append(' ')
            }
            options.addAll(VpnFileImport.tokenize(joined.toString()))
        } else {
            // Config-file form: each segment is rewritten as a long option for walkArgs. A first
            // token containing '=' becomes "--key=value" unchanged. Several tokens become "--key="
            // plus the rest joined by single spaces, so "user a b" becomes "--user=a b". A lone
            // token that is a known option, flag or ignored name gets "--" prepended. Any other
            // lone token is passed through bare.
            for (rawLine in value.split(*charArrayOf())) {
                val tokens = VpnFileImport.tokenize(rawLine)
                if (tokens.isEmpty()) continue
                if (tokens[0].contains('=')) {
                    options.add("--${tokens[0]}")
                } else if (tokens.size > 1) {
                    options.add("--${tokens[0]}=${tokens.subList(1, tokens.size).joinToString(" ")}")
                } else if (tokens[0] in OcImport.OPTION_HAS_VALUE || tokens[0] in OcImport.FLAGS || tokens[0] in OcImport.IGNORED) {
                    options.add("--${tokens[0]}")
                } else {
                    options.add(tokens[0])
                }
            }
        }
        // No options means nothing was parsed, so the import fails before walkArgs runs.
        if (options.isEmpty()) {
            outMsgs.add(vtr(R.string.validation_oc_no_options))
            flush()
            return false
        }

        // walkArgs writes options straight into this object's fields and appends its messages. A
        // server must have been set by it, or the import fails.
        OcImport.walkArgs(options, this, outMsgs)
        if (server.isEmpty()) {
            outMsgs.add(vtr(R.string.validation_oc_no_server))
            flush()
            return false
        }
        // An unnamed profile takes the server host as its name.
        if (name.isEmpty()) name = server

        // Where both inline material and a file path were imported, the inline material wins and
        // the path is cleared, leaving one source for each of these fields.
        if (tls.client_certificate.isNotEmpty()) tls.client_certificate_path = ""
        if (tls.client_key.isNotEmpty()) tls.client_key_path = ""
        if (tls.certificate_authority.isNotEmpty()) tls.certificate_authority_path = ""
        if (token.secret.isNotEmpty()) token.secret_path = ""
        flush()
        return true
    }

    /**
     * A link is treated as profile text; any import messages are discarded here.
     */
    override fun parseFromLink(link: String): Boolean {
        return parseOpenConnectProfile(link)
    }

    /**
     * Produces the runtime configuration. The tag comes first, then the dial settings are merged
     * in, and then the composed server string. Each child is added only if its build is non-empty.
     * otp_profile_id, only_advertised_routes and tunnel_dns are not included.
     */
    override fun build(context: BuildContext): BuildResult {
        val obj = JsonObject().apply {
            set("type", "openconnect")
        }
        if (name.isNotEmpty()) obj.set("tag", name)
        obj.merge(dial.build(context))
        val serverPart = composeServer()
        if (serverPart.isNotEmpty()) obj.set("server", serverPart)
        if (username.isNotEmpty()) obj.set("username", username)
        if (password.isNotEmpty()) obj.set("password", password)
        if (flavor.isNotEmpty()) obj.set("flavor", flavor)
        if (auth_group.isNotEmpty()) obj.set("auth_group", auth_group)
        if (cookie.isNotEmpty()) obj.set("cookie", cookie)
        // Token.build is empty when no mode is set, so such a token never reaches the runtime
        // config.
        val tokenObj = token.build(context)
        if (tokenObj.isNotEmpty()) obj.set("token", tokenObj)
        if (reported_os.isNotEmpty()) obj.set("reported_os", reported_os)
        if (user_agent.isNotEmpty()) obj.set("user_agent", user_agent)
        if (version.isNotEmpty()) obj.set("version", version)
        if (local_hostname.isNotEmpty()) obj.set("local_hostname", local_hostname)
        val mobileObj = mobile.build(context)
        if (mobileObj.isNotEmpty()) obj.set("mobile", mobileObj)
        val csdObj = csd.build(context)
        if (csdObj.isNotEmpty()) obj.set("", csdObj)
        val hipObj = hip.build(context)
        if (hipObj.isNotEmpty()) obj.set("", hipObj)
        val tnccObj = tncc.build(context)
        if (tnccObj.isNotEmpty()) obj.set("", tnccObj)
        val fortinetObj = fortinet_host_check.build(context)
        if (fortinetObj.isNotEmpty()) obj.set("fortinet_host_check", fortinetObj)
        if (no_udp) obj.set("no_udp", true)
        if (dtls_local_port > 0) obj.set("dtls_local_port", dtls_local_port)
        if (compression_disabled) obj.set("compression_disabled", true)
        if (compression_mode.isNotEmpty()) obj.set("compression_mode", compression_mode)
        if (ipv6_disabled) obj.set("ipv6_disabled", true)
        if (http_keepalive_disabled) obj.set("http_keepalive_disabled", true)
        if (xml_post_disabled) obj.set("xml_post_disabled", true)
        if (external_auth_disabled) obj.set("external_auth_disabled", true)
        if (password_authentication_disabled) obj.set("password_authentication_disabled", true)
        if (tcp_keep_alive_enabled) obj.set("tcp_keep_alive_enabled", true)
        if (pfs) obj.set("", true)
        if (mtu > 0) obj.set("", mtu)
        if (base_mtu > 0) obj.set("", base_mtu)
        if (dpd_interval.isNotEmpty()) obj.set("dpd_interval", dpd_interval)
        if (reconnect_timeout.isNotEmpty()) obj.set("reconnect_timeout", reconnect_timeout)
        if (trojan_interval.isNotEmpty()) obj.set("trojan_interval", trojan_interval)
        if (queue_length > 0) obj.set("queue_length", queue_length)
        if (allow_insecure_crypto) obj.set("allow_insecure_crypto", true)
        // Uses Tls.build rather than exportToJson, so the runtime config carries the trimmed
        // fingerprint list.
        val tlsObj = tls.build(context)
        if (tlsObj.isNotEmpty()) obj.set("tls", tlsObj)
        if (form_entries.isNotEmpty()) {
            val array = JsonArray()
            for (item in form_entries) {
                // Entries failing FormEntry's export rule come back empty and are skipped. An
                // all-empty list omits the key.
                val exported = item.build(context)
                if (exported.isNotEmpty()) array.add(exported)
            }
            if (array.isNotEmpty()) obj.set("form_entries", array)
        }
        if (system) obj.set("system", true)
        if (interface_name.isNotEmpty()) obj.set("name", interface_name)
        if (udp_timeout.isNotEmpty()) obj.set("udp_timeout", udp_timeout)
        if (udp_mapping.isNotEmpty()) obj.set("udp_mapping", udp_mapping)
        if (udp_filtering.isNotEmpty()) obj.set("udp_filtering", udp_filtering)
        if (udp_nat_max > 0) obj.set("udp_nat_max", udp_nat_max)
        return BuildResult(obj)
    }

    /**
     * Adds issues to report after the base checks and changes no state. Each local check call
     * passes a checker's message with the field path and the offending value to addIssue. Severity
     * defaults to Error; the MTU floor, DPD floor, unused-token and token-counter checks are
     * reported as warnings.
     */
    override fun validate(report: MutableList<Issue>, context: BuildContext) {
        super.validate(report, context)

        fun check(field: String, message: String, subject: String = "", severity: Severity = Severity.Error) =
            addIssue(report, severity, field, message, subject)

        check("flavor", Validation.oneOf(flavor, OpenConnectChecks.FLAVORS), flavor)
        check("server_path", OpenConnectChecks.openConnectServerPath(server_path), server_path)
        check("", Validation.int(mtu.toString(), 0L, 65535L), mtu.toString())
        check("", OpenConnectChecks.openConnectMtuFloor(mtu.toString()), mtu.toString(), Severity.Warning)
        check("", Validation.int(base_mtu.toString(), 0L, 65535L), base_mtu.toString())
        check("", OpenConnectChecks.openConnectMtuFloor(base_mtu.toString()), base_mtu.toString(), Severity.Warning)
        // Port 0 means unset, so only a non-zero value is checked as a port.
        if (dtls_local_port != 0) check("dtls_local_port", Validation.port(dtls_local_port.toString()), dtls_local_port.toString())
        // reported_os is validated against the current flavor, using the same checker that
        // parseFromJson applies on read.
        check("reported_os", OpenConnectChecks.openConnectReportedOs(flavor, reported_os), reported_os)
        check("compression_mode", Validation.oneOf(compression_mode, OpenConnectChecks.COMPRESSION_MODES), compression_mode)
        check("dpd_interval", Validation.duration(dpd_interval), dpd_interval)
        check("dpd_interval", OpenConnectChecks.openConnectDpdFloor(dpd_interval), dpd_interval, Severity.Warning)
        check("reconnect_timeout", Validation.duration(reconnect_timeout), reconnect_timeout)
        check("trojan_interval", Validation.duration(trojan_interval), trojan_interval)
        check("udp_timeout", Validation.duration(udp_timeout), udp_timeout)
        check("tls.server_name", CommonChecks.serverName(tls.server_name), tls.server_name)
        // Stops at the first fingerprint with a reason, so a list with several bad entries
        // produces one issue naming only the first of them.
        for (fp in tls.peer_fingerprint) {
            val reason = OpenConnectChecks.openConnectFingerprint(fp)
            if (reason.isNotEmpty()) {
                check("tls.peer_fingerprint", reason, fp)
                break
            }
        }
        // Each inline-material list is checked against its matching path field, pair by pair.
        check("tls.certificate_authority", OpenVpnChecks.vpnMaterialConflict(tls.certificate_authority, tls.certificate_authority_path))
        check("tls.client_certificate", OpenVpnChecks.vpnMaterialConflict(tls.client_certificate, tls.client_certificate_path))
        check("tls.client_key", OpenVpnChecks.vpnMaterialConflict(tls.client_key, tls.client_key_path))
        check("tls.mca_certificate", OpenVpnChecks.vpnMaterialConflict(tls.mca_certificate, tls.mca_certificate_path))
        check("tls.mca_key", OpenVpnChecks.vpnMaterialConflict(tls.mca_key, tls.mca_key_path))
        // Checks each certificate together with its key across both inline and path sources,
        // separately for the client pair and the mca pair.
        check("tls.client_certificate", OpenConnectChecks.openConnectCertificatePair(tls.client_certificate, tls.client_certificate_path, tls.client_key, tls.client_key_path))
        check("tls.mca_certificate", OpenConnectChecks.openConnectCertificatePair(tls.mca_certificate, tls.mca_certificate_path, tls.mca_key, tls.mca_key_path))
        // The index goes into the field path, for example "tncc.certificates[2]", so each issue
        // points to one certificate.
        for ((index, item) in tncc.certificates.withIndex()) {
            check("tncc.certificates[$index]", OpenVpnChecks.vpnMaterialConflict(item.certificate, item.certificate_path))
        }
        check("token", OpenConnectChecks.openConnectToken(this), token.mode)
        check("token", OpenConnectChecks.openConnectTokenUnused(this), severity = Severity.Warning)
        check("token.counter", OpenConnectChecks.openConnectTokenCounter(this), severity = Severity.Warning)
        check("mobile", OpenConnectChecks.openConnectMobile(this))
        check("compression_mode", OpenConnectChecks.openConnectCompression(this), compression_mode)
        // Each form entry is checked on all five values and reported under its own index.
        for ((index, item) in form_entries.withIndex()) {
            check("form_entries[$index]", OpenConnectChecks.openConnectFormEntry(item.form_id, item.submission_key, item.name, item.value, item.promote))
        }
    }

    override fun supportsCredentialStrip(): Boolean = true

    /**
     * Removes settings that point at local resources (an OTP profile id and three wrapper
     * scripts), adding a warning for each. Each Issue is built before its field is cleared, so the
     * warning still carries the removed path as its subject. The OTP warning has no subject.
     */
    override fun stripForeignState(report: MutableList<Issue>) {
        super.stripForeignState(report)
        if (otp_profile_id >= 0) {
            otp_profile_id = -1
            report.add(Issue(Severity.Warning, "otp_profile_id", vtr(R.string.validation_oc_otp_removed)))
        }
        if (csd.wrapper_path.isNotEmpty()) {
            report.add(Issue(Severity.Warning, "csd.wrapper_path", vtr(R.string.validation_oc_csd_wrapper_removed), csd.wrapper_path))
            csd.wrapper_path = ""
        }
        if (hip.wrapper_path.isNotEmpty()) {
            report.add(Issue(Severity.Warning, "hip.wrapper_path", vtr(R.string.validation_oc_hip_wrapper_removed), hip.wrapper_path))
            hip.wrapper_path = ""
        }
        if (tncc.wrapper_path.isNotEmpty()) {
            report.add(Issue(Severity.Warning, "tncc.wrapper_path", vtr(R.string.validation_oc_tncc_wrapper_removed), tncc.wrapper_path))
            tncc.wrapper_path = ""
        }
    }

    /**
     * Clears secrets, keys and every file path, and blanks form values. Inline certificate
     * authority, client certificate and mca certificate lists are kept, so public material remains
     * while private keys and passwords go.
     */
    override fun stripCredentials() {
        this.username = ""
        this.password = ""
        this.cookie = ""
        this.otp_profile_id = -1
        // A fresh Token has an empty mode, so the token disappears from both JSON forms.
        this.token = Token()
        tls.client_key.clear()
        tls.client_key_path = ""
        tls.client_key_password = ""
        tls.mca_key.clear()
        tls.mca_key_path = ""
        tls.mca_key_password = ""
        // Only the values are blanked; ids, names and submission keys stay, so entries that pass
        // FormEntry's export rule are still exported without their values.
        for (entry in this.form_entries) entry.value = ""
        tls.certificate_authority_path = ""
        tls.client_certificate_path = ""
        tls.mca_certificate_path = ""
        this.token.secret_path = ""
        csd.wrapper_path = ""
        hip.wrapper_path = ""
        tncc.wrapper_path = ""
        for (c in tncc.certificates) c.certificate_path = ""
    }

    /**
     * Rated Weak only when verification is off and there is no pinned fingerprint. insecure
     * combined with at least one fingerprint still counts as Secure.
     */
    override fun security(): SecurityInfo {
        if (tls.insecure && tls.peer_fingerprint.isEmpty()) {
            return SecurityInfo("Insecure TLS", "", SecurityLevel.Weak)
        }
        return SecurityInfo("TLS", "", SecurityLevel.Secure)
    }

    /**
     * Stored form. Base fields come from baseExportToJson, and server_path is kept as its own key.
     * Unlike build, it uses the children's exportToJson, so fingerprints are written untrimmed. It
     * also includes otp_profile_id and the DNS settings.
     */
    override fun exportToJson(): JsonObject {
        val obj = JsonObject().apply { set("type", "openconnect") }
        obj.merge(baseExportToJson())
        if (server_path.isNotEmpty()) obj.set("server_path", server_path)
        if (flavor.isNotEmpty()) obj.set("flavor", flavor)
        if (username.isNotEmpty()) obj.set("username", username)
        if (password.isNotEmpty()) obj.set("password", password)
        if (auth_group.isNotEmpty()) obj.set("auth_group", auth_group)
        if (cookie.isNotEmpty()) obj.set("cookie", cookie)
        val tokenObj = token.exportToJson()
        if (tokenObj.isNotEmpty()) obj.set("token", tokenObj)
        if (reported_os.isNotEmpty()) obj.set("reported_os", reported_os)
        if (user_agent.isNotEmpty()) obj.set("user_agent", user_agent)
        if (version.isNotEmpty()) obj.set("version", version)
        if (local_hostname.isNotEmpty()) obj.set("local_hostname", local_hostname)
        val mobileObj = mobile.exportToJson()
        if (mobileObj.isNotEmpty()) obj.set("mobile", mobileObj)
        val csdObj = csd.exportToJson()
        if (csdObj.isNotEmpty()) obj.set("", csdObj)
        val hipObj = hip.exportToJson()
        if (hipObj.isNotEmpty()) obj.set("", hipObj)
        val tnccObj = tncc.exportToJson()
        if (tnccObj.isNotEmpty()) obj.set("", tnccObj)
        val fortinetObj = fortinet_host_check.exportToJson()
        if (fortinetObj.isNotEmpty()) obj.set("fortinet_host_check", fortinetObj)
        if (no_udp) obj.set("no_udp", true)
        if (dtls_local_port > 0) obj.set("dtls_local_port", dtls_local_port)
        if (compression_disabled) obj.set("compression_disabled", true)
        if (compression_mode.isNotEmpty()) obj.set("compression_mode", compression_mode)
        if (ipv6_disabled) obj.set("ipv6_disabled", true)
        if (http_keepalive_disabled) obj.set("http_keepalive_disabled", true)
        if (xml_post_disabled) obj.set("xml_post_disabled", true)
        if (external_auth_disabled) obj.set("external_auth_disabled", true)
        if (password_authentication_disabled) obj.set("password_authentication_disabled", true)
        if (tcp_keep_alive_enabled) obj.set("tcp_keep_alive_enabled", true)
        if (pfs) obj.set("", true)
        if (mtu > 0) obj.set("", mtu)
        if (base_mtu > 0) obj.set("", base_mtu)
        if (dpd_interval.isNotEmpty()) obj.set("dpd_interval", dpd_interval)
        if (reconnect_timeout.isNotEmpty()) obj.set("reconnect_timeout", reconnect_timeout)
        if (trojan_interval.isNotEmpty()) obj.set("trojan_interval", trojan_interval)
        if (queue_length > 0) obj.set("queue_length", queue_length)
        if (allow_insecure_crypto) obj.set("allow_insecure_crypto", true)
        val tlsObj = tls.exportToJson()
        if (tlsObj.isNotEmpty()) obj.set("tls", tlsObj)
        if (form_entries.isNotEmpty()) {
            val array = JsonArray()
            for (item in form_entries) {
                val exported = item.exportToJson()
                if (exported.isNotEmpty()) array.add(exported)
            }
            if (array.isNotEmpty()) obj.set("form_entries", array)
        }
        if (system) obj.set("system", true)
        if (interface_name.isNotEmpty()) obj.set("name", interface_name)
        if (udp_timeout.isNotEmpty()) obj.set("udp_timeout", udp_timeout)
        if (udp_mapping.isNotEmpty()) obj.set("udp_mapping", udp_mapping)
        if (udp_filtering.isNotEmpty()) obj.set("udp_filtering", udp_filtering)
        if (udp_nat_max > 0) obj.set("udp_nat_max", udp_nat_max)
        if (otp_profile_id >= 0) obj.set("otp_profile_id", otp_profile_id)
        // Written unconditionally, so a stored profile records these two values even when they
        // match the defaults.
        obj.set("only_advertised_routes", only_advertised_routes)
        obj.set("tunnel_dns", tunnel_dns)
        return obj
    }

    /**
     * Rejects empty input and any other type, then merges present keys into the current fields.
     * Absent keys keep their values. Keys read through ocReadChecked or ocReadCheckedInt are
     * dropped only while ParseDiag is active and the check rejects them.
     */
    override fun parseFromJson(obj: JsonObject): Boolean {
        if (obj.isEmpty() || obj.string("type") != "openconnect") return false
        super.parseFromJson(obj)
        // The server URL goes through setServerUrl, which can also set the port and path.
        // server_path is read after it, so an explicit "server_path" key overrides the path taken
        // from the URL.
        if (obj.contains("server")) setServerUrl(obj.string("server"))
        if (obj.contains("server_path")) server_path = obj.string("server_path")
        if (obj.contains("flavor")) flavor = obj.mandatoryString("flavor")
        if (obj.contains("username")) username = obj.string("username")
        if (obj.contains("password")) password = obj.string("password")
        if (obj.contains("auth_group")) auth_group = obj.string("auth_group")
        if (obj.contains("cookie")) cookie = obj.string("cookie")
        if (obj.contains("token")) token.parseFromJson(obj.obj("token"))
        // Checked against flavor, which is read just above. Moving this line before the flavor
        // read would check reported_os against the previous flavor.
        reported_os = obj.ocReadChecked("reported_os", reported_os) { value -> OpenConnectChecks.openConnectReportedOs(flavor, value) }
        if (obj.contains("user_agent")) user_agent = obj.string("user_agent")
        if (obj.contains("version")) version = obj.string("version")
        if (obj.contains("local_hostname")) local_hostname = obj.string("local_hostname")
        if (obj.contains("mobile")) mobile.parseFromJson(obj.obj("mobile"))
        if (obj.contains("")) csd.parseFromJson(obj.obj(""))
        if (obj.contains("")) hip.parseFromJson(obj.obj(""))
        if (obj.contains("")) tncc.parseFromJson(obj.obj(""))
        if (obj.contains("fortinet_host_check")) fortinet_host_check.parseFromJson(obj.obj("fortinet_host_check"))
        if (obj.contains("no_udp")) no_udp = obj.bool("no_udp")
        // a port of "0" means unset and is accepted
        dtls_local_port = obj.ocReadCheckedInt("dtls_local_port", dtls_local_port) { value -> if (value == "0") "" else Validation.port(value) }
        if (obj.contains("compression_disabled")) compression_disabled = obj.bool("compression_disabled")
        compression_mode = obj.ocReadChecked("compression_mode", compression_mode) { value -> Validation.oneOf(value, OpenConnectChecks.COMPRESSION_MODES) }
        if (obj.contains("ipv6_disabled")) ipv6_disabled = obj.bool("ipv6_disabled")
        if (obj.contains("http_keepalive_disabled")) http_keepalive_disabled = obj.bool("http_keepalive_disabled")
        if (obj.contains("xml_post_disabled")) xml_post_disabled = obj.bool("xml_post_disabled")
        if (obj.contains("external_auth_disabled")) external_auth_disabled = obj.bool("external_auth_disabled")
        if (obj.contains("password_authentication_disabled")) password_authentication_disabled = obj.bool("password_authentication_disabled")
        if (obj.contains("tcp_keep_alive_enabled")) tcp_keep_alive_enabled = obj.bool("tcp_keep_alive_enabled")
        if (obj.contains("")) pfs = obj.bool("")
        mtu = obj.ocReadCheckedInt("", mtu) { value -> Validation.int(value, 0L, 65535L) }
        base_mtu = obj.ocReadCheckedInt("", base_mtu) { value -> Validation.int(value, 0L, 65535L) }
        dpd_interval = obj.ocReadChecked("dpd_interval", dpd_interval) { value -> Validation.duration(value) }
        reconnect_timeout = obj.ocReadChecked("reconnect_timeout", reconnect_timeout) { value -> Validation.duration(value) }
        trojan_interval = obj.ocReadChecked("trojan_interval", trojan_interval) { value -> Validation.duration(value) }
        if (obj.contains("queue_length")) queue_length = obj.int("queue_length")
        if (obj.contains("allow_insecure_crypto")) allow_insecure_crypto = obj.bool("allow_insecure_crypto")
        // Parses into the existing Tls object, so TLS keys missing from this input keep their
        // current values.
        if (obj.contains("tls")) tls.parseFromJson(obj.obj("tls"))
        if (obj.contains("form_entries")) {
            // The stored list is cleared before reading, and array items that are not objects or
            // are empty are skipped.
            form_entries.clear()
            for (item in obj.array("form_entries")) {
                val entry = FormEntry()
                if (entry.parseFromJson(item as? JsonObject ?: JsonObject())) form_entries.add(entry)
            }
        }
        if (obj.contains("system")) system = obj.bool("system")
        if (obj.contains("name")) interface_name = obj.string("name")
        udp_timeout = obj.ocReadChecked("udp_timeout", udp_timeout) { value -> Validation.duration(value) }
        if (obj.contains("udp_mapping")) udp_mapping = obj.string("udp_mapping")
        if (obj.contains("udp_filtering")) udp_filtering = obj.string("udp_filtering")
        if (obj.contains("udp_nat_max")) udp_nat_max = obj.int("udp_nat_max")
        if (obj.contains("otp_profile_id")) otp_profile_id = obj.int("otp_profile_id")
        if (obj.contains("only_advertised_routes")) only_advertised_routes = obj.bool("only_advertised_routes")
        // An explicit tunnel_dns wins. Otherwise block_outside_dns true gives "strict", and
        // otherwise a present use_tunnel_dns of false gives "none". With none of these keys the
        // current value is kept. For example, {"block_outside_dns":true,"use_tunnel_dns":false}
        // gives "strict".
        if (obj.contains("tunnel_dns")) {
            tunnel_dns = obj.string("tunnel_dns")
        } else if (obj.bool("block_outside_dns")) {
            tunnel_dns = "strict"
        } else if (obj.contains("use_tunnel_dns") && !obj.bool("use_tunnel_dns")) {
            tunnel_dns = "none"
        }
        return true
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun parseAnyConnectXml(input: String, siblings: MutableList<OpenConnect>, messages: MutableList<String>? = null): Boolean {
            val localMessages = mutableListOf<String>()
            val entries = mutableListOf<OcImport.HostEntry>()
            if (!OcImport.readAnyConnectHosts(input, entries, localMessages)) {
                messages?.addAll(localMessages)
                return false
            }
            for (entry in entries) {
                val outbound = OpenConnect()
                if (OcImport.applyHostEntry(entry, outbound, localMessages)) siblings.add(outbound)
            }
            messages?.addAll(localMessages)
            return siblings.isNotEmpty()
        }
    }
}
