/*
 * Decides whether a proxy entity's server can be overridden, picks the endpoint setting that
 * applies (the node's own, else its group's), turns it into an address, and builds a deep copy of
 * the outbound with that address swapped in. On the build path, apply() runs serverlessReason,
 * then effective and groupSource, then resolve, which takes an IP list's best entry, then
 * cloneWithServer. scope() installs a per-thread BuildCache so group and list lookups inside one
 * build read the database once. Display calls instead share a lock-guarded memo that is filled
 * only after watch() registers a Room observer, which clears it whenever ip_lists, ip_list_entries
 * or groups change.
 */
package io.nekohasekai.sagernet.scan

import androidx.room.InvalidationTracker
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.outbound.Outbound
import io.nekohasekai.sagernet.outbound.OutboundFactory
import io.nekohasekai.sagernet.outbound.common.ResolverSources
import io.nekohasekai.sagernet.outbound.link.Hosts
import io.nekohasekai.sagernet.outbound.types.Hysteria
import io.nekohasekai.sagernet.outbound.types.Mieru
import io.nekohasekai.sagernet.outbound.types.OpenConnect
import io.nekohasekai.sagernet.outbound.types.OpenVpn

/**
 * 접속 엔드포인트 오버라이드의 판정·해석과, 서버 주소를 바꾼 접속 설정 사본 생성.
 */
object EndpointSources {

    /** 서버리스 사유(None이면 오버라이드 가능). extracore·xray 전체 설정은 NoServer로 분류된다. */
    enum class Serverless { None, Missing, NoServer, Realm }

    /** server 필드가 없어 오버라이드 대상이 아닌 타입(정준 타입 기준). */
    private val SERVERLESS_TYPES = setOf(
        "autoselector", "tailscale", "dnstt", "masterdns", "direct", "custom", "extracore", "chain"
    )

    /** scope 한 번 동안의 그룹·리스트 해석 메모. */
    class BuildCache {
        // Keyed by ipListId; failed resolutions are stored too, so an empty or gone list is not
        // queried again in the same scope.
        val lists = HashMap<Long, EndpointResolution>()
        // Keyed by group id; a group that is not found is stored as Inherit.
        val groups = HashMap<Long, EndpointSource>()
        // List ids already warned about; a false result from add() suppresses repeat warnings
        // within the scope.
        val loggedLists = HashSet<Long>()
    }

    /**
     * Null outside scope(), so memoisation and warning de-duplication only happen inside one.
     */
    private val current = ThreadLocal<BuildCache>()

    @JvmStatic
    fun serverlessReason(type: String, outbound: Outbound?): Serverless {
        if (outbound == null) return Serverless.Missing
        if (OutboundFactory.canonicalType(type) in SERVERLESS_TYPES) return Serverless.NoServer
        if (outbound.invalid) return Serverless.Missing
        if (outbound.isExtraCore() || outbound.isXrayFullConfig()) return Serverless.NoServer
        if (outbound is Hysteria && outbound.realmActive()) return Serverless.Realm
        return Serverless.None
    }

    /**
     * A null entity counts as Missing.
     */
    @JvmStatic
    fun serverlessReason(entity: ProxyEntity?): Serverless =
        if (entity == null) Serverless.Missing else serverlessReason(entity.type, entity.outbound)

    /** 오버라이드 차단 사유 문구 — 빈 문자열이면 오버라이드 가능. */
    @JvmStatic
    fun overrideBlocker(entity: ProxyEntity?): String = when (serverlessReason(entity)) {
        Serverless.Missing -> app.getString(R.string.endpoint_blocker_missing)
        // The message names the entity's raw type string, not the canonical type.
        Serverless.NoServer -> app.getString(R.string.endpoint_blocker_no_server, entity?.type ?: "")
        Serverless.Realm -> app.getString(R.string.endpoint_blocker_realm)
        Serverless.None -> ""
    }

    /** 유효 엔드포인트 설정을 적용한 outbound — 적용할 것이 없거나 사본을 만들 수 없으면 원본. */
    @JvmStatic
    fun apply(entity: ProxyEntity): Outbound {
        val outbound = entity.outbound
        if (serverlessReason(entity.type, outbound) == Serverless.None) {
            val source = effective(entity)
            // Own, and Inherit left over when the group also inherits, fall through and return the
            // original outbound.
            if (source.mode == EndpointSource.Mode.Address || source.mode == EndpointSource.Mode.IpList) {
                val resolution = resolve(source)
                if (resolution.address.isNotEmpty()) {
                    // If the copy cannot be built, the original is returned without any warning.
                    cloneWithServer(entity.type, outbound, resolution.address, resolution.port)?.let { return it }
                } else {
                    // 같은 리스트의 문제는 scope 안에서 한 번만 기록한다.
                    val cache = current.get()
                    // Address mode never sets a problem, so only list problems are logged, and
                    // only inside scope(); outside it nothing is logged.
                    if (resolution.problem.isNotEmpty() && cache != null && cache.loggedLists.add(source.ipListId)) {
                        Logs.w(
                            app.getString(
                                R.string.endpoint_log_own_address, outbound.displayTypeAndName(), resolution.problem
                            )
                        )
                    }
                }
            }
        }
        return outbound
    }

    /**
     * 사본 위에 접속 엔드포인트를 덧씌운다 — 서버리스거나 사본을 만들 수 없으면 null.
     * 원본 outbound는 건드리지 않는다.
     */
    @JvmStatic
    fun cloneWithServer(entity: ProxyEntity, address: String, port: Int): Outbound? =
        cloneWithServer(entity.type, entity.outbound, address, port)

    @JvmStatic
    fun cloneWithServer(type: String, outbound: Outbound, address: String, port: Int): Outbound? {
        // Returning null lets callers fall back to the original outbound.
        if (serverlessReason(type, outbound) != Serverless.None) return null
        val copy = deepClone(type, outbound) ?: return null
        // The host is read from the original, before any changes to the copy.
        var moveHost = outbound.server.trim()
        // OpenVPN은 첫 remote의 호스트·포트·네트워크를 이어받고, remote 목록은 사본에서만 비운다.
        (copy as? OpenVpn)?.let { vpn ->
            vpn.servers.firstOrNull()?.let { first ->
                if (moveHost.isEmpty()) moveHost = first.server.trim()
                val moveServerPort = first.server_port
                if (moveServerPort > 0) copy.serverPort = moveServerPort
                if (first.network.isNotEmpty()) vpn.network = first.network
            }
            // Only the copy's remote list is emptied, so it connects solely to the overridden
            // server and the original keeps its remotes.
            vpn.servers.clear()
            vpn.remote_random = false
        }
        // Brackets are stripped first, so "[::1]" becomes "::1" and is recognised as an IP
        // literal.
        val moveSni = unwrap(moveHost)
        // Only host names are carried over; an IP-literal host leaves SNI and Host fields
        // untouched, and non-empty fields are never overwritten.
        if (moveSni.isNotEmpty() && !Hosts.isIpAddress(moveSni)) {
            // 원래 호스트 이름을 비어 있는 TLS SNI·Host 항목으로 옮겨, 주소가 바뀌어도 같은 이름으로 접속한다.
            if (copy.hasTls()) {
                val sing = copy.tls
                if (sing.server_name.isEmpty()) sing.server_name = moveSni
            }
            if (copy.hasTransport()) {
                val sing = copy.transport
                // Only ws, httpupgrade and http transports get the Host value.
                if (sing.host.isEmpty() && (sing.type == "ws" || sing.type == "httpupgrade" || sing.type == "http")) {
                    sing.host = moveSni
                }
            }
            if (copy.hasXrayStream()) {
                val ray = copy.xrayStream
                if (ray.security == "tls" && ray.tls.serverName.isEmpty()) ray.tls.serverName = moveSni
                if (ray.security == "reality" && ray.reality.serverName.isEmpty()) ray.reality.serverName = moveSni
                if (ray.network == "ws" && ray.ws.host.isEmpty()) ray.ws.host = moveSni
                if (ray.network == "httpupgrade" && ray.httpupgrade.host.isEmpty()) ray.httpupgrade.host = moveSni
                if (ray.network == "xhttp" && ray.xhttp.host.isEmpty()) ray.xhttp.host = moveSni
            }
            if (copy is OpenConnect && copy.tls.server_name.isEmpty()) copy.tls.server_name = moveSni
        }
        // 새 포트가 주어지면 원본의 포트 범위·홉 설정을 비운다.
        if (port > 0) {
            (copy as? Hysteria)?.let {
                // With a new single port, the port ranges and hop intervals are cleared. With port
                // 0 they are kept along with the original port.
                it.server_ports.clear()
                it.hop_interval = ""
                it.hop_interval_max = ""
            }
            (copy as? Mieru)?.server_ports = ""
        }
        // For example, "[2001:db8::1]" is stored as "2001:db8::1".
        copy.server = unwrap(address.trim())
        // Address mode always resolves with port 0, so the original port is kept.
        if (port > 0) copy.serverPort = port
        return copy
    }

    /** exportToJson → parseFromJson으로 만든 독립 사본. */
    private fun deepClone(type: String, outbound: Outbound): Outbound? {
        // A fresh instance of the same type; an invalid one means the factory does not know the
        // type, so no copy is made.
        val clone = OutboundFactory.newByType(type)
        if (clone.invalid) return null
        // The exported JSON is copied before parsing so the clone shares nothing with it; a parse
        // failure yields null.
        return if (clone.parseFromJson(outbound.exportToJson().copy())) clone else null
    }

    /**
     * Removes every bracket anywhere in the string, not only at the ends.
     */
    private fun unwrap(host: String) = host.replace("[", "").replace("]", "")

    /** 표시용 유효 엔드포인트. watch 중이면 IP 리스트 해석 결과를 메모한다. */
    private fun displayEndpoint(entity: ProxyEntity): EndpointResolution {
        if (serverlessReason(entity.type, entity.outbound) != Serverless.None) return EndpointResolution()
        // combined = true lets groupSource use the shared display memo while watching.
        val eff = effective(entity, combined = true)
        return when (eff.mode) {
            EndpointSource.Mode.Address -> EndpointResolution(eff.address.trim())
            EndpointSource.Mode.IpList -> {
                val watching = watching
                // watching is read once into a local, so the lookup and the store agree even if it
                // changes meanwhile.
                val cached = if (watching) synchronized(displayLock) { displayLists[eff.ipListId] } else null
                // Resolve still consults the per-thread scope memo when one is active.
                cached ?: resolve(eff).also { if (watching) synchronized(displayLock) { displayLists[eff.ipListId] = it } }
            }
            else -> EndpointResolution()
        }
    }

    /** 표시용 유효 주소 — 오버라이드가 없거나 적용할 수 없으면 원본 주소. */
    @JvmStatic
    fun displayEffectiveAddress(entity: ProxyEntity): String {
        // Any exception is logged and treated as "no override", so the original address is shown.
        val resolution = try {
            displayEndpoint(entity)
        } catch (e: Exception) {
            Logs.w(e)
            EndpointResolution()
        }
        if (resolution.address.isNotEmpty()) {
            // The copy exists only to compute its display address; the entity's outbound is never
            // changed.
            cloneWithServer(entity.type, entity.outbound, resolution.address, resolution.port)
                ?.let { return it.displayAddress() }
        }
        return entity.outbound.displayAddress()
    }

    /** watch() 이후 관련 테이블이 바뀌면 비워지는 표시용 메모. */
    @Volatile
    private var watching = false
    /**
     * Guards both maps below; invalidateDisplayCache clears them together.
     */
    private val displayLock = Any()
    private val displayLists = HashMap<Long, EndpointResolution>()
    private val displayGroups = HashMap<Long, EndpointSource>()

    /** 표시용 유효 호스트 — 오버라이드가 없거나 실패하면 빈 문자열. */
    @JvmStatic
    fun effectiveHost(entity: ProxyEntity): String = try {
        displayEndpoint(entity).address
    } catch (e: Exception) {
        Logs.w(e)
        ""
    }

    @JvmStatic
    fun effective(entity: ProxyEntity): EndpointSource = effective(entity, false)

    /** 그룹 기본 엔드포인트 설정 — scope 안에서는 메모된다. */
    @JvmStatic
    fun groupSource(groupId: Long): EndpointSource = groupSource(groupId, combined = false)

    @JvmStatic
    fun invalidateDisplayCache() {
        synchronized(displayLock) {
            displayLists.clear()
            displayGroups.clear()
        }
    }

    /** 엔드포인트 설정을 주소로 해석한다. IP 리스트는 가장 좋은 엔트리를 고른다. */
    @JvmStatic
    fun resolve(source: EndpointSource): EndpointResolution {
        // Address mode gives port 0 and the group-address origin label, even when the address came
        // from the node itself.
        if (source.mode == EndpointSource.Mode.Address) {
            return EndpointResolution(
                source.address.trim(), 0, app.getString(R.string.endpoint_origin_group_address)
            )
        }
        // Own and Inherit give an empty resolution with no problem text, so apply logs nothing for
        // them.
        if (source.mode != EndpointSource.Mode.IpList) return EndpointResolution()
        val cache = current.get()
        // A memoised result, including a failure, is returned as is.
        cache?.lists?.get(source.ipListId)?.let { return it }
        val header = IpListsRepo.getIpListHeader(source.ipListId)
        // A hidden list is handled the same as a missing one and reported as gone.
        val resolution = if (header != null && !header.isHidden()) {
            val origin = app.getString(R.string.endpoint_origin_list, header.name)
            val best = IpListsRepo.getBestEntry(source.ipListId)
            if (best != null) {
                EndpointResolution(best.cidr.substringBefore('/'), best.port, origin)
            } else {
                // The list exists but has no best entry: the address stays empty and the problem
                // names the list.
                EndpointResolution("", 0, origin, app.getString(R.string.endpoint_problem_list_empty, header.name))
            }
        } else {
            EndpointResolution(problem = app.getString(R.string.iplist_error_gone))
        }
        cache?.lists?.put(source.ipListId, resolution)
        return resolution
    }

    /** 한 빌드 동안 그룹·리스트 조회를 메모하는 스코프. 중첩되면 바깥 스코프의 메모를 그대로 쓴다. */
    @JvmStatic
    fun <T> scope(block: () -> T): T {
        // Nested calls reuse the outer BuildCache but still enter ResolverSources.scope.
        if (current.get() != null) return ResolverSources.scope(block)
        current.set(BuildCache())
        try {
            return ResolverSources.scope(block)
        } finally {
            // Removed in finally so a pooled thread does not carry the memo into later work.
            current.remove()
        }
    }

    @JvmStatic
    fun watch() {
        // Synchronising on the object means concurrent callers register only one observer.
        synchronized(this) {
            if (watching) return
            SagerDatabase.instance.invalidationTracker.addObserver(
                object : InvalidationTracker.Observer(arrayOf("ip_lists", "ip_list_entries", "groups")) {
                    override fun onInvalidated(tables: Set<String>) {
                        invalidateDisplayCache()
                    }
                }
            )
            // Anything stored earlier is dropped before display memoisation starts.
            invalidateDisplayCache()
            watching = true
        }
    }

    private fun effective(entity: ProxyEntity, combined: Boolean): EndpointSource {
        // Unparsable node JSON also counts as Inherit and falls through to the group.
        val source = EndpointSource.fromJsonText(entity.endpointJson)
        if (source.mode != EndpointSource.Mode.Inherit) return source
        // Only one level of inheritance exists; if the group also inherits, the result stays
        // Inherit.
        return groupSource(entity.groupId, combined)
    }

    private fun groupSource(groupId: Long, combined: Boolean): EndpointSource {
        val cache = current.get()
        // The scope memo is checked before the display memo.
        cache?.groups?.get(groupId)?.let { return it }
        val display = combined && watching
        if (display) {
            synchronized(displayLock) { displayGroups[groupId] }?.let { return it }
        }
        val group = SagerDatabase.groupDao.getById(groupId)
        // A missing group yields Inherit.
        val source = if (group != null) EndpointSource.fromJsonText(group.endpointJson) else EndpointSource()
        cache?.groups?.put(groupId, source)
        if (display) {
            synchronized(displayLock) { displayGroups[groupId] = source }
        }
        return source
    }

}
