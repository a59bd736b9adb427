/*
 * Receives scan updates from the core service and folds them into ScanClient's shared runs map,
 * dropping anything for ids in ScanClient.forgotten. onState merges a parsed state into that run's
 * entry. onResults bumps the run's resultsVersion and emits its id on mutableResults. onSync
 * rebuilds the map through ScanClient.sync from a parsed list. Every handler does nothing once
 * active is false.
 */
package io.nekohasekai.sagernet.ui.scan

import io.nekohasekai.sagernet.aidl.IScanCallback
import io.nekohasekai.sagernet.outbound.json.JsonInput
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.update

// Core service callback; updates are ignored once listening has stopped.
class ScanCallback(private val active: AtomicBoolean) : IScanCallback.Stub() {

    override fun onState(id: Long, json: String?) {
        if (!active.get()) return
        val state = ScanClient.parse(JsonInput.parseObjectOrNull(json ?: "")) ?: return
        ScanClient.mutableRuns.update { runs ->
            if (id in ScanClient.forgotten) runs else runs + (id to ScanClient.merge(runs[id], state))
        }
    }

    override fun onResults(id: Long) {
        if (!active.get() || id in ScanClient.forgotten) return
        ScanClient.mutableRuns.update { runs ->
            val cur = runs[id] ?: return@update runs
            runs + (id to cur.copy(resultsVersion = cur.resultsVersion + 1))
        }
        ScanClient.mutableResults.tryEmit(id)
    }

    override fun onSync(json: String?) {
        if (!active.get()) return
        val rebuilt = ScanClient.parseArray(json ?: "")
        ScanClient.mutableRuns.update {
            ScanClient.sync(it, rebuilt.filterNot { run -> run.id in ScanClient.forgotten })
        }
    }
}
