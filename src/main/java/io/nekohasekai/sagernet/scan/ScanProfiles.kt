/*
 * Classifies outbound profiles as WARP carriers (WireGuard or Masque) or DNS tunnels (dnstt,
 * masterdns, xdns), and turns them into scan inputs and back into updated profiles. Scan bases are
 * detached copies with id -1 made by clone. Failures come back as a null entity plus a localized
 * message rather than as exceptions. prepareResolverProbe pulls out the tunnel settings and
 * resolver targets a tunnel profile would use, and applyWarpEndpoint writes a discovered address
 * and port into a WARP profile. The protocol string from dnsTunnelProtocol chooses both the
 * resolver flavor and the xdns special case.
 */
package io.nekohasekai.sagernet.scan

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SettingsMapper
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.BuildContext
import io.nekohasekai.sagernet.outbound.BuildResult
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.OutboundFactory
import io.nekohasekai.sagernet.outbound.common.DnsTunnels
import io.nekohasekai.sagernet.outbound.common.ResolverFlavor
import io.nekohasekai.sagernet.outbound.common.ResolverSource
import io.nekohasekai.sagernet.outbound.common.ResolverSources
import io.nekohasekai.sagernet.outbound.common.upgradeXrayFinalmask
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.link.Hosts
import io.nekohasekai.sagernet.outbound.types.Dnstt
import io.nekohasekai.sagernet.outbound.types.Masque
import io.nekohasekai.sagernet.outbound.types.MasterDns
import io.nekohasekai.sagernet.outbound.types.WireGuard

import java.util.Collections

/** Helpers for applying scan discoveries to WARP carriers and DNS tunnel resolvers. */
object ScanProfiles {

    @JvmStatic
    fun isWarpScanProfile(outbound: Outbound?): Boolean {
        // A WireGuard profile counts as WARP when its peer key equals WARP_PEER_KEY or its peer
        // address ends with the WARP host suffix in any letter case; every valid Masque profile
        // counts.
        if (outbound == null || outbound.invalid) return false
        return when (outbound) {
            is WireGuard -> isWarpPeerKey(outbound.peer.public_key) ||
                outbound.peer.address.trim().endsWith(WARP_HOST_SUFFIX, ignoreCase = true)

            is Masque -> true

            else -> false
        }
    }

    @JvmStatic
    fun isWarpPeerKey(value: String): Boolean = value.trim() == WARP_PEER_KEY

    @JvmStatic
    fun dnsTunnelProtocol(outbound: Outbound?): String = when {
        // Returns an empty string, not null, for anything that is not a DNS tunnel, so callers
        // test isEmpty; tunnel profiles that are neither Dnstt nor MasterDns fall through to
        // "xdns".
        outbound == null || outbound.invalid || !DnsTunnels.isDnsTunnelProfile(outbound) -> ""
        outbound is Dnstt -> "dnstt"
        outbound is MasterDns -> "masterdns"
        else -> "xdns"
    }

    @JvmStatic
    fun isDnsTunnelBase(outbound: Outbound?): Boolean = dnsTunnelProtocol(outbound).isNotEmpty()

    @JvmStatic
    fun warpCarrier(outbound: Outbound?): String = when {
        // Empty means not a WARP base; isWarpScanProfile accepts only WireGuard and Masque, so
        // anything here that is not Masque is WireGuard.
        !isWarpScanProfile(outbound) -> ""
        outbound is Masque -> "masque"
        else -> "wireguard"
    }

    private fun clone(entity: ProxyEntity): ProxyEntity? {
        // Builds a fresh outbound of the same type from the source's exported JSON, and gives it
        // id -1 and the source's group so it is not tied to the stored row; an invalid type or a
        // failed parse yields null.
        val copy = OutboundFactory.newByType(entity.type)
        if (copy.invalid) return null
        if (!copy.parseFromJson(entity.outbound.exportToJson().copy())) return null
        return ProxyEntity(id = -1L, groupId = entity.groupId).putOutbound(copy)
    }

    @JvmStatic
    fun cloneWarpScanBase(entity: ProxyEntity?): ScanBase {
        // baseId is -1 when entity is null and is carried into every result, so the caller can
        // still tell which profile was picked even when the base is rejected.
        val baseId = entity?.id ?: -1L
        if (entity == null || !isWarpScanProfile(entity.outbound)) {
            return ScanBase(null, baseId, app.getString(R.string.scan_base_not_warp))
        }
        val copy = clone(entity)
            ?: return ScanBase(null, baseId, app.getString(R.string.scan_base_copy_failed))
        return ScanBase(copy, baseId, "")
    }

    @JvmStatic
    fun resolveScanBase(scan: IpScan): ScanBase {
        // A negative resolverProfileId means no profile was chosen, so the database is not
        // queried; a lookup exception is logged and handled the same as a missing row.
        val baseId = scan.config.resolverProfileId
        val entity = if (baseId >= 0) {
            try {
                SagerDatabase.proxyDao.getById(baseId)
            } catch (e: Exception) {
                Logs.w(e)
                null
            }
        } else null
        if (entity == null || entity.outbound.invalid) {
            return ScanBase(null, baseId, app.getString(R.string.scan_base_choose_tunnel))
        }
        if (!isDnsTunnelBase(entity.outbound)) {
            return ScanBase(null, baseId, app.getString(R.string.scan_base_not_tunnel))
        }
        val copy = clone(entity)
            ?: return ScanBase(null, baseId, app.getString(R.string.scan_base_copy_failed))
        return ScanBase(copy, baseId, "")
    }

    @JvmStatic
    @JvmOverloads
    fun prepareResolverProbe(
        entity: ProxyEntity?,
        context: BuildContext = SettingsMapper.buildContext(),
    ): ResolverProbe {
        // Every failure path returns this message, except a failed build, which reports the
        // builder's own error.
        val unusable = app.getString(R.string.scan_base_tunnel_unusable)
        if (entity == null) return ResolverProbe("", "", emptyList(), unusable)
        val outbound = entity.outbound
        val protocol = dnsTunnelProtocol(outbound)
        if (protocol.isEmpty()) return ResolverProbe(protocol, "", emptyList(), unusable)

        val source = DnsTunnels.profileResolverSource(outbound)
        val resolvers = source?.let {
            profileResolvers(it, protocol, entity.name ?: "", context)
        } ?: emptyList()

        // xdns keeps its tunnel settings inside the stream finalmask; the mask is upgraded first,
        // then its udp step of type xdns supplies the settings.
        val tunnel = if (protocol == "xdns") {
            val finalmask = outbound.xrayStream.finalmask.copy()
            upgradeXrayFinalmask(finalmask)
            xdnsSettings(finalmask)
        } else if (source != null) {
            // Build with a placeholder resolver, then restore the source.
            val savedLines = source.lines
            val savedListId = source.ipListId
            source.lines = Collections.singletonList("127.0.0.1")
            source.ipListId = -1
            val built = try {
                outbound.buildChecked(context)
            } finally {
                source.lines = savedLines
                source.ipListId = savedListId
            }
            if (!built.ok) return ResolverProbe(protocol, "", resolvers, built.error)
            built.json
        } else {
            JsonObject()
        }
        // An empty tunnel object, such as xdns with no matching udp step or a non-xdns tunnel with
        // no resolver source, is reported as unusable while still returning the resolvers found.
        if (tunnel.isEmpty()) return ResolverProbe(protocol, "", resolvers, unusable)
        return ResolverProbe(protocol, tunnel.toCompact(), resolvers, "")
    }

    @JvmStatic
    @JvmOverloads
    fun warpProbeEndpoint(
        outbound: Outbound?,
        context: BuildContext = SettingsMapper.buildContext(),
    ): BuildResult {
        if (outbound == null || !isWarpScanProfile(outbound)) {
            return BuildResult(JsonObject(), app.getString(R.string.scan_base_not_warp))
        }
        val built = outbound.buildChecked(context)
        if (!built.ok) return BuildResult(JsonObject(), built.error)
        // A build that succeeds but produces empty JSON is still returned with the WARP build
        // message as its error.
        if (built.json.isEmpty()) {
            return BuildResult(built.json, app.getString(R.string.scan_base_warp_build))
        }
        return built
    }

    private fun xdnsSettings(finalmask: JsonObject): JsonObject {
        // Returns the settings of the first udp step whose type is xdns; non-object steps are
        // skipped, and no match gives an empty object.
        for (step in finalmask.array("udp")) {
            if (step !is JsonObject || step.string("type") != "xdns") continue
            return step.obj("settings")
        }
        return JsonObject()
    }

    @JvmStatic
    fun profileResolvers(
        source: ResolverSource,
        protocol: String,
        profileName: String,
        context: BuildContext,
    ): List<IpListEntry> {
        // Any protocol other than dnstt or masterdns, including an empty string, maps to the Xdns
        // flavor.
        val flavor = when (protocol) {
            "dnstt" -> ResolverFlavor.Dnstt
            "masterdns" -> ResolverFlavor.MasterDns
            else -> ResolverFlavor.Xdns
        }
        val build = ResolverSources.build(source, flavor, profileName, context)
        val lines = build.resolvers.mapNotNull { entry ->
            when (entry) {
                is String -> {
                    val value = entry.trim()
                    when {
                        value.startsWith("udp://", ignoreCase = true) -> value.substring(6)
                        value.contains("://") -> null
                        else -> value
                    }
                }

                is JsonObject -> if (entry.string("type") == "udp") {
                    IpListParse.formatTarget(entry.string("server"), entry.int("server_port"))
                } else {
                    null
                }

                else -> ""
            }
        }
        // hostEntries then keeps only single-host CIDRs.
        return hostEntries(lines)
    }

    @JvmStatic
    fun applyWarpEndpoint(
        entity: ProxyEntity,
        entry: IpListEntry,
        applyJunk: Boolean,
        resetHttp: Boolean,
    ): Boolean {
        val outbound = entity.outbound
        if (!isWarpScanProfile(outbound)) return false
        // The entry must normalize to a single-host CIDR; otherwise nothing changes and false is
        // returned.
        val address = IpListParse.normalizeCidr(entry.cidr.trim())
        if (address.isEmpty() || !IpListParse.isHostCidr(address)) return false
        // Brackets are removed from IPv6 literals. If the old server was a hostname and TLS has no
        // server name, that hostname becomes the server name, so TLS still names the original host
        // once the server is a bare IP.
        val previousAddress = outbound.server.trim().replace("[", "").replace("]", "")
        if (previousAddress.isNotEmpty() && !Hosts.isIpAddress(previousAddress) &&
            outbound.hasTls() && outbound.tls.server_name.isEmpty()
        ) {
            outbound.tls.server_name = previousAddress
        }
        outbound.server = address.substringBefore('/')
        if (entry.port in 1..65535) outbound.serverPort = entry.port
        // Junk is applied only while amnezia is off, so existing amnezia tuning is never
        // overwritten; a Masque HTTP version other than 2 is reset to 0 with version fallback
        // re-enabled.
        if (outbound is WireGuard && applyJunk && !outbound.enable_amnezia) applyWarpJunk(outbound)
        if (outbound is Masque && resetHttp && outbound.http_version != 2) {
            outbound.http_version = 0
            outbound.disable_version_fallback = false
        }
        // The changed outbound is stored back into the entity before its endpoint sources are
        // checked.
        entity.putOutbound(outbound)
        // Switch to the profile's own endpoint so the applied address is the one used.
        if (EndpointSources.resolve(EndpointSources.effective(entity)).address.isNotEmpty()) {
            entity.endpointJson = EndpointSource(EndpointSource.Mode.Own).toJsonText()
        }
        return true
    }

    @JvmStatic
    fun applyWarpJunk(guard: WireGuard) {
        // Turns on amnezia with jc 4 and a 40..70 jmin/jmax range, and clears the other tuning
        // fields below so old values do not combine with these.
        guard.enable_amnezia = true
        guard.jc = 4
        guard.jmin = 40
        guard.jmax = 70
        guard.s1 = 0
        guard.s2 = 0
        guard.s3 = 0
        guard.s4 = 0
        guard.h1 = ""
        guard.h2 = ""
        guard.h3 = ""
        guard.h4 = ""
        guard.i1 = ""
        guard.i2 = ""
        guard.i3 = ""
        guard.i4 = ""
        guard.i5 = ""
        guard.header_protection_key = ""
        guard.content_padding_addition = ""
        guard.rekey_after_time = ""
        guard.rekey_timeout = ""
        guard.reject_after_time = ""
        guard.keepalive_timeout = ""
        guard.max_handshake_attempts = ""
        guard.random_trailers = false
        guard.disable_cookies = false
    }

    private fun hostEntries(lines: List<String>): List<IpListEntry> {
        // Lines are joined into one list text and parsed together; ranges and other entries that
        // are not single-host CIDRs are dropped.
        if (lines.isEmpty()) return emptyList()
        return IpListParse.parseIpListText(lines.joinToString("\n")).entries
            .filter { IpListParse.isHostCidr(it.cidr) }
    }

    /**
     * Compared with endsWith against the trimmed peer address, ignoring letter case.
     */
    private const val WARP_HOST_SUFFIX = ".cloudflareclient.com"

    // Cloudflare WARP WireGuard peer public key.
    const val WARP_PEER_KEY: String = "bmXOC+F1FxEMF9dyiK2H5/1SUtzH0JuVo51h2wPfgyo="
}
