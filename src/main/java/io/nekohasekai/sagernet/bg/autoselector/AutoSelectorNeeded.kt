package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.ktx.Logs

/**
 * Whether the selector still needs ranking. A failed check is logged and reads as false.
 */
internal object AutoSelectorNeeded {
    suspend fun check(sweeping: Boolean, selectorId: Long?): Boolean =
        runCatching {
            if (sweeping) {
                AutoSelectorProfiles.needsRanking(selectorId)
            } else {
                // Only a sweep accepts a null selector id; otherwise a null id throws and reads as
                // false.
                AutoSelectorProfiles.needsRankingOrRerank(selectorId!!)
            }
        }.getOrElse {
            Logs.w(it)
            false
        }
}
