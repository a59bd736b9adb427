package io.nekohasekai.sagernet.outbound.types

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.BuildResult
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.QtStrings
import io.nekohasekai.sagernet.outbound.SecurityInfo
import io.nekohasekai.sagernet.outbound.SecurityLevel
import io.nekohasekai.sagernet.outbound.common.DnsTunnelChecks
import io.nekohasekai.sagernet.outbound.common.DnsTunnels
import io.nekohasekai.sagernet.outbound.common.DnstLink
import io.nekohasekai.sagernet.outbound.common.ResolverChecks
import io.nekohasekai.sagernet.outbound.common.ResolverFlavor
import io.nekohasekai.sagernet.outbound.common.ResolverSource
import io.nekohasekai.sagernet.outbound.common.ResolverSources
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.outbound.link.Hosts
import io.nekohasekai.sagernet.outbound.link.LinkCodec
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.acceptOptional
import io.nekohasekai.sagernet.validation.addIssue
import io.nekohasekai.sagernet.validation.jsonStringList
import io.nekohasekai.sagernet.validation.vtr

/**
 * Accepted mode values, checked by validate().
 */
val masterDnsModes = listOf("socks5", "tcp")

/**
 * Encryption methods; link formats use the list position as the method id, e.g. "2" is chacha20
 * and "3" is aes-128-gcm.
 */
val masterDnsEncryptionMethods = listOf("none", "xor", "chacha20", "aes-128-gcm", "aes-192-gcm", "aes-256-gcm")

/**
 * Compression names; TOML imports map ids to positions here, e.g. "2" becomes lz4.
 */
val masterDnsCompressions = listOf("off", "zstd", "lz4", "zlib")

/**
 * Strategy names validate() accepts for balancing_strategy.
 */
val masterDnsBalancingStrategies = listOf(
    "round_robin", "random", "least_loss", "lowest_latency", "hybrid", "loss_then_latency",
    "least_loss_top_random", "least_loss_top_round_robin",
)

/**
 * Id table for imported balancing strategies; position 0 and position 2 both give round_robin, and
 * position 3 gives least_loss.
 */
internal val MASTERDNS_BALANCING_IDS = listOf(
    "round_robin", "random", "round_robin", "least_loss", "lowest_latency", "hybrid", "loss_then_latency",
    "least_loss_top_random", "least_loss_top_round_robin",
)

/**
 * Runs of commas, semicolons or whitespace count as one separator.
 */
private val MASTERDNS_SEPARATORS = Regex("[,;\\s]+")

/**
 * Schema names parseProfile() accepts after trimming and lowercasing.
 */
internal val MASTERDNS_PROFILE_SCHEMAS = listOf("whitedns.profile", "masterdns.profile", "stormdns.profile")

/**
 * Trims each entry, converts it with Hosts.toAceHost, and keeps only the first copy of each
 * non-empty result, in input order.
 */
internal fun masterDnsDomains(value: List<String>): List<String> {
    val result = ArrayList<String>()
    for (item in value) {
        val domain = Hosts.toAceHost(item.trim())
        // The duplicate check compares converted names, so two spellings that convert to the same
        // host collapse into one.
        if (domain.isNotEmpty() && domain !in result) result.add(domain)
    }
    return result
}

/**
 * Keys parseToml() skips without adding them to its unsupported-keys warning. Because && binds
 * tighter than ||, the last test needs both the MTU_ prefix and the _FORMAT suffix: MTU_LOG_FORMAT
 * matches, MTU_TEST_RETRIES does not.
 */
internal fun masterDnsLocalKey(key: String): Boolean =
    key in setOf("LOG_LEVEL", "MTU_USING_SECTION_SEPARATOR_TEXT", "MTU_SERVERS_FILE_NAME", "FD_CONTROL_UNIX_SOCKET",
        "RESOLVERS_FILE_PATH") ||
        key.startsWith("LISTEN_") || key.startsWith("SOCKS5_") || key.startsWith("LOCAL_DNS_") ||
        key.startsWith("SAVE_MTU_") || key.startsWith("MTU_") && key.endsWith("_FORMAT")

/**
 * The filter drops the empty piece a leading separator leaves, so ", a;b  c" gives a, b and c.
 */
internal fun masterDnsSplit(text: String): List<String> = MASTERDNS_SEPARATORS.split(text, 0).filter { it.isNotEmpty() }

internal fun qtNumberG(value: Double, precision: Int): String = QtStrings.numberG(value, precision)

/**
 * Outbound with no server endpoint; domains and resolvers are its targets.
 */
class MasterDns : Outbound("masterdns") {

    // Stored after masterDnsDomains() when parsed; displayAddress() and exportToLink() use only
    // the first entry.
    var domains: List<String> = mutableListOf()
    var mode: String = "socks5"
    var encryption_method: String = "xor"
    var encryption_key: String = ""
    var base64_response: Boolean = false
    var upload_compression: String = ""
    var download_compression: String = ""
    var balancing_strategy: String = ""
    // Zero in any Int setting means unset, and writeCommon() leaves it out.
    var packet_duplication: Int = 0
    var setup_packet_duplication: Int = 0
    var mtu_min_upload: Int = 0
    var mtu_max_upload: Int = 0
    var mtu_min_download: Int = 0
    var mtu_max_download: Int = 0
    var mtu_test_retries: Int = 0
    var mtu_test_timeout: String = ""
    var mtu_test_parallelism: Int = 0
    // Defaults to true, so writeCommon() writes auto_remove_low only when it is false.
    var mtu_auto_remove_low: Boolean = true

    // Resolver lines plus an optional shared IP list id.
    var resolvers = ResolverSource()

    // Fields shared by build() and exportToJson().
    private fun JsonObject.writeCommon() {
        // Domains are written even when the list is empty.
        this["domain"] = JsonValues.stringArray(domains)
        // An empty mode or method is written as its default, so the output always has both keys.
        this["mode"] = if (mode.isEmpty()) "socks5" else mode
        this["encryption_method"] = if (encryption_method.isEmpty()) "xor" else encryption_method
        if (encryption_key.isNotEmpty()) this["encryption_key"] = encryption_key
        if (base64_response) this["base64_response"] = true
        if (upload_compression.isNotEmpty()) this["upload_compression"] = upload_compression
        if (download_compression.isNotEmpty()) this["download_compression"] = download_compression
        if (balancing_strategy.isNotEmpty()) this["balancing_strategy"] = balancing_strategy
        if (packet_duplication > 0) this["packet_duplication"] = packet_duplication
        if (setup_packet_duplication > 0) this["setup_packet_duplication"] = setup_packet_duplication
        // MTU settings are collected in a nested object that is added only if one of them is set.
        val mtu = JsonObject()
        if (mtu_min_upload > 0) mtu["min_upload"] = mtu_min_upload
        if (mtu_max_upload > 0) mtu["max_upload"] = mtu_max_upload
        if (mtu_min_download > 0) mtu["min_download"] = mtu_min_download
        if (mtu_max_download > 0) mtu["max_download"] = mtu_max_download
        if (mtu_test_retries > 0) mtu["test_retries"] = mtu_test_retries
        if (mtu_test_timeout.trim().isNotEmpty()) mtu["test_timeout"] = mtu_test_timeout.trim()
        if (mtu_test_parallelism > 0) mtu["test_parallelism"] = mtu_test_parallelism
        if (!mtu_auto_remove_low) mtu["auto_remove_low"] = false
        // With every MTU field at its default, no mtu key appears at all.
        if (mtu.isNotEmpty()) this["mtu"] = mtu
    }
    override fun build(context: BuildContext): BuildResult {
        val json = jsonObjectOf("type" to "masterdns")
        // Base fields are merged first; the masterdns keys written afterward are applied on top of
        // them.
        json.merge(baseBuild(context))
        json.writeCommon()
        // Resolver lines and the optional shared list are resolved here, so a bad resolver source
        // fails the build instead of being written raw.
        val serverResolvers = ResolverSources.build(
            resolvers, ResolverFlavor.MasterDns, displayTypeAndName(), context
        )
        // On failure the result carries an empty object plus the error text from ResolverSources.
        if (serverResolvers.error.isNotEmpty()) return BuildResult(JsonObject(), serverResolvers.error)
        json["resolvers"] = serverResolvers.resolvers
        return BuildResult(json)
    }

    // Shows the first domain and how many more follow it.
    override fun displayAddress(): String = when {
        // Example: three domains a.com, b.com, c.com show as "a.com +2"; no domains show as an
        // empty string.
        domains.size <= 1 -> domains.firstOrNull().orEmpty()
        else -> "${domains.first()} +${domains.size - 1}"
    }

    override fun displayType(): String = "MasterDNS"

    // Identity covers the domains, mode and encryption settings.
    override fun exportIdentity(): JsonObject = jsonObjectOf(
        "type" to "masterdns",
        "domain" to JsonValues.stringArray(domains.map { it.lowercase() }),
        "mode" to mode,
        "encryption_method" to encryption_method,
        "encryption_key" to encryption_key,
    )

    // Unlike build(), resolvers are stored as entered: raw lines plus the list id, with nothing
    // resolved.
    override fun exportToJson(): JsonObject {
        val json = jsonObjectOf("type" to "masterdns")
        json.merge(baseExportToJson())
        json.writeCommon()
        if (resolvers.lines.isNotEmpty()) json["resolvers"] = JsonValues.stringArray(resolvers.lines)
        // An ipListId below zero means no shared list, so the key is left out.
        if (resolvers.ipListId >= 0) json["resolver_list"] = resolvers.ipListId
        return json
    }

    // Only the fields a dnst:// link can carry are exported.
    override fun exportToLink(): String {
        val link = DnstLink()
        link.tag = name
        link.domain = domains.firstOrNull().orEmpty()
        link.transport = "masterdns"
        // Any mode other than tcp, including an empty one, is exported as the socks backend;
        // parseDnst() maps socks and custom back.
        link.backend = if (mode == "tcp") "custom" else "socks"
        link.params["mkey"] = encryption_key
        val method = masterDnsEncryptionMethods.indexOf(encryption_method)
        // An unknown method falls back to id 1, which is xor; chacha20 is exported as "2".
        link.params["encryption"] = (if (method < 0) 1 else method).toString()
        return DnsTunnels.encodeLink(link, false)
    }

    // Outbound has no single host:port, which is why parseFromJson() clears server and serverPort.
    override fun hasServerEndpoint(): Boolean = false

    override fun parseFromJson(json: JsonObject): Boolean {
        // Rejects input whose type is not masterdns before any field is touched.
        if (json.isEmpty() || json.string("type") != "masterdns") return false
        super.parseFromJson(json)
        server = ""
        serverPort = 0
        // domain, resolvers, mode and encryption_method change only when their key is present; the
        // fields after them are read every time.
        if (json.contains("domain")) domains = masterDnsDomains(jsonStringList(json["domain"], "domain"))
        if (json.contains("resolvers")) {
            resolvers.lines = ResolverSources.importLines(jsonStringList(json["resolvers"], "resolvers"),
                ResolverFlavor.MasterDns, "resolvers")
        }
        if (json.contains("resolver_list")) {
            // During a diagnostic parse, resolver_list only produces a warning and the list id is
            // left as it was.
            if (ParseDiag.active()) ParseDiag.warn("resolver_list", vtr(R.string.validation_resolver_list_foreign))
            else resolvers.ipListId = json.jsonIntOr("resolver_list", -1)
        }
        if (json.contains("mode")) mode = json.string("mode").trim().lowercase()
        if (json.contains("encryption_method")) encryption_method = json.string("encryption_method").trim().lowercase()
        encryption_key = json.string("encryption_key")
        base64_response = json.bool("base64_response")
        upload_compression = json.string("upload_compression").trim().lowercase()
        download_compression = json.string("download_compression").trim().lowercase()
        balancing_strategy = json.string("balancing_strategy").trim().lowercase()
        packet_duplication = json.int("packet_duplication")
        setup_packet_duplication = json.int("setup_packet_duplication")
        val mtu = json.obj("mtu")
        mtu_min_upload = mtu.int("min_upload"); mtu_max_upload = mtu.int("max_upload")
        mtu_min_download = mtu.int("min_download"); mtu_max_download = mtu.int("max_download")
        mtu_test_retries = mtu.int("test_retries"); mtu_test_timeout = mtu.string("test_timeout").trim()
        mtu_test_parallelism = mtu.int("test_parallelism")
        // Only a real JSON boolean counts; a missing key or any other type leaves the option at
        // true.
        mtu_auto_remove_low = (mtu["auto_remove_low"] as? Boolean) ?: true
        return true
    }

    override fun parseFromLink(link: String): Boolean {
        // Links longer than 65536 characters are refused before any decoding.
        if (link.length > 65536) {
            ParseDiag.error("link", vtr(R.string.validation_link_too_long)); return false
        }
        if (link.startsWith("dnst://", true)) return parseDnst(link)
        val marker = link.indexOf("://"); if (marker < 0) return false
        val rest = link.substring(marker + 3).trim()
        return when {
            rest.startsWith("v1/", true) -> parseToml(rest.substring(3))
            // substring(2) keeps the leading ? or #, which parseYptun() handles.
            rest.equals("v1", true) || rest.startsWith("v1?", true) ||
                rest.startsWith("v1#", true) -> parseYptun(rest.substring(2))
            else -> parseProfile(rest)
        }
    }

    // dnst:// links must use the masterdns transport with a socks or custom backend.
    private fun parseDnst(link: String): Boolean {
        val decode = DnsTunnels.decodeLink(link)
        val parsed = decode.link
        if (parsed == null) { ParseDiag.error("link", decode.error); return false }
        if (parsed.transport != "masterdns") {
            ParseDiag.error("mode", vtr(R.string.validation_dns_tunnel_unsupported), parsed.transport); return false
        }
        name = parsed.tag
        // A dnst link carries one domain, so the domain list is replaced with at most one entry.
        domains = masterDnsDomains(listOf(parsed.domain))
        encryption_key = parsed.params["mkey"] ?: ""
        // The method is read before mode, so an invalid id fails the import even when the backend
        // is valid.
        if (!readMethod(parsed.params["encryption"] ?: "")) return false
        mode = when (parsed.backend) {
            "socks" -> "socks5"; "custom" -> "tcp"
            "" -> { ParseDiag.error("mode", vtr(R.string.validation_dns_tunnel_no_backend)); return false }
            else -> { ParseDiag.error("mode", vtr(R.string.validation_masterdns_backend), parsed.backend); return false }
        }
        if (parsed.hasResolvers) resolvers.lines = ResolverSources.importLines(
            parsed.resolvers, ResolverFlavor.MasterDns, "resolvers")
        return true
    }

    // Base64 JSON profile; server keys may be snake_case or camelCase.
    private fun parseProfile(body: String): Boolean {
        // Cutting at '#' and then at '?' keeps only the text before whichever of the two comes
        // first.
        var cut = body
        for (stop in charArrayOf('#', '?')) {
            val at = cut.indexOf(stop)
            if (at >= 0) cut = cut.substring(0, at)
        }
        val data = DnsTunnels.base64(cut.trim())
        // An empty decode result is treated as damaged base64.
        if (data.isEmpty()) { ParseDiag.error("link", vtr(R.string.validation_import_link_damaged_base64)); return false }
        val root = DnsTunnels.strictJsonObject(String(data, Charsets.UTF_8)) ?: run {
            ParseDiag.error("link", vtr(R.string.validation_import_link_damaged_object)); return false
        }
        // The schema must be one of MASTERDNS_PROFILE_SCHEMAS; the rejected value is shortened to
        // 64 characters in the error.
        val schema = root.string("schema").trim().lowercase()
        if (schema !in MASTERDNS_PROFILE_SCHEMAS) {
            ParseDiag.error("link", vtr(R.string.validation_masterdns_format), schema.take(64)); return false
        }
        // version is read as text through variantString, and only "1" is accepted.
        val version = root.variantString("version").trim()
        if (version != "1") {
            ParseDiag.error("link", vtr(R.string.validation_masterdns_version), version.take(16)); return false
        }
        val profile = root.obj("profile"); val server = profile.obj("server")
        name = profile.string("name").trim()
        // A single domain and a domains list are both collected, then deduplicated together.
        val candidates = buildList {
            if (server.contains("domain")) add(server.string("domain"))
            if (server.contains("domains")) addAll(jsonStringList(server["domains"], "domain"))
        }
        domains = masterDnsDomains(candidates)
        // A key stored as a non-string value becomes an empty string.
        encryption_key = pickField(server, "encryption_key", "encryptionKey") as? String ?: ""
        val method = pickField(server, "encryption_method", "encryptionMethod")
        // A numeric method id is turned into text so readMethod() can check it like a string id.
        val methodText = when (method) {
            is Long -> method.toString()
            is Double -> qtNumberG(method, 6)
            is String -> method
            else -> ""
        }
        // An empty or missing method becomes xor; anything else must be a valid id, or the import
        // fails.
        return readMethod(methodText)
    }

    // The snake_case key wins whenever it is present, even if its value is null.
    private fun pickField(obj: JsonObject, key: String, alt: String): Any? =
        if (obj.contains(key)) obj[key] else obj[alt]

    // Renders a TOML value as text; other value types give an empty string.
    private fun stringOf(value: Any?): String = when (value) {
        is String -> value
        is Boolean -> if (value) "true" else "false"
        is Double -> qtNumberG(value, 15)
        else -> ""
    }

    // Base64 TOML config; keys that are neither mapped nor local-only are reported as a warning.
    private fun parseToml(body: String): Boolean {
        var data = body
        // The text after '#' is decoded and used as the profile name before the body is decoded.
        val hash = data.indexOf('#')
        if (hash >= 0) {
            name = LinkCodec.decodeFully(data.substring(hash + 1)).trim()
            data = data.substring(0, hash)
        }
        val blob = DnsTunnels.base64(data.trim())
        if (blob.isEmpty()) { ParseDiag.error("link", vtr(R.string.validation_import_link_damaged_base64)); return false }
        val values = HashMap<String, Any?>(); val order = ArrayList<String>()
        // MasterDnsToml fills values and order; order keeps the file's key order, so settings are
        // applied in that order.
        if (!MasterDnsToml(blob.toString(Charsets.UTF_8)).read(values, order)) {
            ParseDiag.error("link", vtr(R.string.validation_masterdns_config_unreadable)); return false
        }
        val ignored = ArrayList<String>()
        for (key in order) {
            // Key names are matched without regard to case; text is the trimmed string form used
            // by the number and id readers.
            val upper = key.uppercase(); val value = values[key]; val text = stringOf(value).trim()
            when (upper) {
                "PROTOCOL_TYPE" -> when {
                    // Only socks5 or tcp, in any letter case, is accepted.
                    text.equals("socks5", true) -> mode = "socks5"
                    text.equals("tcp", true) -> mode = "tcp"
                    else -> {
                        // An unknown protocol type stops the whole import, unlike the optional
                        // keys below.
                        ParseDiag.error("mode", vtr(R.string.validation_masterdns_protocol_type), text.take(32))
                        return false
                    }
                }
                "DOMAINS" -> domains = masterDnsDomains(
                    if (value is List<*>) value.filterIsInstance<String>() else masterDnsSplit(text))
                "ENCRYPTION_KEY" -> encryption_key = stringOf(value)
                "DATA_ENCRYPTION_METHOD" -> if (!readMethod(text)) return false
                "BASE_ENCODE_DATA" -> readBool("base64_response", value)?.let { base64_response = it }
                "UPLOAD_COMPRESSION_TYPE" -> readId("upload_compression", text, masterDnsCompressions)?.let {
                    // Compression ids index masterDnsCompressions, e.g. 1 gives zstd.
                    upload_compression = it }
                "DOWNLOAD_COMPRESSION_TYPE" -> readId("download_compression", text, masterDnsCompressions)?.let {
                    download_compression = it }
                "RESOLVER_BALANCING_STRATEGY" -> readId("balancing_strategy", text, MASTERDNS_BALANCING_IDS)?.let {
                    // Here id 0 gives round_robin; only the query form treats 0 as unset.
                    balancing_strategy = it }
                "PACKET_DUPLICATION_COUNT" -> readCount("packet_duplication", text, 1, 10)?.let { packet_duplication = it }
                "SETUP_PACKET_DUPLICATION_COUNT" -> readCount("setup_packet_duplication", text, 1, 12)?.let {
                    // Setup duplication accepts 1 to 12, while packet duplication accepts 1 to 10.
                    setup_packet_duplication = it }
                "MIN_UPLOAD_MTU" -> readCount("mtu_min_upload", text, 0, 65535)?.let { mtu_min_upload = it }
                "MAX_UPLOAD_MTU" -> readCount("mtu_max_upload", text, 0, 65535)?.let { mtu_max_upload = it }
                "MIN_DOWNLOAD_MTU" -> readCount("mtu_min_download", text, 0, 65535)?.let { mtu_min_download = it }
                "MAX_DOWNLOAD_MTU" -> readCount("mtu_max_download", text, 0, 65535)?.let { mtu_max_download = it }
                "MTU_TEST_RETRIES" -> readCount("mtu_test_retries", text, 0, 1000)?.let { mtu_test_retries = it }
                "MTU_TEST_TIMEOUT" -> {
                    // The timeout is read as a count of seconds.
                    val seconds = DnsttChecks.parseNumber(text)
                    // Only values greater than 0 and below 86400 pass; a blank or non-number value
                    // counts as invalid.
                    val reason = when { seconds == null || seconds <= 0 || seconds >= 86400 ->
                        vtr(R.string.validation_masterdns_timeout_seconds); else -> "" }
                    if (acceptOptional("mtu_test_timeout", reason, text.take(32)) && seconds != null)
                        // Stored with an "s" suffix, so validate() can check it as a duration.
                        mtu_test_timeout = qtNumberG(seconds, 15) + "s"
                }
                "MTU_TEST_PARALLELISM" -> readCount("mtu_test_parallelism", text, 1, 4096)?.let { mtu_test_parallelism = it }
                "AUTO_REMOVE_LOW_MTU_SERVERS" -> readBool("mtu_auto_remove_low", value)?.let { mtu_auto_remove_low = it }
                else -> if (!masterDnsLocalKey(upper)) ignored += key.take(64)
            }
        }
        // Unsupported keys only produce a warning: each is cut to 64 characters and the joined
        // list to 256, and the import still succeeds.
        if (ignored.isNotEmpty()) ParseDiag.warn("link", vtr(R.string.validation_masterdns_unsupported_keys), ignored.joinToString(", ").take(256))
        return true
    }

    private fun readBool(key: String, value: Any?): Boolean? {
        // Only TOML booleans count; the quoted string "true" is reported and ignored.
        if (value is Boolean) return value
        acceptOptional(key, vtr(R.string.validation_use_true_false), stringOf(value).take(32))
        // Null tells the caller to keep the field as it was.
        return null
    }

    private fun readCount(key: String, raw: String, min: Int, max: Int): Int? {
        // A blank value is skipped with no report.
        val text = raw.trim(); if (text.isEmpty()) return null
        // The value is stored only when acceptOptional accepts the Validation.int result for the
        // range min..max.
        return if (acceptOptional(key, Validation.int(text, min.toLong(), max.toLong()), text)) QtStrings.toInt(text) else null
    }

    private fun readId(key: String, raw: String, source: List<String>, blankMeansDefault: Boolean = false): String? {
        val text = raw.trim(); if (text.isEmpty()) return null
        // The id must be a whole number from 0 to the last index of source.
        if (!acceptOptional(key, Validation.int(text, 0, source.lastIndex.toLong()), text)) return null
        // With blankMeansDefault set, id 0 gives an empty string, i.e. no strategy is stored.
        val id = QtStrings.toInt(text); if (blankMeansDefault && id == 0) return ""
        return source[id]
    }

    private fun readMethod(raw: String): Boolean {
        // An empty value means xor, not an error.
        val text = raw.trim(); if (text.isEmpty()) { encryption_method = "xor"; return true }
        val id = Validation.toInt(text)
        // Ids from 0 to 5 are valid; "6" or "-1" fails the import.
        if (id == null || id < 0 || id >= masterDnsEncryptionMethods.size) {
            ParseDiag.error("encryption_method", vtr(R.string.validation_masterdns_method_id), text.take(16)); return false
        }
        encryption_method = masterDnsEncryptionMethods[id.toInt()]; return true
    }

    // v1 query-string links carrying domains, key, enc, resolvers, bal and dup.
    private fun parseYptun(body: String): Boolean {
        // The fragment becomes the name, as in parseToml().
        var data = body
        val hash = data.indexOf('#')
        if (hash >= 0) {
            name = LinkCodec.decodeFully(data.substring(hash + 1)).trim()
            data = data.substring(0, hash)
        }
        // Drops the ? that parseFromLink() leaves in place.
        if (data.startsWith('?')) data = data.substring(1)
        val pairs = HashMap<String, String>()
        for (pair in data.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val key = LinkCodec.decodeFully(if (eq < 0) pair else pair.substring(0, eq)).trim().lowercase()
            // Keys are decoded and lowercased, and the first occurrence wins, so in dup=2&dup=5
            // the value is 2.
            if (key !in pairs) pairs[key] = if (eq < 0) "" else LinkCodec.decodeFully(pair.substring(eq + 1))
        }
        // domains is replaced even when absent, which leaves the list empty.
        domains = masterDnsDomains(masterDnsSplit(pairs["domains"].orEmpty()))
        encryption_key = pairs["key"].orEmpty()
        if (!readMethod(pairs["enc"].orEmpty())) return false
        if ("resolvers" in pairs) resolvers.lines = ResolverSources.importLines(
            masterDnsSplit(pairs["resolvers"].orEmpty()), ResolverFlavor.MasterDns, "resolvers")
        // bal uses MASTERDNS_BALANCING_IDS with 0 meaning unset: bal=3 gives least_loss and bal=0
        // gives an empty value.
        readId("balancing_strategy", pairs["bal"].orEmpty(), MASTERDNS_BALANCING_IDS, true)?.let { balancing_strategy = it }
        // dup accepts 0 to 10 here.
        readCount("packet_duplication", pairs["dup"].orEmpty(), 0, 10)?.let { packet_duplication = it }
        // The proxy parameter is never applied; a non-blank value only produces a warning.
        if (pairs["proxy"].orEmpty().isNotBlank()) ParseDiag.warn("link", vtr(R.string.validation_masterdns_proxy_link))
        return true
    }

    override fun security(): SecurityInfo {
        // "none" is unencrypted; the AES methods still answer in plaintext, so they rate as weak.
        return when {
            // An empty or unknown method falls through to the weak-cipher rating, as xor and
            // chacha20 do.
            encryption_method == "none" -> SecurityInfo("Raw", "", SecurityLevel.None)
            encryption_method.startsWith("aes-") -> SecurityInfo("Plaintext Replies", "", SecurityLevel.Weak)
            else -> SecurityInfo("Weak Cipher", "", SecurityLevel.Weak)
        }
    }

    override fun validate(issues: MutableList<Issue>, context: BuildContext) {
        super.validate(issues, context)
        // Every issue found here is reported as an error.
        val level = Severity.Error
        // An empty list reports the domain check's reason for a blank domain.
        if (domains.isEmpty()) issues.addIssue(level, "domain", DnsTunnelChecks.dnsTunnelDomain(""))
        // Only the first invalid domain is reported.
        for (domain in domains) {
            val reason = DnsTunnelChecks.dnsTunnelDomain(domain)
            if (reason.isNotEmpty()) { issues.addIssue(level, "domain", reason, domain); break }
        }
        // Mode and method pass Empty.Required; the compression and balancing checks below use the
        // default empty rule of Validation.oneOf.
        issues.addIssue(level, "mode", Validation.oneOf(mode, masterDnsModes, Empty.Required), mode)
        issues.addIssue(level, "encryption_method",
            Validation.oneOf(encryption_method, masterDnsEncryptionMethods, Empty.Required), encryption_method)
        // The key check gets the method too, so which keys are acceptable depends on the method.
        issues.addIssue(level, "encryption_key", MasterDnsChecks.masterDnsEncryptionKey(encryption_method, encryption_key))
        issues.addIssue(level, "upload_compression",
            Validation.oneOf(upload_compression, masterDnsCompressions), upload_compression)
        issues.addIssue(level, "download_compression",
            Validation.oneOf(download_compression, masterDnsCompressions), download_compression)
        issues.addIssue(level, "balancing_strategy",
            Validation.oneOf(balancing_strategy, masterDnsBalancingStrategies), balancing_strategy)
        issues.addIssue(level, "packet_duplication",
            MasterDnsChecks.masterDnsDuplication(packet_duplication), packet_duplication.toString())
        issues.addIssue(level, "setup_packet_duplication",
            Validation.int(setup_packet_duplication.toString(), 0, 12), setup_packet_duplication.toString())
        // Each minimum is checked together with its maximum; upload uses bounds 38 and 150,
        // download 200 and 4000.
        issues.addIssue(level, "mtu_min_upload", MasterDnsChecks.masterDnsMtuRange(mtu_min_upload, mtu_max_upload, 38, 150))
        issues.addIssue(level, "mtu_min_download",
            MasterDnsChecks.masterDnsMtuRange(mtu_min_download, mtu_max_download, 200, 4000))
        issues.addIssue(level, "mtu_test_retries",
            Validation.int(mtu_test_retries.toString(), 0, Int.MAX_VALUE.toLong()), mtu_test_retries.toString())
        // mtu_test_timeout is checked as a duration, e.g. the "30s" form that parseToml()
        // produces.
        issues.addIssue(level, "mtu_test_timeout", Validation.duration(mtu_test_timeout, DnsttChecks.positiveDuration),
            mtu_test_timeout)
        issues.addIssue(level, "mtu_test_parallelism",
            Validation.int(mtu_test_parallelism.toString(), 0, Int.MAX_VALUE.toLong()), mtu_test_parallelism.toString())
        // Only the first invalid resolver line is reported, with its surrounding whitespace
        // trimmed.
        for (line in resolvers.lines) {
            val reason = ResolverChecks.masterDnsLine(line)
            if (reason.isNotEmpty()) { issues.addIssue(level, "resolvers", reason, line.trim()); break }
        }
    }
}
