/*
 * Adapts a collector of one run's state to a stream of whole run maps, forwarding only the entry
 * for id, or null when the map lacks it.
 */
package io.nekohasekai.sagernet.ui.scan

import kotlinx.coroutines.flow.FlowCollector

class ObserveMapCollector<T>(
    private val collector: FlowCollector<ScanClient.RunState?>,
    private val id: Long,
) : FlowCollector<Map<Long, ScanClient.RunState>> {
    override suspend fun emit(value: Map<Long, ScanClient.RunState>) =
        collector.emit(value[id])
}
