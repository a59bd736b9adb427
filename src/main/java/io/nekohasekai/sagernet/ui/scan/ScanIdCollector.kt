package io.nekohasekai.sagernet.ui.scan

import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emitted Long is a scan id, compared against activity.scanId.
 */
internal class ScanIdCollector(private val activity: ResolverScanActivity) : FlowCollector<Long> {

  override suspend fun emit(value: Long) {
    // Only changes to this activity's scan reload the results.
    if (value == activity.scanId) activity.model.scheduleResultsReload()
  }

}
