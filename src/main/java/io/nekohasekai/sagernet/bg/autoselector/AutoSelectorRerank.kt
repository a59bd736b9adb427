package io.nekohasekai.sagernet.bg.autoselector

import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.sync.withLock

/**
 * Reranks the selector's stale profiles under the write lock; a failure is logged.
 */
internal object AutoSelectorRerank {

    suspend fun rerank(selectorId: Long, stale: Collection<Long>) =
        runCatching {
            // The write lock keeps this rerank apart from other writes; failures are logged, not
            // rethrown.
            AutoSelectorProfiles.writes.withLock { AutoSelectorProfiles.rerank(selectorId, stale) }
        }.onFailure { Logs.w(it) }
}
