/*
 * Forwards each run state emitted by a flow, null included, to the activity's onRun.
 */
package io.nekohasekai.sagernet.ui.scan

import kotlinx.coroutines.flow.FlowCollector

internal class RunStateCollector(private val activity: ResolverScanActivity) : FlowCollector<ScanClient.RunState?> {

  override suspend fun emit(value: ScanClient.RunState?) {
    activity.onRun(value)
  }

}
