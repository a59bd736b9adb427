package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.proto.ProxyInstance

/**
 * The service's side of the auto selector: what runs when the core starts an auto selector
 * ([onStarted]), when a subscription changes a group ([onGroupChanged]), when a run must be built
 * again ([rebuild]) and when the core reports its members' health ([persistHealth]).
 */
object AutoSelectorBackend {

    /** Adopts the run of [proxy] once its core is up, when its profile is an auto selector. */
    suspend fun onStarted(service: BaseService.Interface, proxy: ProxyInstance) {
        val build = proxy.autoSelector ?: return
        val instance = proxy.boxOrNull ?: return
        onStarted(build, service, proxy, instance)
    }
}
