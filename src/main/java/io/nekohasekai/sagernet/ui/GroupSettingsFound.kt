/*
 * Loads the group being edited, or a blank new one, and fills the settings screen's state from it
 * and from global settings. It returns false only when the edited group is missing, and then
 * changes nothing. Only a fresh load writes the group into the cache and records the loaded front
 * proxy, landing proxy and endpoint. Group and profile counts, request defaults, auto-update
 * settings and proxy labels are refreshed on every call.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.group.RequestIdentity
import io.nekohasekai.sagernet.group.SubscriptionNameFilter
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ui.iplist.IpListChoices

internal fun GroupSettingsActivity.loadFound(fresh: Boolean, link: String?): Boolean {
    // An editingId of 0 or less means a new group.
    val group = if (editingId > 0) GroupRepo.get(editingId) ?: return false
    else ProxyGroup()
    loadRouteChoices(group)
    // A failed IP list load is only logged, so the screen still opens.
    try {
        IpListChoices.load()
    } catch (e: Exception) {
        Logs.w(e)
    }
    // Excluded protocol ids that match no known protocol.
    unknownTypes = group.subOptions.typeExclude.filter { id ->
        SubscriptionNameFilter.PROTOCOLS.none { it.id == id }
    }
    if (fresh) {
        writeToCache(group)
        loadedFront = proxyId("groupFrontProxyId")
        loadedLanding = proxyId("groupLandingProxyId")
        loadedEndpoint = group.endpointJson
        // Prefill the subscription link only for a new group; the dirty flag follows the prefill.
        val prefill = link?.takeIf { it.isNotBlank() }.takeIf { editingId == 0L }
        if (prefill != null) {
            // subscription group
            DataStore.groupType = 1
            DataStore.subscriptionLink = prefill.trim()
        }
        DataStore.dirty = prefill != null
    }
    groupCount = GroupRepo.ids().size
    // For a new group, profileCount keeps whatever value it already had.
    if (editingId > 0) profileCount = ProfileManager.memberIds(editingId).size
    RequestIdentity.resolve(null).let {
        defaultUserAgent = it.userAgent; defaultDevice = it.device
        globalSendHwid = it.sendHwid
        defaultTlsVersion = it.tlsVersion; defaultHttpVersion = it.httpVersion
    }
    globalAutoUpdate = DataStore.subAutoUpdate
    globalRespectServerInterval = DataStore.subRespectServerInterval
    serverIntervalHours = group.subInfo.serverInterval
    // Labels are stored only for positive ids that have a non-null label.
    for (key in listOf("groupFrontProxyId", "groupLandingProxyId")) {
        val id = proxyId(key)
        if (id > 0) proxyLabel(id)?.let { proxyLabels[id] = it }
    }
    return true
}
