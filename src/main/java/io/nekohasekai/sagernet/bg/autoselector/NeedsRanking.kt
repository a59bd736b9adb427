/*
 * Reports whether ranking is needed, and answers false if anything is thrown.
 */
package io.nekohasekai.sagernet.bg.autoselector

internal suspend fun needsRankingSafely(selectorId: Long?): Boolean = try {
    AutoSelectorProfiles.needsRanking(selectorId)
} catch (_: Throwable) {
    false
}
