package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.import_.ClashProxy
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.link.LinkCodec
import io.nekohasekai.sagernet.outbound.link.LinkParser
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.addIssue

/** ShadowTLS: a real TLS handshake with a cover server, then the password-keyed stream. */
class ShadowTls : Outbound("shadowtls") {
    var version = 3
    var password = ""

    /**
     * TLS is forced on from construction, and hasTls always reports true.
     */
    init {
        tls.enabled = true
    }

    override fun hasTls(): Boolean = true

    override fun displayType(): String = "ShadowTLS"

    override fun security(): SecurityInfo = SecurityInfo("ShadowTLS", "", SecurityLevel.Weak)

    /** shadowtls://password@host:port?version=3&sni=…#name */
    override fun parseFromLink(link: String): Boolean {
        val url = LinkParser.parse(link)
        // A wrong scheme or an unreadable endpoint makes the parse fail before any field is set.
        if (url.scheme != "shadowtls" || !readLinkEndpoint(url, this)) return false
        password = url.userName
        // A missing or non-numeric version gives 3 from a link. A JSON object without version
        // reads as 1, in parseFromJson below.
        version = QtStrings.toIntOrNull(url.query.value("version")) ?: 3
        readLinkTls(url.query, tls, true)
        return true
    }

    override fun parseFromJson(json: JsonObject): Boolean {
        if (json.string("type") != "shadowtls") return false
        super.parseFromJson(json)
        // A JSON object without "version" gives 1. A link without it gives 3.
        version = if (json.contains("version")) json.int("version") else 1
        password = json.string("password")
        // Set again after super.parseFromJson, so TLS stays enabled whatever the base parse read.
        tls.enabled = true
        return true
    }

    override fun exportToJson(): JsonObject = super.exportToJson().also { writeOwn(it) }

    override fun build(context: BuildContext) = super.build(context).also { writeOwn(it.json) }

    private fun writeOwn(json: JsonObject) {
        // version is always written, and password only when it is non-empty.
        json["version"] = version
        if (password.isNotEmpty()) json["password"] = password
    }

    override fun exportToLink(): String {
        val query = mutableListOf("version" to version.toString())
        linkTlsQuery(tls, query)
        // Any "security" pair added by linkTlsQuery is removed, leaving version and the TLS
        // details in the query.
        query.removeAll { it.first == "security" }
        // The password is percent-encoded in full before it is placed in the user part of the
        // link.
        return shareLink("shadowtls", LinkCodec.percentEncodeAll(password), server, serverPort, query, name)
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        // Validation.int is applied to the string form with bounds 1 to 3. For example, 4 is
        // reported as an Error with value "4".
        addIssue(issues, Severity.Error, "version", Validation.int(version.toString(), 1L, 3L), version.toString())
        // Whether the password is acceptable depends on the version, so both are passed.
        addIssue(issues, Severity.Error, "password", ShadowTlsChecks.shadowTlsPassword(version, password))
    }

    override fun supportsCredentialStrip(): Boolean = true

    override fun stripCredentials() {
        password = ""
    }
}
