package io.nekohasekai.sagernet.ui.scan

// Feeds the live run state of this activity's scan into onRun().
internal suspend fun ResolverScanActivity.observeRunStates() {
  // Suspends for as long as the observed flow keeps emitting.
  ScanClient.observe(scanId).collect(RunStateCollector(this))
}
