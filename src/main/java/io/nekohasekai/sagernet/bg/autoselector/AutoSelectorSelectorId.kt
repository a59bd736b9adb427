package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.database.ProxyEntity

/**
 * The ranked selector of this profile; a failed lookup reads as null.
 */
internal object AutoSelectorSelectorId {
    /**
     * Any exception from the lookup, not only a missing selector, yields null.
     */
    suspend fun find(profile: ProxyEntity) =
        runCatching { AutoSelectorProfiles.rankedSelectorOf(profile) }.getOrNull()
}
