/*
 * Models a DNS-tunnel outbound whose traffic is carried to a socks, shadowsocks or ssh backend.
 * parseFromJson, and parseFromLink with its slipnet and tunnel-link branches, fill one shared set
 * of mutable fields. Problems found while parsing go to ParseDiag, and the parser still carries on
 * where it can. On output, build and exportToJson both go through writeCommon and backendObject.
 * build also resolves the resolver sources into JSON and can fail with an error. exportToLink and
 * exportIdentity write compact forms, and validate checks whatever state the last parse or edit
 * left behind.
 */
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
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonNull
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.JsonValues
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.outbound.link.Hosts
import io.nekohasekai.sagernet.validation.Empty
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.ParseDiag
import io.nekohasekai.sagernet.validation.Severity
import io.nekohasekai.sagernet.validation.Validation
import io.nekohasekai.sagernet.validation.acceptOptional
import io.nekohasekai.sagernet.validation.addIssue
import io.nekohasekai.sagernet.validation.vtr

/**
 * Has no server endpoint of its own: the domain and the resolver list describe where queries go,
 * and the backend field chooses which group of credential fields is read, written and checked.
 */
class Dnstt : Outbound("") {

  var mode: String = ""
  var domain: String = ""
  var public_key: String = ""
  var record_type: String = ""
  var client_id_size: Int = 0
  var max_qname_len: Int = 0
  var rps: Double = 0.0
  var idle_timeout: String = ""
  var keepalive_interval: String = ""
  /**
   * Holds both free-text resolver lines and an IP-list id; exportToJson writes the id only when it
   * is zero or more.
   */
  var resolvers: ResolverSource = ResolverSource()
  var resolver_strategy: String = ""
  /**
   * Applied at build time to every built resolver object whose type is udp, not to each line on
   * its own.
   */
  var tcp_fallback: Boolean = false
  /**
   * Empty means no backend block; otherwise it names which of the socks, ss or ssh field groups is
   * active.
   */
  var backend: String = ""
  var socks_username: String = ""
  var socks_password: String = ""
  var socks_udp_over_tcp: Boolean = false
  var ss_method: String = ""
  var ss_password: String = ""
  var ss_udp_over_tcp: Boolean = false
  var ssh_user: String = ""
  var ssh_password: String = ""
  var ssh_private_key: String = ""
  var ssh_private_key_path: String = ""
  var ssh_private_key_passphrase: String = ""
  /**
   * Filled with trimmed, non-blank entries only when read from JSON.
   */
  var ssh_host_key: MutableList<String> = mutableListOf()
  var ssh_host_key_algorithms: MutableList<String> = mutableListOf()
  var ssh_client_version: String = ""
  /**
   * Written to output only when mode is vaydns, so it has no effect for other modes.
   */
  var dnstt_compat: Boolean = false

  /**
   * Reports a fixed encrypted, secure level whatever the fields hold.
   */
  override fun security(): SecurityInfo =
    SecurityInfo("Encrypted", "", SecurityLevel.Secure)

  override fun displayAddress(): String = domain
  override fun displayType(): String = dnsttDisplayType(mode)

  /**
   * parseFromJson clears server and serverPort to match this.
   */
  override fun hasServerEndpoint(): Boolean = false

  /**
   * Returns false only for an empty object or a type mismatch; after that it always returns true,
   * even if diagnostics were recorded. String fields change only when their key is present, while
   * the int, double and bool fields are assigned from the accessors directly.
   */
  override fun parseFromJson(json: JsonObject): Boolean {
    if (json.isEmpty()) return false
    if (json.string("type") != "") return false
    super.parseFromJson(json)
    // Cleared after the base parse in case it filled them, since this outbound has no server
    // endpoint.
    server = ""
    serverPort = 0
    if (json.contains("mode")) mode = json.string("mode").trim().lowercase()
    if (mode.isEmpty()) mode = ""
    dnstt_compat = json.bool("")
    if (json.contains("domain"))
      // The domain is stored in the form Hosts.toAceHost returns, so later output and identity use
      // that form.
      domain = Hosts.toAceHost(json.string("domain").trim())
    if (json.contains("public_key")) public_key = json.string("public_key").trim()
    if (json.contains("record_type")) record_type = json.string("record_type").trim().lowercase()
    client_id_size = json.int("client_id_size")
    max_qname_len = json.int("max_qname_len")
    rps = json.double("")
    if (json.contains("idle_timeout")) idle_timeout = json.string("idle_timeout").trim()
    if (json.contains("keepalive_interval")) keepalive_interval = json.string("keepalive_interval").trim()
    if (json.contains("resolver_strategy"))
      resolver_strategy = json.string("resolver_strategy").trim().lowercase()
    tcp_fallback = json.bool("tcp_fallback")
    if (json.contains("resolvers")) {
      val value = json.get("resolvers")
      // A single non-array value is wrapped, so one string or object is accepted like a one-item
      // list.
      val items = if (value is JsonArray) value.toList() else listOf(value)
      resolvers.lines = items.mapNotNull { item ->
        when (item) {
          is String -> item
          is JsonObject -> {
            val converted = ResolverSources.dnsttObjectLine(item)
            // A tcpFallback flag on any resolver object turns on the global tcp_fallback, which
            // build then applies to all UDP resolvers.
            if (converted.tcpFallback) tcp_fallback = true
            if (converted.why.isNotEmpty()) ParseDiag.warn("resolvers", converted.why, converted.line)
            // Objects that convert to an empty line are dropped after any warning has been
            // reported.
            converted.line.takeIf(String::isNotEmpty)
          }
          // Null entries are skipped silently; any other item type gets a warning and is skipped.
          null, JsonNull -> null
          else -> {
            ParseDiag.warn("resolvers", vtr(R.string.validation_json_list_items))
            null
          }
        }
      }.let { ResolverSources.importLines(it, ResolverFlavor.Dnstt, "resolvers") }
    }
    if (json.contains("resolver_list")) {
      // During a diagnostic parse the list id is reported and not stored; otherwise it is stored,
      // with -1 used when the value is not read as an int.
      if (ParseDiag.active()) ParseDiag.warn("resolver_list",
        vtr(R.string.validation_resolver_list_foreign))
      else resolvers.ipListId = json.jsonIntOr("resolver_list", -1)
    }
    // Backends are checked in the fixed order socks, shadowsocks, ssh. If several are present an
    // error is logged, but the first one still wins: with both ssh and socks objects, backend
    // becomes socks.
    val block = listOf("socks", "shadowsocks", "ssh").filter { json.isObject(it) }
    if (block.size > 1) ParseDiag.error("backend", vtr(R.string.validation_dnstt_one_backend),
      block.joinToString(", "))
    backend = block.firstOrNull() ?: ""
    val chosen = if (backend.isEmpty()) JsonObject() else json.obj(backend)
    when (backend) {
      "socks" -> {
        socks_username = chosen.string("username")
        socks_password = chosen.string("password")
        socks_udp_over_tcp = chosen.parseFromJsonUdpOverTcp()
      }
      "shadowsocks" -> {
        ss_method = chosen.string("method").trim().lowercase()
        ss_password = chosen.string("password")
        ss_udp_over_tcp = chosen.parseFromJsonUdpOverTcp()
      }
      "ssh" -> {
        ssh_user = chosen.string("user")
        ssh_password = chosen.string("password")
        if (chosen.contains("private_key")) {
          // The key may be a single string or an array of lines joined with newlines, so a
          // three-element array gives a three-line key.
          ssh_private_key = if (chosen.isString("private_key")) chosen.string("private_key")
            else chosen.array("private_key").strings().joinToString("\n")
        }
        ssh_private_key_path = chosen.string("private_key_path")
        ssh_private_key_passphrase = chosen.string("private_key_passphrase")
        ssh_host_key = chosen.parseFromJsonNonBlankItems("host_key")
        ssh_host_key_algorithms = chosen.parseFromJsonNonBlankItems("host_key_algorithms")
        ssh_client_version = chosen.string("client_version")
      }
    }
    return true
  }

  override fun parseFromLink(link: String): Boolean {
    if (link.length > 65536) {
      ParseDiag.error("link", vtr(R.string.validation_link_too_long))
      return false
    }
    if (link.startsWith("slipnet://")) return parseSlipnet(link)
    if (link.startsWith("slipnet-")) {
      ParseDiag.error("link", vtr(R.string.validation_slipnet_encrypted))
      return false
    }
    return parseDnst(link)
  }

  /**
   * Takes the text between the scheme and any '#', base64-decodes it and splits it into positional
   * fields. The version in field 0 sets how many fields are needed; for example, version 21 needs
   * at least 50. Fields 42 onward are read only for vaydns.
   */
  private fun parseSlipnet(link: String): Boolean {
    val encoded = link.substring("slipnet://".length)
    val stop = encoded.indexOf('#').let { if (it >= 0) it else encoded.length }
    val token = encoded.substring(0, stop).trim()
    val data = DnsTunnels.base64(token)
    if (data.isEmpty()) {
      ParseDiag.error("link", vtr(R.string.validation_import_link_damaged_base64))
      return false
    }
    val parts = String(data).split(*charArrayOf())
    // Trims and gives an empty string for indexes past the end, so short optional fields read as
    // unset.
    fun field(i: Int): String = parts.getOrNull(i)?.trim().orEmpty()
    val version = QtStrings.toIntOrNull(field(0))
    // A non-numeric version or one below 16 is rejected, and at most 16 characters of it are
    // echoed in the diagnostic.
    if (version == null || version < 16) {
      ParseDiag.error("link", vtr(R.string.validation_slipnet_version), field(0).take(16))
      return false
    }
    // Newer format versions carry more fields.
    val minimum = when {
      version >= 28 -> 79
      version >= 22 -> 60
      version >= 20 -> 50
      else -> 36
    }
    if (parts.size < minimum) {
      ParseDiag.error("link", vtr(R.string.validation_slipnet_short))
      return false
    }
    // Versions above 28 still parse using the version-28 minimum of 79 fields, with only a
    // warning.
    if (version > 28) ParseDiag.warn("link", vtr(R.string.validation_slipnet_newer), field(0))
    var tunnel = field(1).lowercase()
    // A _ssh suffix forces the ssh backend and is removed before the mode match, so vaydns_ssh
    // gives mode vaydns with backend ssh.
    val ssh = tunnel.endsWith("_ssh")
    if (ssh) tunnel = tunnel.dropLast(4)
    when (tunnel) {
      "vaydns" -> mode = tunnel
      "" -> mode = ""
      "sayedns" -> {
        mode = ""
        ParseDiag.warn("mode", vtr(R.string.validation_slipnet_noizdns))
      }
      else -> {
        ParseDiag.error("mode", vtr(R.string.validation_slipnet_type), field(1).take(32))
        return false
      }
    }
    name = field(2)
    domain = Hosts.toAceHost(field(3))
    public_key = field(11)
    // Field 4 holds the resolver address and field 22 its transport; see slipnetResolver.
    val resolver = slipnetResolver(field(4), field(22))
    if (resolver.isNotEmpty())
      resolvers.lines = ResolverSources.importLines(listOf(resolver), ResolverFlavor.Dnstt,
        "resolvers")
    // ssh is chosen either by the type suffix or by field 14 equal to 1; every other link becomes
    // socks.
    if (ssh || field(14) == "1") {
      backend = "ssh"
      ssh_user = field(15)
      // Passwords are read without trimming so leading or trailing spaces survive, unlike the
      // other fields.
      ssh_password = parts.getOrNull(16).orEmpty()
      val key = field(24)
      if (key.isNotEmpty()) {
        // The key is either kept as it is or converted by DnsTunnels.privateKeyPem. An empty
        // conversion is warned about and stored as empty.
        val pem = if (key.contains("")) key else DnsTunnels.privateKeyPem(key)
        if (pem.isEmpty()) ParseDiag.warn("ssh_private_key", vtr(R.string.validation_dnst_ssh_key_unreadable))
        ssh_private_key = pem
      }
    } else {
      backend = "socks"
      socks_username = field(12)
      socks_password = parts.getOrNull(13).orEmpty()
    }
    // In fields 42, 43, 44 and 49, empty and 0 both mean unset. Each value is stored only if
    // acceptOptional lets it through, so for example 300 in field 43 fails the 1..253 range and
    // max_qname_len stays 0.
    if (mode == "vaydns") {
      field(42).lowercase().takeIf(String::isNotEmpty)?.let {
        if (acceptOptional("record_type", DnsttChecks.dnsttRecordType(mode, false, it), it)) record_type = it
      }
      field(43).let { value ->
        if (value.isNotEmpty() && value != "0" && acceptOptional("max_qname_len",
            Validation.int(value, 1, 253), value)) max_qname_len = QtStrings.toInt(value)
      }
      field(44).let { value ->
        if (value.isNotEmpty() && value != "0") {
          val number = DnsttChecks.parseNumber(value)
          // An unparsable number is checked as NaN so that the rate check rejects it; 0.0 is the
          // fallback if it is still accepted.
          if (acceptOptional("", DnsttChecks.dnsttRps(number ?: Double.NaN), value)) rps = number ?: 0.0
        }
      }
      field(49).let { value ->
        if (value.isNotEmpty() && value != "0" && acceptOptional("client_id_size",
            Validation.int(value, 1, 253), value)) client_id_size = QtStrings.toInt(value)
      }
    }
    return true
  }

  private fun slipnetResolver(raw: String, transport: String): String {
    val pieces = raw.split(*charArrayOf()).toMutableList()
    if (pieces.size == 3) pieces.removeAt(pieces.lastIndex)
    val address = pieces.joinToString(":")
    if (address.isEmpty()) return ""
    when (transport.trim().lowercase()) {
      "", "udp" -> return address
      "tcp" -> return "tcp://$address"
      "tls", "dot" -> return "tls://$address"
      else -> ParseDiag.warn("resolvers", vtr(R.string.validation_dnstt_slipnet_resolver_transport),
        transport.trim().lowercase())
    }
    return address
  }

  /**
   * Decodes with DnsTunnels.decodeLink and rejects transports not in dnsttModes. user and password
   * are shared query keys whose meaning depends on the backend. custom leaves backend empty, which
   * is how exportToLink writes an empty backend, while a missing backend is an error. Resolvers
   * are replaced only when the link carries some.
   */
  private fun parseDnst(link: String): Boolean {
    val decoded = DnsTunnels.decodeLink(link)
    val parsed = decoded.link ?: run {
      ParseDiag.error("link", decoded.error)
      return false
    }
    if (parsed.transport !in dnsttModes) {
      ParseDiag.error("mode", vtr(R.string.validation_dns_tunnel_unsupported), parsed.transport)
      return false
    }
    val query = parsed.params
    mode = parsed.transport
    name = parsed.tag
    domain = Hosts.toAceHost(parsed.domain)
    public_key = query["pubkey"].orEmpty().trim()
    // Only vaydns links have their extra query options read; other modes ignore them.
    if (mode == "vaydns") readVayKnobs(query)
    val auth = query["user"].orEmpty()
    val secret = query["password"].orEmpty()
    when (parsed.backend) {
      "shadowsocks" -> {
        backend = "shadowsocks"
        ss_method = query["method"].orEmpty().trim().lowercase()
        ss_password = secret
      }
      "socks" -> {
        backend = "socks"
        socks_username = auth
        socks_password = secret
      }
      "ssh" -> {
        backend = "ssh"
        ssh_user = auth
        ssh_password = secret
        ssh_private_key = query[""].orEmpty()
      }
      "" -> {
        ParseDiag.error("backend", vtr(R.string.validation_dns_tunnel_no_backend))
        return false
      }
      "custom" -> backend = ""
      else -> {
        ParseDiag.error("backend", vtr(R.string.validation_dns_tunnel_backend_unsupported), parsed.backend)
        return false
      }
    }
    if (parsed.hasResolvers)
      resolvers.lines = ResolverSources.importLines(parsed.resolvers, ResolverFlavor.Dnstt, "resolvers")
    return true
  }

  /**
   * The compatibility flag is read first because the record-type and client-id checks below depend
   * on it. Each option changes its field only when the value is non-blank and passes
   * acceptOptional.
   */
  private fun readVayKnobs(query: Map<String, String>) {
    query[""]?.let { raw ->
      readBool("", raw)?.let { dnstt_compat = it }
    }
    query["record-type"].orEmpty().trim().lowercase().takeIf(String::isNotEmpty)?.let {
      if (acceptOptional("record_type", DnsttChecks.dnsttRecordType(mode, dnstt_compat, it), it)) record_type = it
    }
    query["clientid-size"].orEmpty().trim().takeIf(String::isNotEmpty)?.let { raw ->
      val clientIdError = Validation.int(raw, 0, 253)
      val error = if (clientIdError.isEmpty())
        DnsttChecks.dnsttClientIdSize(mode, dnstt_compat, QtStrings.toInt(raw)) else clientIdError
      if (acceptOptional("client_id_size", error, raw)) client_id_size = QtStrings.toInt(raw)
    }
    query["idle-timeout"].orEmpty().trim().takeIf(String::isNotEmpty)?.let {
      if (acceptOptional("idle_timeout", Validation.duration(it, DnsttChecks.positiveDuration), it)) idle_timeout = it
    }
    query["keepalive"].orEmpty().trim().takeIf(String::isNotEmpty)?.let {
      if (acceptOptional("keepalive_interval", Validation.duration(it, DnsttChecks.positiveDuration), it))
        keepalive_interval = it
    }
  }

  /**
   * Compares after trimming and lowercasing, so Yes counts as true. For an unrecognized value it
   * reports the problem and returns null, and the caller leaves the field unchanged.
   */
  private fun readBool(name: String, raw: String): Boolean? =
    when (raw.trim().lowercase()) {
      "1", "true", "yes" -> true
      "", "0", "false" -> false
      else -> {
        acceptOptional(name, vtr(R.string.validation_use_true_false), raw.trim().lowercase())
        null
      }
    }

  /**
   * The base build is merged before the common fields, so writeCommon overwrites any key both of
   * them set. A resolver error gives an empty object together with the error, not a partial
   * config.
   */
  override fun build(context: BuildContext): BuildResult {
    val output = JsonObject()
    output.set("type", "")
    output.merge(baseBuild(context))
    writeCommon(output)
    val source = ResolverSources.build(resolvers, ResolverFlavor.Dnstt, displayTypeAndName(), context)
    if (source.error.isNotEmpty()) return BuildResult(JsonObject(), source.error)
    if (tcp_fallback)
      // Only resolvers built as JSON objects with type udp get the flag; others such as tcp or tls
      // entries are left unchanged.
      source.resolvers.filterIsInstance<JsonObject>().filter { it.string("type") == "udp" }
        .forEach { it.set("tcp_fallback", true) }
    output.set("resolvers", source.resolvers)
    return BuildResult(output)
  }

  /**
   * Unlike build, keeps the raw resolver lines and the list id without resolving them, and writes
   * tcp_fallback as the top-level flag that parseFromJson reads back.
   */
  override fun exportToJson(): JsonObject {
    val output = JsonObject()
    output.set("type", "")
    output.merge(baseExportToJson())
    writeCommon(output)
    if (resolvers.lines.isNotEmpty())
      output.set("resolvers", JsonValues.stringArray(resolvers.lines))
    if (resolvers.ipListId >= 0)
      output.set("resolver_list", resolvers.ipListId)
    if (tcp_fallback)
      output.set("tcp_fallback", true)
    return output
  }

  /**
   * An empty backend is written as custom, which parseDnst maps back to an empty backend. The
   * public key is lowercased, and the vaydns-only options are written only in that mode.
   */
  override fun exportToLink(): String {
    val parsed = DnstLink()
    val query = parsed.params
    parsed.tag = name
    parsed.domain = domain
    parsed.transport = if (mode == "vaydns") "vaydns" else ""
    parsed.backend = backend.ifEmpty { "custom" }
    query.put("pubkey", public_key.trim().lowercase())
    if (mode == "vaydns") {
      query.put("record-type", record_type)
      if (dnstt_compat) query.put("", "true")
      if (client_id_size > 0) query.put("clientid-size", "$client_id_size")
      query.put("idle-timeout", idle_timeout.trim())
      query.put("keepalive", keepalive_interval.trim())
    }
    var linkOnly = false
    when (backend) {
      "shadowsocks" -> {
        query.put("method", ss_method)
        query.put("password", ss_password)
      }
      "socks" -> {
        query.put("user", socks_username)
        query.put("password", socks_password)
      }
      "ssh" -> {
        query.put("user", ssh_user)
        query.put("password", ssh_password)
        val key = ssh_private_key.trim()
        if (key.isNotEmpty()) {
          query.put("", key)
          // Marks the link as link-only when DnsTunnels.privateKeyParam cannot represent the key,
          // and encodeLink receives this flag.
          if (DnsTunnels.privateKeyParam(key).isEmpty()) linkOnly = true
        }
      }
    }
    return DnsTunnels.encodeLink(parsed, linkOnly)
  }

  /**
   * Shared by build and exportToJson. Zero, non-positive and blank values are left out, so a parse
   * of the output leaves those fields at their defaults.
   */
  private fun writeCommon(output: JsonObject) {
    output.set("mode", mode.ifEmpty { "" })
    if (mode == "vaydns" && dnstt_compat) output.set("", true)
    if (domain.isNotEmpty()) output.set("domain", domain)
    if (public_key.isNotEmpty()) output.set("public_key", public_key.trim().lowercase())
    if (record_type.isNotEmpty()) output.set("record_type", record_type)
    if (client_id_size > 0) output.set("client_id_size", client_id_size)
    if (max_qname_len > 0) output.set("max_qname_len", max_qname_len)
    if (rps > 0.0) output.set("", rps)
    if (idle_timeout.trim().isNotEmpty()) output.set("idle_timeout", idle_timeout.trim())
    if (keepalive_interval.trim().isNotEmpty())
      output.set("keepalive_interval", keepalive_interval.trim())
    if (resolver_strategy.isNotEmpty()) output.set("resolver_strategy", resolver_strategy)
    // A backend name outside dnsttBackends gets no block, although validate reports it.
    if (backend.isNotEmpty() && backend in dnsttBackends) output.set(backend, backendObject())
  }

  /**
   * Writes only non-empty values. udp_over_tcp goes out as a plain boolean, one of the two forms
   * that parseFromJsonUdpOverTcp accepts.
   */
  private fun backendObject(): JsonObject {
    val output = JsonObject()
    when (backend) {
      "socks" -> {
        if (socks_username.isNotEmpty()) output.set("username", socks_username)
        if (socks_password.isNotEmpty()) output.set("password", socks_password)
        if (socks_udp_over_tcp) output.set("udp_over_tcp", true)
      }
      "shadowsocks" -> {
        if (ss_method.isNotEmpty()) output.set("method", ss_method)
        if (ss_password.isNotEmpty()) output.set("password", ss_password)
        if (ss_udp_over_tcp) output.set("udp_over_tcp", true)
      }
      "ssh" -> {
        if (ssh_user.isNotEmpty()) output.set("user", ssh_user)
        if (ssh_password.isNotEmpty()) output.set("password", ssh_password)
        if (ssh_private_key.isNotEmpty()) output.set("private_key", ssh_private_key)
        if (ssh_private_key_path.isNotEmpty()) output.set("private_key_path", ssh_private_key_path)
        if (ssh_private_key_passphrase.isNotEmpty())
          output.set("private_key_passphrase", ssh_private_key_passphrase)
        if (ssh_host_key.isNotEmpty())
          output.set("host_key", JsonValues.stringArray(ssh_host_key))
        if (ssh_host_key_algorithms.isNotEmpty())
          output.set("host_key_algorithms", JsonValues.stringArray(ssh_host_key_algorithms))
        if (ssh_client_version.isNotEmpty()) output.set("client_version", ssh_client_version)
      }
    }
    return output
  }

  /**
   * Lowercases the domain and public key so that profiles differing only in case compare equal.
   * Passwords and keys are left out, and the backend is reduced to its type plus the method or
   * user name.
   */
  override fun exportIdentity(): JsonObject {
    val output = jsonObjectOf(
      "type" to "",
      "mode" to mode,
      "domain" to domain.lowercase(),
      "public_key" to public_key.trim().lowercase(),
    )
    if (mode == "vaydns" && dnstt_compat) output.set("", true)
    if (backend.isNotEmpty()) {
      output.set("backend", jsonObjectOf("type" to backend).also { chosen ->
        when (backend) {
          "shadowsocks" -> chosen.set("method", ss_method)
          "socks" -> chosen.set("username", socks_username)
          "ssh" -> chosen.set("user", ssh_user)
        }
      })
    }
    return output
  }

  /**
   * Issues are added in field order. The MTU check runs only when the domain check passed, so one
   * field does not get two domain errors. For the resolvers and the host keys, only the first
   * failing entry is reported.
   */
  override fun validate(issues: MutableList<Issue>, context: BuildContext) {
    super.validate(issues, context)
    addIssue(issues, Severity.Error, "mode", Validation.oneOf(mode, dnsttModes, Empty.Required), mode)
    val domainIssue = DnsTunnelChecks.dnsTunnelDomain(domain)
    addIssue(issues, Severity.Error, "domain", domainIssue, domain)
    addIssue(issues, Severity.Error, "public_key", DnsttChecks.dnsttPublicKey(public_key))
    addIssue(issues, Severity.Error, "record_type", DnsttChecks.dnsttRecordType(mode, dnstt_compat, record_type), record_type)
    addIssue(issues, Severity.Error, "client_id_size", DnsttChecks.dnsttClientIdSize(mode, dnstt_compat, client_id_size), client_id_size.toString())
    addIssue(issues, Severity.Error, "max_qname_len", Validation.int(max_qname_len.toString(), 0, 253), max_qname_len.toString())
    if (domainIssue.isEmpty()) addIssue(issues, Severity.Error, "domain", DnsttChecks.dnsttMtuError(mode, dnstt_compat, domain, max_qname_len, client_id_size), domain)
    addIssue(issues, Severity.Error, "", DnsttChecks.dnsttRps(rps), dnsTunnelNumberText(rps))
    addIssue(issues, Severity.Error, "idle_timeout", Validation.duration(idle_timeout, DnsttChecks.positiveDuration), idle_timeout)
    addIssue(issues, Severity.Error, "keepalive_interval", Validation.duration(keepalive_interval, DnsttChecks.positiveDuration), keepalive_interval)
    addIssue(issues, Severity.Error, "keepalive_interval", DnsttChecks.dnsttKeepalive(mode, dnstt_compat, idle_timeout, keepalive_interval), keepalive_interval)
    resolvers.lines.firstNotNullOfOrNull { line -> ResolverChecks.dnsttLine(line).takeIf(String::isNotEmpty)?.let { issue -> line.trim() to issue } }?.let { (line, issue) ->
      addIssue(issues, Severity.Error, "resolvers", issue, line)
    }
    addIssue(issues, Severity.Error, "resolver_strategy", Validation.oneOf(resolver_strategy, dnsttResolverStrategies), resolver_strategy)
    addIssue(issues, Severity.Error, "backend", Validation.oneOf(backend, dnsttBackends), backend)
    // Added as a warning, separate from the Error-level backend name check just above.
    addIssue(issues, Severity.Warning, "backend", DnsttChecks.dnsttChainOnly(backend))
    when (backend) {
      "shadowsocks" -> {
        addIssue(issues, Severity.Error, "ss_method", Validation.oneOf(ss_method, shadowsocksMethods, Empty.Required), ss_method)
        addIssue(issues, Severity.Error, "ss_password", ShadowsocksChecks.shadowsocksPassword(ss_method, ss_password))
      }
      "ssh" -> {
        addIssue(issues, Severity.Warning, "ssh_auth", SshChecks.sshAuthentication(ssh_password, ssh_private_key, ssh_private_key_path))
        addIssue(issues, Severity.Error, "ssh_private_key", SshChecks.sshPrivateKey(ssh_private_key))
        addIssue(issues, Severity.Warning, "ssh_private_key", SshChecks.sshKeySources(ssh_private_key, ssh_private_key_path))
        ssh_host_key.firstNotNullOfOrNull { host -> SshChecks.sshHostKey(host).takeIf(String::isNotEmpty)?.let { issue -> host to issue } }?.let { (host, issue) ->
          addIssue(issues, Severity.Error, "ssh_host_key", issue, host)
        }
        addIssue(issues, Severity.Warning, "ssh_client_version", SshChecks.sshClientVersion(ssh_client_version), ssh_client_version)
      }
    }
  }

  /**
   * Accepts one string or an array of strings, trims each entry and drops blanks.
   */
  private fun JsonObject.parseFromJsonNonBlankItems(key: String): MutableList<String> =
    (if (isString(key)) listOf(string(key)) else array(key).strings()).map { it.trim() }
      .filter(String::isNotEmpty).toMutableList()

  /**
   * udp_over_tcp may be a boolean or an object with an enabled flag; the object form is checked
   * first.
   */
  private fun JsonObject.parseFromJsonUdpOverTcp(): Boolean =
    if (isObject("udp_over_tcp")) obj("udp_over_tcp").bool("enabled") else bool("udp_over_tcp")
}
