/*
 * Exposes one run's state from a stream of run maps, emitting the entry for id, or null, each time
 * a map arrives.
 */
package io.nekohasekai.sagernet.ui.scan

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScanObserveFlow(
    private val source: Flow<Map<Long, ScanClient.RunState>>,
    private val id: Long,
) : Flow<ScanClient.RunState?> {

    override suspend fun collect(collector: FlowCollector<ScanClient.RunState?>) =
        source.collect(ObserveMapCollector<ScanClient.RunState?>(collector, id))
}
