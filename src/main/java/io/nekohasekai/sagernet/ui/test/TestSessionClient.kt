package io.nekohasekai.sagernet.ui.test

import io.nekohasekai.sagernet.aidl.ITestSessionCallback
import io.nekohasekai.sagernet.bg.CoreServiceClient
import io.nekohasekai.sagernet.bg.proto.SpeedTestSnapshot
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.bg.test.TestSpec
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupSort
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Starts profile tests in the core service and follows the session until it ends. Test kinds
 * ("scopes"): 0 URL, 1 IP, 2 speed, 3 service check. Results are stored on the profiles by the
 * service; [state] tells the list which rows wait and whether a session runs.
 */
object TestSessionClient {

    private const val POLL_MS = 1000L

    private val mutableState = MutableStateFlow(TestUiState())
    val state: StateFlow<TestUiState> = mutableState

    /** Tests every member of the group; false when a session already runs. */
    fun startGroup(scope: Int, groupId: Long): Boolean =
        start(scope, null) { ProfileManager.memberIds(groupId) }

    /** Tests the given profiles; false when a session already runs. */
    fun startProfiles(scope: Int, ids: List<Long>, groupId: Long): Boolean =
        start(scope, null) { ids }

    /** Tests the running connection; false when a session already runs. */
    fun startCurrent(scope: Int): Boolean =
        start(scope, true) { listOf(DataStore.currentProfile) }

    /** Rows deleted while a session runs no longer wait for a result. */
    fun markRemoved(ids: Collection<Long>) {
        val state = mutableState.value
        if (ids.none { it in state.rows }) return
        mutableState.value = state.copy(rows = state.rows - ids.toSet())
    }

    /** Puts one finished row into [state]; results come from several core threads at once. */
    private fun done(id: Long, row: RowState) = mutableState.update { state ->
        if (id in state.rows) state.copy(rows = state.rows + (id to row)) else state
    }

    private fun done(id: Long, error: String, row: RowState) = done(
        id,
        if (error.isEmpty()) row.copy(ok = true)
        else row.copy(error = error, failed = !ProxyEntity.isTestAborted(error)),
    )

    /** Shows a speed test's progress: the snapshot, and the current direction's rate as a sample. */
    private fun speed(snapshot: SpeedTestSnapshot) {
        val state = mutableState.value
        val rate = GroupSort.bitrateToBps(if (snapshot.ulBytes > 0) snapshot.ulSpeed else snapshot.dlSpeed)
        mutableState.value = state.copy(speed = snapshot, samples = state.samples + rate.toFloat())
    }

    /** The session's results as they come, shown in the rows and the test panel. */
    private object Results : ITestSessionCallback.Stub() {
        override fun onStarted(totalUrls: Int, totalServices: Int, totalIp: Int) {}
        override fun onUrlResult(id: Long, latency: Int, error: String?) =
            done(id, error ?: "", RowState(RowPhase.DONE, latency = latency))

        override fun onIpResult(id: Long, ip: String?, country: String?, error: String?) =
            done(id, error ?: "", RowState(RowPhase.DONE, ip = ip ?: "", country = country ?: ""))

        override fun onSpeedProgress(snapshot: SpeedTestSnapshot?) {
            snapshot?.let(::speed)
        }

        override fun onSpeedResult(id: Long, server: String?, error: String?, latency: Int, dl: String?, ul: String?) =
            done(id, error ?: "", RowState(RowPhase.DONE, dlSpeed = dl ?: "", ulSpeed = ul ?: ""))

        override fun onServiceResult(id: Long, json: String?) = done(id, "", RowState(RowPhase.DONE))
        override fun onDone(total: Int, cancelled: Boolean) {}
    }

    private fun start(scope: Int, current: Boolean?, ids: suspend () -> List<Long>): Boolean {
        if (mutableState.value.running) return false
        val started = System.currentTimeMillis()
        mutableState.value = TestUiState(running = true, scope = scope, started = started)
        runOnDefaultDispatcher {
            val targets = ids()
            mutableState.value = TestUiState(true, targets.associateWith { RowState(RowPhase.QUEUED) }, scope = scope, started = started)
            val spec = TestSpec(scope, targets.toLongArray(), current == true)
            val session = CoreServiceClient.call { it.startTest(spec, Results) } ?: -1
            if (session > 0) {
                while (CoreServiceClient.call { it.runningTestSession() } == session) delay(POLL_MS)
            }
            // The finished rows stay for the test panel; rows the session never reached end unanswered.
            mutableState.value = mutableState.value.let { ended ->
                ended.copy(running = false, ended = System.currentTimeMillis(), rows = ended.rows.mapValues { (_, row) ->
                    if (row.phase == RowPhase.DONE) row else RowState(RowPhase.DONE)
                })
            }
        }
        return true
    }
}
