package io.nekohasekai.sagernet.ui.scan

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each emitted subscriber count to [ScanClient.subscribersChanged]. */
internal object ScanClientSubscribers : FlowCollector<Int> {
  /**
   * Every emitted count is forwarded as is, including repeats and zero.
   */
  override suspend fun emit(value: Int) {
    ScanClient.subscribersChanged(value)
  }
}
