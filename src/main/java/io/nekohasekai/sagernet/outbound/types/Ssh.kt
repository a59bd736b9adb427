package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.link.Base64Strict
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.vtr
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.outbound.link.LinkCodec
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.addIssue

/**
 * Decodes the base64 of a key blob whose first four bytes are a big-endian
 * length followed by the key type string, and returns that type. Returns ""
 * when the input is empty, not four-aligned, not valid base64, too short for
 * the length prefix, or claims a zero or too long type length.
 */
internal fun sshKeyBlobType(b64: String): String {
    if (b64.isEmpty() || b64.length % 4 != 0) return ""
    val blob = Base64Strict.decode(b64) ?: return ""
    if (blob.size < 4) return ""
    var length = 0L
    // Masking with 0xFF undoes byte sign extension, and Long keeps a prefix of 2^31 or more
    // positive; e.g. bytes 00 00 00 0B give 11.
    for (i in 0 until 4) length = (length shl 8) or (blob[i].toLong() and 0xFF)
    // Rejects a claimed type length running past the blob's end.
    if (length == 0L || length > blob.size - 4) return ""
    // ISO-8859-1 maps each byte to one char, so the type is exactly length chars.
    return String(blob, 4, length.toInt(), Charsets.ISO_8859_1)
}

/** Splits a "-"-separated run of base64 items and decodes each one (padding is
 * added when missing); an item that fails to decode or decodes to nothing is
 * reported as a warning and skipped. */
internal fun sshLinkItems(link: String, src: String): MutableList<String> {
    val items = mutableListOf<String>()
    for (item in QtStrings.splitSkipEmpty(link, "-")) {
        // Padding comes from the UTF-8 byte count; e.g. 6 bytes need (4 - 2) % 4 = 2 "=", and 8
        // bytes need none.
        val b64 = item + "=".repeat((4 - item.toByteArray(Charsets.UTF_8).size % 4) % 4)
        val bytes = Base64Strict.decode(b64)
        if (bytes != null && bytes.isNotEmpty()) { items += String(bytes, Charsets.UTF_8).trim() }
        else ParseDiag.warn(src, vtr(R.string.validation_ssh_link_item_base64), item)
    }
    return items
}

/** A string field yields its single value; otherwise the field is read as an array of strings. */
internal fun sshListableItems(o: JsonObject, key: String): List<String> =
    if (o.isString(key)) mutableListOf(o.string(key))
    else o.array(key).strings()

/** Listable items trimmed, then kept only when non-empty. */
internal fun sshNonBlankItems(o: JsonObject, key: String): List<String> =
    sshListableItems(o, key).map { it.trim() }.filter { it.isNotEmpty() }

/** SSH tunnel (sing-box "ssh"). */
class Ssh : Outbound("ssh") {
    var user = "root"
    var password = ""
    var private_key = ""
    var private_key_path = ""
    var private_key_passphrase = ""
    var host_key: MutableList<String> = mutableListOf()
    var host_key_algorithms: MutableList<String> = mutableListOf()
    var client_version = ""

    override fun displayType(): String = "SSH"

    override fun security(): SecurityInfo = SecurityInfo("SSH", "", if (host_key.isEmpty()) SecurityLevel.Weak else SecurityLevel.Secure)

    /**
     * ssh://user:password@host:port?private-key=…&host-key=…#name; the key lists are "-"-joined
     * base64 items.
     */
    override fun parseFromLink(link: String): Boolean {
        val url = LinkParser.parse(link)
        if (url.scheme != "ssh" || !readLinkEndpoint(url, this)) return false
        if (url.port <= 0) serverPort = 22
        user = url.userName.ifEmpty { "root" }
        password = url.password
        val q = url.query
        if (q.has("private-key")) private_key = sshLinkItems(q.value("private-key"), "private-key").joinToString("\n")
        if (q.has("private-key-passphrase")) private_key_passphrase = q.value("private-key-passphrase")
        if (q.has("host-key")) host_key = sshLinkItems(q.value("host-key"), "host-key")
        if (q.has("client-version")) client_version = q.value("client-version")
        return true
    }

    fun parseFromClash(proxy: ClashProxy): Boolean {
        server = proxy.string("server")
        serverPort = proxy.int("port").takeIf { it > 0 } ?: 22
        name = proxy.string("name")
        user = proxy.string("username").ifEmpty { "root" }
        password = proxy.string("password")
        private_key = proxy.string("private-key")
        private_key_passphrase = proxy.string("private-key-passphrase")
        host_key = proxy.strings("host-key").toMutableList()
        host_key_algorithms = proxy.strings("host-key-algorithms").toMutableList()
        return server.isNotEmpty()
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "ssh") return false
        super.parseFromJson(json)
        user = json.string("user")
        password = json.string("password")
        private_key = sshListableItems(json, "private_key").joinToString("\n")
        private_key_path = json.string("private_key_path")
        private_key_passphrase = json.string("private_key_passphrase")
        host_key = sshNonBlankItems(json, "host_key").toMutableList()
        host_key_algorithms = sshNonBlankItems(json, "host_key_algorithms").toMutableList()
        client_version = json.string("client_version")
        return true
    }

    override fun exportToJson(): JsonObject = super.exportToJson().also { writeOwn(it) }

    override fun build(context: BuildContext) = super.build(context).also { writeOwn(it.json) }

    private fun writeOwn(json: JsonObject) {
        json["user"] = user
        if (password.isNotEmpty()) json["password"] = password
        if (private_key.isNotEmpty()) json["private_key"] = private_key
        if (private_key_path.isNotEmpty()) json["private_key_path"] = private_key_path
        if (private_key_passphrase.isNotEmpty()) json["private_key_passphrase"] = private_key_passphrase
        if (host_key.isNotEmpty()) json["host_key"] = JsonValues.stringArray(host_key)
        if (host_key_algorithms.isNotEmpty()) json["host_key_algorithms"] = JsonValues.stringArray(host_key_algorithms)
        if (client_version.isNotEmpty()) json["client_version"] = client_version
    }

    override fun exportToLink(): String {
        fun items(values: List<String>) = values.joinToString("-") {
            io.nekohasekai.sagernet.outbound.link.Base64Strict.encode(it, true, false)
        }
        val query = mutableListOf<Pair<String, String>>()
        if (private_key.isNotEmpty()) query += "private-key" to items(listOf(private_key))
        if (private_key_passphrase.isNotEmpty()) query += "private-key-passphrase" to private_key_passphrase
        if (host_key.isNotEmpty()) query += "host-key" to items(host_key)
        if (client_version.isNotEmpty()) query += "client-version" to client_version
        val userInfo = LinkCodec.percentEncodeAll(user) + if (password.isEmpty()) "" else ":" + LinkCodec.percentEncodeAll(password)
        return shareLink("ssh", userInfo, server, serverPort, query, name)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        addIssue(issues, Severity.Error, "password", SshChecks.sshAuthentication(password, private_key, private_key_path))
        addIssue(issues, Severity.Error, "private_key", SshChecks.sshKeySources(private_key_path, private_key))
        addIssue(issues, Severity.Error, "private_key", SshChecks.sshPrivateKey(private_key))
        for (key in host_key) addIssue(issues, Severity.Error, "host_key", SshChecks.sshHostKey(key), key)
        addIssue(issues, Severity.Error, "client_version", SshChecks.sshClientVersion(client_version), client_version)
    }

    override fun supportsCredentialStrip(): Boolean = true

    override fun stripCredentials() {
        password = ""
        private_key = ""
        private_key_path = ""
        private_key_passphrase = ""
    }
}
