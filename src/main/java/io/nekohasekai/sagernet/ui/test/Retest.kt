/*
 * Restarts a test on the given ids, dropping any that no longer exist in storage. If the session
 * refuses to start, a busy notice is queued on the main thread.
 */
package io.nekohasekai.sagernet.ui.test

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import kotlinx.coroutines.CoroutineScope

internal class Retest(
    private val ids: List<Long>,
    private val groupId: Long,
    private val controller: TestPanelController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val existing = ProfileManager.getProfiles(ids).mapTo(HashSet()) { it.id }
        val retained = ids.filterTo(ArrayList()) { it in existing }
        // If none of the ids remain, no session is started and no notice is shown.
        if (retained.isEmpty()) return
        if (!TestSessionClient.startProfiles(0, retained, groupId))
            onMainDispatcher(RetestBusy(controller))
    }
}
