package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonObject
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
 * Versions are stored as strings, so matching is by text, not by number.
 */
internal val masqueHttpVersions = listOf("0", "2", "3")

/** MASQUE (CONNECT-IP over HTTP/3 or HTTP/2), as WARP speaks it. */
class Masque : Outbound("masque") {
    var private_key = ""
    var public_key = ""
    var local_address: MutableList<String> = mutableListOf()
    var http_version = 0
    var disable_version_fallback = false
    var mtu = 0

    init {
        tls.enabled = true
    }

    override fun hasTls(): Boolean = true
    override fun isEndpoint(): Boolean = true

    override fun displayType(): String = "MASQUE"

    override fun security(): SecurityInfo = tlsSecurity(tls, transport, SecurityInfo("Raw", "", SecurityLevel.None))

    /** masque://host:port?private-key=…&public-key=…&address=…&http-version=…#name */
    override fun parseFromLink(link: String): Boolean {
        val url = LinkParser.parse(link)
        if (url.scheme != "masque" || !readLinkEndpoint(url, this)) return false
        val q = url.query
        private_key = q.value("private-key")
        public_key = q.value("public-key")
        local_address = q.value("address").split(',').map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        http_version = QtStrings.toInt(q.value("http-version"))
        disable_version_fallback = q.value("disable-version-fallback") == "1"
        if (q.has("sni")) tls.server_name = q.value("sni")
        return private_key.isNotEmpty()
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "masque") return false
        super.parseFromJson(json)
        private_key = json.string("private_key")
        public_key = json.string("public_key")
        local_address = tlsList(json, "local_address")
        http_version = json.int("http_version")
        disable_version_fallback = json.bool("disable_version_fallback")
        mtu = json.int("mtu")
        return true
    }

    override fun exportToJson(): JsonObject = super.exportToJson().also { writeOwn(it) }

    override fun build(context: BuildContext) = super.build(context).also { writeOwn(it.json) }

    private fun writeOwn(json: JsonObject) {
        json["private_key"] = private_key
        if (public_key.isNotEmpty()) json["public_key"] = public_key
        if (local_address.isNotEmpty()) json["local_address"] = JsonValues.stringArray(local_address)
        if (http_version != 0) json["http_version"] = http_version
        if (disable_version_fallback) json["disable_version_fallback"] = true
        if (mtu > 0) json["mtu"] = mtu
    }

    override fun exportToLink(): String {
        val query = mutableListOf("private-key" to private_key)
        if (public_key.isNotEmpty()) query += "public-key" to public_key
        if (local_address.isNotEmpty()) query += "address" to local_address.joinToString(",")
        if (http_version != 0) query += "http-version" to http_version.toString()
        if (disable_version_fallback) query += "disable-version-fallback" to "1"
        if (tls.server_name.isNotEmpty()) query += "sni" to tls.server_name
        return shareLink("masque", "", server, serverPort, query, name)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        addIssue(issues, Severity.Error, "private_key", Validation.required(private_key))
        addIssue(issues, Severity.Error, "http_version",
            Validation.oneOf(http_version.toString(), masqueHttpVersions), http_version.toString())
        for (a in local_address) addIssue(issues, Severity.Error, "local_address", Validation.cidr(a), a)
    }

    override fun supportsCredentialStrip(): Boolean = true

    override fun stripCredentials() {
        private_key = ""
    }
}
