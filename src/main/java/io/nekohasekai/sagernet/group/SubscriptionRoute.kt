package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.import_.ProfileImport
import io.nekohasekai.sagernet.outbound.json.JsonArray
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.link.Base64Strict
import io.nekohasekai.sagernet.route.RouteProfile
import io.nekohasekai.sagernet.route.RouteRule
import io.nekohasekai.sagernet.route.RouteShare
import io.nekohasekai.sagernet.route.RuleType
import io.nekohasekai.sagernet.route.UrlText
import io.nekohasekai.sagernet.validation.Validation

/**
 * The per-subscription routing profile. Rules arrive embedded - a `throne://route/` share link or a
 * Happ-format JSON document, optionally behind a `://routing/{action}/` link.
 *
 * Importing is an opt-in per subscription. A profile that does not parse is reported and leaves
 * the installed profile alone. From a shared profile only rules that stay on the built-in
 * outbounds (or take one of [SAFE_ACTIONS]) are kept; rules that override the address or port and
 * `endpoint_preferred_by` rules are dropped, and [parse] counts how many were dropped.
 */
object SubscriptionRoute {

    const val HEADER = "routing"
    private const val ROUTING_MARKER = "://routing/"

    private val NOT_LETTERS = Regex("[^A-Za-z]+")

    /** Actions a shared rule may keep whatever its outbound. */
    private val SAFE_ACTIONS = setOf("reject", "hijack-dns", "sniff", "resolve", "route-options")

    // Built-in outbounds: -1 proxy, -2 direct, -3 block.
    private fun builtinOutbound(id: Long): Boolean = id == -1L || id == -2L || id == -3L

    /** At least one of these keys marks a Happ routing document. */
    private val HAPP_KEYS = listOf("Name", "GlobalProxy", "DirectSites", "DirectIp", "ProxySites", "ProxyIp", "BlockSites", "BlockIp")

    // ----- Import ---------------------------------------------------------------------------


    /**
     * Apply the routing profile a group's download provided to the profile the group owns, when the
     * group has route import enabled.
     */
    fun importRoute(source_gid: Long, routeLink: String) {
        val parsed = parse(routeLink)
        // A null profile with no error means an empty or off value. That needs no group lookup and
        // no warning.
        if (parsed.profile == null && parsed.error.isEmpty()) return
        val group = GroupRepo.get(source_gid) ?: return
        if (!group.importSubRoute) return
        val name = group.displayName()
        val profile = parsed.profile
        if (profile == null) {
            // The value did not parse: keep what is installed.
            Logs.w("[Routing] $name: the routing profile the subscription provides was ignored: ${parsed.error}")
            return
        }
        val summary = if (parsed.dropped > 0) "${parsed.imported} entries, ${parsed.dropped} skipped" else "${parsed.imported} entries"
        val existing = RouteManager.ownedBy(source_gid).firstOrNull()?.let { RouteManager.get(it) }
        if (existing == null) {
            // Any id the parsed profile carries is cleared before the first save. The id is read
            // back afterwards to point the group at it.
            profile.id = 0L
            profile.source_gid = source_gid
            // Every rule of a newly created profile is marked remote.
            profile.rules.forEach { it.remote = true }
            if (profile.name.isBlank()) profile.name = app.getString(R.string.route_subscription_profile_name, name)
            RouteManager.save(profile)
            // Point the group at the new profile unless it already names an existing one.
            if (group.routeId <= 0 || RouteManager.get(group.routeId) == null) {
                SagerDatabase.groupDao.setRouteId(source_gid, profile.id)
            }
            Logs.i("[Routing] $name: created the routing profile \"${profile.name}\" from the subscription ($summary)")
            // A running profile of this group started with another route needs a reload to pick it up.
            val runningRouteId = RouteManager.runningRouteId()
            // A reload is queued only when a profile of this group is running with a route other
            // than the one the group now resolves to.
            if (runningRouteId > 0L && startedInGroup(source_gid) && RouteManager.routeIdFor(source_gid) != runningRouteId) {
                SubscriptionQueue.reloadNeeded(source_gid)
            }
            return
        }
        // The owned profile takes the subscription's rules and is saved only when that changes it.
        val updated = existing.copy()
        RemoteRouteUpdater.replaceRules(updated, profile)
        // When the rules are unchanged, nothing is saved and no reload is queued.
        if (RemoteRouteUpdater.routeFingerprint(updated) == RemoteRouteUpdater.routeFingerprint(existing)) return
        RouteManager.save(updated)
        Logs.i("[Routing] $name: updated the routing profile \"${updated.name}\" from the subscription ($summary)")
        // A reload is needed only when the updated profile is the running route.
        if (updated.id == RouteManager.runningRouteId()) SubscriptionQueue.reloadNeeded(source_gid)
    }

    /**
     * An empty or `off` value gives no profile and no error; a value that does not parse gives no
     * profile and the error message.
     *
     * [Counts] are filled while parsing, so the counts are reported even when parsing fails.
     */
    fun parse(routeLink: String): Parsed {
        val counts = Counts()
        return try {
            Parsed(parseRoute(routeLink.trim(), counts), counts.imported, counts.dropped, "")
        } catch (e: Exception) {
            // Some exceptions carry no message, so the exception's own text is used instead.
            Parsed(null, counts.imported, counts.dropped, e.message ?: e.toString())
        }
    }

    /**
     * The routing value to use: [subscriptionLink] when it names one, else the link shipped for
     * [source] ([ProfileImport.shippedRoutingLink]) when there is one.
     */
    fun valueOf(subscriptionLink: String, source: String): String {
        // An "off" or empty subscription value falls through to the shipped link. When there is
        // none, the value is returned as is, and parse then treats it as nothing to import.
        if (subscriptionLink.isNotEmpty() && !subscriptionLink.equals("off", ignoreCase = true)) return subscriptionLink
        return ProfileImport.shippedRoutingLink(source).ifEmpty { subscriptionLink }
    }

    // ----- Parsing its two shapes -----------------------------------------------------------

    private const val THRONE_PROFILE_SHARE = "throne://route/"

    /**
     * Returns null when there is nothing to import: an empty or `off` value, a `routing/off` link,
     * or a routing link without a payload. Throws [RouteError] when the value does not parse.
     */
    private fun parseRoute(
        routeLink: String,
        counts: Counts,
    ): RouteProfile? {
        if (routeLink.isEmpty() || routeLink.equals("off", ignoreCase = true)) return null
        if (routeLink.startsWith(THRONE_PROFILE_SHARE, ignoreCase = true)) {
            return fromThroneShare(routeLink, counts)
        }
        var payload = routeLink
        val markerIdx = routeLink.indexOf(ROUTING_MARKER, ignoreCase = true)
        if (markerIdx >= 0) {
            val rest = routeLink.substring(markerIdx + ROUTING_MARKER.length)
            val slash = rest.indexOf('/')
            when (val action = (if (slash < 0) rest else rest.substring(0, slash)).trim().lowercase()) {
                "off" -> return null
                "add", "onadd" -> {}
                else -> throw RouteError("unknown routing link action \"$action\"")
            }
            // The payload is percent-decoded, so an encoded '+', '/' or '=' in base64 survives.
            payload = if (slash < 0) "" else UrlText.percentDecode(rest.substring(slash + 1)).trim()
            if (payload.isEmpty()) return null
        }
        // JSON is taken as it is; anything else is read as base64.
        val text = if (payload.startsWith('{')) payload else decodeLenientBase64(payload)
        // A payload that decodes to nothing is reported as invalid, the same as one that does not
        // decode.
        if (text.isNullOrEmpty()) throw RouteError("the routing profile is not valid base64")
        val json = JsonInput.parseObjectOrNull(text) ?: throw RouteError("the routing profile is not a JSON object")
        return fromHapp(json, counts)
    }

    /** Whitespace is ignored, the URL-safe alphabet is read as the standard one and padding is optional. */
    private fun decodeLenientBase64(text: String): String? {
        val builder = StringBuilder(text.length)
        for (c in text) {
            if (c.isWhitespace()) continue
            when (c) {
                '-' -> builder.append('+')
                '_' -> builder.append('/')
                else -> builder.append(c)
            }
        }
        // Trailing '=' is stripped, so padded and unpadded input reach the decoder the same way.
        val bytes = Base64Strict.decode(builder.trimEnd('=').toString()) ?: return null
        return String(bytes, Charsets.UTF_8)
    }

    private fun fromThroneShare(link: String, counts: Counts): RouteProfile {
        val parsed = RouteShare.fromShareInput(link, RouteManager.profileIdResolver())
        val profile = parsed.profile ?: throw RouteError(parsed.fatal.ifEmpty { "could not parse a routing profile from the response" })

        // A shared profile brings no DNS and no endpoint profiles of its own, and only rules that
        // pass [subscriptionSafeRule] are kept.
        profile.custom_dns = false
        profile.dns = null
        profile.endpoint_profile_ids = "[]"
        profile.inner_hop_endpoint_ids = "[]"

        val kept = ArrayList<RouteRule>()
        for (rule in profile.rules) {
            if (subscriptionSafeRule(rule)) {
                kept.add(rule)
                counts.imported++
            } else {
                counts.dropped++
            }
        }
        profile.rules = kept
        // A default outbound outside the built-ins falls back to proxy.
        if (!builtinOutbound(profile.default_outbound_id)) profile.default_outbound_id = -1L
        return profile
    }

    private fun subscriptionSafeRule(rule: RouteRule): Boolean {
        // Endpoint-preferred rules and any address or port override are dropped before the action
        // is looked at, so even a safe action cannot carry them.
        if (rule.type == RuleType.ENDPOINT_PREFERRED_BY.id) return false
        if (rule.override_address.isNotEmpty() || rule.override_port.isNotEmpty()) return false
        // Actions other than route and bypass are kept only when listed in SAFE_ACTIONS. Their
        // outbound is not checked.
        if (rule.action != "route" && rule.action != "bypass") return rule.action in SAFE_ACTIONS
        return builtinOutbound(rule.outbound_id) || rule.outbound_id == -4L
    }

    /** Whether the running profile belongs to the group [gid]. */
    private fun startedInGroup(gid: Long): Boolean {
        val running = ProfileManager.runningProfileId().takeIf { it > 0L } ?: return false
        return ProfileManager.getProfile(running)?.groupId == gid
    }

    /** A routing profile from a Happ routing document. */
    private fun fromHapp(
        json: JsonObject,
        counts: Counts,
    ): RouteProfile {
        // At least one Happ key must be present, matched case-insensitively, or the object is
        // rejected.
        val keyed = HAPP_KEYS.any { happValue(json, it) != null }
        if (!keyed) throw RouteError("the routing profile is not in the Happ format")

        val profile = RouteProfile()
        profile.name = happValue(json, "Name")?.let { it as? String }.orEmpty().trim()
        val global = happValue(json, "GlobalProxy")
        // A JSON boolean is used as given. As a string, only "false" (any case) turns global proxy
        // off, so "no" or a missing key keep proxy as the default.
        val globalProxy = global as? Boolean ?: ((global as? String).orEmpty().trim().equals("false", ignoreCase = true).not())
        profile.default_outbound_id = if (globalProxy) -1L else -2L

        // RouteOrder is the precedence; buckets it does not name follow in block, proxy, direct order.
        val buckets =
            linkedSetOf<Long>().apply {
                val order = happValue(json, "RouteOrder")
                // A string order is split on anything that is not a letter, so
                // "Direct-Proxy,Block" gives three tokens. Unknown tokens are ignored.
                val tokens = if (order is JsonArray) happList(order) else NOT_LETTERS.split((order as? String).orEmpty()).filter { it.isNotEmpty() }
                for (token in tokens) {
                    when (token.trim().lowercase()) {
                        "proxy" -> add(-1L)
                        "direct" -> add(-2L)
                        "block" -> add(-3L)
                    }
                }
                // The linked set keeps the first insertion, so this only appends buckets
                // RouteOrder did not name. For example, "direct" gives direct, block, proxy.
                addAll(listOf(-3L, -1L, -2L))
            }

        // The catalog is read once and shared by every bucket.
        val existing = RouteManager.catalog()

        for (bucket in buckets) {
            val (siteKey, ipKey) = when (bucket) {
                -3L -> "BlockSites" to "BlockIp"
                -1L -> "ProxySites" to "ProxyIp"
                else -> "DirectSites" to "DirectIp"
            }
            val lines = ArrayList<String>()
            var lanToMe = false
            // Site entries come before Ip entries within each bucket.
            for (ip in listOf(false, true)) {
                for (token in happList(happValue(json, if (ip) ipKey else siteKey))) {
                    when (val entry = happEntry(token, ip)) {
                        HappEntry.Skip -> {}
                        HappEntry.Dropped -> counts.dropped++
                        HappEntry.PrivateIp -> lanToMe = true
                        is HappEntry.Line -> lines.add(entry.line)
                    }
                }
            }
            // `geoip:private` becomes one `ip_is_private` rule, placed before the bucket's other rules.
            if (lanToMe) {
                val rule =
                    RouteRule().apply {
                        name = when (bucket) {
                            -3L -> "Private IP Block"
                            -1L -> "Private IP Proxy"
                            else -> "Private IP Bypass"
                        }
                        ip_is_private = true
                        // The block bucket rejects instead of routing to the block outbound.
                        if (bucket == -3L) action = "reject" else outbound_id = bucket
                    }
                profile.rules.add(rule)
                counts.imported++
            }
            for (line in lines) {
                // A line the profile does not accept is counted as dropped.
                if (profile.appendSimpleAddressRule(line, bucket, existing)) counts.imported++ else counts.dropped++
            }
        }
        return profile
    }

    sealed class HappEntry {
        class Line(
            val line: String,
        ) : HappEntry()
        object PrivateIp : HappEntry()
        object Skip : HappEntry()
        object Dropped : HappEntry()
    }

    /**
     * Maps one Happ list entry to a rule line. [ip] marks entries from the `*Ip` lists, where a bare
     * word is dropped instead of being read as a keyword.
     */
    private fun happEntry(
        token: String,
        ip: Boolean,
    ): HappEntry {
        val entry = token.trim()
        if (entry.isEmpty()) return HappEntry.Skip
        // Negated ('!') and attributed ('@') entries are dropped.
        if (entry.startsWith('!') || entry.contains('@')) return HappEntry.Dropped
        // This runs before the split at ':' so an IPv6 entry like "2001:db8::/32" is not read as
        // kind "2001". An empty result from Validation.cidr is what marks the entry as an accepted
        // address.
        if ((entry.contains('.') || entry.contains(':')) && Validation.cidr(entry, allowIpv6 = true).isEmpty()) return HappEntry.Line("ip:" + entry)

        val prefix = entry.indexOf(':')
        // A bare word from a site list becomes a keyword rule, but the same word in an Ip list is
        // dropped.
        if (prefix < 0) return if (ip) HappEntry.Dropped else HappEntry.Line("keyword:" + entry.lowercase())
        val kind = entry.substring(0, prefix).trim().lowercase()
        val value = entry.substring(prefix + 1).trim()
        if (value.isEmpty()) return HappEntry.Dropped
        // This is checked before the kind table, so only geoip:private becomes the single
        // private-IP rule. Other geoip values become rule sets, for example "geoip:CN" gives
        // "ruleset:geoip-cn".
        if (kind == "geoip" && value.equals("private", ignoreCase = true)) return HappEntry.PrivateIp
        return when (kind) {
            "domain" -> HappEntry.Line("suffix:" + value.lowercase())
            "regexp" -> HappEntry.Line("regex:" + value)
            "keyword" -> HappEntry.Line("keyword:" + value.lowercase())
            "geosite", "geoip" -> HappEntry.Line("ruleset:$kind-${value.lowercase()}")
            "full" -> HappEntry.Line("domain:" + value.lowercase())
            else -> HappEntry.Dropped
        }
    }

    /** A Happ list: a JSON array of strings or a comma-separated string. */
    private fun happList(value: Any?): List<String> =
        when (value) {
            is JsonArray -> value.filterIsInstance<String>()
            is String -> value.split(',').filter { it.isNotEmpty() }
            else -> emptyList()
        }

    /** Happ keys are matched case-insensitively. */
    private fun happValue(json: JsonObject, key: String): Any? {
        // When keys differ only by case, the first one found wins.
        val match = json.keys().firstOrNull { it.equals(key, ignoreCase = true) } ?: return null
        return json.get(match)
    }

    /** What a parse produced, with how many rules were imported and how many were dropped. */
    class Parsed(
        val profile: RouteProfile?,
        val imported: Int,
        val dropped: Int,
        val error: String,
    )

    /** A mutable tally a parse writes INTO, so a failed profile reports what it dropped. */
    class Counts {
        var imported = 0
        var dropped = 0
    }

    class RouteError(
        message: String,
    ) : Exception(message)
}
