/*
 * Runs work, then resets busy to false even if work throws.
 */
package io.nekohasekai.sagernet.ui.scan

internal suspend inline fun ResolverScanActivity.ScanModel.runTaskAction(work: suspend () -> Unit) {
  try {
    work()
  } finally {
    busy.value = false
  }
}
