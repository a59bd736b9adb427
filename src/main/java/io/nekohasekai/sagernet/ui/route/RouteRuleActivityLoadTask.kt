/*
 * Prepares the rule editor's data as a suspend step. It stores the server list and route catalog
 * on the activity and waits for the package cache. Only when fresh is true does it also copy the
 * rule into the editor cache and record the fragment mode.
 */
package io.nekohasekai.sagernet.ui.route

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.RouteManager
import io.nekohasekai.sagernet.utils.PackageCache
import kotlinx.coroutines.CoroutineScope

// Loads servers, catalog and package cache; on a fresh start also fills the editor cache from the rule.
internal class RouteRuleActivityLoadTask(
    private val activity: RouteRuleActivity,
    private val fresh: Boolean,
) {
    /**
     * The scope parameter is never used, so the work runs in whatever context the caller invokes
     * it from.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        activity.servers = RouteServers.list()
        activity.catalog = RouteManager.catalog()
        PackageCache.awaitLoadSync()
        if (fresh) {
            activity.pbm.writeToCacheAll(activity.rule)
            // The stored value is the string form of what fragmentMode returns for the rule's two
            // fragment settings.
            DataStore.profileCacheStore.putString(
                "tls_fragment",
                RouteRuleActivity.fragmentMode(
                    activity.rule.tls_fragment,
                    activity.rule.tls_record_fragment
                ).toString()
            )
            // Reset last, after the cache writes above, so those writes leave dirty false.
            DataStore.dirty = false
        }
    }
}
